/*
 * Process-wide singleton that keeps the state shared by the screens and the device link: current
 * user, alarm settings and states, battery level, heart-rate bounds, firmware-update and lock
 * flags, the latest ECG bytes and the FitPatchService reference, each read and written through
 * plain getters and setters. onCreate stores the instance for getInstance, configures the image
 * loader and builds the file-provider authority. The analytics, map, location, WeChat and share
 * SDKs are set up separately, at most once, when some caller invokes sdkInit. Activities register
 * through addActivity and removeActivity. That list lets exit finish them and lets getActivity
 * hand the newest one to the permission request. A static block installs the default
 * pull-to-refresh header and footer for every SmartRefreshLayout when the class loads, before any
 * instance exists.
 */
package com.obvifen.ui.component;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.baidu.mapapi.SDKInitializer;
import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.UserModel;
import com.obvifen.service.FitPatchService;
import com.obvifen.utils.LocationHelper;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Application.
 */

public class BaseApplication extends Application {

    /**
     * A 1 followed by exactly ten digits, eleven in all: "10000000000" matches, while
     * "20000000000" and the ten-digit "1000000000" do not.
     */
    public static final String REGEX_MOBILE="^1\\d{10}$";//手机号
    /**
     * Only ASCII letters and digits, four to twelve of them: "abc1" passes, "abc" is too short and
     * "ab_12" fails on the underscore.
     */
    public static final String REGEX_PASSWORD="^[a-zA-Z0-9]{4,12}$";//密码
    public static final String REGEX_EMAIL="[a-zA-Z0-9_\\-\\.]+@[a-zA-Z0-9]+(\\.(com|cn|net|gov|edu|org|com.cn|edu.cn))";
    public static final int ALLOWED_USER_SIZE = 5;//最多允许5个用户
    public static final int DEFAULT_MIN_HEART_RATE= 60;//最小心率默认值
    public static final int DEFAULT_MAX_HEART_RATE= 100;//最大心率默认值
    /**
     * Set in onCreate and returned by getInstance, so getInstance returns null until the framework
     * has created the application.
     */
    private static BaseApplication application;

    // The charging stand's access point; system properties obvifen.wifiApIp / obvifen.wifiApPort point it elsewhere (tests: 127.0.0.1).
    public static final String WiFi_AP_IP = System.getProperty("obvifen.wifiApIp", "192.168.99.1");
    /**
     * Parsed while the class loads; a property value that isn't a whole number makes
     * Integer.parseInt throw NumberFormatException, and the class then fails to initialize.
     */
    public static final int WiFi_AP_PORT = Integer.parseInt(System.getProperty("obvifen.wifiApPort", "6099"));
    public static final String WiFi_AP_PWD = "012345678";
    public static final String WiFi_NAME_AP = "FitPatch-H1";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Null until sdkInit has created and registered it.
     */
    public  IWXAPI api;

    /**
     * Kept in the order of addActivity calls, so its last element is what getActivity returns.
     */
    private List<Activity> activityList = new LinkedList<>();

    public UserModel mUserModel;
    public  boolean startMeasure;

    private FitPatchService mFitPatchService;


    /**
     * Null until sdkInit creates it.
     */
    public LocationHelper locationService;
    //获取权限请求码
    private int MY_PERMISSIONS_LOCATION = 123;

    private boolean[] alarmState;


    public int battery;

    public boolean NeedUpdateFirmWave = false;
    public boolean isLock = false;

    /**
     * Both stay 0 until their setters are called; the DEFAULT_ heart-rate constants are not
     * applied to them here.
     */
    private int heartRateMin;
    private int heartRateMax;

    /**
     * Package name plus ".fileprovider", set in onCreate: package "com.obvifen" gives
     * "com.obvifen.fileprovider"; null before onCreate.
     */
    public String FILE_PROVIDER;

    private boolean isEmptyPack = false;
    /**
     * setEcgSources stores the caller's array and getEcgSources returns that same reference, so
     * writers and readers share one buffer.
     */
    private byte[] ecg_sources;

    private AlarmSettingModel alarmSettingModel;

