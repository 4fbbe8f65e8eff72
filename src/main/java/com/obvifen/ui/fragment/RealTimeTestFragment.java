/*
 * Runs a continuous ECG recording from a Bluetooth patch. The start button checks the network,
 * Bluetooth, battery, stored patch details, firmware and any other running test, then asks
 * DeviceManager to open an online test. Its callback attaches detectHandler, switches the button
 * to stop mode and starts a one-second timer. detectHandler maps detected event types to
 * alarm-setting indices, plays the alarm sound and posts event begin/end messages to the parent
 * HomeFragment's handler. Event 48 marks lead-off, and the timer stops the test once lead-off has
 * lasted off_time. Stopping may first ask for sleep quality, and an EcgTestEvent resumes an
 * unfinished record.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EventInfo;
import com.lien.ecg.QrsInfo;
import com.lien.ecg.StatisticElement;
import com.lien.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.event.EcgTestEvent;
import com.obvifen.event.Range;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestCallback;
import com.obvifen.sdk.ecg.EcgTestManager;
import com.obvifen.sdk.ecg.RealTimeEcgTest;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.WaveView;
import com.obvifen.ui.component.RealtimeMeasureCircleView;
import com.obvifen.utils.AlarmVoiceHelper;
import com.obvifen.utils.AnimationUtils;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * homeFragment and activity are inherited fields. homeFragment is assigned in onLazyLoad and is
 * dereferenced by start, stop, the timer and the event handlers, so those rely on onLazyLoad
 * having run first.
 */
public class RealTimeTestFragment extends BaseTestFragment {

    public static final String TAG = "RealTimeTestFragment";
    private View mView;

    private RealtimeMeasureCircleView cv;
    private TextView tv_time;
    private TextView tv_record;
    private ImageView iv_op;
    private TextView tv_heart;
    private LinearLayout ll_start;
    private Handler mHandler;
    /**
     * Written on the Timer thread and read inside the runOnUiThread block that the same tick
     * posts.
     */
    private int heartRate;
    /**
     * Elapsed seconds since the record's timebegin, refreshed each timer tick and reset to 0 by
     * stopTimer.
     */
    private long time = 0;
    /**
     * startTest sets this to false and continueTest sets it to true.
     */
    private boolean isContinueTest = false;
    private WaveView realWaveView;
    /**
     * Created in onLazyLoad and released in onDestroy; playSound does nothing while it is null.
     */
    private SoundPool soundPool;
    private int loadId;

    /**
     * Assigned from the return value of initOnlineDevice or initOnlineDeviceWithModel. Its
     * mCurrentRecord supplies the id for every log call and the timebegin used for elapsed time.
     */
    RealTimeEcgTest realTimeEcgTest;

    /**
     * Static, so it is shared by all instances. It is written from the detection callbacks and
     * from the timer's UI block. It is set on an event 48 begin only while BLE is connected, and
     * cleared by event 48 end, by the off_time stop and by startTest, but not by continueTest.
     */
    protected static volatile boolean is_lead_off = false; // 标志位是否脱落
    /**
     * Wall-clock milliseconds, set when lead-off begins and again when it ends; both are zeroed
     * when a test starts or continues.
     */
    private long fall_off_begin;  // 脱落开始时间
    /**
     * Overwritten on every timer tick while lead-off lasts, so end minus begin is the lead-off
     * time so far.
     */
    private long fall_off_end; // 脱落结束时间

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. The field is not final, so other code may change the
     * threshold that the timer compares against.
     */
    public static int off_time = 30 * 60 * 1000;  // 脱落30min

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Captured once, so log calls made from inside anonymous callbacks record this fragment's
     * runtime class rather than the callback's class.
     */
    public Class mClass = getClass();

