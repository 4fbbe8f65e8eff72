/*
 * Draws a live ECG trace on a transparent SurfaceView as a sweep. Each batch from the test's
 * stream listener is queued on a single-thread executor, which locks a narrow strip at the current
 * column, clears it and draws three line segments, then wraps to the left edge once the page is
 * full. startWork and release attach and detach the listener and start and stop the executor,
 * while surfaceDestroyed stops new batches from being queued. The sweep state in drawN, oldVal and
 * sum_point is changed only inside doDraw.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lien.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ecg.StreamListener;
import com.obvifen.sdk.ecg.EcgTestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaveView extends SurfaceView implements SurfaceHolder.Callback{

    private SurfaceHolder mholder;
    private Canvas canvas;

    private ExecutorService drawServer = null;
    int drawN = 0;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private Paint mPaint = null;
    private int intervalPix = 0;
    /**
     * Multiplies, together with a fixed 1.1, each point's distance from the vertical centre.
     */
    public double zengyi = 1;// 波形增益
    //波形页面上可以显示的最大像素点数
    private int wavePagePoint = 0;
    /**
     * 波形基线的纵坐标
     */
    private float xBaseData;
    private int sum_point = 0;// 累计绘制的点数
    protected boolean isOpenPACE = false;

    /**
     * onStreamData queues draws only while this is true; surfaceDestroyed clears it and
     * surfaceCreated sets it again.
     */
    private boolean surfaceExists = true;
    private EcgTestManager ecgTest;

    public WaveView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#00000000"));
        Init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    /**
     * Only this constructor has a test before Init runs, so only it registers the stream listener
     * at creation; the others wait for startWork.
     */
    public WaveView(Context context,EcgTestManager ecgTest){
        super(context);
        this.ecgTest=ecgTest;
        Init();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("Wave","surfaceCreated");
        canvas = holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        holder.unlockCanvasAndPost(canvas);
        surfaceExists = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("Wave","surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("Wave","surfaceDestroyed");
        surfaceExists = false;
    }

    private void Init(){
        drawServer = Executors.newSingleThreadExecutor();
        UserModel userModel = BaseApplication.getInstance().getUserModel();
        // isOpenPACE stays false when there is no user model or it has no pacemaker flag.
        if (userModel!=null&&userModel.isPaceMaker!=null){
            isOpenPACE =  BaseApplication.getInstance().getUserModel().isPaceMaker;
        }
        addBleDataStreamListener();
        mholder = getHolder();
        // Placed above the window with a transparent format, so only the trace covers whatever
        // lies behind the view.
        setZOrderOnTop(true);
        mholder.setFormat(PixelFormat.TRANSPARENT);
        mholder.addCallback(this);
        if(mPaint == null){
            mPaint = new Paint();
        }
    }

    public void addBleDataStreamListener(){
        // Inflated from a layout, the view has no test until startWork gives it one.
        if (ecgTest == null) return;
        ecgTest.listener.addListener(bleDataStream);
    }

    public void removeBleDataStreamListener(){
        if (ecgTest == null) return;
        ecgTest.listener.removeListener(bleDataStream);
    }

    /**
     * Draws the stream of this test from now on, in place of any earlier one.
     */
    public void startWork(EcgTestManager ecgTest){
        removeBleDataStreamListener();
        this.ecgTest = ecgTest;
        // release leaves the executor null, so starting again after release needs a new one.
        if (drawServer == null) {
            drawServer = Executors.newSingleThreadExecutor();
        }
        addBleDataStreamListener();
    }

    public void release(){
        removeBleDataStreamListener();
        // Also called when nothing was started, or twice.
        if (drawServer == null) return;
        // shutdown lets already queued draws run but accepts no new ones, and the null makes
        // onStreamData stop queuing.
        drawServer.shutdown();
        drawServer = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        // Each point takes 2 px, so a 1080 px wide view holds 540 points before the sweep wraps.
        intervalPix = 2;
        wavePagePoint = measuredWidth / intervalPix;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    private int measure(int origin){
        // With no constraint from the parent the size falls back to 200 px; otherwise the spec
        // size is used as is, for AT_MOST as well.
        int result = 200;
        int specode =  MeasureSpec.getMode(origin);
        int specsize =  MeasureSpec.getSize(origin);
        if(specode == MeasureSpec.UNSPECIFIED){

        }else{
            result = specsize;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public StreamListener<OutPointsInfo> bleDataStream = new StreamListener<OutPointsInfo>() {
        @Override
        public void onStreamData(final OutPointsInfo[] data) {
            if (surfaceExists && drawServer != null) {
                drawServer.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (data==null||data.length==0){
                            return;
                        }
                        doDraw(data);
                    }
                });
            }
        }

        @Override
        public void connectionLoss() {
        }
    };

    /**
     * Holds the y of the last drawn point so the next segment starts from it; 0 counts as none yet
     * and is replaced by the baseline.
     */
    private float[] oldVal = new float[1];

    private void doDraw(OutPointsInfo[] info) {
        // The baseline sits 3 px above the centre, e.g. 197 for a 400 px high view.
        xBaseData = measuredHeight/2-3;
        Rect rect = new Rect();
        // The locked strip starts at the current column and is 38 px wide: 6 px for this batch's
        // three segments, and the rest is cleared ahead, leaving a gap before the older trace.
        rect.left = drawN * intervalPix;
        rect.top = 0;
        rect.bottom = measuredHeight;
        rect.right = rect.left + 19*2;
        //方块
        Paint  mPaintFun = new Paint();
        mPaintFun.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintFun.setStrokeWidth(5);
        //设置抗锯齿
        mPaintFun.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaintFun.setColor(Color.WHITE);
        //心拍方块
        Paint mPaintPointFun = new Paint();
        mPaintPointFun.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPointFun.setStrokeWidth(5);
        //设置抗锯齿
        mPaintPointFun.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaintPointFun.setColor(Color.BLACK);
        //心拍文字
        Paint mPaintPointText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPointText.setTextSize(25);
        mPaintPointText.setColor(Color.RED);
        mPaintPointText.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));
        Rect rect1 = new Rect();
        rect1.left = drawN * intervalPix;
        rect1.top = 0;
        rect1.bottom = 20;

        if(mholder == null){
            return;
        }
        // Locking only this strip keeps the rest of the surface as drawn before; a null canvas, as
        // when the surface is not available, skips the batch without moving the sweep.
        canvas = mholder.lockCanvas(rect);
        if(canvas == null){
            return;
        }
        canvas.drawRect(rect,mPaintFun);// 保证一像素一个点的模式，会清空点的清除手段，通过在请求点上面画矩形实现
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //把波放到线上
        for(int j = 0; j < 3;j ++){
            if(info[j] != null){
                float yValue = info[j].ecgPoint[0];
                //间隔统计心率点数
                sum_point++;
                // Maps the sample to an offset from the centre, then scales it: with height 400, a
                // sample of 0 gives -3, then -3.3, so y 196.7, just above the 197 baseline; a
                // sample of -100 gives about 239.7, lower on screen.
                float pointY = ( 512 - yValue) / 1024.0f * measuredHeight - 3 - measuredHeight / 2;
                pointY = (float) (pointY*1.1*zengyi+measuredHeight / 2);
                if(oldVal == null || oldVal[0] == 0){
                    oldVal[0] = xBaseData;
                }
                // Entries whose pnSQA is 1 are drawn flat on the baseline and never get a pace
                // mark.
                if(info[j].pnSQA[0] == 1){
                    pointY = xBaseData;
                }
                //标记起搏点
                // 判断：当该点信号正常且为起搏点时，才进行标定
                canvas.drawLine(drawN * intervalPix, oldVal[0], (drawN + 1) * intervalPix, pointY, mPaint);
                // A pace mark is a 2 px wide black bar from y 20 to 80 at the segment's starting
                // column.
                if (info[j].pnSQA[0] != 1 &&info[j].nIsPACE ) {
                    Rect rectPointFun = new Rect();
                    rectPointFun.left = drawN * intervalPix;
                    rectPointFun.right = drawN * intervalPix + 2;
                    rectPointFun.top = 20;
                    rectPointFun.bottom = 80;
                    canvas.drawRect(rectPointFun,mPaintPointFun);
                    Log.d("WaveView", "draw pace");
                }
                oldVal[0] = pointY;
            }

            drawN++;//一次画完后，横坐标移动
            //循环绘制，到达页面末端后回到起点
            if (drawN >= wavePagePoint) {
                drawN = 0;
            }
        }
        mholder.unlockCanvasAndPost(canvas);//更新屏幕显示内容
    }

}
