/*
 * Drives one ECG measurement from start to close. startTest registers a record on the server and
 * hands off to the subclass's beginTest. stopTest or closeTest later close that record and then
 * open a report or discard a test that was too short. While a test runs, parseEcgBytes feeds patch
 * packets through the mEcg engine, and mDetectListener passes the engine's detection callbacks to
 * every registered handler while collecting abnormal-event names and saving the final statistics
 * locally. The subclass's work mode (1, 2 or 3 in the branches below) selects the record fields,
 * the close status and how uploads are handled. mCurrentRecord is shared by most methods and gets
 * its server id only after startTest succeeds; if the server reports an earlier record still open,
 * the user can close it, which uploads unsent local data and then restarts startTest.
 */
package com.obvifen.sdk.ecg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgBytesReader;
import com.lien.ecg.EventInfo;
import com.lien.ecg.OutPointsInfo;
import com.lien.ecg.QrsInfo;
import com.lien.ecg.StatisticElement;
import com.lien.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.event.Item;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.EcgCommands;
import com.obvifen.sdk.ble.command.system.WorkModeCommand;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.upload.MqService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.Json;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.PushDataTask;
import com.obvifen.utils.TimeUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * ECG测试管理抽象逻辑
 */
public abstract class EcgTestManager {

    public static volatile boolean sTestInProgress;
    /**
     * When true, a successful close of a test whose cost time is 30 or more also powers the patch
     * off through BleManager.
     */
    public static volatile boolean sReleaseDeviceOnClose;
    public Ecg mEcg;
    public BleDevice mBleTransport;
    /**
     * Length of the finished test, compared against 30 in closeTest: below 30 the record is
     * deleted and no report opens.
     */
    public long mTestCostTime;
    /**
     * Kept from startTest so that later asynchronous paths, such as closing a stale record or the
     * history dialog, can report back and restart with the same callback.
     */
    private EcgTestCallback mTestCallback;
    public Context mContext;
    /**
     * The earlier record left open, as reported by the server when creating a new one fails; the
     * history dialog's confirm button closes it by this id.
     */
    private EcgDataModel mLastRecord;
    /**
     * Record of the running test: built locally in startTest, then replaced by the server's
     * response, whose id keys the local upload row, the statistics row, the data file and power
     * commands.
     */
    public EcgDataModel mCurrentRecord;

    //测试进行中标志
    public boolean mTestRunning;
    public EcgStreamReceiver listener;
    public MqService mDeviceLink;
    public String mLogTag = "EcgTest";
    /**
     * 当前对象的Class对象
     */
    private Class mOwnerClass = getClass();

    /**
     * Listeners for every detection callback; mDetectListener calls them in list order and keeps
     * one handler's exception from reaching the others.
     */
    public final List<DetectHandler> mDetectHandlers = new LinkedList<DetectHandler>();

    //异常事件
    private HashSet<String> mAbnormalEvents = new HashSet<String>();

    public boolean mPaceMaker = false;

    /**
     * Accumulates the raw packet bytes given to parseEcgBytes, but only while the work mode is 2.
     */
    public ByteArrayOutputStream mRawDataStream = new ByteArrayOutputStream();

