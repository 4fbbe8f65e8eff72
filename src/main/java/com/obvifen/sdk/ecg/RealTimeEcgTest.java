/*
 * Runs a live ECG measurement that also streams through an MqService message link. beginTest
 * chains the pace, work mode 0 and power writes, each from the previous success, and on power
 * success starts analysis and reports result 0. startAnalysis builds a 125 samples/s Ecg analyser
 * with sinus thresholds from the user's heart-rate limits, connects the link when needed, and
 * starts the receiver and the recording. Ending takes two steps: finishTest stops the receiver,
 * marks the local record closed on a background thread and uploads any unsent bytes. Every path
 * then calls stopTest, which finishes the recording on the link and detaches the analyser.
 * stopCallback carries the caller's callback across that asynchronous gap.
 */
package com.obvifen.sdk.ecg;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.upload.MqService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PushDataTask;

import java.io.File;
import java.util.Date;

public class RealTimeEcgTest extends EcgTestManager {

    private Class logClass = this.getClass();
    /**
     * Set only by finishTest and passed to stopTest on every path of uploadRemainingData.
     */
    private EcgTestCallback stopCallback;

    public RealTimeEcgTest(Context context) {
        super(context);
        //MQ
        mDeviceLink = new MqService(BaseApplication.getInstance());
        // Here the receiver gets the freshly created message link as well as this manager.
        listener = new EcgStreamReceiver<>(mDeviceLink, this);
    }

    /**
     * This constructor creates the link only when the saved data file exists and mDeviceLink is
     * still null after super(context); otherwise the receiver gets mDeviceLink as it stands.
     */
    public RealTimeEcgTest(Context context, EcgDataModel data) {
        super(context);
        // The file path is <external storage>/ObviFen/test/ecgData_<id>.
        String ecgFileUrl = Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + data.id;
        File ecgFile = new File(ecgFileUrl);
        if (ecgFile.exists() && mDeviceLink == null) {
            mDeviceLink = new MqService(BaseApplication.getInstance());
            // The retry count comes from the file size: integer division by 250, then times 1000.
            // A 10,000-byte file gives 40 * 1000 = 40,000, and any file under 250 bytes gives 0.
            mDeviceLink.retryCount = (int) (ecgFile.length() / 250L) * 1000;
        }
        listener = new EcgStreamReceiver<>(mDeviceLink, this);
    }

