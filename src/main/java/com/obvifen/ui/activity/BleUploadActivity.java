/*
 * Drives a manual transfer of a connected ECG patch's offline data over BLE, then sends the
 * results to object storage and the server. Taps ask BleManager to probe the patch or fetch
 * events. The patch's answers arrive as DeviceStateEvent codes in onMessageEventMain, which
 * appends status text, shows progress and picks the next step. Progress lives in static AppGlobals
 * fields (holterEcgId, holterTotal, holterUploadIndex), shared by the BLE layer, the watchdog
 * thread and the upload callbacks. The full chain runs: fetch points, upload them to OSS, close
 * the measurement on the server, fetch and upload event data, then delete the patch's offline
 * data.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.oss.OssManager;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleUploadActivity extends BaseActivity {

    private final String TAG = BleUploadActivity.class.getSimpleName();
    private Context mContext;
    private ImageView iv_back;
    private TextView tv_checked, tv_status, tv_checked_event, tv_progress, tv_title;
    private ProgressBar pb_content;

    /**
     * True while a patch transfer started by code 40 or 50 is running. It is set on the main
     * thread and polled by each watchdog thread, which exits once it reads false.
     */
    private boolean isupload = false;
    /**
     * Built on the main thread with the no-arg constructor, so its messages run on the main
     * looper; the what codes 100001 to 100003 are posted only from within this class.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100001://开始进度条的走动
                    startThread();
                    break;
                case 100002://更新进度
                    updateValue();
                    break;
                case 100003://数据不符
                    showMessage();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_ipload);
        mContext = this;
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_checked = (TextView) findViewById(R.id.tv_checked);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_checked_event = (TextView) findViewById(R.id.tv_checked_event);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_title = (TextView) findViewById(R.id.tv_title);
        //进度条
        pb_content = findViewById(R.id.pb_content);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts the full chain: the patch's status answers come back as events, and code 31 opens
        // the offline-data prompt.
        tv_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_status.setText("蓝牙离线数据信息：");
                // Asks the patch: version (10/11), offline data (20/21), then measuring (30/31).
                if (BleManager.getInstance().isConnected()) {
                    BleManager.getInstance().prepareUpload(false);
                } else {
                    tv_status.setText(tv_status.getText() + "\n 未连接心贴设备信息");
                }
            }
        });
        // Starts only the event transfer, skipping the point upload and the record close; its
        // results arrive as codes 50, 51 and 60.
        tv_checked_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_status.setText("事件数据信息：");
                if (BleManager.getInstance().isConnected()) {
                    BleManager.getInstance().startHolterEventUpload();
                } else {
                    tv_status.setText(tv_status.getText() + "\n 未连接心贴设备信息");
                    Toast.makeText(BleUploadActivity.this, "未连接心贴设备信息", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Each call spawns its own thread, which keeps polling until it reads isupload as false.
     */
    private void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stall watchdog: every 2 s it checks whether holterUploadIndex (points received) has
                // moved. It acts only when no new points arrived during the sleep. Progress itself
                // never ends the loop; only isupload going false does.
                while (isupload) {
                    int receivedBefore = AppGlobals.holterUploadIndex.intValue();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.e("ooooooooooooo", " startThread = " + receivedBefore + " , " + AppGlobals.holterUploadIndex);
                    // Example: with total 9000, an index stuck at 6000 across the sleep
                    // re-requests the data and the loop goes on; stuck at 9000 or more with no
                    // code 70 yet, it posts 100003 and clears isupload, so the loop ends.
                    if (receivedBefore == AppGlobals.holterUploadIndex.intValue() && isupload) {
                        if (AppGlobals.holterTotal <= AppGlobals.holterUploadIndex) {//多了点，停止
                            mHandler.sendEmptyMessage(100003);
                            isupload = false;
                        } else {
                            BleManager.getInstance().requestHolterData();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Umeng page timing; the matching end and pause calls are in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    /**
     * Appends one line to the status log. Going through runOnUiThread lets callbacks on other
     * threads call it too, such as the server close callback.
     */
    private void updateStatusContent(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_status.setText(tv_status.getText() + "\n " + msg);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**
     * Delivered on the main thread. Codes 10 to 31 report patch state, 40, 41 and 50 start or
     * advance a transfer, and 60, 70 and 80 end one; any other code only toasts and logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeviceStateEvent envent) {
        Log.e("ooooooooooooo", " envent = " + envent.code + " , " + envent.value);
        if (envent.code == 10) {
            updateStatusContent("当前心贴版本是新版");
        } else if (envent.code == 11) {
            updateStatusContent("当前心贴是旧版");
        } else if (envent.code == 20) {
            updateStatusContent("当前心贴有离线数据");
        } else if (envent.code == 21) {
            updateStatusContent("当前心贴没有离线数据");
        } else if (envent.code == 30) {
            updateStatusContent("当前心贴正在测量中");
        } else if (envent.code == 31) {
            updateStatusContent("当前心贴未在测量中");
            // The offline-upload prompt is offered only after the patch reports that it is not
            // measuring.
            haveOfflineDataHint();
        } else if (envent.code == 40) {
            updateDialog("心贴数据上传", "正在进行心贴数据上传中…… 请稍等");
        } else if (envent.code == 41) {
            mHandler.sendEmptyMessage(100002);
        } else if (envent.code == 50) {
            updateStatusContent("当前心贴有事件更新数据");
            updateDialog("心贴事件数据上传", "正在进行心贴事件数据上传中…… 请稍等");
        } else if (envent.code == 51) {
            updateStatusContent("当前心贴没有事件更新");
            // With no events to send the chain is finished, so the patch's offline data is deleted
            // at once.
            cleanDeviceData();
        } else if (envent.code == 60) {
            // Code 60 carries the event bytes in envent.data; clearing isupload first stops the
            // watchdog before the upload begins.
            isupload = false;
            setProgressNull();
            uploadEcgEventDataService(envent.data);
            updateStatusContent("获取心贴事件信息结束");
        } else if (envent.code == 70) {
            isupload = false;
            updateStatusContent("获取心贴数据信息结束");
            setProgressNull();//恢复初始状态
            // On success the OSS upload goes on through updateServiceInterface to the event step.
            uploadEcgDataService();
        } else if (envent.code == 80) {
            isupload = false;
            updateStatusContent("接收到的点数比总点数多…………");
            setProgressNull();
            // Getting more points than the total is handled like a normal end: the received data
            // is still uploaded.
            uploadEcgDataService();
        } else {
            ToastUtils.show(mContext, "其他未知情况");
            updateStatusContent("其他未知情况");
        }
    }

    private void updateDialog(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_title.setText(title + " \n" + msg);
            }
        });
        // Posting 100001 after setting the title starts a watchdog thread for the transfer that is
        // about to begin. Marked active now: a short transfer's 70 may come before 100001.
        isupload = true;
        mHandler.sendEmptyMessage(100001);
    }

    /**
     * Reached only from watchdog message 100003, when points stopped arriving with the index at or
     * past the total; the data received so far is still uploaded.
     */
    private void showMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(mContext,"心贴给的总数据与接收到的总数据不符");
            }
        });
        setProgressNull();
        uploadEcgDataService();
    }

    private void updateValue() {
        int percent = 0;
        // A zero total leaves percent at 0 instead of dividing by zero. Example: 4500 of 9000
        // gives 4500*100/9000 = 50; integer division truncates, so 1 of 3 gives 33.
        if (AppGlobals.holterTotal != 0) {
            percent = (int) (AppGlobals.holterUploadIndex * 100 / AppGlobals.holterTotal);
        }
        // Capped because the index can pass the total: 9100 of 9000 gives 101, shown as 100.
        final int value = percent <= 100 ? percent : 100;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_content.setProgress(value);
                tv_progress.setText(value + "%  当前点数：" + AppGlobals.holterUploadIndex + " /  总点数: " + AppGlobals.holterTotal + " \n ecgId = " + AppGlobals.holterEcgId);
            }
        });
    }

    /**
     * Puts the progress UI back to its start state; called at every end of a transfer, whether
     * normal, short or overlong.
     */
    private void setProgressNull() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_progress.setText("");
                tv_title.setText("");
                pb_content.setProgress(0);
            }
        });
    }


    /**
     * Confirm requests the point transfer, whose start then arrives as code 40; cancel only closes
     * the dialog and leaves the data on the patch.
     */
    private void haveOfflineDataHint() {
        new BottomDialog.Builder(this)
                .setTitle(R.string.remind)
                .setTipMessage(R.string.holter_offline_data_upload_dialog_hint)
                .setConfirmClickListener(R.string.holter_offline_data_upload_dialog_sure, new BottomDialog.OnConfirmClickListener() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                        BleManager.getInstance().requestHolterData();
                    }
                })
                .setCancelClickListener(R.string.holter_offline_data_upload_dialog_cancel, new BottomDialog.OnCancelClickListener() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * 上传快速记录心电数据
     */
    private boolean misUpload = false;

    private void uploadEcgDataService() {
        // Codes 70 and 80 and message 100003 can all reach here for one transfer, so a call made
        // while an upload is in flight is dropped. Both OSS callbacks clear the flag, so the next
        // trigger can upload again after a failure.
        if (misUpload) return;
        misUpload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // holterEcgId is the record id. It is read once here, because the success paths
                // of both upload methods reset it to 0, and an event upload may finish first.
                final long ecgId = AppGlobals.holterEcgId;
                new OssManager(mContext).uploadEcgData(ecgId, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest ossRequest, PutObjectResult ossResult) {
                        LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End", "Post data success");

                        Log.d(TAG, "Upload quickly data  Success ! ");
                        // The record is closed with the id captured before the upload, not with
                        // the global, which may already be reset.
                        updateServiceInterface((int) ecgId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext, "Ecg数据上传服务器成功");
                            }
                        });
                        // Cleared only after the server close has been started, so a new trigger
                        // cannot start a second upload before this one is handed on.
                        misUpload = false;
                    }

                    @Override
                    public void onFailure(PutObjectRequest ossRequest, ClientException e, ServiceException serviceException) {
                        LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End", "Post data fail");

                        Log.e(TAG, "Upload quickly  onFailure ! " + (serviceException == null ? e : serviceException.getRawMessage()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext, "Ecg数据上传服务器失败------");
                            }
                        });
                        misUpload = false;
                    }
                });
            }
        }).start();
    }

    /**
     * 上传事件数据
     *
     * @param data
     */
    private void uploadEcgEventDataService(final byte[] data) {
        // A null payload skips the upload. In that case device data is not cleared and
        // holterEcgId is left unchanged.
        if (data == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The id is read when this thread runs. On success it and holterTotal are reset,
                // but holterUploadIndex is left as it is.
                new OssManager(mContext).uploadEventData(AppGlobals.holterEcgId, data, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest ossRequest, PutObjectResult ossResult) {
                        LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End", "Post Event data success");
                        Log.d(TAG, "Upload quickly Event data  Success ! ");
                        AppGlobals.holterEcgId = 0L;
                        AppGlobals.holterTotal = 0L;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext, "Ecg事件数据上传服务器成功");
                            }
                        });
                        // Patch data is deleted only after the events are stored. On failure
                        // nothing is reset or deleted, so the events stay on the patch.
                        cleanDeviceData();
                    }

                    @Override
                    public void onFailure(PutObjectRequest ossRequest, ClientException e, ServiceException serviceException) {
                        LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End", "Post Event data fail");
                        Log.e(TAG, "Upload quickly Event Data onFailure ! " + (serviceException == null ? e : serviceException.getRawMessage()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext, "Ecg事件数据上传服务器失败------");
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * 清除设备的数据
     */
    private void cleanDeviceData() {
        // This code does not fix the callback's thread, so both toasts go through runOnUiThread;
        // nothing else depends on the result.
        DeviceManager.getInstance().deleteOfflineData(new DeviceManager.DeleteCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(mContext, "数据清除成功");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(mContext, "数据清除失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * 更改记录
     *
     * @param ecgid
     */
    private void updateServiceInterface(final int ecgid) {
        // Builds the close request. The three timestamps each read the clock at this moment, so
        // they agree to within milliseconds; closeType and status are sent as fixed values.
        EcgDataModel data = new EcgDataModel();
        data.id = ecgid;
        data.closeType = 1;
        data.status = 2;
        data.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        data.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        data.timeuploadbegin = TimeUtils.formatTime(System.currentTimeMillis());
        Log.e("oooooooooo", "data = " + data.toString());
        new EcgDataService(BaseApplication.getInstance()).closeEcgMeasure(data, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                updateStatusContent("数据上传服务器更改记录成功");
                // Only a local record that already exists is marked closed; the new object carries
                // just the id, the copied position and the isClose flag.
                EcgRecord mEcgRecord = EcgRecordOp.queryEcgRecord(ecgid);
                if (mEcgRecord != null) {
                    EcgRecord ecgRecord = new EcgRecord();
                    ecgRecord.ecgId = String.valueOf(ecgid);
                    ecgRecord.position = mEcgRecord.position;
                    ecgRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(ecgRecord);
                }
                // Clears the shared progress so the next transfer's percentage and watchdog start
                // again from zero.
                AppGlobals.holterEcgId = 0L;
                AppGlobals.holterTotal = 0L;
                AppGlobals.holterUploadIndex = 0L;
                // the events next, once the record is closed: both steps share holterEcgId
                BleManager.getInstance().startHolterEventUpload();
            }

            @Override
            public void onFailure(String error, Throwable e) {
                // On failure the globals are kept and the event step is not started, so the chain
                // stops here.
                updateStatusContent("数据上传服务器更改记录失败");
                LogUtil.saveLog(getClass(), String.valueOf(ecgid), "ECG Record End", "CloseEcgMeasure fail");

            }
        });
    }

    /**
     * Left empty: this screen requests no permissions through the base class hook.
     */
    @Override
    public void requestPermissionsLien() {
    }

}