    /**
     * Passes each engine callback to every entry in mDetectHandlers. It adds its own bookkeeping
     * only for arrhythmia begin events and for the final total statistic.
     */
    public DetectHandler mDetectListener = new DetectHandler() {

        @Override
        public void onDetectQRS(QrsInfo qrsInfo) {
            // Each handler call is wrapped, so a handler that throws is only printed and the
            // remaining handlers still receive the event.
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onDetectQRS(qrsInfo);
                }catch(Throwable e){
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onDetectEventBegin(EventInfo eventInfo) {
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onDetectEventBegin(eventInfo);
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
            String abnomalName = ByteArrayUtils.getEventName(BaseApplication.getInstance(), (short) eventInfo.eventType);
            Log.e(mLogTag, "=====心率失常事件 - start  " + abnomalName+eventInfo.initOffset+"  "+eventInfo.termOffset);
            // Handlers above are notified for every event type; this filter only decides whether
            // the event name enters the abnormal summary.
            boolean isShow = true;
            boolean isVIP = PrefStore.isVip(BaseApplication.getInstance());
            Log.i(mLogTag, "onDetectEventBegin isVIP="+isVIP);
            // VIP users get the wider list of types; the non-VIP list (18, 19, 22 to 26) is a
            // subset of it. For example, type 7 is recorded for a VIP user and ignored otherwise,
            // and a type outside both lists is never recorded.
            if(isVIP) {
                switch (eventInfo.eventType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 32:
                    case 33:
                    case 34:
                        isShow = true;
                        break;
                    default:
                        isShow = false;
                        break;
                }
            }else{
                switch (eventInfo.eventType) {
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        isShow = true;
                        break;
                    default:
                        isShow = false;
                        break;
                }
            }


            // The set holds display names, so an event type detected many times in one test
            // appears once in the summary.
            if(isShow) {
                mAbnormalEvents.add(abnomalName);
                Log.i(mLogTag, "Add " + abnomalName + " to set" + mAbnormalEvents.toString());
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo eventInfo) {
            String eventName =  ByteArrayUtils.getEventName(BaseApplication.getInstance(), (short) eventInfo.eventType);
            Log.e(mLogTag, "=====心率失常事件 - end  "+eventName+eventInfo.initOffset+"  "+eventInfo.termOffset);
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onDetectEventEnd(eventInfo);
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGetTrend(TrendElement trendElement) {
            Log.e(mLogTag, "=====onGetTrend - "+trendElement.toJson());
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onGetTrend(trendElement);
                }catch(Throwable e){
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statisticElement) {
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onGetIntervalStatistic(statisticElement);
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onGetTotalStatistic(StatisticElement statisticElement) {
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onGetTotalStatistic(statisticElement);
                }catch(Throwable e){
                    e.printStackTrace();
                }

            }
            Log.e(mLogTag, "=====统计报表（测量结束）-" + statisticElement.toJson());
            // The report text and the abnormal summary are built first so both are stored beside
            // the raw statistic JSON.
            String report = ByteArrayUtils.buildReport(statisticElement,PrefStore.isVip(BaseApplication.getInstance()));
            String abnomral = mAbnormalEvents.toString();
            Log.i(mLogTag, "report="+report);
            Log.i(mLogTag, "abnormal="+abnomral);
            //存储本地统计表
            try {
                // Upsert by record id: if a statistics row already exists for this record, its id
                // is reused and the row updated; otherwise a new row is inserted, so a repeated
                // total still leaves one row.
                List<DBStatisticTotal> list = StatisticTotalOpe.queryForRecordId(mCurrentRecord.id);
                DBStatisticTotal statisticTotal = new DBStatisticTotal();
                statisticTotal.setUserId(BaseApplication.getInstance().getUserModel().id);
                statisticTotal.setRecordId(mCurrentRecord.id);
                statisticTotal.setStartTime(TimeUtils.parseTime(mCurrentRecord.timebegin));
                statisticTotal.setTotalTime(DeviceManager.getInstance().getTimestamp());
                statisticTotal.setWorkModel(getWorkMode());
                statisticTotal.setTotalStatistic(statisticElement.toJson());
                statisticTotal.setReportContent(report);
                statisticTotal.setAbnormal(abnomral);
                if (list != null && list.size() > 0) {
                    statisticTotal.id = list.get(0).id;
                    Log.d(mLogTag, "update " + statisticTotal.toString());
                    StatisticTotalOpe.updateData(statisticTotal);
                } else {
                    Log.d(mLogTag, "insert " + statisticTotal.toString());
                    StatisticTotalOpe.insertData(statisticTotal);
                }
            }catch (Exception e){
                // Database errors are only logged; the set is still cleared below, so this test's
                // abnormal names are lost when saving fails.
                Log.e(mLogTag, "insertOrReplace exception"+e.getMessage());
            }
            // mCurrentRecord is read outside the try as well, so it must be set before the engine
            // delivers the total statistic.
            Log.i(mLogTag, "onGetTotalStatistic insert statistic to db record id="+mCurrentRecord.id);
            // Clearing here lets the next test start with an empty abnormal set.
            mAbnormalEvents.clear();
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {
            for (DetectHandler detectHandler : mDetectHandlers) {
                try{
                    detectHandler.onGetTotalHRHist(strHRhist);
                }catch(Throwable e){
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * 初始化
     */
    public EcgTestManager(Context context) {
        this.mContext = context;
        // The BLE device is captured once here. The write methods use this reference, while
        // sendStopCommand re-reads it from BleManager.
        mBleTransport = BleManager.getInstance().device;
    }

    /**
     * 开始测量（先添加测量，回调中调用beginTest）
     */
    public void startTest(final EcgTestCallback callback) {
        mTestCallback = callback;
        // Patch details come from the stored bound patch for the saved BLE address, and its serial
        // number, firmware, name and model are copied below, so a bound patch must exist.
        final DBFitPatch fitchpath = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));//获取最新的已绑定心贴
        EcgDataService service = new EcgDataService(BaseApplication.getInstance());
        mCurrentRecord = new EcgDataModel();
//        据接口文档:数据版本为固定值 1
        String date = TimeUtils.formatTime(new Date().getTime());
        mCurrentRecord.dataversion = 1;
        // The subclass's work mode becomes the record type; it also decides whether the upload
        // start time is filled in and whether an offline type is set.
        short mode = (short) getWorkMode();
        Log.d(mLogTag, "Test mode " + mode);
        mCurrentRecord.type = mode;
//        time_begin	(string)开始测量时间
        mCurrentRecord.timebegin = date;
//        time_end	(string)结束测量时间-无需填充
        mCurrentRecord.timeend = null;
//        time_uploadbegin	(string)开始上传数据时间-实时模式设置为开始测量时间，离线模式此时无需设置
        if (mCurrentRecord.type == 1) {
            mCurrentRecord.timeuploadbegin = date;
        } else {
            mCurrentRecord.timeuploadbegin = null;
        }
//        time_uploadend	(string)数据上传成功时间-无需填充
        mCurrentRecord.timeuploadend = null;

        //        offline_mode	(short)离线模式类型
        if (mode == 3) {
            // Offline work mode 0 maps to 12, 1 to 24 and 2 to 32; any other value, including the
            // base class's -1, leaves offlineType unset.
            int offlineMode = getOfflineWorkMode();
            Log.d(mLogTag, "OfflineWorkMode=" + offlineMode);
            if (offlineMode == 0) {
                mCurrentRecord.offlineType = 12;
            } else if (offlineMode == 1) {
                mCurrentRecord.offlineType = 24;
            } else if (offlineMode == 2) {
                mCurrentRecord.offlineType = 32;
            }
        }

//        sample_rate	(short)采样率
        mCurrentRecord.samplingrate = 125;
//        resolution	(float)分辨率
        mCurrentRecord.resolution = 4.8828f;
//        channel_count	(short)心电通道数
        mCurrentRecord.channelcount = 1;
//        channel_name	(string)心电通道名
        mCurrentRecord.channelname = "PH1";
//        status	(short)测量状态
        mCurrentRecord.status = 1;
//        app_version	(string)app版本号
        mCurrentRecord.appversion = "2.7.4";
//        app_os_type	(short)用户手机系统类型   1=Android
        mCurrentRecord.appostype = 1;
//        app_os_version	(string)用户手机系统版本
        mCurrentRecord.apposversion = String.valueOf(Build.VERSION.SDK_INT);
//        app_os_network	(string)用户手机网络
        mCurrentRecord.apposnetwork = NetworkUtils.getNetworkType(BaseApplication.getInstance());
//        fp_serial_number	(string)心贴序列号
        mCurrentRecord.fpserialnumber = fitchpath.serialNumber;
//        fp_fw_ver	(string)心贴版本号
        mCurrentRecord.fpfirmwareversion = fitchpath.firmwareVersion;
//        fp_bt_name	(string)心贴蓝牙名字
        mCurrentRecord.fpbluetoothname = fitchpath.deviceName;
//        fp_model	(string)心贴型号
        mCurrentRecord.fpmodel = fitchpath.model;
//        fp_h_filter	(short)硬件高通滤波值
        mCurrentRecord.fphighpassfiltervalue = 2;
//        fp_n_filter	(short)硬件陷波滤波值
        mCurrentRecord.fpnotchfilter = 50;
//        phone_model	(string)手机型号
        mCurrentRecord.phoneModel = Build.MODEL;
        mCurrentRecord.network = NetworkUtils.getNetworkName(BaseApplication.getInstance());
        Log.d(mLogTag, "Add ecg record=" + mCurrentRecord.toString());
        // Server creation of the record gates the test: beginTest runs only from the success
        // callback.
        service.addEcgData(mCurrentRecord, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                // The parsed response replaces the locally built record, so the server-assigned id
                // is used from here on.
                EcgDataModel model = ((AsynClient.HttpResponse) data).parse(EcgDataModel.class);
                mCurrentRecord = model;
                Log.d(mLogTag, "Add ecg record success:" + mCurrentRecord.toString());
                LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record Begin","Server create record success");
                // beginTest runs before the local row is written, so the subclass may already be
                // running when the upload cursor is inserted.
                beginTest(mTestCallback);
                //添加测量，开始测量manage中，记录添加本地数据库
                if (mCurrentRecord.type == 1) {
                    // For real-time mode, a local row with position 0 and isClose false acts as
                    // the upload cursor. Position is the byte offset already sent;
                    // uploadRemainingData reads it, and closing the row keeps it.
                    EcgRecord ecgRecord = new EcgRecord();
                    ecgRecord.ecgId = String.valueOf(mCurrentRecord.id);
                    ecgRecord.position = 0L;
                    ecgRecord.isClose = false;
                    EcgRecordOp.insertEcgRecord(ecgRecord);
                }
            }

            @Override
            public void onFailure(String errorMsg, Throwable e) {
                // Failures are told apart by message. One containing "Network" or equal to "401"
                // ends the start with result 7, and only the first also shows a toast. Any other
                // message is parsed as an HttpException JSON body. Every failure path releases the
                // application lock except the open-record path, which holds it until the dialog
                // choice.
                if (errorMsg.contains("Network")) {
                    BaseApplication.getInstance().setLock(false);
                    if (callback != null) {
                        callback.onFailure(new EcgTestCallback.EcgTestResult(7));
                    }
                    Toast.makeText(mContext, R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                    LogUtil.saveLog(getClass(),null,"ECG Record Begin","Server create record fail because network");
                } else if(errorMsg.equals("401")){
                    Log.e(mLogTag, "401异常 ");
                    LogUtil.saveLog(getClass(),null,"ECG Record Begin","Server create record fail 401 error");
                    BaseApplication.getInstance().setLock(false);
                    if (callback != null) {
                        callback.onFailure(new EcgTestCallback.EcgTestResult(7));
                    }
                }else {
                    try{
                        HttpException error = Json.fromJson(errorMsg, HttpException.class);
                        // Error code 1001 shows a toast and returns without calling the callback.
                        if(error.errorCode == 1001){
                            BaseApplication.getInstance().setLock(false);
                            Toast.makeText(mContext, R.string.account_not_activate, Toast.LENGTH_SHORT).show();
                            LogUtil.saveLog(getClass(),null,"ECG Record Begin","Server create record fail because account invalid");
                            return;
                        }
                        // Any other parsed error is treated as an earlier record left open.
                        // ErrorService supplies that record, and it is kept in mLastRecord for the
                        // dialog.
                        ErrorService errorService = new ErrorService(BaseApplication.getInstance());
                        errorService.addEcgError(errorMsg);
                        mLastRecord = errorService.ecgDataModel;
                        Log.i(mLogTag, "Last ecg id="+mLastRecord.id);
                        String ecgId = String.valueOf(mLastRecord.id);
                        LogUtil.saveLog(EcgTestManager.class,null,"ECG Record Begin","Server create record fail because last record "+ecgId+" didn't close");
                        showHistoryDialog();
                    }catch(Exception exception){
                        // A body that cannot be parsed ends the start with result 7.
                        BaseApplication.getInstance().setLock(false);
                        if (callback != null) {
                            callback.onFailure(new EcgTestCallback.EcgTestResult(7));
                        }
                        LogUtil.saveLog(getClass(),null,"ECG Record Begin","Server create record fail "+exception.getMessage());
                        Log.e(mLogTag, "Request add record fail exception "+exception.getMessage());
                    }
                }

            }
        });


    }


    /**
     * 结束测量
     */
    public void closeTest(final EcgTestCallback callback) {
        Log.d(mLogTag, "Close test ,cost time=" + mTestCostTime);
        // A fresh model carries only the fields to change on the server; closeType 1 is used for
        // closing the running test, while closeRecord uses 2 for an earlier one.
        final EcgDataModel ecgModel = new EcgDataModel();
        ecgModel.id = mCurrentRecord.id;
        ecgModel.closeType = 1;
        int mode = getWorkMode();
//        status	(short)	离线方式的测量状态，
        // 2=上传完整，可出报告；
        // 11=上传未完整，无法出报告；
//        time_end	(string)	结束测量时间
//        time_uploadend	(string)	数据上传成功时间

        if (mode == 1) {//实时模式
            boolean isHasDataWithLocal = false;
            // Any local row for this record makes the close status 11. With no row, the status is
            // 2 and an upload end time is set. startTest writes such a row for real-time tests,
            // and a successful tail upload deletes it.
            List<EcgRecord> ecgRecords = EcgRecordOp.queryForRecordId(mCurrentRecord.id);
            if (ecgRecords.size() > 0) {
                isHasDataWithLocal = true;
            }
            if (isHasDataWithLocal) {
                ecgModel.status = 11;
                ecgModel.timeend = TimeUtils.formatTime(new Date().getTime());
                //Log 记录
                String ecgId = String.valueOf(mCurrentRecord.id);
                // The logged end time adds the engine's cost time to now and is saved next to the
                // plain system end time, so the two can be compared in the log.
                String endTime = TimeUtils.formatTime(new Date().getTime()+getCostTime(1));
                String endSystemTime = ecgModel.timeend;
                LogUtil.saveLog(EcgTestManager.class,ecgId,"结束时间 "+" 有未上传数据 closeEcgRecord",endTime+"，"+endSystemTime);
            } else {
                ecgModel.status = 2;
                ecgModel.timeend = TimeUtils.formatTime(System.currentTimeMillis());
                ecgModel.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
                //Log 记录
                String ecgId = String.valueOf(mCurrentRecord.id);
                String endTime = TimeUtils.formatTime(new Date().getTime()+getCostTime(1));
                String endSystemTime = ecgModel.timeend;
                LogUtil.saveLog(EcgTestManager.class,ecgId,"结束时间 "+" 上传完整 closeEcgRecord",endTime+"，"+endSystemTime);
            }
        } else if (mode == 2) {
            // Mode 2 sets upload begin and end to the close time, together with status 2.
            ecgModel.status = 2;
            ecgModel.timeend = TimeUtils.formatTime(new Date().getTime());
            ecgModel.timeuploadbegin = TimeUtils.formatTime(new Date().getTime());
            ecgModel.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        } else if (mode == 3) {//离线
            // Mode 3 sends only the end time; status and upload times stay unset.
            ecgModel.timeend = TimeUtils.formatTime(new Date().getTime());
        }


        EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
        ecgDataService.closeEcgMeasure(ecgModel, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                // The caller gets result 6 first. Marking the local row, the too-short check and
                // the report screen follow afterwards.
                if (callback != null) {
                    callback.onSuccess(new EcgTestCallback.EcgTestResult(6));
                }

                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(mCurrentRecord.id);
                // The row is rebuilt with isClose true but keeps its upload position, so a later
                // remaining-data upload still starts at the correct offset.
                if(ecgRecord!=null){
                    EcgRecord newRecord = new EcgRecord();
                    newRecord.ecgId = String.valueOf(mCurrentRecord.id);
                    newRecord.position = ecgRecord.position;
                    newRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(newRecord);
                }

                // Example: with mTestCostTime 25, the too-short dialog shows and the local row,
                // file and server record are deleted. With 45, the report opens for modes 1 and 2,
                // and mode 3 opens nothing.
                if (mTestCostTime < 30) {
                    //提示测量时间小于30s不能生成报表
                    LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","testTime < 30s");
                    showTooShortDialog();
                    deleteRecord();

                } else {
                    if(sReleaseDeviceOnClose)
                    BleManager.getInstance().powerOff();
                    Log.d(mLogTag, "Close test success mode " + getWorkMode());
                    if (getWorkMode() == 1 || getWorkMode() == 2) {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        Intent intent = new Intent(BaseApplication.getInstance(), ReportDetailActivity.class);
                        intent.putExtra("ecgId", ecgModel.id);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseApplication.getInstance().startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg, Throwable e) {
                // On failure the local row stays open and nothing is deleted; the caller gets
                // result 4.
                LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","CloseEcgMeasure fail");
                if (callback != null) {
                    callback.onFailure(new EcgTestCallback.EcgTestResult(4));
                }

            }
        });

    }


    /**
     * 关闭某条记录
     */
    public void closeRecord(final int ecgId) {
        // Closes an earlier record by id with closeType 2. The branch follows this manager's
        // current work mode, not the mode of the record being closed.
        final EcgDataModel ecgModel = new EcgDataModel();
        ecgModel.id = ecgId;
        ecgModel.closeType = 2;
        int mode = getWorkMode();

        if (mode == 1) {//实时模式
            // Real-time records first upload any unsent tail on a background thread.
            // uploadRemainingData then closes the record itself, so this path returns without the
            // server call below.
            new Thread(){
                @Override public void run() {
                    super.run();
                    //上传数据
                    uploadRemainingData(ecgId);
                }
            }.start();
            return;
        } else if (mode == 2) {
            ecgModel.status = 2;
            ecgModel.timeend = TimeUtils.formatTime(new Date().getTime());
            ecgModel.timeuploadbegin = TimeUtils.formatTime(new Date().getTime());
            ecgModel.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        } else if (mode == 3) {//离线
            ecgModel.timeend = TimeUtils.formatTime(new Date().getTime());
        }
        // Modes 2 and 3 close the record directly; on success closeRecordOnServer starts a new
        // test.
        closeRecordOnServer(ecgModel, ecgId);
    }



    private void uploadRemainingData(final long ecgId){
        // The whole local file is read to learn its length; the local row's position gives the
        // byte offset already uploaded.
        final byte[] allData = EcgFileUtils.readAll(ecgId);
        final EcgRecord record = EcgRecordOp.queryEcgRecord(ecgId);
        if(allData!=null && record!=null) {
            int dataLen = allData.length;
            long startIdx = record.position;
            // Example: a 10000-byte file with position 6000 uploads the 4000 bytes from offset
            // 6000. With position 10000 or more, nothing is sent and the record closes as
            // complete.
            if (startIdx < dataLen) {
                final byte[] remainingData = EcgFileUtils.readRange(ecgId, startIdx,dataLen-(int) startIdx);
                Log.e(mLogTag, ecgId + " 上传数据 " + remainingData.length);
                PushDataTask pushDataTask = new PushDataTask(mContext);
                pushDataTask.uploadData((int) ecgId,remainingData,startIdx).setCallback(new
                        PushDataTask.UploadCallback() {
                    @Override
                    public void onSuccess(long id) {
                        // Deleting the local row after a successful upload means later checks find
                        // no pending data for this record.
                        Log.e(mLogTag, "上传数据成功，结束上次测量" + record.getEcgId());
                        LogUtil.saveLog(EcgTestManager.class,String.valueOf(ecgId),"ECG Record End","上传数据成功，结束上次测量 ,startOffset="+record.position);
                        //直接删除本地所有记录
                        EcgRecordOp.deleteByRecordId(ecgId);
                        closeServerRecord(ecgId, (short) 2, 2);
                    }

                    @Override
                    public void onFail(long id) {
                        Log.e(mLogTag, "上传数据失败，结束测量" + record.getEcgId());
                        LogUtil.saveLog(EcgTestManager.class,String.valueOf(ecgId),"ECG Record End","上传数据失败，结束上次测量,startOffset="+record.position);
                        // On failure or timeout the local row is kept, and the record is closed
                        // with status 11 instead of 2.
                        closeServerRecord(ecgId, (short) 11, 2);
                    }

                    @Override
                    public void onTimeOut(long id) {
                        Log.e(mLogTag, "上传数据超时，结束测量" + record.getEcgId());
                        LogUtil.saveLog(EcgTestManager.class,String.valueOf(ecgId),"ECG Record End","上传数据超时，结束上次测量,startOffset="+record.position);
                        closeServerRecord(ecgId, (short) 11, 2);
                    }
                });
            } else {
                Log.d(mLogTag, ecgId + " 数据上传完整，结束测量");
                //数据上传完成直接关闭记录
                closeServerRecord(ecgId, (short) 2, 2);
            }
        }else{
            // A missing file or a missing local row is treated as nothing left to send, so the
            // record closes with status 2.
            Log.e(mLogTag, ecgId + " 本地EcgRecord为null，数据上传完整，结束测量");
            //数据上传完成直接关闭记录
            closeServerRecord(ecgId, (short) 2, 2);
        }
    }

    /**
     * 关闭某条记录（服务器记录）
     */
    private void closeServerRecord(long id, Short status, int closeType) {
        // The end time is always now, and the upload end time is set only for status 2, so a
        // status-11 close leaves it empty. status is unboxed for the comparison, so it must not be
        // null.
        EcgDataModel ecgModel = new EcgDataModel();
        ecgModel.id = (int) id;
        ecgModel.closeType = closeType;
        ecgModel.status = status;
        ecgModel.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        if (status == 2) {
            ecgModel.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        }

        //Log 记录
        String ecgId = String.valueOf(mCurrentRecord.id);
        // The log entry is filed under the running record's id, and its end time adds the engine's
        // cost time to now.
        String endTime = TimeUtils.formatTime(new Date().getTime()+getCostTime(1));
        String endSystemTime = ecgModel.timeend;
        LogUtil.saveLog(EcgTestManager.class,ecgId,"结束时间 "+" 上传完整 closeServerEcgTest",endTime+"，"+endSystemTime);

        Log.e(mLogTag, " 结束测量" + ecgModel.toString());
        // Every close made here goes through closeRecordOnServer, which starts a new test after
        // success.
        closeRecordOnServer(ecgModel, id);
    }

    /**
     * 关闭某条记录（服务器记录）
     */
    private void closeRecordOnServer(final EcgDataModel ecgModel, final long ecgId) {
        Log.i(mLogTag, "closeLastRecord " + ecgModel.toString());
        EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
        // Used for closing earlier records. Success marks the local row closed and calls startTest
        // again with the stored callback, so the new test begins only once the old record is
        // closed on the server.
        ecgDataService.closeEcgMeasure(ecgModel, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(mLogTag, "结束测量成功，ecgId =" + ecgId);
                LogUtil.saveLog(getClass(),String.valueOf(ecgId),"ECG Record Begin","close last record ecgId="+ecgId+" success");

                //标记本地上次测量的记录已关闭，重新开始测量
                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
                if(ecgRecord!=null){
                    EcgRecord newRecord = new EcgRecord();
                    newRecord.ecgId = String.valueOf(ecgId);
                    newRecord.position = ecgRecord.position;
                    newRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(newRecord);
                }
                startTest(mTestCallback);
            }

            @Override
            public void onFailure(String errorMsg, Throwable e) {
                // Failure releases the application lock, reports result 8 and shows a toast; no
                // new test is started.
                BaseApplication.getInstance().setLock(false);
                if (mTestCallback != null) {
                    mTestCallback.onFailure(new EcgTestCallback.EcgTestResult(8));
                }
                LogUtil.saveLog(EcgTestManager.class,String.valueOf(ecgId),"ECG Record Begin","close record ecgId="+ecgId+" fail");

                Log.e(mLogTag, "结束测量失败，ecgId =" + ecgId);
                Toast.makeText(mContext, "结束失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void deleteRecord() {
        // Local row and file are removed before the server request and whatever its outcome; both
        // server callbacks only log.
        EcgRecordOp.deleteByRecordId(mCurrentRecord.id);
        EcgFileUtils.deleteEcgFile(mCurrentRecord.id);
        EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
        ecgDataService.deleteEcgData(mCurrentRecord.id, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(mLogTag, "成功删除测量记录 " + mCurrentRecord.id);
                LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","deleteEcgData  success");
            }

            @Override
            public void onFailure(String errorMsg, Throwable e) {
                LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","deleteEcgData fail");

            }
        });
    }

    public void writePace(byte[] order, DeviceCallback<BleResponse> callback) {
        Log.d(mLogTag, "writePACE  --------  ");
        // Each write wraps the raw bytes in a command and queues it on the device captured in the
        // constructor or refreshed by sendStopCommand, so that device must not be null.
        EcgCommands.PaceCommand bleCommand = new EcgCommands.PaceCommand(order);
        mBleTransport.enqueueCommand(bleCommand, callback);
    }

    public void writeWorkMode(byte[] order, DeviceCallback<BleResponse> callback) {
        Log.d(mLogTag, "writeWorkMode  --------  ");
        WorkModeCommand bleCommand = new WorkModeCommand(order);
        mBleTransport.enqueueCommand(bleCommand, callback);
    }

    public void writePower(byte[] order, DeviceCallback<BleResponse> callback) {
        Log.d(mLogTag, "writePower  --------  ");
        // The power command is tagged with the running record's id.
        EcgCommands.PowerCommand bleCommand = new EcgCommands.PowerCommand(order,mCurrentRecord.id);
        mBleTransport.enqueueCommand(bleCommand, callback);
    }


    public void sendStopCommand() {
        // The device is re-read from BleManager so a reconnected device is used. When none is
        // present, no command is sent and no callback fires.
        mBleTransport = BleManager.getInstance().device;
        if (mBleTransport != null) {
            // A power command with the single byte 0 is queued for the current record; its outcome
            // is only logged.
            byte[] order = {0x00};
            Log.i(mLogTag, "sendCmdToStopTest curEcgId=" + mCurrentRecord.id);
            mBleTransport.enqueueCommand(new EcgCommands.PowerCommand(order, mCurrentRecord.id), new DeviceCallback() {
                @Override
                public void onSuccess(Object object) {
                    LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","send cmd to stop test success");
                    Log.i(mLogTag, "心贴关闭测量成功");
                }

                @Override
                public void onFailure(Throwable exception) {
                    LogUtil.saveLog(getClass(),String.valueOf(mCurrentRecord.id),"ECG Record End","send cmd to stop test fail");
                    Log.i(mLogTag, "心贴关闭测量失败");
                }
            });
        }
    }


    /**
     * Mode value used across this class: 1 takes the real-time branches, 3 the offline branches,
     * and 2 the remaining ones, including raw byte collection in parseEcgBytes.
     */
    public abstract int getWorkMode();

    /**
     * Default -1 means startTest chooses no offline type; an override returning 0, 1 or 2 picks
     * one.
     */
    public int getOfflineWorkMode(){
        return -1;
    }

    /**
     * Called only after the server has created the record, with the callback given to startTest.
     */
    public abstract void beginTest(final EcgTestCallback callback);

    public int getAverageHR() {
        // Requires mEcg to be set; unlike getCostTime, there is no null check.
        return mEcg.getAverageHR();
    }

    public long getCostTime(int type){
        // Returns 0 while no engine exists; otherwise the engine's cost time, the same for every
        // value of type.
        return mEcg == null ? 0 :  (type==2? mEcg.getCostTime() : mEcg.getCostTime());
    }

    /**
     * 停止测量：关闭记录，非离线模式下同时通知心贴停止
     */
    public void stopTest(EcgTestCallback callback) {
        // Offline and quick tests close the server record directly; a real-time test asks for the
        // sleep quality first (code 5 when unanswered). Only non-offline modes also tell the patch
        // to stop.
        mTestRunning = false;
        if (getWorkMode() == 3) {
            closeTest(callback);
        } else if (getWorkMode() == 1) {
            // The stop command is queued at once, without waiting for the sleep-quality request
            // that decides whether closeTest runs.
            checkSleepQuality(callback);
            sendStopCommand();
        } else {
            closeTest(callback);
            sendStopCommand();
        }
    }



    /*
   *  解析心电的片段数据
   */
    public List<OutPointsInfo> parseEcgBytes(byte[] value) {
        List<OutPointsInfo> points = new ArrayList<OutPointsInfo>();

        // The reader walks the packet point by point. Each raw point goes through the mEcg engine,
        // which returns either a processed point or null.
        EcgBytesReader reader = new EcgBytesReader(value, 1);
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo p = reader.readEcgPoint();
            // Without an engine, the whole packet is dropped and null is returned, so callers must
            // handle null as well as an empty list.
            if (mEcg == null)
                return null;
            OutPointsInfo info = mEcg.addPoint(p.pnSQA[0], p.nIsPACE, p.ecgPoint);
            if (info != null) {
                // Only processed points that carry both samples and signal-quality data are
                // returned.
                if (info.ecgPoint != null && info.pnSQA != null) {
                    //添加脱落提示
                    if (p.pnSQA[0] == 1 && p.ecgPoint[0] == 0&& BleManager.getInstance().isConnected()) {
                        // When the raw point's first quality value is 1, Item 48 is posted with
                        // false if its first sample is 0 and with true otherwise, but only while
                        // BLE is connected.
                        EventBus.getDefault().post(new Item(48, false));
                    }
                    if (p.pnSQA[0] == 1 && p.ecgPoint[0] != 0&& BleManager.getInstance().isConnected()) {
                        EventBus.getDefault().post(new Item(48, true));
                    }
                    points.add(info);
                }
            }
        }
        // In mode 2 the whole packet is kept after decoding, including points the engine did not
        // return.
        if(getWorkMode() == 2) {
            try {
                mRawDataStream.write(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return points;
    }


    /**
     * 测量历史时间 - 提示
     */
    private void showHistoryDialog(){
        // Confirm closes the earlier record through closeRecord, which ends by starting a new
        // test; cancel releases the lock and reports result 8.
        final CommonDialog cancelDialog = new CommonDialog(mContext, BaseApplication.getInstance().getString(R.string.remind),BaseApplication.getInstance().getString(R.string.history_measurment),BaseApplication.getInstance().getString(R.string.end_measurment),BaseApplication.getInstance().getString(R.string.cancel));
        cancelDialog.show();
        cancelDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                cancelDialog.dismiss();
                //结束上次测量跳转下次测量
                closeRecord(mLastRecord.id);
            }

            @Override
            public void doCancel() {
                BaseApplication.getInstance().setLock(false);
                if (mTestCallback != null) {
                    mTestCallback.onFailure(new EcgTestCallback.EcgTestResult(8));
                }
                cancelDialog.dismiss();
            }
        });
    }

    /**
     * 测量时间太短 - 提示
     */
    public void showTooShortDialog(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View pacemakerDialogView = inflater.inflate(R.layout.dialog_remind_layout, null);
        final PaceMakerDialog dialog = new PaceMakerDialog(mContext, pacemakerDialogView);
        // The dialog cannot be cancelled, so the single confirm button set up below is the only
        // way out.
        dialog.setCancelable(false);
        TextView titleMsg = (TextView) pacemakerDialogView.findViewById(R.id.title_msg);
        TextView contentMsg = (TextView) pacemakerDialogView.findViewById(R.id.remind_content_msg);
        TextView confirmButton = (TextView) pacemakerDialogView.findViewById(R.id.dialog_ok_btn);
        LinearLayout buttonLayout = (LinearLayout) pacemakerDialogView.findViewById(R.id.confirm_cancel_button_layout);
        View blank = (View) pacemakerDialogView.findViewById(R.id.line);
        // Title, two-button layout and divider are hidden, so the shared layout shows one message
        // and one button.
        titleMsg.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        blank.setVisibility(View.GONE);
        contentMsg.setText(R.string.testTime_too_short);
        TextView delete_button = (TextView) pacemakerDialogView.findViewById(R.id.dialog_confirm_btn);
        confirmButton.setText(R.string.I_know);
        pacemakerDialogView.findViewById(R.id.dialog_ok_btn).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public void checkSleepQuality(final EcgTestCallback callback){
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getUserSleepQuality(new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                AsynClient.HttpResponse response = (AsynClient.HttpResponse) data;
                // A non-empty answer lets the test close; an empty one reports result 5 and leaves
                // the record open.
                if (!TextUtils.isEmpty(response.data.toString())) {
                    closeTest(callback);
                } else {
                    Log.e(mLogTag, "获取的睡眠质量为空");
                    if (callback != null) {
                        callback.onFailure(new EcgTestCallback.EcgTestResult(5));
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg, Throwable e) {
                // mOwnerClass is used because getClass() inside this anonymous callback would
                // return the callback's class, not the manager's.
                LogUtil.saveLog(mOwnerClass,String.valueOf(mCurrentRecord.id),"ECG Record End","getUserSleepQuality fail");
                Log.e(mLogTag, "获取睡眠质量失败");
                //空也允许生成报表
                closeTest(callback);//获取睡眠质量失败
            }
        });
    }
}
