/*
 * Draws a circular progress ring in four layers: a white full circle, a gradient arc that starts
 * at twelve o'clock and grows by ten degrees on each setProgress call, a gradient-filled inner
 * disc, and an optional centred number. onMeasure rebuilds all paints, shaders and sizes through
 * init, so they always follow the latest measured size. onDraw reads those values together with
 * the step and text fields, which the two setters change before asking for a redraw. Once the arc
 * has drawn a full circle, step wraps and the next call starts a new sweep.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

public class RealtimeMeasureCircleView extends View {

    public static final String TAG="MeasureCircleView";

    float startAngle;

    int circleRadius;
    int verticalCenter;
    int horizontalCenter;
    /**
     * End angle of the arc in degrees, where -90 is twelve o'clock; at its starting value the
     * sweep is zero.
     */
    private int step=-90;
    private int max=360;

    private int measuredWidth=0;
    private int measuredHeight=0;

    RectF oval;
    RectF ovalWhite;
    Paint paint;
    Paint innerPaint;
    Paint textPaint;

    LinearGradient linearGradient;
    LinearGradient innerLinearGradient;
    private String text;

    public RealtimeMeasureCircleView(Context context) {
        super(context);
    }

    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // 每次调用步进10度，参数不参与计算
    public void setProgress(int progress){
        step+=10;
        postInvalidate();
    }

    public void setText(int value){
        if(value>=0) {
            this.text = String.valueOf(value);
        }else{
            this.text = "--";
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        // init needs the final measured size, so it runs after setMeasuredDimension and replaces
        // every paint and shader on each measure pass.
        init();
    }

    /**
     * UNSPECIFIED falls back to 200 px, while AT_MOST and EXACTLY both take the full offered size.
     */
    private int measure(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    private void init() {
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);

        // Both rects use the measured width on both axes, inset 20 px to fit the 20 px stroke, so
        // the ring's diameter is the width minus 40.
        ovalWhite = new RectF(20,20,getMeasuredWidth()-20,getMeasuredWidth()-20);
        oval = new RectF(20,20,getMeasuredWidth()-20,getMeasuredWidth()-20);

        paint.setColor(Color.WHITE);
        linearGradient=new LinearGradient(20,20,getMeasuredWidth()-20, getMeasuredWidth()-20, getResources().getColor(R.color.measure_circle_end_color),  getResources().getColor(R.color.measure_circle_start_color), Shader.TileMode.REPEAT);

        paint.setStrokeWidth(20);
        paint.setStrokeJoin(Paint.Join.ROUND);//设置笔刷的形状

        innerPaint=new Paint();
        innerPaint.setAntiAlias(true);
        innerLinearGradient=new LinearGradient(20,20,getMeasuredWidth()-20, getMeasuredWidth()-20, getResources().getColor(R.color.measure_circle_inner_color_start),  getResources().getColor(R.color.measure_circle_inner_color_end), Shader.TileMode.REPEAT);
        innerPaint.setShader(innerLinearGradient);
        innerPaint.setStyle(Paint.Style.FILL);

        textPaint=new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.btn_blue));
        // Text height scales with width; a 300 px wide view gets 60 px text and, below, an inner
        // radius of 110.
        textPaint.setTextSize(measuredWidth/5);
        textPaint.setTextAlign(Paint.Align.CENTER);

        verticalCenter=measuredHeight/2;
        horizontalCenter=measuredWidth/2;
        circleRadius=measuredWidth/2-40;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制白色圆环
        canvas.drawArc(ovalWhite, 0, 360, false, paint);
        startAngle=step;
        // 绘制外圆: the gradient arc from 12 o'clock, 10 degrees longer for each setProgress
        paint.setShader(linearGradient);
        // The sweep is step + 90: after one setProgress step is -80 and the arc spans 10 degrees,
        // and after 36 calls step is 270 and the whole ring is drawn.
        canvas.drawArc(oval, -90, startAngle+90, false, paint);
        paint.setShader(null);

        // The reset comes after drawing, so the full circle shows once before the next setProgress
        // starts again at -80.
        if(step>=270){
            step=-90;
        }

        // 绘制内圆渐变色
        canvas.drawCircle(horizontalCenter,verticalCenter,circleRadius,innerPaint);
        if(text!=null){
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down to centre the glyphs; with ascent -30 and descent 8 it sits 11 px below centre.
            canvas.drawText(text,horizontalCenter,verticalCenter-(textPaint.descent()+textPaint.ascent())/2,textPaint);
        }
    }
}
