/*
 * Displays a tall image at the view's width while decoding only the strip of it that fits on
 * screen. setImage reads the image size and builds a region decoder, onMeasure derives the scale
 * and the strip height in image pixels, and onDraw decodes mRect and draws it scaled. Drags move
 * mRect through onScroll, and flings move it through the Scroller and computeScroll; both keep the
 * strip inside the image. onTouch separately tests quick taps against a fixed box and reports hits
 * to the listener.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a tall image scaled to the view width, decoding only the visible strip with
 * BitmapRegionDecoder. It scrolls and flings vertically, and a quick tap inside a fixed box calls
 * clickBox.
 */
public class TutorialsBigImageView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private int mViewWidth;
    private int mViewHeight;
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Tap box in image pixels. mTop and mBottom are counted upward from the image's bottom edge,
     * so mTop is the higher edge; all four are multiplied by mScale before they are compared with
     * touch points.
     */
    private float mTop = 870;//开始
    private float mBottom = 680;//结束
    private float mLeft = 140;
    private float mRight = 950;

    private Bitmap mBitmap;
    private Rect mRect = new Rect();//decode后的矩形
    private BitmapFactory.Options mOption = new BitmapFactory.Options();//配置bitmap
    private BitmapRegionDecoder mDecode;//部分渲染器，用通俗的话说图片解码器
    private Scroller mScroller;
    private float mScale;//缩放系数,view宽/实际的图片宽
    private GestureDetector mGestureDetector;

    public TutorialsBigImageView(Context context) {
        this(context, null);
    }

    public TutorialsBigImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialsBigImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, this);
        setOnTouchListener(this);
        mScroller = new Scroller(context);
    }

    public void setImage(InputStream stream) {
        // Buffered and marked, so the region decoder below reads the image again from its start.
        InputStream inputStream = new BufferedInputStream(stream);
        // The mark limit covers the whole stream, so the bounds pass may read any amount and reset
        // still returns to the start.
        inputStream.mark(Integer.MAX_VALUE);
        mOption.inJustDecodeBounds = true;//只是获取参数，不用解码真正由关键字指定
        BitmapFactory.decodeStream(inputStream, null, mOption);//解码
        mImageWidth = mOption.outWidth;
        mImageHeight = mOption.outHeight;

        //加载真正bitmap
        mOption.inMutable = true;
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;//表示16位位图
        mOption.inJustDecodeBounds = false;//计算真正bitmap用
        try {
            //要显示大图一定要用BitmapRegionDecoder
            inputStream.reset();
            mDecode = BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();

        // Each measure, as after the requestLayout in setImage, puts the strip back at the image
        // top.
        mRect.top = 0;
        mRect.left = 0;
        mRect.right = mImageWidth;
        //起始缩放比例
        mScale = (mViewWidth / (float) mImageWidth);
        // Strip height in image pixels: a 1080-wide view over a 720-wide image gives mScale 1.5,
        // and a 1920-high view then shows image rows 0 to 1280.
        mRect.bottom = (int) (mViewHeight / mScale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDecode == null) {
            return;
        }
        // Passing the previous bitmap lets decodeRegion reuse its memory, which needs a mutable
        // bitmap, as setImage requests; the first draw has none and allocates.
        mOption.inBitmap = mBitmap;
        mBitmap = mDecode.decodeRegion(mRect, mOption);//解码
        Matrix matrix = new Matrix();
        matrix.setScale(mScale, mScale);
        canvas.drawBitmap(mBitmap, matrix, null);
    }

    float mPositionY = 0;
    long mPositionMes = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float e_y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPositionY = e_y;
            mPositionMes = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long mPositionMes2 = System.currentTimeMillis();
            // A tap counts only when the finger moved under 50 px vertically and was down under
            // 300 ms; the event still goes on to the gesture detector.
            if (Math.abs(mPositionY - e_y) < 50 && (mPositionMes2 - mPositionMes) < 300) {
                float e_y_r = v.getHeight() - e_y;//右下角为原点时点击的y轴坐标
                // Covers an up event that arrives before onMeasure has set the scale.
                if (mScale == 0) {
                    mScale = (float) mViewWidth / mImageWidth;
                }
                // Height, in view pixels, of the image below the strip; adding it to e_y_r gives
                // the tap's distance from the image bottom. With mScale 0.5 and the strip at the
                // image bottom this is 0, so a tap 400 px above the view bottom lies between 340
                // and 435 and hits if x is between 70 and 475.
                float mScale_num = (mImageHeight - mRect.bottom) * mScale;//转换图片点击的y轴坐标获取值
                float mTop2 = mTop * mScale;
                float mBottom2 = mBottom * mScale;
                float mLeft2 = mLeft * mScale;
                float mRight2 = mRight * mScale;
                float e_x = event.getX();
                if (e_x > mLeft2 && e_x < mRight2) {
                    if (e_y_r < mTop2 && (e_y_r + mScale_num) > mBottom2 && (e_y_r + mScale_num) < mTop2) {
                        if (mLongImageListener != null)
                            mLongImageListener.clickBox();
                    }
                }
            }
        }

        // On down this returns true because onDown does, so the rest of the gesture keeps arriving
        // here.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // distanceY is positive when the finger moves up, which moves the strip down the image.
        mRect.offset(0, (int) distanceY);

        // Both clamps keep the strip height unchanged, and each scroll step made at an end reports
        // that end again.
        if (mRect.top <= 0) {
            mRect.top = 0;
            mRect.bottom = (int) (mViewHeight / mScale);
            if (mLongImageListener != null)
                mLongImageListener.top();
        }

        if (mRect.bottom >= mImageHeight) {
            mRect.top = mImageHeight - (int) (mViewHeight / mScale);
            mRect.bottom = mImageHeight;
            if (mLongImageListener != null)
                mLongImageListener.bottom();
        }
        invalidate();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocity is negated because a downward swipe must lower mRect.top; the top may run
        // from 0 to the image height minus the strip height.
        mScroller.fling(0, mRect.top, 0, (int) -velocityY, 0, 0, 0, mImageHeight - (int) (mViewHeight / mScale));
        // The redraw runs computeScroll, which moves the strip and asks for the next frame.
        invalidate();
        return false;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.isFinished()) {
            return;
        }

        if (mScroller.computeScrollOffset()) {
            // The bottom is rebuilt from the top so the strip keeps its height, and invalidate
            // leads to another computeScroll until the scroller finishes.
            mRect.top = mScroller.getCurrY();
            mRect.bottom = mRect.top + (int) (mViewHeight / mScale);
            invalidate();
        }

    }

    private LongImageListener mLongImageListener;

    public void setLongImageListener(LongImageListener longImageListener) {
        this.mLongImageListener = longImageListener;
    }

    /**
     * Callbacks for the strip reaching the image top or bottom while dragging, and for a quick tap
     * in the box.
     */
    public interface LongImageListener {
        void top();

        void bottom();

        void clickBox();
    }


}