    static {
        //设置全局的下拉刷新头部
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // Runs each time a layout without its own header needs one: the layout gets its
                // theme colours, then a classic header with the pull-down arrow is built.
                layout.setPrimaryColorsId(R.color.common_bg_color, android.R.color.black);
                ClassicsHeader header = new ClassicsHeader(context);
                header.setArrowResource(R.drawable.pull_down);
                return header;
            }
        });
        //设置全局的上拉加载底部
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                layout.setPrimaryColorsId(R.color.common_bg_color, android.R.color.black);
                ClassicsFooter footer = new ClassicsFooter(context);
                footer.setArrowResource(R.drawable.pull_up);
                return footer;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps, so getInstance returns this from here on.
        application = this;
        initImageLoader(getApplicationContext());
        // Any failure inside is caught and printed, so onCreate carries on where the reflected
        // members don't exist.
        disableAPIDialog();
        FILE_PROVIDER =getPackageName() + ".fileprovider";

    }
    /**
     * Makes sdkInit run its body once per process. The flag turns true before any SDK call, so if
     * one of those calls throws, a later sdkInit returns early and nothing is retried.
     */
    private boolean isSDKInit =false;
    public void sdkInit(){
        if(isSDKInit){
            return;
        }else {
            isSDKInit = true;
        }
        //初始化sdk
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
        locationService = new LocationHelper(getApplicationContext());

        //注册地图和检索sdk
        SDKInitializer.initialize(getApplicationContext());

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        // 将该app注册到微信
        api.registerApp(WX_APP_ID);
        // Share and login credentials for WeChat, Sina Weibo (with its OAuth redirect) and QQ Zone
        // are registered with the social SDK.
        PlatformConfig.setWeixin("YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET",
                "https://api.weibo.com/oauth2/default.html");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

    }


    /**
     * Asks only when the permission is missing and no rationale is due, with request code 1;
     * both are asked of getActivity(), which returns null when no added activity is alive.
     */
    public void requestPower(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_PHONE_STATE)){
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);
        }

    }

    /*
    初始化 三方图片库
     */
    public static void initImageLoader(Context context) {
        // Three download threads at lowered priority, newest requests first (LIFO), 5000 ms
        // connect and 30000 ms read timeouts, with debug logging on.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)

                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .imageDownloader(new BaseImageDownloader(context, 5000, 30000))

                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public static BaseApplication getInstance(){
        return application;
    }

    /**
     * Duplicates are kept: adding an activity twice leaves two entries, and removeActivity drops
     * only the first match, so one remains.
     */
    public void addActivity(Activity activity){
        activityList.add(activity);
    }

    public void removeActivity(Activity activity){
        activityList.remove(activity);
    }


    /**
     * Finishes every activity added through addActivity; each leaves the list when destroyed (removeActivity).
     */
    public void exit(){
        // finish only asks each activity to close; the list isn't cleared here, and entries leave
        // it only through removeActivity.
        for (Activity activity :activityList){
            activity.finish();
        }
    }

    /**
     * Returns null when no added activity is alive; otherwise the most recently added live one.
     */
    public Activity getActivity() {
        if(activityList.isEmpty())return null;
        return activityList.get(activityList.size()-1);
    }

    public AlarmSettingModel getAlarmSettingModel() {
        return alarmSettingModel;
    }

    public void setAlarmSettingModel(AlarmSettingModel alarmSettingModel) {
        this.alarmSettingModel = alarmSettingModel;
    }

    public boolean isNeedUpdateFirmWave() {
        return NeedUpdateFirmWave;
    }

    public void setNeedUpdateFirmWave(boolean needUpdateFirmWave) {
        this.NeedUpdateFirmWave = needUpdateFirmWave;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public FitPatchService getFitPatchService() {
        return mFitPatchService;
    }

    public void setFitPatchService(FitPatchService fitPatchService) {
        this.mFitPatchService = fitPatchService;
    }

    public UserModel getUserModel() {
        return mUserModel;
    }

    public void setUserModel(UserModel userModel) {
        this.mUserModel = userModel;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes the shared
     * state.
     */
    public boolean[] getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(boolean[] alarmState) {
        this.alarmState = alarmState;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getHeartRateMax() {
        return heartRateMax;
    }

    public void setHeartRateMax(int heartRateMax) {
        this.heartRateMax = heartRateMax;
    }

    public int getHeartRateMin() {
        return heartRateMin;
    }

    public void setHeartRateMin(int heartRateMin) {
        this.heartRateMin = heartRateMin;
    }

    public boolean isEmptyPack() {
        return isEmptyPack;
    }

    public void setEmptyPack(boolean emptyPack) {
        this.isEmptyPack = emptyPack;
    }

    public byte[] getEcgSources(){
        return ecg_sources;
    }

    public void setEcgSources(byte[] ecg){
        ecg_sources = ecg;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs the event through LogUtil; no cached data is released here.
        LogUtil.saveLog(BaseApplication.class, null, "LowMemory", null);
    }

    /**
     * 禁止隐藏API反射的警告弹窗
     * @mHiddenApiWarningShown 相应的boolean置为true
     */
    private void disableAPIDialog() {
        try {
            // ActivityThread isn't in the public SDK, so the class, its static
            // currentActivityThread method and the field are reached by name; invoke(null) fits
            // the static call.
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // The flag is written on the instance returned by currentActivityThread above, not on
            // a new object.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