    @Override
    public void beginTest(final EcgTestCallback callback) {
        final byte[] bytesPACE = new byte[1];
        UserModel mUser = BaseApplication.getInstance().getUserModel();
        if (mUser != null && mUser.isPaceMaker != null) {
            mPaceMaker = mUser.isPaceMaker;
        }
        if (mPaceMaker) {
            bytesPACE[0] = 1;
        } else {
            bytesPACE[0] = 0;
        }

        // Work mode byte 0 here, where the quick test writes 1; the pace byte is chosen as in that
        // test.
        final byte[] workModelBytes = new byte[]{(byte) 0};
        final byte[] bytesPower = new byte[]{(byte) 1};
        //写PACE数据，回调中写入工作正常，激活，回调中通知UI开始测量。
        writePace(bytesPACE, new DeviceCallback() {
            @Override
            public void onSuccess(Object obj) {
                handlePaceResponse((BleResponse) obj);
            }

            public void handlePaceResponse(BleResponse response) {
                //写入工作模式
                writeWorkMode(workModelBytes, new DeviceCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        handleWorkModeResponse((BleResponse) obj);
                    }

                    public void handleWorkModeResponse(BleResponse response) {
                        // Only an exception thrown while starting writePower is caught; it is just
                        // logged, so the caller gets no callback and the record is not deleted.
                        try {
                            //写入POWER
                            writePower(bytesPower, new DeviceCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    handlePowerResponse((BleResponse) obj);
                                }

                                public void handlePowerResponse(BleResponse response) {
                                    Log.d(mLogTag, "PowerOn   onSuccess  ");
                                    LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record Begin", "SendCmdToBeginTest success");
                                    // The flag is set before startAnalysis, and result 0 reaches
                                    // the caller only after analysis and recording have been
                                    // started.
                                    mTestRunning = true;
                                    //解析实时数据
                                    startAnalysis();
                                    //通知调用方开始测量
                                    callback.onSuccess(new EcgTestCallback.EcgTestResult(0));
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    Log.e(mLogTag, "PowerOn   fail  " + throwable.getMessage());
                                    LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record Begin", "SendCmd power fail");
                                    callback.onFailure(new EcgTestCallback.EcgTestResult(2));
                                    deleteRecord();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(mLogTag, "Exception" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(mLogTag, "writeWorkModel   fail  " + throwable.getMessage());
                        LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record Begin", "SendCmd work model fail");
                        callback.onFailure(new EcgTestCallback.EcgTestResult(2));
                        deleteRecord();
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(mLogTag, "writePACE   fail  " + throwable.getMessage());
                LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record Begin", "SendCmd pace fail");
                callback.onFailure(new EcgTestCallback.EcgTestResult(2));
                deleteRecord();
            }
        });
    }

    /**
     * 初始化心电分析并开始接收数据
     */
    public void startAnalysis() {
        boolean TH_isVip = com.obvifen.utils.PrefStore.isVip(BaseApplication.getInstance());
        String accessToken = com.obvifen.utils.PrefStore.getToken(BaseApplication.getInstance());
        // Uses mPaceMaker as beginTest left it, so the analyser's pacer mode matches the pace byte
        // sent to the device.
        boolean isPacerOn = mPaceMaker;
        Log.d(mLogTag, "isPacerOn=" + isPacerOn);
        String loginId = com.obvifen.utils.PrefStore.getAccountId(BaseApplication.getInstance());
        // The app limits are narrowed to short; a value of zero or below falls back to 100 for the
        // maximum and 60 for the minimum, and the two are not checked against each other.
        short maxHeartRate = (short) BaseApplication.getInstance().getHeartRateMax();
        short minHeartRate = (short) BaseApplication.getInstance().getHeartRateMin();
        Log.d(mLogTag, "maxHeartRate=" + maxHeartRate + " minHeartRate=" + minHeartRate);
        if (maxHeartRate <= 0) {
            maxHeartRate = 100;
        }
        if (minHeartRate <= 0) {
            minHeartRate = 60;
        }
        Log.d(mLogTag, "maxHeartRate1=" + maxHeartRate + " minHeartRate1=" + minHeartRate);
        // The analysis start time is taken when power-on succeeds, not when beginTest was called.
        Date priodStartData = new Date();

        EcgParameters.StrArrhythmiaEnable strArrhythmiaEnable = new EcgParameters.StrArrhythmiaEnable();
        if (TH_isVip) {
            strArrhythmiaEnable.bAF = 1;
            strArrhythmiaEnable.bST = 1;
            strArrhythmiaEnable.bPACE = 1;
            strArrhythmiaEnable.bAsys = 1;
            strArrhythmiaEnable.bSinus = 1;
            strArrhythmiaEnable.bVentricular = 1;
            strArrhythmiaEnable.bSupraVentricular = 0;
            strArrhythmiaEnable.bAll = 1;
        } else {
            strArrhythmiaEnable.bAF = 1;
            strArrhythmiaEnable.bST = 0;
            strArrhythmiaEnable.bPACE = 0;
            strArrhythmiaEnable.bAsys = 0;
            strArrhythmiaEnable.bSinus = 1;
            strArrhythmiaEnable.bVentricular = 0;
            strArrhythmiaEnable.bSupraVentricular = 0;
            strArrhythmiaEnable.bAll = 0;//没有检测其它心律失常
        }

        // The sampling rate of 125 here must match nFs below. The pacer flag comes from mPaceMaker,
        // and the start time is the current clock.
        mEcg = new Ecg((short) 125, 4.8828F, (short) 1, isPacerOn, (short) 50, 0.5f, (byte) 0, priodStartData.getTime(), false, (EcgParameters.StrEJSTpos) null);
        EcgParameters.StrSinusEventSetting sinusEventSetting = new EcgParameters.StrSinusEventSetting();
        EcgParameters.StrTH_TAC tachycardiaThreshold = new EcgParameters.StrTH_TAC();//窦性心动过速阈值
        // The user's maximum becomes the tachycardia floor and the minimum the bradycardia
        // ceiling: with the defaults, 5 beats above 100 or below 60 in a row count as an event.
        tachycardiaThreshold.nMinHR = maxHeartRate;
        Log.d(mLogTag, "tac.nMinHR=" + tachycardiaThreshold.nMinHR);
        tachycardiaThreshold.nMinNum = 5;//连续大于阈值的事件个数即判为窦性心动过速
        EcgParameters.StrTH_BRD bradycardia_threshold = new EcgParameters.StrTH_BRD();
        bradycardia_threshold.nMaxHR = minHeartRate;
        Log.d(mLogTag, "brd.nMaxHR=" + bradycardia_threshold.nMaxHR);
        bradycardia_threshold.nMinNum = 5;//连续小于阈值的事件个数即判为窦性心动过缓
        EcgParameters.StrTH_IREG sinusIRHR = new EcgParameters.StrTH_IREG();
        sinusIRHR.nMinDRR = 100;//窦性不规律时两个R波的最小间期 ms
        sinusIRHR.nMinNum = 6;//连续6个不规则的R波即认为窦性心律不齐
        sinusEventSetting.TH_TAC = tachycardiaThreshold;
        sinusEventSetting.TH_BRD = bradycardia_threshold;
        sinusEventSetting.TH_IREG = sinusIRHR;
        sinusEventSetting.nFs = 125;//采样率
        // The sinus settings are applied right after the analyser is built and before the detect
        // listener is attached and the stream starts.
        mEcg.setSinusEventPara(sinusEventSetting);
        mEcg.setACF0((short) 50);//50Hz
        mEcg.addDetectHandler(mDetectListener);
        // With a connected client, recording starts directly. Otherwise the link connects first,
        // but only when an account id exists, and then the same two commands are sent. The two
        // commands take the id only for their logs, 0 when there is none.
        Long accountId = TextUtils.isEmpty(loginId) ? 0L : Long.valueOf(loginId);
        // messageClient is static, so a connection opened by any MqService instance counts here
        // and no reconnect is made.
        if (MqService.messageClient != null && MqService.messageClient.isConnected){
            listener.start(accessToken, accountId, Long.valueOf(mCurrentRecord.id.intValue()));
            mDeviceLink.startRecord(accessToken, accountId, Long.valueOf(mCurrentRecord.id.intValue()));}
        else {
            // Without an account id no connect is attempted, yet the receiver and the recording
            // are still started with account 0.
            if (!TextUtils.isEmpty(loginId)) {
                String userId = "U:" + loginId;
                // The client id is the account id with a "U:" prefix, so account 123 connects as
                // "U:123".
                mDeviceLink.connect(BasicService.mqUrl, accessToken, userId);
            }
            listener.start(accessToken, accountId, Long.valueOf(mCurrentRecord.id.intValue()));
            mDeviceLink.startRecord(accessToken, accountId, Long.valueOf(mCurrentRecord.id.intValue()));
        }
    }

    @Override
    public void stopTest(final EcgTestCallback callback) {
        // This requires mEcg to be non-null, meaning startAnalysis has run since the last
        // stop. The handler is removed both from mEcg and from this manager's own list.
        super.stopTest(callback);
        // The null check matters for the second constructor, which may leave mDeviceLink unset;
        // the first always creates it.
        if (mDeviceLink != null) {
            mDeviceLink.finishRecord();
        }
        mEcg.close();
        // The listener is removed only after close, then mEcg is nulled, so a second stopTest
        // without a new startAnalysis would fail here.
        mEcg.removeDetectHandler(mDetectListener);
        mEcg = null;
        removeDetectHandler(mDetectListener);
    }

    public void finishTest(EcgTestCallback callback) {
        // The analyser stays open here; it is closed later by stopTest, from this thread or from
        // an upload callback.
        mTestRunning = false;
        this.stopCallback = callback;
        listener.stop();

        //1.先修改记录状态为 已关闭
        //2.然后检测是否还有需要上传的数据，有则上传后调用stop，无则直接调用stop()
        new Thread() {
            public void run() {
                super.run();
                EcgRecord eRecord = EcgRecordOp.queryEcgRecord(mCurrentRecord.id.intValue());
                if (eRecord != null) {
                    //已有本地记录则标记为已关闭
                    EcgRecord theRecord = new EcgRecord();
                    theRecord.ecgId = String.valueOf(mCurrentRecord.id);
                    theRecord.position = eRecord.position;
                    theRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(theRecord);
                }
                uploadRemainingData();
            }
        }.start();
    }

    /**
     * 添加检测中的事件监听器
     */
    public void addDetectHandler(DetectHandler handler) {
        // Each add and remove locks the handler list, so changes from the calling thread and the
        // finishing thread do not overlap.
        synchronized (mDetectHandlers){
            mDetectHandlers.add(handler);
        }
    }

    /**
     * 移除检测中的事件监听器
     */
    public void removeDetectHandler(DetectHandler handler) {
        synchronized (mDetectHandlers){
            mDetectHandlers.remove(handler);
        }
    }

    //上传剩余数据后结束测量
    private void uploadRemainingData() {
        // Queried again after finishTest's update, so it sees the record as marked closed.
        final EcgRecord record = EcgRecordOp.queryEcgRecord(mCurrentRecord.id.intValue());
        if (record != null) {
            Log.e("RealTimeEcgTest", "ecgRecord EcgId==" + record.getEcgId());
            // len stays -1 when no data can be read, so any stored position of 0 or more takes the
            // else branch and stops without uploading.
            int len = -1;
            byte[] data = EcgFileUtils.readAll(mCurrentRecord.id.intValue());
            if(data != null){
                len = data.length;
            }
            final long position = record.position;
            // Only the tail past the stored position is sent: a 1,000-byte file with position 600
            // uploads 400 bytes from offset 600.
            if (position < len) {
                byte[] upload = EcgFileUtils.readRange(Long.valueOf(mCurrentRecord.id.intValue()), Long.valueOf(position), len - (int)position);
                Log.e("RealTimeEcgTest", record.ecgId + " upload data. length=" + upload.length + "--position==" + position);
                new PushDataTask(mContext).uploadData(mCurrentRecord.id.intValue(), upload, position)
                        .setCallback(new PushDataTask.UploadCallback() {
                            @Override
                            public void onSuccess(long ecgId) {
                                Log.e("RealTimeEcgTest", "上传数据成功，结束测量" + record.getEcgId());
                                // The local record is deleted only after a successful upload; on
                                // failure or timeout it is kept, but the test is stopped either
                                // way.
                                EcgRecordOp.deleteByRecordId(mCurrentRecord.id.intValue());
                                stopTest(stopCallback);
                            }

                            @Override
                            public void onFail(long ecgId) {
                                Log.e("RealTimeEcgTest", "上传数据失败，结束测量" + record.getEcgId());
                                stopTest(stopCallback);
                            }

                            @Override
                            public void onTimeOut(long ecgId) {
                                Log.e("RealTimeEcgTest", "上传数据超时，结束测量" + record.getEcgId());
                                stopTest(stopCallback);
                            }
                        });
            } else {
                Log.e("RealTimeEcgTest", "已上传完整数据，结束测量" + record.getEcgId());
                stopTest(stopCallback);
            }
        } else {
            Log.e("RealTimeEcgTest", "本地EcgRecord为null，结束测量" + mCurrentRecord.id);
            stopTest(stopCallback);
        }
    }

    @Override
    public int getWorkMode() {
        // Mode 1 marks a real-time test; the quick test returns 2.
        return 1;
    }
}
