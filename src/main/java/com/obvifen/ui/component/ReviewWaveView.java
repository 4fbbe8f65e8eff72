/*
 * Draws a scrollable, playable review of a recorded ECG on a millimetre grid. calSize turns
 * display metrics into pixels per millimetre and fits whole 5 mm cells into the measured size.
 * Each onDraw decodes the slice of the shared sources byte array that starts at startOffset into
 * pointsInfos, then draws the grid, trace, time label and event names. Touch drags, the playback
 * TimerTask, selectEvents and the two seek methods all move startOffset, clamp it at one or both
 * ends of the record, and request a redraw. setData must be called before a trace appears, since
 * onDraw draws only the grid while ecgDataModel is null.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.lien.ecg.EcgBytesReader;
import com.lien.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 回顾心电波形
 */

public class ReviewWaveView extends View {

    String TAG = "ReviewWaveView";
    private Context mContext;
    private Paint small_grid_paint;
    private Paint big_grid_paint;

    ////////////////////// 网格计算 //////////////////////////////////////////////////////
    private int measureWidth; // 宽度
    private int measureHeight;  // 高度
    private int defaultWidth; // 默认宽度
    private int defaultHeight; // 默认高度
    private int densityDpi; // 每英寸像素点
    private float pxInMM; // 每毫米多少像素点
    private float screenWidth; // 屏幕宽度的毫米数
    private float screenHeight; // 屏幕高度的毫米数
    private float mWidth; // 当前控件宽度的毫米数
    private float mHeight; // 当前控件高度的毫米数
    /**
     * Millimetres per inch; dividing a dpi value by it gives pixels per millimetre, as calSize
     * does for pxInMM.
     */
    private float iUnit = 25.4f;
    /**
     * Line counts include both edges: five 1 mm lines per 5 mm cell plus one, so 20 cells give 101
     * lines.
     */
    private int horizontalLines; //横线
    private int verticalLines; // 竖线
    /**
     * Pixel size of the whole-cell grid, never larger than the view; the leftover is split evenly
     * into gridMarginLeft and gridMarginTop.
     */
    private int realWidth;
    private int realHeight;
    private float gridMarginLeft;
    private float gridMarginTop;
    /**
     * Y pixel of a zero-valued sample, set on a cell boundary at or just below the vertical middle
     * of the grid; the ruler pulse also stands on it.
     */
    private float baseLine;

    /**
     * Drawn unchanged after the time stamp by drawTime.
     */
    private String text_zengyi = "增益X1.0 走速25.0mm/s";
    private Paint text_paint;
    private Paint ecg_paint;
    private Paint ruler_paint;
    private Rect bounds;

    /**
     * speed is the grid millimetres per second used to turn x positions into time. collect / speed
     * gives samples per millimetre (125 / 25 = 5), and collect * 2 is the per-second divisor
     * applied to startOffset.
     */
    private int speed = 25;
    private int collect = 125;
    private int mvUnit = 10; // mv

    /**
     * points is how many samples fit across the grid and space is the pixel step between them; one
     * screen covers points * 2 bytes of sources.
     */
    private int points;
    private float space;

    ////////////////////// 波形 //////////////////////////////////////////////////////
    private List<OutPointsInfo> pointsInfos = new ArrayList<>();
    /**
     * Whole recording taken from the application in setData; every offset in this view indexes
     * into it.
     */
    private byte[] sources;
    /**
     * Decides only whether onTouchEvent consumes the event; the offset is shifted on every move
     * regardless.
     */
    boolean isScrolling = true;
    private float downX, downY, disX; // 滑动
    /**
     * Samples already applied in the current drag, so successive move events do not apply the same
     * distance twice.
     */
    private int moveLen;
    /**
     * Index into sources where the visible screen starts; drawTime, drawWave and drawEvent divide
     * it by 250 to get seconds.
     */
    private long startOffset;
    private String startTime;

    /**
     * Both are created by play or replay and dropped by pause, because a cancelled Timer or
     * TimerTask cannot be scheduled again.
     */
    Timer timer;
    DrawTimeTask task;
    private OnPlayListener onPlayListener;
    private OnEventChangeListener onEventChangeListener;

    private EcgDataModel ecgDataModel;
    private UserModel userModel;
    private boolean isPacer = false;

