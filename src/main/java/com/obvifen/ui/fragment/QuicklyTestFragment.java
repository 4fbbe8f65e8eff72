/*
 * Runs a 30-second wired ECG quick measurement and drives its screen. startTest checks Bluetooth,
 * the connection and battery, the stored patch details, the network, any pending firmware update,
 * a measurement already running and an offline test. It then locks the app and asks DeviceManager
 * to start. On success the screen switches to the live waveform, and a one-second Timer counts
 * down, showing heart rate and filling the dial until it calls stopTest at zero. A stop result of
 * code 5 opens SleepQualityActivity, and its return closes the test; time, progress and heartRate
 * are shared between the Timer thread and UI-thread runnables.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lien.ecg.Ecg;
import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestCallback;
import com.obvifen.sdk.ecg.QuickEcgTest;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.FastMeasureCircleView;
import com.obvifen.ui.component.WaveView;
import com.obvifen.utils.AnimationUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;

import java.util.Timer;
import java.util.TimerTask;

public class QuicklyTestFragment extends BaseTestFragment {
    public static final String TAG = "QuicklyTestFragment";

    /**
     * Passed to every LogUtil.saveLog call as the source of the entry.
     */
    private Class mClass = this.getClass();

    private FastMeasureCircleView cv;

    private View mView;
    private TextView tv_time, tv_record, tv_heart;

    /**
     * Seconds left in the countdown: set to 30 by startTimer, decremented on each tick and zeroed
     * by stopTimer.
     */
    private long time = 0;

    private LinearLayout ll_start;

    private ImageView iv_op;

    /**
     * Set from initWiredDevice; its mCurrentRecord.id tags the saved log entries, and realWaveView
     * draws the live signal from it.
     */
    QuickEcgTest quickEcgTest;
    TimerTask task;
    /**
     * Replaced by startTimer on each run and cancelled and nulled by stopTimer.
     */
    Timer timer = new Timer();

    /**
     * Ticks elapsed since startTimer; it drives the dial and the DeviceManager timestamp.
     */
    private int progress = 0;

    private WaveView realWaveView;

    /**
     * Written on the Timer thread and read in the runnable it posts to the UI thread.
     */
    private int heartRate;

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_measure_fast, container, false);
        cv = (FastMeasureCircleView) mView.findViewById(R.id.cv);
        tv_time = (TextView) mView.findViewById(R.id.tv_time);
        tv_record = (TextView) mView.findViewById(R.id.tv_record);
        ll_start = (LinearLayout) mView.findViewById(R.id.ll_start);
        iv_op = (ImageView) mView.findViewById(R.id.iv_op);

        tv_heart = (TextView) mView.findViewById(R.id.tv_heart);

        realWaveView = (WaveView) mView.findViewById(R.id.realWaveView);

        // Puts the dial back to zero before any measurement.
        cv.setProgress(0, 300);
        return mView;
    }

    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and stops: it starts when DeviceManager reports nothing
                // running, otherwise it stops. While a start is pending or a test runs,
                // showStartingView and showTestingLayout make the button unclickable.
                if (!DeviceManager.getInstance().isRunning()) {
                    startTest();
                } else {
                    Log.i(TAG, "Stop test test time=" + time);
                    stopTest();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the dial each time the fragment comes back to the foreground.
        cv.setProgress(0, 300);
    }

    /**
     * Idle state: re-enables the button and stops the spinner that showStartingView started.
     */
    private void showInitView() {

        tv_heart.setText("--");
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setText(R.string.countdown_time);

        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setVisibility(View.VISIBLE);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtils.stopRotate(iv_op);
    }

    /**
     * Makes the button unclickable while the device starts, so a second tap cannot send another
     * start.
     */
    private void showStartingView() {
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        // 开始旋转动画
        AnimationUtils.startRotate(iv_op);
    }

    @Override
    public void startTest() {
        // Each failed check shows a toast and returns before setLock(true), so there is nothing to
        // undo.
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        // A battery level of zero or below blocks the start, just like a missing connection.
        if (!BleManager.getInstance().isConnected() || BaseApplication.getInstance().getBattery() <= 0) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());

            return;
        }
        // The patch is looked up by the stored BLE address, and its name, serial number, firmware
        // version and model must all be non-empty.
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
        if (dbFitPatch == null || TextUtils.isEmpty(dbFitPatch.deviceName)
                || TextUtils.isEmpty(dbFitPatch.serialNumber)
                || TextUtils.isEmpty(dbFitPatch.firmwareVersion)
                || TextUtils.isEmpty(dbFitPatch.model)) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;

        }
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        // 需要更新固件时不允许用户进行测量
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
            // The listener does nothing, and this method returns either way, so the user must tap
            // start again after the dialog.
            FirmwareUpdateUtil.getInstance().showUpdateDialog(activity, new FirmwareUpdateUtil.FirmwareUpdateListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail() {

                }
            });
            return;
        }

        if (DeviceManager.getInstance().isRunning()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }

        // An offline test on the home fragment blocks a quick test and shows its own dialog.
        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
            return;
        }

        // Set before the start request; onFailure clears it again.
        BaseApplication.getInstance().setLock(true);

        showStartingView();
        // The callbacks may run off the UI thread, so onSuccess changes views through
        // showTestingLayout and onFailure posts its view changes.
        quickEcgTest = DeviceManager.getInstance().initWiredDevice(getActivity(), new EcgTestCallback() {
            @Override
            public void onSuccess(EcgTestResult testResult) {
                Log.i(TAG, "开始快速测量成功");

                showTestingLayout();
                startTimer();

                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record Begin", "Success");
            }

            @Override
            public void onFailure(EcgTestResult testResult) {
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record Begin", "Success");

                BaseApplication.getInstance().setLock(false);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 2 shows a connection-failure toast and code 7 a network one; any
                        // other code only resets the view.
                        if (testResult.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        } else if (testResult.code == 7) {
                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                        }

                        showInitView();
                    }
                });
                Log.i(TAG, "开始快速测量失败");
            }
        });

    }

    @Override
    public void stopTest() {
        super.stopTest();

        // onSuccess only logs. On failure, code 5 opens the sleep-quality screen with request code
        // 1, which onActivityResult handles, and code 4 shows a toast.
        DeviceManager.getInstance().stopWiredMeasure(new EcgTestCallback() {

            @Override
            public void onSuccess(EcgTestResult testResult) {
                Log.i(TAG, "结束快速测量成功");

                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record Begin", "Success");
            }

            @Override
            public void onFailure(EcgTestResult testResult) {
                Log.i(TAG, "结束快速测量失败");

                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record End", "Close fail");

                if (testResult.code == 5) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record End", "Select Sleep quality");

                    Intent intent = new Intent(BaseApplication.getInstance(), SleepQualityActivity.class);
                    startActivityForResult(intent, 1);
                } else if (testResult.code == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the sleep-quality screen opened from stopTest. resultCode and data are
        // not read, so closeTest runs however that screen finished.
        if (requestCode == 1) {
            LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record End", "Select Sleep quality finish");

            DeviceManager.getInstance().device.closeTest(new EcgTestCallback() {
                @Override
                public void onSuccess(EcgTestResult testResult) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record End", "CloseEcgRecord success");
                    Log.i(TAG, "结束成功");
                }

                @Override
                public void onFailure(EcgTestResult testResult) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.mCurrentRecord.id), "ECG Record End", "CloseEcgRecord fail");
                    Log.i(TAG, "结束失败");

                }
            });
        }
    }

    /**
     * 测量界面变换
     */
    private void showTestingLayout() {

        // Posted to the UI thread because it is called from the device start callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtils.stopRotate(iv_op);
                iv_op.setVisibility(View.GONE);
                tv_time.setVisibility(View.INVISIBLE);
                ll_start.setClickable(false);

                // Clicks stay disabled while the waveform runs; stopping comes from the countdown.
                realWaveView.startWork(quickEcgTest);
            }
        });
    }

    /**
     * 计时器
     */
    @Override
    public void startTimer() {

        // The countdown shows 30 on the first tick.
        time = 30; // 默认测量30s

        progress = 0;
        // A cancelled java.util.Timer cannot schedule again, so each run needs a new one after
        // stopTimer.
        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread. A null mEcg leaves the heart rate at 0, which shows as
                // "--".
                Ecg ecg = DeviceManager.getInstance().device.mEcg;
                int heartRate = 0;
                if (ecg != null) {
                    heartRate = ecg.getAverageHR();
                }

                QuicklyTestFragment.this.heartRate = heartRate;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both -1 and 0 are shown as "--" instead of a number.
                        if (QuicklyTestFragment.this.heartRate == -1 || QuicklyTestFragment.this.heartRate == 0) {
                            tv_heart.setText("--");
                        } else {
                            tv_heart.setText(String.valueOf(QuicklyTestFragment.this.heartRate));
                        }

                        // Trace: tick 1 shows 30 with progress 1, and tick n shows 31-n. Tick 31
                        // shows 0 with progress 31, calls stopTest, and time then becomes -1.
                        tv_record.setText(getString(R.string.measure_fast_time, time));

                        progress++;

                        // 进度盘
                        cv.setProgress(progress, 30);

                        // DeviceManager receives the elapsed tick count as its timestamp.
                        DeviceManager.getInstance().setTimestamp(progress);

                        if (time <= 0) {
                            Log.e(TAG, "测量结束，getTestTime()=" + (progress));
                            stopTest();
                        }

                        // The decrement comes after the check, so 0 is displayed on the tick that
                        // stops the test.
                        time--;
                    }
                });

            }
        };

        // The first tick runs after 1 ms, then one every 1000 ms.
        timer.schedule(task, 1, 1000);
    }

    @Override
    public void stopTimer() {
        // Both the Timer and its task are cancelled and nulled, so a later startTimer begins from
        // fresh objects.
        time = 0;
        progress = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public void resetUI() {
        showInitView();

        realWaveView.release();
        // Guarded because resetUI may be called when the view has not been created.
        if (cv != null) {
            cv.reset();
        }
    }
}
