package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvifen.R;

/**
 * The report's score ring: a grey circle, an arc of score/100 of the turn from the top, and the
 * score in the middle. Above 85 is blue, 71 to 85 green, the rest red, as on the report screen.
 */
public class FractionCircleView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /** -1 until a score is set: only the grey circle is drawn. */
    private int score = -1;

    public FractionCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#E6E6E6"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setText(int score) {
        this.score = Math.max(0, Math.min(100, score));
        int color = score > 85 ? R.color.score_blue : score > 70 ? R.color.score_green : R.color.score_red;
        arcPaint.setColor(getResources().getColor(color));
        textPaint.setColor(arcPaint.getColor());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(oval, ringPaint);
        if (score < 0) {
            return;
        }
        canvas.drawArc(oval, -90, score * 360f / 100, false, arcPaint);
        textPaint.setTextSize(size / 3);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(score), getWidth() / 2f, baseline, textPaint);
    }
}
