/*
 * Round progress indicator made of a white ring, a gradient arc sweeping number / max of a full
 * turn from the top, a filled gradient disc and a centred text value. setProgress and setText
 * store values and request a redraw. The arc is drawn once setProgress has received a positive
 * number, until reset hides it. Paints, gradients and geometry are rebuilt by init on each measure
 * pass, so onDraw depends on onMeasure having run first.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

/**
 * FastMeasure 进度描边.
 */

public class FastMeasureCircleView extends View {
    private int measuredWidth=0;//控件的宽
    private int measuredHeight=0;//控件高度；
    private int horizontalCenter;//控件水平中心点
    private int verticalCenter;//控件垂直中心点
    private int circleRadius;//控件半径。

    private Paint paint,innerPaint;//主画笔：外部空心圆环；内部画笔：内部实心圆环。

    private Paint ovalPaint;
    private Paint textPaint;
    private RectF ovalWhite;
    private RectF oval;
    //主要数情况
    private int number = 0;// 内容
    private String text;
    /**
     * Default denominator for the sweep until setProgress replaces it.
     */
    private int max = 600;// 最大值
    private LinearGradient linearGradient,innerLinearGradient;

    /**
     * Turns true on the first positive number and stays so until reset, so a later setProgress(0,
     * ...) keeps the arc shown with zero sweep.
     */
    boolean isTesting = false;


    public FastMeasureCircleView(Context context) {
        super(context);

    }

    public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @RequiresApi(api = 21)
    public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 设置进度数据
     *
     * @param number
     * @param max
     */
    public void setProgress(int number, int max) {
        // With max 0 and a positive number, the integer division in onDraw throws
        // ArithmeticException.
        this.number = number;
        this.max = max;
        postInvalidate();
        if (number>0){
            isTesting =true;
        }
    }

    public void setText(int value){
        // Negative values show "--": -1 gives "--", 0 gives "0".
        if (value>=0){
            this.text = String.valueOf(value);
        }else {
            this.text = "--";
        }
        postInvalidate();
    }

    /**
     * 测量控件大小时调用
     * @param widthMeasureSpec 这个参数是由父控件传过来，
     *                         描述了视图本身建议的宽度或则高度信息
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension below replaces the size super.onMeasure set, and init then rebuilds
        // the paints and geometry for that size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth=measure(widthMeasureSpec);
        measuredHeight=measure(heightMeasureSpec);

        setMeasuredDimension(measuredWidth,measuredHeight);//设置控件大小
        //初始化画笔及其它宽高相关变量
        init();
    }

    /**
     *测量控件尺寸
     */
    private int measure(int measureSpec){
        int result=200;//默认200个像素点长
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED) {
            //如果测量模式是 UNSPECIFIED 不指定大小测量，将测量值设为200px
            result = 200;
        } else {
            //如果是 AT_MOST 最大值模式 或者 EXACTLY 精确值模式，将测量值设为 view 的宽度或高度
            result = specSize;
        }
        return result;
    }

    /**
     * 设置画笔的相关属性
     */
    private void init(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);
        ovalPaint =new Paint();
        ovalPaint.setAntiAlias(true);
        ovalPaint.setStyle(Paint.Style.STROKE);
        ovalPaint.setStrokeWidth(20);

        // Both rectangles take the width for both sides and are inset 20 px, so the 20 px stroke,
        // centred on the edge, leaves a 10 px margin. At 400 px wide the rectangle spans 20 to
        // 380, and the height plays no part.
        ovalWhite = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);//一个扫描的矩形
        oval = new RectF(20,20,getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        // A diagonal gradient across the same square, repeated beyond it.
        linearGradient = new LinearGradient(20,20,
                getMeasuredWidth() - 20,
                getMeasuredWidth() - 20,
                getResources().getColor(R.color.measure_circle_end_color),
                getResources().getColor(R.color.measure_circle_start_color),
                Shader.TileMode.REPEAT);
        ovalPaint.setShader(linearGradient);

        //内部实心圆-->渐变着色
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerLinearGradient= new LinearGradient(20,20,
                getMeasuredWidth() - 20,
                getMeasuredWidth() - 20,
                getResources().getColor(R.color.measure_circle_inner_color_start),
                getResources().getColor(R.color.measure_circle_inner_color_end),
                Shader.TileMode.REPEAT);
        innerPaint.setShader(innerLinearGradient);
        innerPaint.setStyle(Paint.Style.FILL);

        //中间文字
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.btn_blue));
        // A fifth of the width: 400 px wide gives 80 px text.
        textPaint.setTextSize(measuredWidth / 5);
        textPaint.setTextAlign(Paint.Align.CENTER);

        verticalCenter = measuredHeight / 2;
        horizontalCenter= measuredWidth / 2;
        // width / 2 - 40: at 400 px that is 160, which in a square view sits inside the ring,
        // whose inner edge lies at 180 - 10 = 170.
        circleRadius= measuredWidth / 2 -40;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(ovalWhite, -90, 360, false, paint); //绘制外围空心白圆
        if (isTesting){
            // Integer sweep in degrees: number 150 with max 600 gives 150 * 360 / 600 = 90, a
            // quarter turn clockwise from the top (-90).
            canvas.drawArc(oval, -90, number * 360 / max, false, ovalPaint);  //绘制外围颜色圆
        }
        canvas.drawCircle(horizontalCenter,verticalCenter,circleRadius,innerPaint);//绘制内部实心圆
        if (text != null) {
            // Ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // enough to centre the glyphs on verticalCenter.
            canvas.drawText(text, horizontalCenter, verticalCenter - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);//绘制中间文字
        }
    }

    public void reset(){
        // Leaves max and the text as they were set.
        number = 0;
        isTesting = false;
        postInvalidate();
    }
}