    /**
     * timer and task are non-null only between startTimer and stopTimer; startTimer checks timer
     * so that only one schedule runs.
     */
    Timer timer;
    TimerTask task;
    /**
     * A snapshot of the alarm toggles taken at start, indexed by the values chosen in
     * onDetectEventBegin; the VIP mapping reads indices up to 22.
     */
    private boolean[] alarmState;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called instead of onCreate to resolve the parent, which must be a HomeFragment or the cast
     * throws, and to load the alarm sound.
     */
    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
        homeFragment = (HomeFragment) getParentFragment();
        initSoundPool();
    }

    /**
     * Caches the views that the show*View methods and the timer update; the returned view is the
     * fragment's content.
     */
    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_measure_real_time, container, false);
        cv = (RealtimeMeasureCircleView) mView.findViewById(R.id.cv);
        tv_time = (TextView) mView.findViewById(R.id.tv_time);
        tv_record = (TextView) mView.findViewById(R.id.tv_record);
        ll_start = (LinearLayout) mView.findViewById(R.id.ll_start);
        iv_op = (ImageView) mView.findViewById(R.id.iv_op);
        tv_heart = (TextView) mView.findViewById(R.id.tv_heart);
        realWaveView = (WaveView) mView.findViewById(R.id.realWaveView);
        return mView;
    }

    /**
     * A single button both starts and stops. DeviceManager's running flag decides which, not any
     * state kept in this fragment.
     */
    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Click button isMeasuring=" + DeviceManager.getInstance().isRunning());
                // The network check comes before the running check, so without a network the
                // button can neither start nor stop a test.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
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
        Log.i(TAG, "Resume");
        // Paired with the unregister in onPause, because EventBus rejects registering the same
        // subscriber twice. Range and EcgTestEvent are therefore only handled while the fragment
        // is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Allows up to 10 streams on the music stream. load is asynchronous and returns the sample id
     * that playSound uses.
     */
    private void initSoundPool() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        loadId = soundPool.load(getContext(), R.raw.event_alarm, 1);
    }

    public void playSound() {
        if (soundPool != null) {
            // Plays at full left and right volume with priority 1, no loop (0) and normal rate
            // (1).
            soundPool.play(loadId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * The idle state: the button is clickable, the spinner is stopped and heart rate shows "--".
     */
    private void showInitView() {
        tv_heart.setText("--");
        tv_time.setText(R.string.init_time);
        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtils.stopRotate(iv_op);
    }

    /**
     * Makes the button unclickable while device setup is pending, so a second tap cannot start
     * another test.
     */
    private void showStartingView() {
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        AnimationUtils.startRotate(iv_op);
    }

    /**
     * Start a test
     */
    @Override
    public void startTest() {
        //蓝牙必须打开
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        // A connected patch with a positive battery reading is required. A battery value of 0 or
        // below gives the same disconnect toast as having no connection.
        final boolean bleConnected = BleManager.getInstance().isConnected();
        final int battery = BaseApplication.getInstance().getBattery();
        if (!bleConnected || battery <= 0) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());
            return;
        }

        //心贴信息必须获取
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
        // The patch stored under the saved BLE address must have a name, serial number, firmware
        // version and model. A missing record or any empty field stops the start.
        if (dbFitPatch == null || TextUtils.isEmpty(dbFitPatch.deviceName) || TextUtils.isEmpty(dbFitPatch.serialNumber)
                || TextUtils.isEmpty(dbFitPatch.firmwareVersion) || TextUtils.isEmpty(dbFitPatch.model)) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }

        //强制更新固件
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
            // Both listener methods are empty, so after an update the test is not started
            // automatically and the user has to tap again.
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

        // An offline test in progress on the parent blocks a real-time one; the parent shows its
        // own dialog.
        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
            return;
        }

        // Per-test state is reset before the asynchronous setup, so the lead-off timing and
        // auto-release flag from an earlier test cannot trigger a stop in this one.
        isContinueTest = false;
        fall_off_begin = 0;
        fall_off_end = 0;
        EcgTestManager.sTestInProgress = false;

        is_lead_off = false; // 初始状态设为false
        EcgTestManager.sReleaseDeviceOnClose = false;
        // The lock is released in this class only on setup failure.
        BaseApplication.getInstance().setLock(true);
        // Settings changed after this point are not seen until the next start or continue.
        alarmState = BaseApplication.getInstance().getAlarmState();
        showStartingView();
        // The callbacks may arrive off the UI thread. onSuccess attaches detectHandler before
        // changing the layout so events are handled from the start. The timer only begins once
        // setup succeeds.
        realTimeEcgTest = DeviceManager.getInstance().initOnlineDevice(getActivity(), new EcgTestCallback() {
            @Override
            public void onSuccess(EcgTestResult result) {
                Log.i(TAG, "开始连续测量成功");
                realTimeEcgTest.addDetectHandler(detectHandler);
                //设置开始录制ui
                showTestingLayout();
                startTimer();
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record Begin", "Success");
            }

            @Override
            public void onFailure(final EcgTestResult result) {
                BaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 2 shows a connection-failure toast and code 7 a network-failure
                        // toast. Every failure code resets the button to idle.
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        } else if (result.code == 7) {
                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();

                    }
                });

                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record Begin", "fail");
                Log.i(TAG, "开始连续测量失败");
            }
        });
    }


    // 继续上次连续测量
    private void continueTest(EcgDataModel unFinishEcgDataModel) {
        //蓝牙必须打开
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean bleConnected = BleManager.getInstance().isConnected();
        if (!bleConnected) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        //强制更新固件
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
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


        isContinueTest = true;
        fall_off_begin = 0;
        fall_off_end = 0;
        EcgTestManager.sTestInProgress = false;

        EcgTestManager.sReleaseDeviceOnClose = false;
        BaseApplication.getInstance().setLock(true);
        alarmState = BaseApplication.getInstance().getAlarmState();

        Log.d(TAG, "Continue test id=" + unFinishEcgDataModel.id);
        LogUtil.saveLog(mClass, String.valueOf(unFinishEcgDataModel.id),
                "ECG Record Begin", "Continue unFinish test " + unFinishEcgDataModel.id);

        // Success follows the same path as a new start: attach the handler, show the testing
        // layout, start the timer.
        realTimeEcgTest = DeviceManager.getInstance().initOnlineDeviceWithModel(getActivity(), new EcgTestCallback() {
            @Override
            public void onSuccess(EcgTestResult result) {
                Log.d(TAG, "继续连续测量成功 id=" + realTimeEcgTest.mCurrentRecord.id);
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record Begin", "Continue unFinish test success" + realTimeEcgTest.mCurrentRecord.id);
                realTimeEcgTest.addDetectHandler(detectHandler);
                showTestingLayout();

                startTimer();

            }

            @Override
            public void onFailure(final EcgTestResult result) {
                BaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 2 gets a toast here; every failure returns the button to idle.
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record Begin", "Continue unFinish test fail" + realTimeEcgTest.mCurrentRecord.id);
                Log.i(TAG, "继续连续测量失败");
            }
        }, unFinishEcgDataModel);
    }

    /**
     * Of these callbacks, only the event begin and end callbacks act; the total statistic is only
     * logged and the rest are empty.
     */
    private DetectHandler detectHandler = new DetectHandler() {

        @Override
        public void onGetTrend(TrendElement trendElement) {

        }

        @Override
        public void onGetTotalStatistic(StatisticElement statisticElement) {
            Log.e("   ", statisticElement.toString());
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {

        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statisticElement) {

        }

        @Override
        public void onDetectEventBegin(EventInfo eventInfo) {
            // The event name is looked up from the type cast to short, and it becomes the message
            // text posted to the parent.
            String event = ByteArrayUtils.getEventName(getContext(), (short) (eventInfo.eventType));
            Log.d("Alarm", "Receive event " + event + ",type=" + eventInfo.eventType);
            // VIP users (isHk) get the wider mapping below; all other users get the shorter one
            // after the else.
            boolean isHk = PrefStore.isVip(BaseApplication.getInstance());
            int index = -1;
            boolean isNeedBroadcast = false;
            // Each case maps an event type to an alarm-setting index, used both for alarmState and for
            // the voice setting. The mapping is not in order: for example 19 maps to 16, 21 to 19
            // and 23 to 2. Types 1 and 2 are broadcast whatever alarmState says, type 50 never is, and
            // unmapped types keep index -1.
            if (isHk) {
                switch (eventInfo.eventType) {
                    case 1:
                        isNeedBroadcast = true;
                        index = 0;
                        break;
                    case 2:
                        isNeedBroadcast = true;
                        index = 1;
                        break;
                    case 3:
                        index = 4;
                        if (alarmState[4]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 4:
                        index = 5;
                        if (alarmState[5]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 7:
                        index = 6;
                        if (alarmState[6]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 8:
                        index = 7;
                        if (alarmState[7]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 9:
                    case 10:
                        index = 8;
                        if (alarmState[8]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                        index = 9;
                        if (alarmState[9]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 14:
                        index = 10;
                        if (alarmState[10]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 16:
                        index = 11;
                        if (alarmState[11]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 17:
                        index = 12;
                        if (alarmState[12]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 18:
                        index = 13;
                        if (alarmState[13]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 19:
                        index = 16;
                        if (alarmState[16]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 20:
                        index = 20;
                        if (alarmState[20]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 21:
                        index = 19;
                        if (alarmState[19]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 22:
                        index = 17;
                        if (alarmState[17]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 23:
                        index = 2;
                        if (alarmState[2]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 24:
                        index = 3;
                        if (alarmState[3]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 25:
                        index = 14;
                        if (alarmState[14]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 26:
                        index = 15;
                        if (alarmState[15]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 32:
                        index = 18;
                        if (alarmState[18]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 33:
                        index = 21;
                        if (alarmState[21]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 34:
                        index = 22;
                        if (alarmState[22]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 50:
                        break;
                    default:
                        // other events (e.g. lead off) are always broadcast
                        isNeedBroadcast = true;
                        break;
                }
            } else {
                // In this mapping, types 23 to 26 take indices 0 to 3 and types 18, 19 and 22 take
                // indices 4 to 6. Types 48 and 51 are always broadcast with index -1, and any
                // other type is ignored.
                switch (eventInfo.eventType) {
                    case 18:
                        index = 4;
                        if (alarmState[4]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 19:
                        index = 5;
                        if (alarmState[5]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 22:
                        index = 6;
                        if (alarmState[6]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 23:
                        index = 0;
                        if (alarmState[0]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 24:
                        index = 1;
                        if (alarmState[1]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 25:
                        index = 2;
                        if (alarmState[2]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 26:
                        index = 3;
                        if (alarmState[3]) {
                            isNeedBroadcast = true;
                        }
                        break;
                    case 48:
                    case 51:
                        isNeedBroadcast = true;
                        break;
                }
            }

            if (isNeedBroadcast) {
                // index may be -1 here, for type 48, type 51 or a VIP default type, and that is
                // passed to the voice check as it is.
                boolean isOpen = AlarmVoiceHelper.isVoiceEnabled(BaseApplication.getInstance().getAlarmSettingModel(), index);
                Log.d("Alarm", "Broadcast event begin " + eventInfo.eventType + event + ",isOpen=" + isOpen);
                // Sound plays only for types up to 34. For example, a broadcast type 48 or 51
                // never plays a sound, even when isOpen is true.
                if (eventInfo.eventType <= 34) {
                    if (isOpen) {
                        Log.i(TAG, "Play sound " + eventInfo.eventType + " -- " + event);
                        playSound();
                    }
                }

                if (eventInfo.eventType == 48) {
                    Log.i("Alarm", "发送 导联脱落begin");
                    // Lead-off is timed only while BLE is connected. If the patch is disconnected,
                    // the flag stays false and the timer never stops the test for this lead-off.
                    if (BleManager.getInstance().isConnected()) {
                        is_lead_off = true;
                        fall_off_begin = System.currentTimeMillis();
                    }

                    Log.e(TAG, "Ble fall off begin fall_off_begin=" + fall_off_begin
                            + "Current Thread is " + Thread.currentThread().getName()
                            + ",is_lead_off=" + is_lead_off);
                    LogUtil.saveLog(mClass, null, "fall off begin is_lead_off=" + is_lead_off,
                            "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
                } else {
                    // Every broadcast type other than 48 reaches the parent, carrying the event
                    // name, 100 ms later.
                    Message message = homeFragment.handler.obtainMessage();
                    message.what = HomeFragment.UPDATE_EVENT_BEGIN;
                    message.obj = event;
                    homeFragment.handler.sendMessageDelayed(message, 100);
                }

            }
        }

        // The end message is posted for every type, including types whose begin was not broadcast.
        // It is delayed 3000 ms so the parent shows the event for a while.
        @Override
        public void onDetectEventEnd(EventInfo eventInfo) {
            try {
                String event = ByteArrayUtils.getEventName(getContext(), (short) (eventInfo.eventType));
                Log.d("Alarm", "Broadcast event end " + event);
                Message message = homeFragment.handler.obtainMessage();
                message.what = HomeFragment.UPDATE_EVENT_END;
                message.obj = event;
                homeFragment.handler.sendMessageDelayed(message, 3000);
                // For types 1, 7, 11, 13, 18, 19, 20 and 22, the callback thread is held for one
                // second after posting. An interrupt only prints the trace and execution continues
                // to the type 48 check.
                if (eventInfo.eventType == 1 || eventInfo.eventType == 18
                        || eventInfo.eventType == 19 || eventInfo.eventType == 7
                        || eventInfo.eventType == 11 || eventInfo.eventType == 22
                        || eventInfo.eventType == 13 || eventInfo.eventType == 20) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Both timestamps are set to the end time, so until a new begin arrives, end minus
            // begin reads 0.
            if (eventInfo.eventType == 48) {
                is_lead_off = false;
                fall_off_begin = System.currentTimeMillis();
                fall_off_end = fall_off_begin;

                Log.e(TAG, "Ble fall off end,Current Thread is " + Thread.currentThread().getName()
                        + ",is_lead_off=" + is_lead_off);
                LogUtil.saveLog(mClass, null, "fall off end,is_lead_off=" + is_lead_off,
                        "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
            }
        }

        @Override
        public void onDetectQRS(QrsInfo qrsInfo) {

        }

    };

    /**
     * Called from the button, from the timer's lead-off timeout and from a Range event. It needs
     * realTimeEcgTest to have been assigned by a start or continue. Detaching detectHandler stops
     * further alarms before the device finishes, and TEST_END reaches the parent 100 ms later.
     */
    @Override
    public void stopTest() {
        super.stopTest();
        // Clearing the unfinished model means a later EcgTestEvent will not resume this record.
        PrefStore.setSendPackTime(-1);
        homeFragment.unFinishEcgDataModel = null;
        realTimeEcgTest.removeDetectHandler(detectHandler);
        Message message = homeFragment.handler.obtainMessage();
        message.what = HomeFragment.TEST_END;
        homeFragment.handler.sendMessageDelayed(message, 100);
        DeviceManager.getInstance().finishOnlineMeasure(new EcgTestCallback() {
            @Override
            public void onSuccess(EcgTestResult result) {
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record End", "Success");
                Log.d(TAG, "结束连续测量成功 id=" + realTimeEcgTest.mCurrentRecord.id);
            }

            @Override
            public void onFailure(EcgTestResult result) {
                LogUtil.saveLog(getClass(), String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record End", "Close fail");
                Log.e(TAG, "结束连续测量失败 id=" + realTimeEcgTest.mCurrentRecord.id);
                // Code 5 means the record still needs a sleep-quality answer, so the test is
                // closed later in onActivityResult under request code 1. Code 4 only shows a
                // toast, and other failure codes are only logged.
                if (result.code == 5) {
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(BaseApplication.getInstance(), SleepQualityActivity.class);
                    startActivityForResult(intent, 1);
                } else if (result.code == 4) {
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

    /**
     * 修改ui为开始测量的ui
     */
    private void showTestingLayout() {
        // Posted to the UI thread because this runs from the device callback. It also binds the
        // wave view to the running test, which resetUI releases.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.bt_login_selector);
                ll_start.setClickable(true);
                iv_op.setImageResource(R.drawable.icon_pause);
                tv_record.setText(R.string.record_stop);
                realWaveView.startWork(realTimeEcgTest);

                AnimationUtils.stopRotate(iv_op);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the sleep-quality launch in stopTest. resultCode and data are not
        // read, so the test is closed whatever that screen returns.
        if (requestCode == 1) {
            LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id),
                    "ECG Record End", "Select Sleep quality finish");
            DeviceManager.getInstance().device.closeTest(new EcgTestCallback() {
                @Override
                public void onSuccess(EcgTestCallback.EcgTestResult result) {
                    Log.i(TAG, "结束成功");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id),
                            "ECG Record End", "CloseEcgRecord success");
                }

                @Override
                public void onFailure(EcgTestCallback.EcgTestResult result) {
                    Log.i(TAG, "结束失败");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id),
                            "ECG Record End", "CloseEcgRecord fail");
                }
            });
        }
    }

    /**
     * The first run comes after 1 ms and the rest every 1000 ms. Each run reads the average heart
     * rate on the Timer thread, then does all view and lead-off work on the UI thread. A run is
     * skipped once the fragment has no activity.
     */
    @Override
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    final Ecg ecg = DeviceManager.getInstance().device.mEcg;
                    heartRate = ecg != null ? ecg.getAverageHR() : 0;
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // While the ECG has run for more than 8000 ms without the condition
                            // clearing, the parent's alarm is shown on every tick.
                            if (ecg != null && ecg.getCostTime() > 8 * 1000) {
                                //心率8秒没有结果弹出提示框
                                homeFragment.showAlarm();
                            }

                            // The rate is read from mEcg each tick, and both -1 and 0 display as
                            // "--"; 0 is also used when mEcg is null.
                            if (heartRate == -1 || heartRate == 0) {
                                tv_heart.setText("--");
                            } else {
                                tv_heart.setText(String.valueOf(heartRate));
                            }

                            // Integer division truncates to whole seconds. For example, 125,400 ms
                            // since timebegin gives 125 s, which is then formatted and passed to
                            // DeviceManager.
                            time = (System.currentTimeMillis() -
                                    TimeUtils.parseTime(realTimeEcgTest.mCurrentRecord.timebegin)) / 1000;
                            tv_time.setText(TimeUtils.formatDuration(time));
                            DeviceManager.getInstance().setTimestamp(time);

                            // 脱落时间超过off_time则停止测量
                            if (is_lead_off) { // 如果脱落
                                fall_off_end = System.currentTimeMillis();
                                long div = fall_off_end - fall_off_begin;
                                if (div >= off_time) {
                                    Log.e(TAG, "#Ble fall off 30min,finish ecg,fall_off_begin=" + TimeUtils.formatTime(fall_off_begin)
                                            + ",fall_off_end=" + TimeUtils.formatTime(fall_off_end)
                                            + ",div=" + (fall_off_end - fall_off_begin)
                                            + ",autoClose=" + EcgTestManager.sReleaseDeviceOnClose
                                            + ",is_lead_off=" + is_lead_off);

                                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.mCurrentRecord.id), "Ble fall off 30min",
                                            "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin)
                                                    + ",fall_off_end=" + TimeUtils.formatTime(fall_off_end)
                                                    + ",div=" + (fall_off_end - fall_off_begin));

                                    // Clearing the flag before stopTest means later ticks, until
                                    // the timer is cancelled, do not stop the test again. This is
                                    // the only place in this class that sets sReleaseDeviceOnClose
                                    // to true.
                                    is_lead_off = false;
                                    EcgTestManager.sReleaseDeviceOnClose = true;
                                    stopTest();
                                }
                            } else {
                                EcgTestManager.sReleaseDeviceOnClose = false;
                            }
                        }
                    });
                }
            };
            timer.schedule(task, 1, 1000);
        }
    }


    @Override
    public void stopTimer() {
        time = 0;
        // Nulling the fields lets the next startTimer build a fresh Timer, since a cancelled
        // java.util.Timer cannot accept new tasks.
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
    }

    /**
     * Any posted Range stops the test, using the event only as a signal; the method is delivered
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Range event) { //关闭连续监测界面
        LogUtil.saveLog(mClass, null, "Receive CloseMeasureEvent", "close ecg");
        Log.e(TAG, "Receive CloseMeasureEvent and close ecg");
        stopTest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(EcgTestEvent event) {
        Log.i(TAG, "Receive EcgEvent " + event.data);
        // Only an unfinished record of type 1 is resumed here; with no unfinished record or
        // another type, the event is only logged.
        if (homeFragment.unFinishEcgDataModel != null && homeFragment.unFinishEcgDataModel.type == 1) {
            LogUtil.saveLog(mClass, null, "Receive EcgEvent to continue real time test", "");
            Log.d(TAG, "UnFinish record  " + homeFragment.unFinishEcgDataModel.toString());
            continueTest(homeFragment.unFinishEcgDataModel);
        }
    }

}
