/*
 * Runs a one-shot ECG measurement whose samples are uploaded as a single file when the test stops.
 * beginTest chains three device writes: the pace flag, work mode 1 and power 1. Each write starts
 * only from the previous write's success callback, and any failure reports result 2 and deletes
 * the record. On power success it marks the test running, builds the Ecg analyser and starts the
 * stream receiver in startAnalysis, then reports result 0. stopTest stops the receiver, closes the
 * analyser and uploads the buffered raw bytes behind a fixed header to OSS, reporting 1 or 4.
 */
package com.obvifen.sdk.ecg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.ServiceException;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.obvifen.model.UserModel;
import com.obvifen.oss.OssManager;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.EcgFileBuilder;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;

import java.util.Date;

public class QuickEcgTest extends EcgTestManager {

    /**
     * Holds the runtime class, so a subclass would log under its own class rather than
     * QuickEcgTest.
     */
    private Class logClass = this.getClass();

    public QuickEcgTest(Context context) {
        super(context);
        // Unlike the real-time test, the receiver here gets only this manager and no message link.
        listener = new EcgStreamReceiver<>(this);
    }

    @Override
    public void beginTest(final EcgTestCallback callback) {
        // The PACE byte is 1 when mPaceMaker is true and 0 otherwise. With no user, or a null
        // isPaceMaker, mPaceMaker keeps whatever value it already had.
        final byte[] bytesPACE = new byte[1];
        // The user is read again on every beginTest call, so a changed pacemaker setting takes
        // effect on the next test.
        UserModel mUser = BaseApplication.getInstance().getUserModel();
        if (mUser != null && mUser.isPaceMaker != null) {
            mPaceMaker = mUser.isPaceMaker;
        }
        if (mPaceMaker) {
            bytesPACE[0] = 1;
        } else {
            bytesPACE[0] = 0;
        }

        // Work mode byte 1 and power byte 1 are written in that order, after the pace byte;
        // getWorkMode still returns 2 for this class.
        final byte[] workModelBytes = new byte[]{(byte) 1};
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
                        //写入POWER
                        writePower(bytesPower, new DeviceCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                handlePowerResponse((BleResponse) obj);
                            }

                            public void handlePowerResponse(BleResponse response) {
                                Log.d(mLogTag, "PowerOn   onSuccess  ");
                                LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record Begin", "SendCmdToBeginTest success");
                                // The flag is set before startAnalysis, so it already reads true
                                // while the analyser and receiver are being set up.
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
                                // All three write failures report the same result 2; the caller is
                                // told first, and only then is the current record deleted.
                                callback.onFailure(new EcgTestCallback.EcgTestResult(2));
                                deleteRecord();
                            }
                        });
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
        // The VIP flag alone chooses the arrhythmia set: VIP enables everything except
        // supraventricular detection, others get only AF and sinus.
        boolean TH_isVip = com.obvifen.utils.PrefStore.isVip(BaseApplication.getInstance());

        String accessToken = PrefStore.getToken(BaseApplication.getInstance());
        String loginId = PrefStore.getAccountId(BaseApplication.getInstance());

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

        // The start time passed is the current clock in milliseconds, taken when power-on succeeds
        // rather than when beginTest was called.
        mEcg = new Ecg(1, new Date().getTime() , false, strArrhythmiaEnable);
        mEcg.setACF0((short) 50);//50Hz

        // The detect listener is attached before listener.start, so the analyser already has its
        // handler when streaming begins.
        mEcg.addDetectHandler(mDetectListener);

        // The account id is taken only for the log, 0 when none is stored.
        listener.start(accessToken, TextUtils.isEmpty(loginId) ? 0L : Long.valueOf(loginId), Long.valueOf(mCurrentRecord.id.intValue()));
    }

    @Override
    public void stopTest(final EcgTestCallback callback) {

        // Requires mEcg to be non-null, meaning startAnalysis has run since the last stop; the
        // flag is cleared and the receiver stopped before the analyser is closed.
        mTestRunning = false;
        listener.stop();
        mEcg.close();
        mEcg = null;
        //上传数据到OSS
        final EcgFileBuilder fileHandler = new EcgFileBuilder();

        // Fixed header written ahead of the samples: one byte 1, two longs 0 and an int 0, in this
        // order.
        fileHandler.putByte((byte) 1);
        fileHandler.putLong((long) 0);
        fileHandler.putLong((long) 0);
        fileHandler.putInt(0);

        // The whole raw buffer gathered since the last reset goes into the file in one piece.
        fileHandler.putBytes(mRawDataStream.toByteArray());
        Log.i(this.getClass().getSimpleName(), mCurrentRecord.id + " dataBuffer size=" + mRawDataStream.size());
        OssManager ossMgr = new OssManager(mContext);
        // The upload is keyed by the record id as an int; the callback runs when OSS finishes,
        // after this method has returned.
        ossMgr.uploadEcgData(mCurrentRecord.id.intValue(), fileHandler.build(), new OSSCompletedCallback() {

            @Override
            public void onSuccess(OSSRequest request, OSSResult result) {

                handleSuccess((PutObjectRequest) request, (PutObjectResult) result);
            }

            public void handleSuccess(PutObjectRequest request, PutObjectResult result) {

                LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record End", "Post data success");
                Log.d(mLogTag, "Upload quickly data  Success ! ");
                // Result 1 is reported before closeTest and the device stop command, and closeTest
                // receives the same callback.
                callback.onSuccess(new EcgTestCallback.EcgTestResult(1));

                //关闭测量
                closeTest(callback);
                //发送停止检测的命令
                sendStopCommand();
            }

            @Override
            public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {

                handleFailure((PutObjectRequest) request, clientException, serviceException);
            }

            public void handleFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {

                LogUtil.saveLog(logClass, String.valueOf(mCurrentRecord.id), "ECG Record End", "Post data fail");
                Log.e(mLogTag, "Upload quickly  onFailure ! " + (serviceException != null ? serviceException.getRawMessage() : clientExcepion));
                // On failure the record is deleted before result 4 is reported; neither closeTest
                // nor the stop command runs on this path.
                deleteRecord();
                callback.onFailure(new EcgTestCallback.EcgTestResult(4));
            }
        });

        // The buffer is cleared as soon as the upload is requested, not when it finishes; the
        // upload uses the array from fileHandler.build(), produced before this reset.
        mRawDataStream.reset();
    }

    @Override
    public int getWorkMode() {
        // Mode 2 marks a quick test; the real-time test returns 1.
        return 2;
    }

}
