/*
 * Hosts the app's four main pages in a pager that cannot be swiped and is driven by a bottom
 * navigation bar. On creation it also starts the app-wide background work: it binds the patch
 * service and publishes it to the application object, starts periodic location updates that are
 * uploaded to the server, loads alarm settings into application state and checks VIP expiry. A
 * receiver registered on the application context watches the phone's Bluetooth adapter; when the
 * adapter turns off, it posts an event and may queue a reconnect through a handler. EventBus
 * events move the pager to a requested page and react to device state codes. A back press either
 * offers to finish a running measurement or exits only on a second press within two seconds.
 */
package com.obvifen.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.event.DeviceCommandEvent;
import com.obvifen.event.IntHolder;
import com.obvifen.event.MeasureRequestEvent;
import com.obvifen.event.Range;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.FamilyFragment;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.ui.fragment.MineFragment;
import com.obvifen.ui.fragment.ReportFragment;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";
    /**
     * Page order matters: the indices 0 to 3 used by the navigation listener and by
     * MeasureRequestEvent select entries of this list as filled in initFragment (home, report,
     * family, mine).
     */
    private List<Fragment> list;
    private HomeFragment homeFragment;
    private ReportFragment reportFragment;
    private FamilyFragment familyFragment;
    private MineFragment mineFragment;
    public BottomNavigationView navigation;
    public ViewPagerFixed viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private FragmentManager fragmentManager;
    /**
     * Set when the service binding connects and cleared on disconnect; the same reference is
     * mirrored into BaseApplication so other code can reach the service without this activity.
     */
    public FitPatchService fitPatchService;
    private BDLocation mLoca;
    private LocationClient mClient;
    /**
     * Kept so onDestroy can unregister the same instance from the application context it was
     * registered on.
     */
    private BluetoothReceiver fitPatchBroadcastReciver;
    /**
     * Message code that mHandler recognises; any other message it receives is ignored.
     */
    private final int BLE_DISCONNECT = 111;
    /**
     * Its upload task is started in onCreate and stopped in onDestroy, so the two calls stay
     * paired with this activity's lifetime.
     */
    public LogUtil logUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.setItemIconTintList(null);
        Intent intent1 = new Intent(this, FitPatchService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; fitPatchService stays null
        // until conn.onServiceConnected runs later, so nothing in onCreate can use it yet.
        bindService(intent1, conn, BIND_AUTO_CREATE);
        initLocate();
        // Must be assigned before initFragment, which passes it to the pager adapter.
        fragmentManager = getSupportFragmentManager();
        initFragment();
        // With swiping disabled, pages change only through the navigation listener or a
        // MeasureRequestEvent, so the lock and measuring checks in the listener cannot be bypassed
        // by a swipe.
        viewPager.setScrollable(false);
        logUtil = new LogUtil();
        logUtil.startUploadTask();
        // The alarm request and the VIP check run once per activity creation; the alarm result
        // arrives asynchronously and only writes application state.
        requestAlarmSetting();
        checkAppForUpdate();
        checkGPSState();
        checkVIPExpire();
        // Besides adapter state changes, the filter also admits three custom actions; those
        // intents carry no adapter state, so the receiver's switch ignores them.
        fitPatchBroadcastReciver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.bleDevice.connectedState");
        filter.addAction("com.bleDevice.battery");
        filter.addAction("com.ble.testState");
        // Registered on the application context rather than this activity, so it must be
        // unregistered through the same context in onDestroy.
        BaseApplication.getInstance().registerReceiver(fitPatchBroadcastReciver, filter);
    }

    // 申请权限回调
    @Override
    public void requestPermissionsLien() {
        getPermissionsMain();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // conn is nulled after unbinding so a second pass through this code cannot unbind twice.
        if (conn != null) {
            unbindService(conn);
            conn = null;
        }
        // Tears down the location client in the reverse order of initLocate: the listener is
        // removed before the client stops, so no further location callbacks reach this activity.
        mClient.disableLocInForeground(true);
        mClient.unRegisterLocationListener(mListener);
        mClient.stop();
        if (logUtil != null) {
            logUtil.stopUploadTask();
        }
        if (fitPatchBroadcastReciver != null) {
            BaseApplication.getInstance().unregisterReceiver(fitPatchBroadcastReciver);
        }
    }

    /**
     * Bridges the bound service into this activity and BaseApplication; both references are
     * updated together on connect and on disconnect so they never disagree.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "      绑定service失败！！！");
            LogUtil.saveLog(BaseActivity.class, null, "ServiceDisconnected", null);
            fitPatchService = null;
            // Publishing null makes code that reads the service from the application object see
            // that it is gone.
            BaseApplication.getInstance().setFitPatchService(fitPatchService);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.saveLog(BaseActivity.class, null, "ServiceConnected", null);
            // The cast assumes the binder comes from FitPatchService's local binder, which holds
            // because the bind intent targets that service class in-process.
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
            BaseApplication.getInstance().setFitPatchService(fitPatchService);
            Log.e(TAG, "绑定service成功--");
        }
    };

    /**
     * Builds the pager's pages once; the add order fixes each fragment's index, which the
     * navigation switch and changeBottomTabSelect both rely on.
     */
    private void initFragment() {
        list = new ArrayList<Fragment>();
        homeFragment = new HomeFragment();
        list.add(homeFragment);
        reportFragment = new ReportFragment();
        familyFragment = new FamilyFragment();
        list.add(reportFragment);
        list.add(familyFragment);
        mineFragment = new MineFragment();
        list.add(mineFragment);
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, list);
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Maps bottom-bar items to pager pages; returning false leaves the bar's current selection
     * unchanged, so a refused tap has no visible effect.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Two gates are checked before any switch: an application-wide lock flag, then whether
            // the device manager reports a running measurement.
            if (BaseApplication.getInstance().isLock()) {//对底栏点击事件进行锁定
                return false;//锁定
            }
            if (DeviceManager.getInstance().isRunning()) { //测量中不能进行切换
                return false;
            }

            // Each menu id maps to the fixed page index from initFragment; an unknown id falls
            // through and returns false.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_report:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_family:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.navigation_mine:
                    viewPager.setCurrentItem(3);
                    return true;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. While a measurement runs and the device's work mode is 1,
        // the user gets the finish-or-continue dialog instead of the exit countdown; in every
        // other case the two-press exit applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//退出
            LogUtil.saveLog(getClass(), null, "PressKeyBack", "click");
            if (DeviceManager.getInstance().isRunning()) {
                if (DeviceManager.getInstance().device.getWorkMode() == 1) {
                    showExitDialog();
                } else {
                    exitBy2Click();
                }
            } else {
                exitBy2Click();
            }
        }
        // The method returns false for every key, including back.
        return false;
    }

    /**
     * Static, so the exit window state is shared by all instances of this activity; it is set by
     * the first back press and cleared by the timer task.
     */
    private static Boolean isExit = false;

    /**
     * Builds the finish-or-continue dialog from exit_dialog. Finishing posts a Range event for
     * whatever subscriber stops the measurement; continuing only dismisses. Neither button closes
     * the app.
     */
    private void showExitDialog() {
        final View exitDialogContentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.exit_dialog, null);
        final PaceMakerDialog exitDialog = new PaceMakerDialog(MainActivity.this, exitDialogContentView);
        TextView finishTextButton = (TextView) exitDialogContentView.findViewById(R.id.bt_finish);
        TextView continueTextButton = (TextView) exitDialogContentView.findViewById(R.id.bt_continue);

        finishTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Click finish measure");
                EventBus.getDefault().post(new Range()); //停止测量广播事件
                exitDialog.dismiss();
            }
        });
        continueTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
        // Called after show; with cancelling disabled, only the two buttons can close the dialog.
        exitDialog.setCancelable(false);
    }

    /**
     * Two-press exit: the first press shows a toast and opens a 2000 ms window, and a second press
     * inside that window exits. Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and
     * 2500 ms only restart the window, because the timer has already reset the flag.
     */
    private void exitBy2Click() {
        Timer tExit;
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

        } else {
            LogUtil.saveLog(getClass(), null, "PressKeyBack", "exit app");
            // Before the process ends, the prompt flag, the measuring flag and measure model 0 are
            // written to preferences, and the service is stopped, so the next launch starts from
            // those values.
            PrefStore.setShowPrompt(true, this);
            PrefStore.setMeasuring(false);
            PrefStore.setMeasureModel(0);
            stopService(new Intent(this, FitPatchService.class));
            // Ends the whole process at once; onDestroy and the other lifecycle callbacks are not
            // run on this path.
            System.exit(1);
        }
    }

    /**
     * Configures the location client to report every 300000 ms (300 s), in bd09ll coordinates,
     * with address data and GPS enabled; each report reaches mListener.
     */
    private void initLocate() {
        mClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setScanSpan(300000); //5分钟上传一次定位
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        mClient.setLocOption(option);
        mClient.registerLocationListener(mListener);
        mClient.start();
    }

    /**
     * Only GPS, network and offline fixes are accepted; each accepted fix is kept in mLoca and
     * uploaded with the stored account id, latitude and longitude.
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (null != location) {
                int locType = location.getLocType();
                Log.i(TAG, "LocType=" + locType);
                // Because this check admits only three types, the server-error, network-exception
                // and criteria-exception branches below never run for a location that gets this
                // far.
                if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation || locType == BDLocation.TypeOffLineLocation) {
                    mLoca = location;
                    // The StringBuffer collects a readable summary of the fix; it is only built
                    // here and is not passed to the upload below.
                    StringBuffer sb = new StringBuffer(256);
                    sb.append("time : ");
                    sb.append(location.getTime());
                    sb.append("\nlocType : ");// 定位类型
                    sb.append(location.getLocType());
                    sb.append("\nlocType description : ");// *****对应的定位类型说明*****
                    sb.append(location.getLocTypeDescription());
                    sb.append("\nlatitude : ");// 纬度
                    sb.append(location.getLatitude());
                    sb.append("\nlontitude : ");// 经度
                    sb.append(location.getLongitude());
                    sb.append("\nradius : ");// 半径
                    sb.append(location.getRadius());
                    sb.append("\nCountryCode : ");// 国家码
                    sb.append(location.getCountryCode());
                    sb.append("\nCountry : ");// 国家名称
                    sb.append(location.getCountry());
                    sb.append("\ncitycode : ");// 城市编码
                    sb.append(location.getCityCode());
                    sb.append("\ncity : ");// 城市
                    sb.append(location.getCity());
                    sb.append("\nDistrict : ");// 区
                    sb.append(location.getDistrict());
                    sb.append("\nStreet : ");// 街道
                    sb.append(location.getStreet());
                    sb.append("\naddr : ");// 地址信息
                    sb.append(location.getAddrStr());
                    sb.append("\nUserIndoorState: ");// *****返回用户室内外判断结果*****
                    sb.append(location.getUserIndoorState());
                    sb.append("\nDirection(not all devices have value): ");
                    sb.append(location.getDirection());// 方向
                    sb.append("\nlocationdescribe: ");
                    sb.append(location.getLocationDescribe());// 位置语义化信息
                    sb.append("\nPoi: ");// POI信息
                    // Both null and empty POI lists add nothing after the label.
                    if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                        for (int i = 0; i < location.getPoiList().size(); i++) {
                            Poi poi = location.getPoiList().get(i);
                            sb.append(poi.getName() + ";");
                        }
                    }
                    if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                        sb.append("\nspeed : ");
                        sb.append(location.getSpeed());// 速度 单位：km/h
                        sb.append("\nsatellite : ");
                        sb.append(location.getSatelliteNumber());// 卫星数目
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());// 海拔高度 单位：米
                        sb.append("\ngps status : ");
                        sb.append(location.getGpsAccuracyStatus());// *****gps质量判断*****
                        sb.append("\ndescribe : ");
                        sb.append("gps定位成功");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                        if (location.hasAltitude()) {// *****如果有海拔高度*****
                            sb.append("\nheight : ");
                            sb.append(location.getAltitude());// 单位：米
                        }
                        sb.append("\noperationers : ");// 运营商信息
                        sb.append(location.getOperators());
                        sb.append("\ndescribe : ");
                        sb.append("网络定位成功");
                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                        sb.append("\ndescribe : ");
                        sb.append("离线定位成功，离线定位结果也是有效的");
                    } else if (location.getLocType() == BDLocation.TypeServerError) {
                        sb.append("\ndescribe : ");
                        sb.append("服务端网络定位失败，可以反馈和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        sb.append("\ndescribe : ");
                        sb.append("网络不同导致定位失败，请检查网络是否通畅");
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        sb.append("\ndescribe : ");
                        sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                    }
                    LocationModel model = new LocationModel();
                    model.accountId = PrefStore.getAccountId(MainActivity.this);
                    model.latitude = location.getLatitude();
                    model.longitude = location.getLongitude();
                    UserService userService = new UserService(MainActivity.this);
                    // The null callback means the upload result, success or failure, is not
                    // reported back to this activity.
                    userService.uploadLocation(model, null);
                }
            }
        }
    };

    /**
     * Delivered on the main thread, so the pager and the bottom bar can be updated directly; the
     * page and the tab move together so they stay in step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(MeasureRequestEvent event) {
        Log.i(this.getClass().getSimpleName(), "PageEvent " + event.index);
        viewPager.setCurrentItem(event.index);
        changeBottomTabSelect(event.index);
    }

    private void changeBottomTabSelect(int index) {
        // Selects the menu item by position, so the menu order must match the pager order; an
        // index outside 0 to 3 throws from getItem.
        navigation.getMenu().getItem(index).setChecked(true);
    }

    //获取预警信息设置,返回为空时使用默认值
    private void requestAlarmSetting() {
        AlarmSettingService alarmSettingService = new AlarmSettingService(BaseApplication.getInstance());
        alarmSettingService.getAlarmSetting(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.e(MainActivity.this.getClass().getSimpleName(), "预警设置信息获取成功");
                AlarmSettingModel alarmSettingModel;
                boolean[] alarmStateList;
                // VIP accounts get a 23-slot alarm state array and others get 7 slots; the slot
                // order differs between the two, so readers of the array must check VIP status to
                // interpret it.
                if (PrefStore.isVip(BaseApplication.getInstance())) {
                    alarmStateList = new boolean[23];
                    // The response counts as empty when the string form of its data is empty; only
                    // in that case are default alarm flags and default heart rate limits used.
                    if (TextUtils.isEmpty(String.valueOf(response.data))) {
                        // Only the first three VIP defaults are set explicitly; slots 3 to 22 keep
                        // Java's default false.
                        alarmStateList[0] = true;
                        alarmStateList[1] = true;
                        alarmStateList[2] = false;
                        alarmSettingModel = new AlarmSettingModel();
                        alarmSettingModel.asys = true;
                        alarmSettingModel.vfvta = true;
                        alarmSettingModel.tacVoice = false;
                        alarmSettingModel.heartRateLimitMax = BaseApplication.DEFAULT_MAX_HEART_RATE;
                        alarmSettingModel.heartRateLimitMin = BaseApplication.DEFAULT_MIN_HEART_RATE;
                    } else {
                        alarmSettingModel = response.parse(AlarmSettingModel.class);
                        alarmStateList[0] = alarmSettingModel.asys;
                        alarmStateList[1] = alarmSettingModel.vfvta;
                        alarmStateList[2] = alarmSettingModel.tac;
                        alarmStateList[3] = alarmSettingModel.brd;
                        alarmStateList[4] = alarmSettingModel.vta;
                        alarmStateList[5] = alarmSettingModel.vbrd;
                        alarmStateList[6] = alarmSettingModel.nsvt;
                        alarmStateList[7] = alarmSettingModel.vrt;
                        alarmStateList[8] = alarmSettingModel.run;
                        // cpt is the only field null-checked here; a null value becomes false.
                        alarmStateList[9] = ((alarmSettingModel.cpt != null) ? alarmSettingModel.cpt : false);
                        alarmStateList[10] = alarmSettingModel.mti;
                        alarmStateList[11] = alarmSettingModel.bgm;
                        alarmStateList[12] = alarmSettingModel.tgm;
                        alarmStateList[13] = alarmSettingModel.vpb;
                        alarmStateList[14] = alarmSettingModel.ireg;
                        alarmStateList[15] = alarmSettingModel.af;
                        alarmStateList[16] = alarmSettingModel.pas;
                        alarmStateList[17] = alarmSettingModel.mis;
                        alarmStateList[18] = alarmSettingModel.pns;
                        alarmStateList[19] = alarmSettingModel.pnp;
                        alarmStateList[20] = alarmSettingModel.pnc;
                        alarmStateList[21] = alarmSettingModel.stealert;
                        alarmStateList[22] = alarmSettingModel.stdalert;
                    }
                } else {
                    // Non-VIP slots hold, in order: tac, brd, ireg, af, vpb, pas and mis.
                    alarmStateList = new boolean[7];
                    if (TextUtils.isEmpty(String.valueOf(response.data))) {
                        alarmStateList[0] = false;
                        alarmStateList[1] = false;
                        alarmStateList[2] = false;
                        alarmStateList[3] = false;
                        alarmStateList[4] = false;
                        alarmStateList[5] = false;
                        alarmStateList[6] = false;
                        alarmSettingModel = new AlarmSettingModel();
                        alarmSettingModel.heartRateLimitMax = BaseApplication.DEFAULT_MAX_HEART_RATE;
                        alarmSettingModel.heartRateLimitMin = BaseApplication.DEFAULT_MIN_HEART_RATE;
                    } else {
                        alarmSettingModel = response.parse(AlarmSettingModel.class);
                        alarmStateList[0] = alarmSettingModel.tac;
                        alarmStateList[1] = alarmSettingModel.brd;
                        alarmStateList[2] = alarmSettingModel.ireg;
                        alarmStateList[3] = alarmSettingModel.af;
                        alarmStateList[4] = alarmSettingModel.vpb;
                        alarmStateList[5] = alarmSettingModel.pas;
                        alarmStateList[6] = alarmSettingModel.mis;
                    }
                }

                // Both branches give alarmSettingModel a value, so the limits can be read here
                // whether they came from the server or from the defaults.
                int max = alarmSettingModel.heartRateLimitMax;

                int min = alarmSettingModel.heartRateLimitMin;
                BaseApplication.getInstance().setHeartRateMax(max);
                BaseApplication.getInstance().setHeartRateMin(min);
                // Heart rate limits, the model and the state array are all pushed to
                // BaseApplication, which is where these settings are kept; on failure none of them
                // is changed.
                BaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);
                BaseApplication.getInstance().setAlarmState(alarmStateList);
            }

            @Override
            public void onFailure(String errMsg, Throwable t) {
                LogUtil.saveLog(MainActivity.class, null, "getAlarmSetting", "fail");
                Log.e(TAG, "预警设置信息获取失败");
            }
        });

    }

    /**
     * 检查VIP过期情况
     */
    public void checkVIPExpire() {
        // With no user model loaded, the check is skipped.
        UserModel mUserModel = BaseApplication.getInstance().mUserModel;
        if (mUserModel == null) {
            return;
        }
        String notifyTime = PrefStore.getNotifyTime();
        String curTime = TimeUtils.format(System.currentTimeMillis());
        long userId = mUserModel.id;
        long notifyUserId = PrefStore.getNotifyUserId();
        // A reminder counts as already shown when the stored notify time equals the current
        // formatted time and the stored user id matches this user, so the same user is not
        // reminded twice for the same formatted time while another user still is.
        boolean isShowed = notifyTime.equals(curTime) && (userId == notifyUserId);
        Log.i(TAG, "notifyTime = " + notifyTime + ",curTime=" + curTime + ",userId=" + userId + ",notifyUserId=" + notifyUserId + ",isShowed = " + isShowed);
        if (!TextUtils.isEmpty(mUserModel.expirationTime)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                long serverSecond = formatter.parse(mUserModel.expirationTime).getTime();
                long currentSecond = curDate.getTime();
                // Milliseconds left are converted to days as a float and then rounded up. Example:
                // 9.2 days left gives ceil 10, which is a reminder day; 0.4 days gives 1; an
                // expiry within the last day gives a value in (-1, 0], whose ceil is 0.
                float remainDay = (serverSecond - currentSecond) * 1.0f / 1000 / 3600 / 24;
                int remain = (int) Math.ceil(remainDay);
                Log.i(TAG, "计算剩余时间 " + remainDay + "天，服务到期剩余 " + remain + " 天");
                // Reminders fire only on exactly 15, 10, 5, 3 or 1 remaining days; other values
                // such as 12 or 2 show nothing.
                if (remain > 0 && remain <= 15 && (remain == 15 || remain == 10 || remain == 5 || remain == 3 || remain == 1) && !isShowed) {
                    // Time and user are stored before the dialog is shown, so the isShowed check
                    // suppresses repeats on later launches.
                    PrefStore.setNotifyTime(curTime);
                    PrefStore.setNotifyUserId(userId);
                    showExpiringDialog(remain);
                }
                // A remain of 0 means expired within the last day; expiries older than that give
                // negative values and show no dialog.
                if (remain == 0 && !isShowed) {
                    PrefStore.setNotifyTime(curTime);
                    PrefStore.setNotifyUserId(userId);
                    showExpireDialog();
                }
            } catch (ParseException e) {
                // A malformed expiration time only prints the stack trace; no dialog is shown and
                // nothing is stored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-button notice that the VIP service has expired; the button only dismisses.
     */
    public void showExpireDialog() {
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        builder.setTipMessage(R.string.dialog_msg_vip_expire);
        builder.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
            @Override
            public void onClick(BottomDialog dialog) {
                dialog.dismiss();
            }
        });
        BottomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same layout as showExpireDialog, with the remaining day count formatted into the message.
     */
    public void showExpiringDialog(Integer day) {
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        builder.setTipMessage(getString(R.string.dialog_msg_vip_expiring, day));
        builder.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
            @Override
            public void onClick(BottomDialog dialog) {
                dialog.dismiss();
            }
        });
        BottomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reacts only to the adapter state extra; intents without it default to ERROR, which matches
     * no case and does nothing.
     */
    public class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
                    LogUtil.saveLog(MainActivity.class, null, "Bluetooth on", null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                    LogUtil.saveLog(MainActivity.class, null, "Bluetooth off", null);
                    // Adapter off: post IntHolder(1) every time. Then, only when
                    // AppGlobals.bleHolterEnabled is set, change the MTU value and queue the
                    // reconnect path through mHandler.
                    EventBus.getDefault().post(new IntHolder(1));
                    if (AppGlobals.bleHolterEnabled) {
                        // The MTU change and the handler message happen in this order, so the MTU
                        // is already set when bleDisConnect later runs.
                        BleManager.getInstance().setMtu(3);
                        Log.e(TAG, " mtu change MainActivity BluetoothReceiver");
                        mHandler.sendEmptyMessage(BLE_DISCONNECT);
                    }
                    break;
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * built this activity; bleDisConnect therefore runs later on that thread, not inside
     * onReceive.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BLE_DISCONNECT) {
                bleDisConnect();
            }
        }
    };

    /**
     * Marks the current device with state 0, announces the connection state, then tries to
     * reconnect to the saved address. A reconnect is attempted only when Bluetooth is enabled and
     * the saved address is non-empty; otherwise only a debug line is logged.
     */
    private void bleDisConnect() {
        if (BleManager.getInstance().device != null) {
            // Done before broadcastConnectState so the broadcast carries the updated state.
            BleManager.getInstance().device.state = 0;
        }

        BleManager.getInstance().broadcastConnectState();
        String address = PrefStore.getBleAddress(BaseApplication.getInstance());
        if (BleManager.getInstance().isBluetoothEnabled()) {
            if (!TextUtils.isEmpty(address)) {
                BleManager.getInstance().connect(address);
            } else {
                Log.d("MainActivity", "Connected ble auto,but address is invalid");
            }
        } else {
            Log.d("MainActivity", "Connected ble auto,but mobile bluetooth is disable");
        }
    }

    /**
     * Only code 31 has an effect: it posts a DeviceCommandEvent with value 10. Every other listed
     * code, and any unlisted code, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeviceStateEvent event) {
        Log.e("ooooooooooooo", " envent = " + event.code + " , " + event.value);
        switch (event.code) {
            case 10:
            case 11:
            case 20:
            case 21:
            case 30:
                break;
            case 31:
                EventBus.getDefault().post(new DeviceCommandEvent(10));
                break;
            case 40:
            case 41:
            case 50:
            case 51:
            case 60:
            case 70:
                break;
            default:
                break;
        }
    }

}
