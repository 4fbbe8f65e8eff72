/*
 * Draws one page of a stored ECG record over a grid and scrolls through the record as the user
 * drags sideways. init reads the whole record from ecgByteStore once to learn its length, at two
 * bytes per sample, and onMeasure fixes how many samples fit across. onTouchEvent only gathers
 * drag pixels. Each onDraw turns them into a new start index, has getEcgData read and decode just
 * that page into list_ecgPoint, and draws it two pixels per sample. The grid, a calibration pulse,
 * the start time and the gain/speed label are drawn after the trace.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lien.ecg.EcgBytesReader;
import com.lien.ecg.OutPointsInfo;
import com.obvifen.utils.EcgByteStore;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ECGWaveView.
 */
public class ECGWaveView extends View {
    //所有图画的画笔
    private Paint ecg_paint;
    private Paint ruler_paint;//定标尺
    private Paint text_paint;
    private Paint small_grid_paint;//小方格
    private Paint big_grid_paint;//大方格

    //与控件宽高有关的变量
    private int measuredWidth=0;//控件的宽
    private int measuredHeight=0;//控件高度；
    private int wavePagePoint=0;//一页的点数量=控件宽;
    /**
     * Horizontal pixels per sample, so a page holds measuredWidth / intervalPix samples: 1080 px
     * wide gives 540.
     */
    private int intervalPix=2;//一个点所占像素个数

    /**
     * Samples in the record, counted once in init as bytes / 2: a 10000-byte record gives 5000;
     * with 0, onDraw skips the trace.
     */
    private int allTime=0;//总时长
    private String text_zengyi = "增益X1.0 走速25.0mm/s";//增益+走速文字
    private Rect bounds; //文字区域
    private float xBaseData;//基线的数据

    /**
     * x_start is the last touch X; currentX gathers drag pixels until the next onDraw consumes
     * them.
     */
    private int x_start=0,y_start=0,currentX;
    private List<OutPointsInfo> list_ecgPoint=new ArrayList<>();
    /**
     * Index of the first sample on screen, kept across redraws and clamped in drawEcg to the range
     * 0 to allTime - wavePagePoint.
     */
    private int start_flag=0;//绘制起点

    /**
     * Keeps the previous Y between segments, so each new segment starts where the last one ended;
     * the first segment of each redraw starts on the baseline.
     */
    private float []oldVal = new float[1];

    private boolean isOpenPACE;//是否显示PACE 和起搏干扰
    private long ecgId;
    private Date startDate;//开始时间
    /**
     * The one- and two-argument constructors keep this store, which reads record ecgId from its local file.
     */
    private EcgByteStore ecgByteStore = new EcgByteStore();


    public ECGWaveView(Context context) {
        super(context);
        init();
    }
    /**
     * Uses the default store; startDate stays null, so no time label is drawn, and pacing marks
     * stay off.
     */
    public ECGWaveView(Context context,long ecgId){
        super(context);
        this.ecgId=ecgId;
        init();
    }

    /**
     * The given store replaces the default one before init runs, so allTime is read from this
     * store.
     */
    public ECGWaveView(Context context,long ecgId, EcgByteStore ecgByteStore,Date startDate,boolean isOpenPACE) {
        super(context);
        this.ecgId=ecgId;
        this.ecgByteStore = ecgByteStore;
        this.startDate = startDate;
        this.isOpenPACE = isOpenPACE;
        init();
    }

