/*
 * Renders a scrollable ECG strip over a paper-style grid drawn at true millimetre scale for the
 * screen. onMeasure calls calSize, which derives pixels per millimetre from the display metrics
 * and fixes the grid size, base line, samples per screen and pixel spacing per sample; drawGrid,
 * drawWave and drawTime all read these values. setData loads the raw bytes from the application
 * object and must run before any wave appears, since onDraw only decodes and plots once a data
 * model is set. startOffset is a byte position shared by drawing, drag scrolling and selectEvents,
 * treated as two bytes per sample, and the time range of a selected event is drawn in red.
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
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportWaveView extends View {
    String TAG = "ReportWaveView";
    private int measureWidth, measureHeight;// 包括内外间距在内的宽和高
    private int realWidth, realHeight;// 真实画布宽高
    private Context mContext;
    private int densityDpi;// 屏幕像素密度
    private int horizontalLines;// 横线条数
    private int verticalLines;// 纵线条数
    private float gridMarginTop;// 绘制网格的位置向下偏移高度
    private float gridMarginLeft;// 绘制网格向右偏移距离
    private int bigVerticalCell = 8; // 纵向大格子数
    private int speed = 25; //走速
    private float iUnit = 25.4f; //一英寸所占毫米数
    private float pxInMM; //一毫米所占像素数
    private float baseLine; //基线 在此基础上根据数值正负绘制波形
    /**
     * 每秒心电点数目
     */
    private int collect = 125;
    /**
     * 每毫伏对应的毫米数
     */
    private int mvUnit = 10;

    /**
     * Samples that fit across the grid, set by calSize; makePoints reads twice this many bytes.
     */
    private int points;
    /**
     * Horizontal pixels per sample, so points times space equals realWidth.
     */
    private float space;
    private byte[] sources;
    private Paint small_grid_paint;
    private Paint big_grid_paint;
    private Paint ecg_paint;
    private Paint ruler_paint;
    private EcgDataModel ecgDataModel;
    private Paint text_paint;
    private Rect bounds;
    private String text_zengyi = "增益X1.0 走速25.0mm/s";
    private float screenWidth;
    private float screenHeight;
    /**
     * List of {@link OutPointsInfo}
     */
    private List<OutPointsInfo> pointsInfos = new ArrayList<>();
    private float downX;
    private float downY;
    private float disX;
    /**
     * Whole samples already applied to startOffset during the current drag, so each move event
     * applies only the change.
     */
    private int moveLen;
    /**
     * Byte position in sources of the first sample shown; at two bytes per sample and 125 samples
     * per second, 250 bytes is one second.
     */
    private long startOffset;
    boolean isScrolling = true;
    private boolean isPacer = false;
    private UserModel userModel;
    private String startTime;
    private List<EcgEvent> ecgEvents = new ArrayList<>();
    private EcgEvent selectEvent;
    private ReviewWaveView.OnLimitListener limitListener;

    public ReportWaveView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public ReportWaveView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        init();
    }

    public ReportWaveView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * The bytes come from the application object, not from the model; the model only supplies the
     * start time used by drawTime, and the view scrolls back to the beginning.
     */
    public void setData(EcgDataModel ecgDataModel) {
        sources = BaseApplication.getInstance().getEcgSources();
        Log.i(TAG, "心电数据大小" + sources.length);
        this.ecgDataModel = ecgDataModel;
        startTime = this.ecgDataModel.timebegin;
        userModel = BaseApplication.getInstance().getUserModel();
        startOffset = 0;
        postInvalidate();
    }

    private void init() {
        initPaint();
    }

    private void initPaint() {
        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2.0f);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(Color.BLACK);

        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4.0f);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);


        int textColor = mContext.getResources().getColor(R.color.wave_review_text_color);
        text_paint = new Paint();
        text_paint.setTextSize(mContext.getResources().getDimension(R.dimen.review_wave_text_size));
        text_paint.setStrokeWidth(2.0f);
        text_paint.setColor(textColor);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();

        int green = mContext.getResources().getColor(R.color.grid_color);
        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1.0f);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(green);

        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3.0f);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(green);

    }

    public void setLimitListener(ReviewWaveView.OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = measureSize(widthMeasureSpec, 600);
        measureHeight = measureSize(heightMeasureSpec, 200);
        Log.d(TAG, "measureWidth = " + measureWidth + ",measureHeight = " + measureHeight);
        calSize();
        // The reported height is the grid height realHeight, not the offered height; if no window
        // manager is available, calSize leaves realHeight at zero.
        setMeasuredDimension(measureWidth, realHeight);
    }

    /**
     * EXACTLY and AT_MOST both take the offered size; only UNSPECIFIED uses the default.
     */
    private int measureSize(int measureSpec, int defaultSize) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            result = defaultSize;
        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = size;
        }
        return result;
    }

    /**
     * 计算画布xy轴方向上的最大点数、横线数、纵线数
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void calSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            densityDpi = displayMetrics.densityDpi;
            float density = displayMetrics.density;
            float scaledDensity = displayMetrics.scaledDensity;
            Log.i(TAG, "widthPixels = " + widthPixels + " px,heightPixels = " + heightPixels + " px\n" +
                    ",densityDpi = " + densityDpi + " px/inch" +
                    "\n,density = " + density + ",scaledDensity = " + scaledDensity);
            Log.i(TAG, "xdpi=" + displayMetrics.xdpi + ",ydpi=" + displayMetrics.ydpi);
            DisplayMetrics realDisplay = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realDisplay);
            int realWidthPixels = realDisplay.widthPixels;
            int realHeightPixels = realDisplay.heightPixels;
            Log.i(TAG, "RealWidthPixels = " + realWidthPixels + ",RealHeightPixels = " + realHeightPixels);

            Display display = wm.getDefaultDisplay();
            int physicalWidth = realWidthPixels;
            int physicalHeight = realHeightPixels;
            // 仅在版本高于23时获取物理尺寸
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                physicalWidth = display.getMode().getPhysicalWidth();
                physicalHeight = display.getMode().getPhysicalHeight();
            }
            Log.i(TAG, "PhysicalWidth=" + physicalWidth + ",PhysicalHeight=" + physicalHeight);
            // When the display mode reports a physical height that differs from the real pixel
            // height, pxInMM is scaled by their ratio; on API 23 and below both values are the
            // same, so the rate is 1.
            float scaleRate = realHeightPixels * 1.0f / physicalHeight;
            Log.i(TAG, "scaleRate = " + scaleRate);
            // Example: a ydpi of 254 at rate 1 gives 254 / 25.4 = 10 px per mm.
            pxInMM = (displayMetrics.ydpi / iUnit) * scaleRate;
            Log.i(TAG, "pxInMM = " + pxInMM + " px/mm");
            // The height is replaced by the grid height of 8 big cells of 5 mm, 40 mm or 400 px at
            // 10 px/mm; because realHeight below uses the same expression, gridMarginTop comes out
            // zero.
            measureHeight = (int) ((5 * bigVerticalCell) * pxInMM);

            // Counts whole 5 mm cells, truncated: 1080 px at 10 px/mm is 108 mm, giving 21 cells,
            // 105 small cells, 106 vertical lines and a realWidth of 1050.
            int bigHorizontalCell = (int) ((measureWidth / pxInMM) / 5.0f) ;
            Log.i(TAG, "bigVerticalCell = " + bigVerticalCell + ", bigHorizontalCell = " + bigHorizontalCell);
            horizontalLines = 5 * bigVerticalCell + 1;
            int smallHorizontalCells = bigHorizontalCell * 5;
            verticalLines = smallHorizontalCells + 1;
            Log.i(TAG, "horizontalLines = " + horizontalLines + ", verticalLines = " + verticalLines);
            realWidth = (int) ((smallHorizontalCells) * pxInMM);
            realHeight = (int) ((5 * bigVerticalCell) * pxInMM);
            Log.i(TAG, "realWidth = " + realWidth + " px,realHeight = " + realHeight + " px");
            gridMarginTop = (measureHeight - realHeight) / 2;
            // Centres the grid horizontally; in the example above the left margin is (1080 - 1050)
            // / 2 = 15 px.
            gridMarginLeft = (measureWidth - realWidth) / 2;
            Log.i(TAG, "MarginTop " + gridMarginTop + ",MarginLeft " + gridMarginLeft);
            // ceil(8 / 2) + 1 = 5 big cells, so the base line sits 25 mm below the grid top, with
            // 15 mm of grid below it.
            double cell = Math.ceil((bigVerticalCell * 1.0f) / 2) + 1.0;
            Log.i(TAG, "Cell =" + cell);
            baseLine = ((float) (cell * 5.0 * pxInMM)) + gridMarginTop;
            Log.i(TAG, "Final base line " + baseLine);
            // Uses integer division: 125 samples/s at 25 mm/s gives 5 samples per mm, so the
            // example grid holds 105 * 5 = 525 samples spaced 1050 / 525 = 2 px apart.
            int pointsPerMM = collect / speed;
            points = smallHorizontalCells * pointsPerMM;
            space = ((realWidth * 1.0f) / points);
            Log.i(TAG, "P = " + pointsPerMM + ",points = " + points + ",space = " + space);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //先绘制网格
        drawGrid(canvas);
        // Until setData supplies a model, only the grid shows; the wave is decoded again from
        // startOffset on every draw.
        if (ecgDataModel != null) {
            makePoints((int) startOffset);
            drawWave(canvas);
            drawTime(canvas);
        }
    }

    private void drawGrid(Canvas canvas) {
        //横向
        for (int i = 0; i < horizontalLines; i++) {
            if (i % 5 == 0) {
                // Every fifth line marks a 5 mm boundary and uses the thicker paint.
                canvas.drawLine(gridMarginLeft, gridMarginTop + i * pxInMM, gridMarginLeft + realWidth, gridMarginTop + i * pxInMM, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft, gridMarginTop + i * pxInMM, gridMarginLeft + realWidth, gridMarginTop + i * pxInMM, small_grid_paint);
            }
        }
        //最下方一条线也补上
        canvas.drawLine(gridMarginLeft, gridMarginTop + realHeight, gridMarginLeft + realWidth, gridMarginTop + realHeight, big_grid_paint);
        //纵向
        for (int i = 0; i < verticalLines; i++) {
            if (i % 5 == 0) {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, small_grid_paint);
            }
        }
        //最右侧补画一根线
        canvas.drawLine(gridMarginLeft + realWidth, gridMarginTop, gridMarginLeft + realWidth, gridMarginTop + realHeight, big_grid_paint);

        //绘制1mv定标波形
        canvas.drawLine(5 * pxInMM + gridMarginLeft, baseLine, 6 * pxInMM + gridMarginLeft, baseLine, ruler_paint);
        // The pulse starts 5 mm in and runs 1 mm flat, rises 10 mm (one millivolt at mvUnit 10
        // mm/mV), stays 2 mm wide, drops back, and ends with 1 mm more on the base line.
        canvas.drawLine(6 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM, 6 * pxInMM + gridMarginLeft, baseLine, ruler_paint);
        canvas.drawLine(6 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM, 6 * pxInMM + gridMarginLeft + 2 * pxInMM, baseLine - 10 * pxInMM, ruler_paint);
        canvas.drawLine(6 * pxInMM + gridMarginLeft + 2 * pxInMM, baseLine - 10 * pxInMM, 6 * pxInMM + gridMarginLeft + 2 * pxInMM, baseLine, ruler_paint);
        canvas.drawLine(6 * pxInMM + gridMarginLeft + 2 * pxInMM, baseLine, 6 * pxInMM + gridMarginLeft + 2 * pxInMM + pxInMM, baseLine, ruler_paint);
    }

    /**
     * 绘制时间
     *
     * @param canvas 画布
     */

    private void drawTime(Canvas canvas) {
        // startOffset counts two bytes per sample, so dividing by collect * 2 gives seconds; an
        // offset of 2500 is 10 s, which adds 10000 ms to the parsed start time.
        float secondOffset = (startOffset / (collect * 2.0f));
        long timeOffset = (long) (secondOffset * 1000);
        long showTime = TimeUtils.parseTime(ecgDataModel.timebegin) +timeOffset;
        String timeStr = TimeUtils.formatTime(showTime);
        text_paint.getTextBounds(timeStr, 0, timeStr.length(), bounds);
        int height = bounds.height();
        float textWidth = bounds.width();
        float marginLeft = mContext.getResources().getDimension(R.dimen.review_wave_text_ml);
        float x = marginLeft;
        float y = gridMarginTop + pxInMM * 2;
        canvas.drawText(timeStr, x, y, text_paint);
        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        int height1 = bounds.height();
        float marginRight = mContext.getResources().getDimension(R.dimen.review_wave_text_mr);
        float x1 = marginLeft + textWidth + marginRight;
        float y1 = gridMarginTop + pxInMM * 2;
        canvas.drawText(text_zengyi, x1, y1, text_paint);

    }

    /**
     * 生成图像坐标数据
     */
    private List<OutPointsInfo> makePoints(int offset) {
        // With no data the previous points are returned untouched, because this exits before the
        // list is cleared.
        if (sources == null) {
            Log.e(TAG, "sources data is null");
            return pointsInfos;
        }
        pointsInfos.clear();
        // One screen needs 2 * points bytes; near the end of the array the window is cut down to
        // the bytes that remain, so fewer samples are decoded.
        int len = 2 * points;
        if (offset < 0) {
            offset = 0;
        }
        if (offset + len >= sources.length) {
            len = sources.length - offset;
        }
        // An offset at or past the end leaves len at zero or below, and the already cleared list
        // makes drawWave plot nothing.
        if (len <= 0) {
            Log.e(TAG, " 无需生成数据点，len=" + len);
            return pointsInfos;
        }
        byte[] ori = new byte[len];
        System.arraycopy(sources, offset, ori, 0, len);

        EcgBytesReader ecgBytesReader = new EcgBytesReader(ori, 1);
        while (ecgBytesReader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo point = ecgBytesReader.readEcgPoint();
            pointsInfos.add(point);
        }
        return pointsInfos;
    }

    /**
     * The y of the previous sample, so each segment joins the one before it; this initializer runs
     * before calSize sets baseLine, so drawWave resets it first.
     */
    float lastPointY = baseLine;

    private void drawWave(Canvas canvas) {
        lastPointY = baseLine;
        ecg_paint.setColor(Color.BLACK);
        for (int i = 0; i < pointsInfos.size(); i++) {
            float pointValue = pointsInfos.get(i).ecgPoint[0];
            // The raw sample is scaled by 4.8828 / 1000 and then by mvUnit and pxInMM; a raw 205
            // gives about 1.0, which at 10 px/mm is 100 px above the base line.
            float nowPointY = (float) (pointValue * 4.8828 / 1000.0) * mvUnit * pxInMM;
            float nowPointYTemp = baseLine - nowPointY;
            int markSignal = pointsInfos.get(i).pnSQA[0];
            // Samples flagged 1 in pnSQA are drawn flat on the base line whatever their value.
            if (markSignal == 1) {
                //如果是置零标记，就以baseLine为基准画线
                nowPointYTemp = baseLine;
            } else if (pointsInfos.get(i).nIsPACE && userModel.isPaceMaker) {
                //绘制起搏标记
                Rect rect = new Rect();
                // The pacing bar is 2 px wide, spans 5 to 10 mm below the grid top, and sits at i
                // * space from the view's left edge; it is drawn only when the user model has
                // isPaceMaker set.
                rect.left = (int) (space * i);
                rect.right = (int) (i * space + 2);
                rect.top = (int) (gridMarginTop + 5 * pxInMM);
                rect.bottom = (int) (gridMarginTop + 10 * pxInMM);
                canvas.drawRect(rect, ecg_paint);
            }

            // The colour is reset for every segment so that red from a highlighted segment does
            // not carry over.
            ecg_paint.setColor(Color.BLACK);

            // Segment i runs from x of sample i to x of sample i+1 and ends at this sample's y, so
            // the first segment starts from the base line.
            float lastX = gridMarginLeft + i * space;
            float nowX = gridMarginLeft + (i + 1) * space;


            float offsetSecond = (startOffset / (collect * 2.0f));

            // Milliseconds from the recording start to this segment's left end: the screen offset
            // plus the pixel distance turned into mm and then into seconds at speed mm/s. For
            // example, 100 px past the margin at 10 px/mm is 10 mm / 25 = 0.4 s, or 400 ms.
            int curOffsetMs = (int) ((offsetSecond * 1000) + (lastX - gridMarginLeft) * 1000 / pxInMM / speed);

            //选中事件时间范围内的波形标红
            if(selectEvent!=null) {
                int initoffset = selectEvent.getInitoffset();
                int termoffset = selectEvent.getTermoffset();
                // Event offsets are compared as milliseconds and include both ends.
                if (curOffsetMs >= initoffset && curOffsetMs <= termoffset) {
                    ecg_paint.setColor(Color.RED);
                }
            }


            canvas.drawLine(lastX, lastPointY, nowX, nowPointYTemp, ecg_paint);
            lastPointY = nowPointYTemp;

        }

    }

    public void selectEvents(EcgEvent event) {
        this.selectEvent = event;
        int offset = event.getInitoffset();
        // Converts the event start from ms to bytes at 250 per second (collect * 2), then backs
        // off 50 bytes (0.2 s) so the event begins just right of the left edge; 4000 ms gives 1000
        // - 50 = 950.
        startOffset = (offset * 250L)/1000-50;
        if (startOffset <= 0) {
            startOffset = 0;
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moveLen = 0;
                isScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                disX = x - downX;
                // Movement past the paging touch slop on either axis counts as scrolling, which
                // makes this view consume the event.
                if (Math.abs(x - downX) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop() ||
                        Math.abs(y - downY) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop()) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }
                // 取整; only the points not yet applied in this drag move the wave
                int moved = (int) (disX / space);
                // Each sample is two bytes, and dragging right moves to earlier data. With space
                // 2, a 9 px drag gives 4 samples and lowers the offset by 8 bytes; at 13 px it
                // gives 6, so only 2 more samples (4 bytes) are applied.
                startOffset = startOffset - (moved - moveLen) * 2;
                moveLen = moved;
                // The listener is notified on every move event that reaches the start, not only
                // the first one.
                if (startOffset <= 0) {
                    startOffset = 0;
                    if (limitListener != null) {
                        limitListener.onStartLimit();
                    }
                }
                if (sources != null) {
                    int len = 2 * points;
                    // The last valid start leaves one full screen of 2 * points bytes before the
                    // end of the array.
                    if (startOffset > (sources.length - len)) {
                        startOffset = sources.length - len;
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
        // Returns true only while scrolling; otherwise the base View handling decides.
        return isScrolling ? true : super.onTouchEvent(event);
    }

    public interface OnLimitListener {
        void onStartLimit();

        void onEndLimit();
    }
}