    private boolean showEventText = false;
    private Paint eventPaint;
    private Paint eventRectPaint;
    private boolean showShadow = false;
    /**
     * The selection list keeps the order of ecgEvents; curSelectEcgEvent is the one selectEvents
     * or a seek last jumped to. selectedEventType is -1 until selectEvents is called.
     */
    private EcgEvent curSelectEcgEvent;
    private List<EcgEvent> curSelectEcgEvents = new ArrayList<>();
    private int selectedEventType = -1;

    private OnLimitListener limitListener;

    /**
     * Each constructor stores the context before init, because initPaint reads colours and
     * dimensions through mContext.
     */
    public ReviewWaveView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ReviewWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ReviewWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Only stores the flag; it takes effect at the next redraw, which this method does not
     * request. showShadow works the same way.
     */
    public void showEvent(boolean showEventText) {
        this.showEventText = showEventText;
    }

    public void showShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    public void setLimitListener(OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    /**
     * Requires a non-null model, since its begin time and id are read at once. It loads the shared
     * byte record and user, reloads the events for the model's id, and rewinds to the start.
     */
    public void setData(EcgDataModel ecgDataModel) {
        this.ecgDataModel = ecgDataModel;
        // 根据id获取数据
        sources = BaseApplication.getInstance().getEcgSources();
        startTime = this.ecgDataModel.timebegin;
        // 获得用户信息
        userModel = BaseApplication.getInstance().getUserModel();

        // 获取事件
        getEvents(this.ecgDataModel.id.intValue());
        // 从头开始
        startOffset = 0;

        // postInvalidate may be called from any thread, so setData need not run on the UI thread.
        postInvalidate();
    }

    private void init() {
        initPaint();
    }

    private void initPaint() {
        ////////////////心电线//////////////
        int ecg_color = Color.BLACK;
        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(ecg_color);

        ////////////////心电波形比例线//////////////
        int ruler_ecg_color = Color.BLACK;
        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(ruler_ecg_color);

        ////////////////文字//////////////
        int text_color = mContext.getResources().getColor(R.color.wave_review_text_color);
        text_paint = new Paint();
        text_paint.setTextSize(mContext.getResources().getDimension(R.dimen.review_wave_text_size));
        text_paint.setStrokeWidth(2);
        text_paint.setColor(text_color);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();

        // 小格子
        int grid_color = mContext.getResources().getColor(R.color.grid_color);
        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(grid_color);

        // 大格子
        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(grid_color);

        // 事件
        eventPaint = new Paint();
        eventPaint.setStyle(Paint.Style.FILL);
        eventPaint.setStrokeWidth(2);
        eventPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        eventPaint.setColor(Color.GREEN);
        eventPaint.setTextSize(60);

        // Alpha 60 makes the event shadow translucent, so rectangles drawn again for overlapping
        // events at one sample stack up darker.
        eventRectPaint = new Paint();
        eventRectPaint.setStyle(Paint.Style.FILL);
        eventRectPaint.setStrokeWidth(2);
        eventRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        eventRectPaint.setColor(Color.parseColor("#CCCCCC"));
        eventRectPaint.setAlpha(60);
    }

    /**
     * Every measure pass runs calSize, so all grid and scale fields are recomputed on resize;
     * before the first measure they are all zero.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = measureSize(widthMeasureSpec, defaultWidth);
        measureHeight = measureSize(heightMeasureSpec, defaultHeight);
        setMeasuredDimension(measureWidth, measureHeight);
        Log.d(TAG, "measureWidth = " + measureWidth + ",measureHeight = " + measureHeight);

        calSize();
    }

    /**
     * AT_MOST and EXACTLY both return the parent's size, so wrap_content fills the available
     * space. Only UNSPECIFIED falls back to defaultSize, and defaultWidth and defaultHeight are
     * not assigned anywhere in this class, so that case measures 0.
     */
    private int measureSize(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);//此时传入的widthMeasureSpec高两位已经被替换为测量模式
        //01:具体数值/match_parent;10:wrap_content;00:未指定（少使用）
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST://相当于10
            case MeasureSpec.EXACTLY://相当于01
                result = specSize;
                break;
            default://相当于00
                result = defaultSize;
                break;
        }
        return result;
    }

    /**
     * Builds the grid geometry from display metrics: pixels per millimetre, the whole 5 mm cells
     * that fit the measured size, centring margins, baseline and sample spacing. If no
     * WindowManager is returned, nothing changes and the earlier values stay.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void calSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // The absolute width of the available display size in pixels.
            // The absolute height of the available display size in pixels.
            int WidthPixels = dm.widthPixels;
            int HeightPixels = dm.heightPixels;
            // The logical density of the display. This is a scaling factor for the Density Independent Pixel unit, where one DIP is one pixel on an approximately 160 dpi screen (for example a 240x320, 1.5"x2" screen), providing the baseline of the system's display. Thus on a 160dpi screen this density value will be 1; on a 120 dpi screen it would be .75; etc.
            // This value does not exactly follow the real screen size (as given by xdpi and ydpi, but rather is used to scale the size of the overall UI in steps based on gross changes in the display dpi. For example, a 240x320 screen will have a density of 1 even if its width is 1.8", 1.3", etc. However, if the screen resolution is increased to 480x640 but the screen size remained 1.5"x2" then the density would be increased (probably to 1.5).
            // densityDpi字段表示屏幕物理分辨率，也就是每英寸的像数
            densityDpi = dm.densityDpi;

            float density = dm.density;
            float scaledDensity = dm.scaledDensity;
            Log.i(TAG, "widthPixels = " + WidthPixels + " px"
                    + ",heightPixels = " + HeightPixels + " px"
                    + "\n,densityDpi = " + densityDpi + " px/inch"
                    + "\n,density = " + density
                    + ",scaledDensity = " + scaledDensity);

            // The exact physical pixels per inch of the screen in the X dimension.
            Log.i(TAG, "xdpi=" + dm.xdpi + ",ydpi="
                    + dm.ydpi);

            // 获取屏幕的完整尺寸
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);// 包括系统装饰部分
            int RealWidthPixels = metrics.widthPixels;
            int RealHeightPixels = metrics.heightPixels;
            Log.i(TAG, "RealWidthPixels = " + RealWidthPixels
                    + ",RealHeightPixels = " + RealHeightPixels);

            // 获取屏幕的物理分辨率
            Display display = wm.getDefaultDisplay();
            int PhysicalWidth;
            int PhysicalHeight;
            // Display.getMode is used only above API 23. Below that, the real-metrics height
            // becomes PhysicalWidth and the width becomes PhysicalHeight, so scaleRate comes out
            // as exactly 1.
            if (Build.VERSION.SDK_INT > 23) {
                //个API返回的实际像素的宽高
                PhysicalWidth = display.getMode().getPhysicalWidth();
                PhysicalHeight = display.getMode().getPhysicalHeight();
            } else {
                // 低版本用完整尺寸代替物理分辨率
                PhysicalWidth = RealHeightPixels;
                PhysicalHeight = RealWidthPixels;
            }
            Log.i(TAG, "PhysicalWidth=" + PhysicalWidth + ",PhysicalHeight=" + PhysicalHeight);

            // 屏幕逻辑尺寸和物理尺寸之间的缩放率
            float scaleRate = RealWidthPixels * 1.0f / PhysicalHeight;
            Log.i(TAG, "scaleRate = " + scaleRate);
            // px/mm
            pxInMM = dm.ydpi / iUnit * scaleRate;
            Log.i(TAG, "pxInMM = " + pxInMM + " px/mm");

            // 键盘高度计算
            float keyBordHeight = (RealWidthPixels - WidthPixels) * scaleRate;
            Log.i(TAG, "keyBordHeight = " + keyBordHeight);

            // 获取屏幕宽度和高度
            screenWidth = iUnit * PhysicalHeight / dm.ydpi;
            screenHeight = iUnit * PhysicalWidth / dm.xdpi;
            Log.i(TAG, "screenWidth = " + screenWidth + " mm"
                    + ",screenHeight = " + screenHeight + " mm");

            // 当前宽度实际毫米数
            mWidth = measureWidth / 1.0f / scaleRate * iUnit / dm.ydpi;
            // 当前高度实际毫米数
            mHeight = measureHeight / 1.0f / scaleRate * iUnit / dm.xdpi;
            Log.i(TAG, "mWidth = " + mWidth + " mm"
                    + ",mHeight = " + mHeight + " mm");

            // 算出有多少竖线
            // 每个大格子5毫米
            int bigVerticalCell = (int) (mHeight / 5);
            int bigHorizontalCell = (int) (mWidth / 5);
            Log.i(TAG, "bigVerticalCell = " + bigVerticalCell
                    + ", bigHorizontalCell = " + bigHorizontalCell);
            horizontalLines = bigVerticalCell * 5 + 1;
            verticalLines = bigHorizontalCell * 5 + 1;
            Log.i(TAG, "horizontalLines = " + horizontalLines
                    + ", verticalLines = " + verticalLines);

            // 实际显示的宽度和高度
            realWidth = (int) (bigHorizontalCell * 5 * pxInMM);
            realHeight = (int) (bigVerticalCell * 5 * pxInMM);
            Log.i(TAG, "realWidth = " + realWidth + " px"
                    + ",realHeight = " + realHeight + " px");

            // 左右居中，上下居中
            gridMarginTop = (mHeight * pxInMM - realHeight) / 2;
            gridMarginLeft = (mWidth * pxInMM - realWidth) / 2;

            Log.i(TAG, "MarginTop " + gridMarginTop + ",MarginLeft " + gridMarginLeft);

            // 基线
            double Cell = Math.ceil(bigVerticalCell * 1.0f / 2);
            Log.i(TAG, "Cell =" + Cell);
            baseLine = (float) (Cell * 5 * pxInMM) + gridMarginTop;
            Log.i(TAG, "Final base line " + baseLine);

            // 点间距
            int pointsPerMM = collect / speed;
            // Example: 38 cells * 5 mm * 5 = 950 samples over 1900 px, so space is 2 px per
            // sample.
            points = bigHorizontalCell * 5 * pointsPerMM;
            space = realWidth * 1.0f / points;
            Log.i(TAG, "P = " + pointsPerMM + ",points = " + points
                    + ",space = " + space);

        }
    }

    /**
     * The grid is drawn even before setData; the trace, time and event names need ecgDataModel.
     * makePoints runs on every frame, so each redraw decodes the visible slice from sources again.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制网格
        drawGrid(canvas);

        if (ecgDataModel != null) {
            // 生成点
            makePoints((int) startOffset);
            // 画波形
            drawWave(canvas);

            // 画时间
            drawTime(canvas);

            if (showEventText) {
                drawEvent(canvas);
            }
        }
    }

    /**
     * 绘制网格
     */
    private void drawGrid(Canvas canvas) {
        // 绘制线条横线
        for (int i = 0; i < horizontalLines; i++) {
            // One line per millimetre, starting at the top edge; every fifth uses the thicker
            // paint to mark the 5 mm cells.
            if (i % 5 == 0) {
                canvas.drawLine(gridMarginLeft, gridMarginTop + i * pxInMM
                        , gridMarginLeft + realWidth, gridMarginTop + i * pxInMM, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft, gridMarginTop + i * pxInMM
                        , gridMarginLeft + realWidth, gridMarginTop + i * pxInMM, small_grid_paint);
            }
        }
        // Closes the grid at realHeight, the truncated pixel height of the cells, drawn over the
        // loop's last line.
        canvas.drawLine(gridMarginLeft, gridMarginTop + realHeight
                , gridMarginLeft + realWidth, gridMarginTop + realHeight, big_grid_paint);

        // 绘制竖线
        for (int i = 0; i < verticalLines; i++) {
            if (i % 5 == 0) {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop
                        , gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop
                        , gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, small_grid_paint);
            }
        }

        canvas.drawLine(gridMarginLeft + realWidth, gridMarginTop
                , gridMarginLeft + realWidth, gridMarginTop + realHeight, big_grid_paint);

        // Calibration pulse starting 5 mm from the grid's left edge: 1 mm flat, 10 mm up, 2 mm
        // across, back down, then 1 mm flat. Its 10 mm height equals the trace height of a sample
        // worth 1 after drawWave's scaling.
        canvas.drawLine(pxInMM * 5 + gridMarginLeft, baseLine, pxInMM * 6 + gridMarginLeft, baseLine, ruler_paint);// -
        canvas.drawLine(pxInMM * 6 + gridMarginLeft, baseLine - pxInMM * 10, pxInMM * 6 + gridMarginLeft, baseLine, ruler_paint);// |
        canvas.drawLine(pxInMM * 6 + gridMarginLeft, baseLine - pxInMM * 10, pxInMM * 6 + gridMarginLeft + pxInMM * 2, baseLine - pxInMM * 10, ruler_paint);// -
        canvas.drawLine(pxInMM * 6 + gridMarginLeft + pxInMM * 2, baseLine - pxInMM * 10, pxInMM * 6 + gridMarginLeft + pxInMM * 2, baseLine, ruler_paint);// |
        canvas.drawLine(pxInMM * 6 + gridMarginLeft + pxInMM * 2, baseLine, pxInMM * 6 + gridMarginLeft + pxInMM * 2 + pxInMM, baseLine, ruler_paint);// -
    }

    /**
     * Example: startOffset 2500 / 250 = 10 s, so the record's begin time plus 10 000 ms is parsed,
     * added and formatted for display.
     */
    private void drawTime(Canvas canvas) {
        // 时间
        float pointsPerSecond = collect * 2;
        long curOffsetMs = (long) (startOffset / pointsPerSecond * 1000);// 千分之一秒
        String time = TimeUtils.formatTime(TimeUtils.parseTime(ecgDataModel.timebegin) + curOffsetMs);
        text_paint.getTextBounds(time, 0, time.length(), bounds);
        float textHeight = bounds.height();
        float textWidth = bounds.width();
        float ml = mContext.getResources().getDimension(R.dimen.review_wave_text_ml);
        // Both texts sit on a baseline 2 mm below the grid top. The left position comes from a
        // dimension resource, not from gridMarginLeft.
        canvas.drawText(time, ml, gridMarginTop + pxInMM * 2, text_paint);

        // 增益走速
        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        float leftMargin = mContext.getResources().getDimension(R.dimen.review_wave_text_mr);
        // textWidth still holds the time string's width, measured before bounds was reused for the
        // label, so the label starts after the time plus a margin.
        float left = ml + textWidth + leftMargin;
        canvas.drawText(text_zengyi, left, gridMarginTop + pxInMM * 2, text_paint);
    }

    /**
     * Y end of the previous trace segment. Its initializer runs before calSize, while baseLine is
     * still 0, so drawWave resets it at the start of every frame.
     */
    float lastPointY = baseLine;

    /**
     * 生成点
     */
    private List<OutPointsInfo> makePoints(int offset) {
        // With no record loaded, the list from the previous frame is returned without being
        // cleared.
        if (sources == null) {
            Log.e(TAG, "sources data is null");
            return pointsInfos;
        }
        pointsInfos.clear();
        // Requests one screen of bytes, points * 2, starting at offset; negative offsets are
        // raised to 0 first.
        int points = this.points * 2;
        if (offset < 0)
            offset = 0;
        // Near the end the slice is cut to what remains: offset 9500 in a 10 000-byte record with
        // a 1900-byte screen copies 500 bytes. An offset at or past the end gives a non-positive
        // length and an empty list.
        if (offset + points >= sources.length) {
            points = sources.length - offset;
        }
        if (points <= 0) {
            Log.e(TAG, " 无需生成数据点，len=" + points);
            return pointsInfos;
        }
        byte[] data = new byte[points];
        System.arraycopy(sources, offset, data, 0, points);

        // The reader sees only the copied slice, and each point it yields is appended in order;
        // onDraw ignores the return value and drawWave reads the field.
        EcgBytesReader ecgBytesReader = new EcgBytesReader(data, 1);
        OutPointsInfo info;
        while (ecgBytesReader.readAvailable(OutPointsInfo.class)) {
            info = ecgBytesReader.readEcgPoint();
            pointsInfos.add(info);
        }

        return pointsInfos;
    }

    /**
     * Events for the loaded record, refilled by getEvents from setData and read by drawWave,
     * drawEvent and selectEvents.
     */
    List<EcgEvent> ecgEvents = new ArrayList<>();

    /**
     * 画心电波形
     */
    private void drawWave(Canvas canvas) {
        // Starting at the baseline makes the first segment of each frame rise from zero rather
        // than from the last frame's value.
        lastPointY = baseLine;
        ecg_paint.setColor(Color.BLACK);
        for (int i = 0; i < pointsInfos.size(); i++) {
            float ecgPoint = pointsInfos.get(i).ecgPoint[0];
            // Example: a raw value of 205 gives 205 * 4.8828 / 1000 ≈ 1.0, drawn 10 mm above the
            // baseline, matching the ruler pulse height.
            float mV = (float) (ecgPoint * 4.8828 / 1000);// 真实数值
            float ecgHeight = mV * 10 * pxInMM;
            float curPointY = baseLine - ecgHeight;
            int qualityV = pointsInfos.get(i).pnSQA[0];
            // A pnSQA value of 1 flattens the sample onto the baseline, and the pacing flag is
            // checked only when it is not 1.
            if (qualityV == 1) {
                // 绘制基线
                curPointY = baseLine;
            } else if (pointsInfos.get(i).nIsPACE) {
                // The pace mark is a 2 px wide bar from 5 mm to 10 mm below the grid top. It is
                // drawn only when the loaded user has a pacemaker.
                if (userModel.isPaceMaker) {
                    Rect rect = new Rect();
                    rect.left = (int) (i * space);
                    rect.right = (int) (i * space + 2);
                    rect.top = (int) (gridMarginTop + pxInMM * 5);
                    rect.bottom = (int) (gridMarginTop + pxInMM * 10);
                    canvas.drawRect(rect, ecg_paint);
                }
            }

            // Each sample starts black, and only an overlapping event below turns it red, so
            // colour never carries over to the next segment.
            ecg_paint.setColor(Color.BLACK);

            float startX, stopX;
            startX = gridMarginLeft + i * space;
            stopX = gridMarginLeft + (i + 1) * space;

            // Sample time is the screen start in seconds plus this sample's distance from the grid
            // edge at speed mm/s. Example: startOffset 1000 gives 4 s, and i = 100 at space 2 and
            // 10 px/mm is 20 mm, or 800 ms, for 4800 ms in all.
            if (ecgEvents.size() > 0) {
                float pointsPerSecond = collect * 2;
                float curOffsetSecond = startOffset / pointsPerSecond;
                float curMillisecond = (startX - gridMarginLeft) * 1000 / pxInMM / speed;// 该点在画面内的毫秒数
                int curOffsetMs = (int) (curOffsetSecond * 1000 + curMillisecond);

                for (EcgEvent event : ecgEvents) {
                    short eventType = event.getEventtype();
                    int initOffsetMs = event.getInitoffset();
                    int termOffsetMs = event.getTermoffset();
                    // Both ends are inclusive, so a sample exactly at an event's start or end
                    // offset counts as inside it.
                    if (curOffsetMs < initOffsetMs
                            || curOffsetMs > termOffsetMs)
                        continue;

                    // With no type selected, every event colours its samples red; otherwise only
                    // events of the selected type do, and the others leave the sample black.
                    if (selectedEventType == -1) {
                        ecg_paint.setColor(Color.RED);
                    } else if (selectedEventType == eventType) {
                        ecg_paint.setColor(Color.RED);
                    }

                    // The shadow covers the upper half of the span above the baseline, from
                    // baseLine / 2 down to baseLine, and is drawn once for every matching event.
                    if (showShadow) {
                        canvas.drawRect(startX,baseLine/2,stopX,baseLine,eventRectPaint);
                    }
                }
            }
            // 画线条
            canvas.drawLine(startX, lastPointY, stopX, curPointY, ecg_paint);
            // lastPointY carries over between segments. The first segment of each frame starts
            // on the baseline.
            lastPointY = curPointY;
        }
    }

    /**
     * A drag scrolls the record by whole samples. Movement past the paging touch slop in either
     * axis marks the gesture as a scroll so the view consumes it; shorter moves still shift the
     * offset but fall through to View's handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float curX = event.getX();
        final float curY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = curX;
                downY = curY;
                moveLen = 0;
                isScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                disX = curX - downX;
                if (Math.abs(curX - downX) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop()
                        || Math.abs(curY - downY) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop()) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }

                // disX is measured from the down point, which is not updated on move; moveLen keeps
                // the points already applied in this drag, so each move event shifts the offset only
                // by the rest. Dragging right moves back in time.
                int moved = (int) (disX / space);
                startOffset -= (moved - moveLen) * 2;
                moveLen = moved;
                // Clamping at 0 also reports the start limit, on every move event while the drag
                // stays there.
                if (startOffset <= 0) {
                    startOffset = 0;
                    if (limitListener != null) {
                        limitListener.onStartLimit();
                    }
                }
                if (sources != null) {
                    // The end bound leaves one full screen of bytes. For a record shorter than a
                    // screen this bound is negative, so startOffset goes negative and makePoints
                    // reads from 0.
                    int roundLen = sources.length - points * 2;
                    if (startOffset > roundLen) {
                        startOffset = roundLen;
                        if (limitListener != null) {
                            limitListener.onEndLimit();
                        }
                    }
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                downX = 0;
                downY = 0;
                isScrolling = false;
                break;
        }
        if (isScrolling) return true;
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the event list with the physiological events stored for the given record id.
     */
    private void getEvents(long id) {
        ecgEvents.clear();
        List<EcgEvent> list = EcgEventOpe.queryPhysiologicalEvents(id);
        for (EcgEvent event : list) {
            this.ecgEvents.add(event);
        }
    }

    /**
     * Collects the events of one type and jumps to the first of them. Example: a start offset of
     * 4000 ms gives 4000 * 250 / 1000 - 50 = 950, so the event appears shortly after the screen's
     * left edge. If no event matches, the type is still stored but the offset and current event
     * stay as they were.
     */
    public void selectEvents(short type) {
        curSelectEcgEvents.clear();
        selectedEventType = type;
        EcgEvent event;
        for (int i = 0; i < ecgEvents.size(); i++) {
            event = ecgEvents.get(i);
            if (event.getEventtype().shortValue() == type) {
                curSelectEcgEvents.add(event);
            }
        }

        if (curSelectEcgEvents.size() > 0) {
            curSelectEcgEvent = curSelectEcgEvents.get(0);
            long initOffsetMs = curSelectEcgEvent.getInitoffset();

            startOffset = (initOffsetMs * 250 / 1000) - 50;
            if (startOffset <= 0)
                startOffset = 0;

            postInvalidate();
        }
    }

    /**
     * Labels every event whose span overlaps the current screen, whose start and end times are
     * startOffset and startOffset + points * 2 divided by 250 per second. Example: startOffset
     * 1000 is 4 s, so an event at 5000 ms is 1 s in, or 25 mm and 250 px at 10 px/mm, plus half
     * the text width. Events that began before the screen get a negative x.
     */
    private void drawEvent(Canvas canvas) {
        long curIndex = startOffset;// 每秒250个点
        int points = this.points * 2;
        long curOffsetMs = curIndex * 1000 / 250;// 当前所在的毫秒偏移量
        long nextOffsetMs = (curIndex + points) * 1000 / 250;// 下一个画面的毫秒偏移量
        for (EcgEvent ecgEvent : this.ecgEvents) {
            long initOffsetMs = ecgEvent.getInitoffset();
            if (curOffsetMs < ecgEvent.getTermoffset() && nextOffsetMs > initOffsetMs) {
                String name = ByteArrayUtils.getEventName(BaseApplication.getInstance(), ecgEvent.getEventtype());
                eventPaint.getTextBounds(name, 0, name.length(), bounds);
                float textHeight = bounds.height();
                float textWidth = bounds.width();

                float secondOffset = (initOffsetMs * 1.0f / 1000 - curIndex * 1.0f / 2 / collect);//距离起点秒数
                float startX = secondOffset * speed * pxInMM + textWidth / 2;
                canvas.drawText(name, startX, baseLine / 2, eventPaint);

            }
        }
    }

    /**
     * Ticks every 56 ms after a 56 ms delay. Calling play again before pause reschedules the same
     * TimerTask, which Timer rejects with IllegalStateException.
     */
    public void play() {
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null)
            task = new DrawTimeTask();

        timer.schedule(task, 56, 56);

        if (onPlayListener != null)
            onPlayListener.onPlaying();
    }

    /**
     * Cancelling discards both objects, so the next play or replay builds new ones.
     */
    public void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Rewinds to 0, then reapplies the current selection, which moves on to the first event of
     * that type when one exists. Like play, it must not run while the task is still scheduled.
     */
    public void replay() {
        startOffset = 0;
        selectEvents((short) selectedEventType);
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null)
            task = new DrawTimeTask();

        timer.schedule(task, 56, 56);

        if (onPlayListener != null)
            onPlayListener.onPlaying();
    }

    /**
     * 播放定时器
     */
    class DrawTimeTask extends TimerTask {

        /**
         * Runs on the Timer's thread, not the UI thread, and only moves startOffset and posts a
         * redraw.
         */
        @Override
        public void run() {
            if (sources == null) {
                return;   // the report has not loaded the wave yet
            }
            // 14 per 56 ms tick is 250 per second, the same rate drawTime and drawEvent use to
            // turn startOffset into time.
            startOffset += 7 * 2;
            if (startOffset <= 0) {
                startOffset = 0;
            }
            int ppl = points * 2;
            // The timer keeps running after the end is reached, so onPlayFinish fires on every
            // tick while the end is held.
            int roundLen = sources.length - ppl;
            if (startOffset > roundLen) {
                startOffset = roundLen;
                if (onPlayListener != null)
                    onPlayListener.onPlayFinish();
            }
            postInvalidate();
        }
    }

    /**
     * 快进到下一个事件开始
     */
    public void seekToNextEvent() {
        // With a type selected, jumps to the next event of that type starting after the current
        // screen; with none, pages forward one screen. Either way it stops at the end bound.
        if (sources == null || sources.length == 0)
            return;

        // Measured from the screen's right edge, so events already on screen are skipped.
        long curOffsetMs = (startOffset + points * 2) * 1000 / 250;
        // Only positive types count as a selection here, so type 0 pages like no selection.
        if (selectedEventType > 0) {
            int selectIndex = curSelectEcgEvents.indexOf(curSelectEcgEvent);
            // An empty selection list also gets here, since indexOf gives -1 and size - 1 is -1,
            // so it reports the end.
            if (selectIndex == curSelectEcgEvents.size() - 1) {
                Log.i(TAG, "往下事件没有了 " + selectIndex);
                if (onEventChangeListener != null)
                    onEventChangeListener.onEventChangeEnd();
                return;
            }
            for (int i = 0; i < curSelectEcgEvents.size(); i++) {
                EcgEvent event = curSelectEcgEvents.get(i);
                long initOffsetMs = event.getInitoffset();
                if (initOffsetMs > curOffsetMs) {
                    curSelectEcgEvent = event;
                    // Lands 100 bytes (400 ms) before the event. If no later event exists, the
                    // loop finds nothing and the view stays put.
                    startOffset = (initOffsetMs * 250 / 1000) - 100;
                    int roundLen = sources.length - points * 2;
                    if (startOffset > roundLen) {
                        startOffset = roundLen;
                        if (limitListener != null) {
                            limitListener.onEndLimit();
                        }
                    }
                    postInvalidate();
                    break;
                }
            }
        } else {
            // Pages forward by exactly one screen.
            startOffset += points * 2;
            int roundLen = sources.length - points * 2;
            if (startOffset > roundLen) {
                startOffset = roundLen;
                if (limitListener != null) {
                    limitListener.onEndLimit();
                }
            }
            postInvalidate();
        }
    }

    /**
     * 快退到前一个事件开始
     */
    public void seekToPreEvent() {
        // Mirror of seekToNextEvent: jumps back to the nearest earlier event of the selected type,
        // or pages back one screen when no type is selected.
        if (sources == null || sources.length == 0)
            return;

        long curOffsetMs = (startOffset) * 1000 / 250;
        if (selectedEventType > 0) {
            int selectIndex = curSelectEcgEvents.indexOf(curSelectEcgEvent);
            // Only index 0 reports the beginning. An empty selection list gives -1, so the loop
            // below runs zero times and nothing moves.
            if (selectIndex == 0) {
                Log.i(TAG, "往上事件没有了 " + selectIndex);
                if (onEventChangeListener != null)
                    onEventChangeListener.onEventChangeBegin();
                return;
            }
            // Scans from the end, so the first event starting before the screen's left edge is the
            // nearest earlier one. Because a jump lands 400 ms before its event, that event lies
            // after the new left edge and the next backward seek passes it.
            for (int i = curSelectEcgEvents.size() - 1; i >= 0; i--) {
                EcgEvent event = curSelectEcgEvents.get(i);
                if (event.getEventtype().shortValue() != selectedEventType)
                    continue;
                long initOffsetMs = event.getInitoffset();
                if (initOffsetMs < curOffsetMs) {
                    curSelectEcgEvent = event;
                    startOffset = (initOffsetMs * 250 / 1000) - 100;
                    if (startOffset <= 0) {
                        startOffset = 0;
                        if (limitListener != null) {
                            limitListener.onStartLimit();
                        }
                    }
                    postInvalidate();
                    break;
                }
            }
        } else {
            startOffset -= points * 2;
            if (startOffset <= 0) {
                startOffset = 0;
                if (limitListener != null) {
                    limitListener.onStartLimit();
                }
            }
            postInvalidate();
        }
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    public void setOnEventChangeListener(OnEventChangeListener onEventChangeListener) {
        this.onEventChangeListener = onEventChangeListener;
    }


    /**
     * onPlaying fires from play and replay on the caller's thread. onPlayFinish fires from the
     * Timer thread on every tick while playback holds at the end.
     */
    public interface OnPlayListener {
        void onPlaying();

        void onPlayFinish();
    }

    /**
     * Fired by the seek methods when the current event is already the last or first of the
     * selected type.
     */
    public interface OnEventChangeListener {
        void onEventChangeBegin();

        void onEventChangeEnd();
    }

    /**
     * Fired when dragging or seeking is clamped at the start or end of the record; playback
     * reports its end through OnPlayListener instead.
     */
    public interface OnLimitListener {
        void onStartLimit();

        void onEndLimit();
    }

}