    /**
     * 初始化部分变量，画笔等
     */
    private void init(){

        //添加数据
        allTime=ecgByteStore.getEcgBytes(ecgId).length/2;//字节组。
        ecg_paint=new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);//设置填充样式
        ecg_paint.setStrokeWidth(2);//设置画笔宽度
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);//抗锯齿
        ecg_paint.setColor(Color.BLACK);


        ruler_paint=new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);

        text_paint=new Paint();
        text_paint.setTextSize(32);
        text_paint.setStrokeWidth(2);
        text_paint.setColor(Color.GRAY);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();


        small_grid_paint=new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(0x33FF0000);

        big_grid_paint=new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(0x33FF0000);

    }
    /**
     * 测量控件大小时调用
     * @param widthMeasureSpec 这个参数是由父控件传过来，
     *                         描述了视图本身建议的宽度或则高度信息
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        measuredWidth=measure(widthMeasureSpec);
        measuredHeight=measure(heightMeasureSpec);

        wavePagePoint=measuredWidth/intervalPix;
        xBaseData=(measuredHeight/2);//初始化基线数据，后面可改

        setMeasuredDimension(measuredWidth,measuredHeight);
    }

    private int measure(int measureSpec){

        // Since AT_MOST also takes the offered size, wrap_content fills all the space the parent
        // allows.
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

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener( l);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action=event.getAction();
        int x = (int)event.getX();
        switch(action) {
            case MotionEvent.ACTION_MOVE:
                // Drag distance not yet drawn, positive when dragging to the right.
                currentX+=x-x_start;
                x_start=x;
                postInvalidate();//再次绘制控件
                break;
            case MotionEvent.ACTION_DOWN:
                x_start=x;
                break;
            case MotionEvent.ACTION_UP:
                x_start=0;
                break;
        }
        // Returning true for every event keeps the later MOVE and UP of the gesture coming to this
        // view.
        return true;

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (allTime>0){
            // The redraw moves start_flag by -currentX/2 samples once: a 100 px drag to the right
            // moves back 50 samples, and later redraws don't move it. The grid is drawn after this,
            // so it sits on top of the trace.
            drawEcg(list_ecgPoint,-currentX,canvas);
            currentX=0;
        }
        //背景网格
        drawGrid(canvas);
    }

    private void drawGrid(Canvas canvas){
        //画小方格
        for(int i=0;i<((measuredHeight/intervalPix)/5);i++)
        {
            // Horizontal lines every 10 px (intervalPix * 5), every fifth one heavier: with a 500
            // px height, (500 / 2) / 5 = 50 lines at y = 0 to 490, heavy at 0, 50, 100 and so on.
            if(i%5!=0){
                canvas.drawLine(0,intervalPix*i*5,measuredWidth, intervalPix*i*5,small_grid_paint);
            }else{
                canvas.drawLine(0,intervalPix*i*5,measuredWidth, intervalPix*i*5,big_grid_paint);
            }
        }

        // This loop starts at 1, so no vertical line is drawn at x = 0.
        for(int i=1;i<((measuredWidth/intervalPix)/5);i++)
        {
            if(i%5!=0){
                canvas.drawLine(intervalPix*i*5,0,intervalPix*i*5,measuredHeight,small_grid_paint);
            }else{
                canvas.drawLine(intervalPix*i*5,0,intervalPix*i*5,measuredHeight,big_grid_paint);
            }
        }

        //绘制定标尺
        int index2=1;
        // Calibration pulse starting at x = 50 px: 10 px flat on the baseline, 100 px up, 20 px
        // across, back down, then 10 px flat, 40 px wide in all.
        canvas.drawLine(intervalPix*index2*5*5, xBaseData,intervalPix*index2*5*5+intervalPix*5, xBaseData,ruler_paint);
        canvas.drawLine(intervalPix*index2*5*5+intervalPix*5, xBaseData,intervalPix*index2*5*5+intervalPix*5,xBaseData-(intervalPix*2*5*5),ruler_paint);
        canvas.drawLine(intervalPix*index2*5*5+intervalPix*5,xBaseData-(intervalPix*2*5*5), intervalPix*index2*5*5+intervalPix*3*5,xBaseData-(intervalPix*2*5*5),ruler_paint);
        canvas.drawLine(intervalPix*index2*5*5+intervalPix*3*5,xBaseData-(intervalPix*2*5*5),intervalPix*index2*5*5+intervalPix*3*5, xBaseData,ruler_paint);
        canvas.drawLine(intervalPix*index2*5*5+intervalPix*3*5,xBaseData,intervalPix*index2*5*5+intervalPix*4*5,xBaseData,ruler_paint);

        String date_format = "";
        if(startDate!=null){
            // Each sample adds 8 ms to the shown time: at start_flag 1000 the label reads
            // startDate plus 8000 ms.
            date_format = TimeUtils.formatTime(startDate.getTime()+start_flag*8);
        }
        text_paint.getTextBounds(date_format, 0, date_format.length(), bounds);
        canvas.drawText(date_format, 5, 30, text_paint);//起始时间

        text_paint.getTextBounds(text_zengyi,0,text_zengyi.length(),bounds);
        // X is the width minus the label's length in chars minus 335 px: at 1080 px wide, this
        // 17-char label starts at 728.
        canvas.drawText(text_zengyi, measuredWidth-text_zengyi.length()-335, 30, text_paint);//增益+走速
    }


    /**
     * The parameter shadows the field, and values of 0 or less become 1, so reading starts no
     * earlier than byte offset 2.
     */
    private void getEcgData(int start_flag){
        list_ecgPoint.clear();
        if (start_flag<=0){
            start_flag=1;
        }
        EcgBytesReader reader ;
        //刷新数据
        if (allTime>0 && allTime<wavePagePoint){
            reader = new EcgBytesReader(ecgByteStore.readBytes(start_flag*2 ,allTime*2), 1);
        }else {
            reader = new EcgBytesReader(ecgByteStore.readBytes(start_flag*2 ,wavePagePoint*2), 1);//取一屏的数据并添加到链表中
        }

        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo pointsInfo = reader.readEcgPoint();
            list_ecgPoint.add(pointsInfo);
        }
    }

    //读取
    private void drawEcg(List<OutPointsInfo> list,int shiftPx,Canvas canvas){
        // shiftPx / 2 turns pixels into samples, truncating toward zero, so a 1 px drag moves
        // nothing. The upper clamp runs before the lower one: when the record is shorter than a
        // page, allTime - wavePagePoint is negative and the second check pulls start_flag back to
        // 0.
        start_flag+=shiftPx/2;
        if (start_flag>(allTime-wavePagePoint)){
            start_flag=allTime-wavePagePoint;
        }
        if (start_flag<0){
            start_flag=0;
        }
        // The list passed in is list_ecgPoint itself, which getEcgData refills, so the loop below
        // walks the new page.
        getEcgData(start_flag);



        Log.e("drawEcg--- ","list.size"+list.size()+"  start_flag:"+start_flag+"／"+allTime+"  size:"+shiftPx/2);
        xBaseData = measuredHeight/2;

        for (int i = 0; i < list.size(); i++) {
            // This simplifies to h/2 - 3.3 - 1.1 * h * v / 1024 for sample v and height h. So v =
            // 0 sits 3.3 px above the middle, and larger samples draw higher: with h = 600, v =
            // 100 lands near y = 232.
            float ecgVal = (float) (((512.0f - list.get(i).ecgPoint[0]) / 1024.0f * measuredHeight - 3 - measuredHeight/2) * 1.1 + measuredHeight/2); //画笔画的主要数据的Y数值
            if(i == 0){
                oldVal[0] = xBaseData;
                Log.e("drawEcg--- ","oldVal[0]"+oldVal[0]);
            }
            // The pace mark is checked only for samples of acceptable quality, so a flagged sample
            // that is also paced gets no mark.
            if (list.get(i).pnSQA[0] == 1){
                ecgVal = xBaseData;//信号质量不好
            }else if (list.get(i).nIsPACE && isOpenPACE){
                Rect rect=new Rect();
                // A 2 px wide outline from y = 50 to 100 at the sample's x, drawn with the trace
                // paint.
                rect.left=intervalPix*i;
                rect.right=intervalPix*i+2;
                rect.top=intervalPix*25;
                rect.bottom=intervalPix*25*2;
                canvas.drawRect(rect,ecg_paint);
            }
            // The first segment of each redraw starts from the baseline.
            canvas.drawLine(intervalPix*i,oldVal[0],intervalPix*(i+1),ecgVal,ecg_paint);
            oldVal[0] = ecgVal;
        }
        Log.e("drawEcg--- "," over !!!");
    }

}
