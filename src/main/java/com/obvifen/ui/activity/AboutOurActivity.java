/*
 * Shows the about screen, with the app version label, the firmware version status, links to the
 * agreement and privacy pages, a share board, a customer-service call dialog and account sign-out.
 * The app version check compares a server version code stored in PrefStore with the built-in code
 * 18, then either marks NEW or shows the fixed version label. On each resume, the firmware version
 * saved in the local database for the current BLE address is compared with the version the server
 * reports; the result sets a global update flag and the firmware label. Each BoolHolder event on
 * the main thread triggers a BLE firmware read whose text is saved to the local database.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.event.BoolHolder;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.DeviceInfoCommands;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.VersionComparator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import utils.BytesReader;

/**
 * 关于我们页面.
 */
public class AboutOurActivity extends BaseActivity implements View.OnClickListener  {
    private final String TAG = "AboutOurActivity";
    private static final int DOWN_ERROR = 1;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private RelativeLayout companyIntroLayout, customerPhoneLayout,checkVersionLayout,rl_accout_cancellation;
    /**
     * Overwritten from the company_number string resource when the call dialog is confirmed;
     * onRequestPermissionsResult dials whatever value this holds at that moment.
     */
    private String phone = "4000000000";
    private TextView versionName,firmwareVersionMsg;
    private TextView checkNew;
    private AlertDialog callDialog;
    private TextView tvLeft, tvRight;
    /**
     * Request code matched in onActivityResult, where a non-OK result with it shows the
     * install-cancelled toast.
     */
    private static final int REQUEST_CODE = 2;
    PaceMakerDialog laststVersionDialog;
    private ImageView iv_icon;
    private UMShareListener mShareListener;
    private ShareAction mShareAction;
    FirmwareVersion firmwareVersion;
    String firmwareVersionNum;
    boolean isLatestVersion = true;
    /**
     * Built-in version code that the stored server version is compared with; a stored value
     * greater than it means an app update exists. It is set to 18 in both onCreate and init.
     */
    int code;
    /**
     * Taps on the icon since the last info toast; it is reset to 0 once it reaches 5.
     */
    private int count = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_me);
        getAppInfo();
        // init wires every click listener, but the share board that the right title icon opens is
        // built afterwards in initShare, so mShareAction is null until onCreate finishes.
        init();
        code = 18;

        /**
         * umeng分享
         */
        initShare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        // Paired with onPageEnd and onPause in onPause, so each visible period is reported once.
        // The firmware check runs on every resume, so the label refreshes when the user returns
        // from the patch settings page.
        MobclickAgent.onResume(this);
        //读取本地固件版本并与服务器版本比较
        getFirmwareVersionInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**初始化控件*/
    private void init() {
        initTitleBar();
        companyIntroLayout = (RelativeLayout) findViewById(R.id.company_intro_layout);
        customerPhoneLayout = (RelativeLayout) findViewById(R.id.customer_phone_layout);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_version_layout);
        rl_accout_cancellation = (RelativeLayout) findViewById(R.id.rl_accout_cancellation);
        checkNew = (TextView) findViewById(R.id.check_new);
        versionName = (TextView) findViewById(R.id.lifeon_app_version);
        firmwareVersionMsg = (TextView) findViewById(R.id.firmware_version_msg);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);

        iv_icon.setOnClickListener(this);
        companyIntroLayout.setOnClickListener(this);
        customerPhoneLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        rl_accout_cancellation.setOnClickListener(this);

        tvLeft = (TextView) findViewById(R.id.tv_left1);
        tvLeft.setOnClickListener(this);
        tvRight = (TextView) findViewById(R.id.tv_right1);
        tvRight.setOnClickListener(this);

        code = 18;
        // Stored server version code as a decimal string. For example, "19" is greater than 18 and
        // shows NEW in the version colour, while "18", "17" or an empty value shows the fixed
        // V2.7.4 label.
        String version = PrefStore.getVersion(this);
        PrefStore.getDisplayVersion(this);
        if (!TextUtils.isEmpty(version)) {
            if (Integer.valueOf(version).intValue() > code) {
                checkNew.setText("NEW");
                checkNew.setTextColor(getResources().getColor(R.color.version_color));
            } else {
                checkNew.setText("V" + "2.7.4");
            }
        } else {
            checkNew.setText("V" + "2.7.4");
        }
        versionName.setText(getString(R.string.app_name) + "V2.7.4");

    }

    /**初始化标题
     * */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.about_app);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
    }

    /**
     * Record loaded by getFirmwareVersionInfo for the current BLE address; it stays null when no
     * row matches.
     */
    DBFitPatch dbFitPatch;

    /**
     * Rebuilt from scratch on each successful firmware read, so it only ever holds the latest
     * reply.
     */
    StringBuilder stringBuilder;

    /**
     * Asks a connected device for its firmware string through the BLE command queue; when no
     * device is connected it only logs. The reply bytes become text with every zero byte dropped,
     * and that text is stored as a new DBFitPatch row.
     */
    private void getFirmwareNumber() {
        Log.i(TAG, "+++getFirmwareNumber+++");
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().device.enqueueCommand(new DeviceInfoCommands.FirmwareCommand(), new DeviceCallback<BleResponse>() {
                @Override
                public void onSuccess(BleResponse bleResponse) {
                    //协议 软件版本 read software version
                    BytesReader bytesReader = new BytesReader(bleResponse.getData());
                    byte[] bytes = bytesReader.readBytes(0, bytesReader.getBytesLenght());
                    stringBuilder = new StringBuilder();
                    for (byte c : bytes) {
                        // Zero bytes are skipped anywhere in the buffer, not only at the end. For
                        // example, the bytes for "1.2" followed by three zeros yield "1.2", and
                        // each other byte becomes one char through %c.
                        if (c != '\0') {
                            stringBuilder.append(String.format("%c", c));
                        }
                    }
                    Log.i(TAG, "GetFirewareNumber   onSuccess V=" + stringBuilder.toString());
                    final DBFitPatch dbFitPatch = new DBFitPatch();
                    dbFitPatch.setFirmwareVersion(stringBuilder.toString());

                    // The insert is queued on the DAO session's async transaction, so this
                    // callback returns before the row is written.
                    DbManager.getDaoSession().startAsyncSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            FitpatchDaoOpe.insertData(AboutOurActivity.this, dbFitPatch);
                        }
                    });
                    Log.e(TAG, "GetFirmwareNumber   onSuccess    " + stringBuilder.toString());
                }

                @Override
                public void onFailure(Throwable throwable) {
                    String msg = throwable.getMessage();
                    // A failed read is only logged; no label or stored record changes.
                    LogUtil.saveLog(AboutOurActivity.class, null, "getFirmwareNumber", "fail because of:" + msg);
                    throwable.toString();
                    Log.e(TAG, "GetFirmwareNumber   onFailure");
                }
            });
        } else {
            Log.e(TAG, "fitPatchService is not connect");
        }
    }

    /**创建分享，友盟分享
     * */
    private void initShare() {
        mShareAction = new ShareAction(this);
        // The listener holds this activity only through a weak reference, so a pending share
        // callback does not keep the page alive.
        mShareListener = new CustomShareListener(this);

        mShareAction = new ShareAction(AboutOurActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE).setShareboardclickCallback(new ShareBoardlistener() {
            @Override
            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                if ((share_media == SHARE_MEDIA.WEIXIN || share_media == SHARE_MEDIA.WEIXIN_CIRCLE) && !VersionComparator.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
                    Toast.makeText(AboutOurActivity.this, R.string.wechat_not_install, Toast.LENGTH_SHORT).show();

                } else if ((share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.QZONE) && !VersionComparator.isAppInstalled(getApplicationContext(), "com.tencent.mobileqq")) {
                    Toast.makeText(AboutOurActivity.this, R.string.qq_not_install, Toast.LENGTH_SHORT).show();
                } else if (share_media == SHARE_MEDIA.SINA && !VersionComparator.isAppInstalled(getApplicationContext(), "com.sina.weibo")) {
                    Toast.makeText(AboutOurActivity.this, R.string.sina_not_install, Toast.LENGTH_SHORT).show();
                } else {
                    // A new ShareAction is built per tap with the chosen platform, separate from
                    // the board held in mShareAction.
                    UMWeb umWeb = new UMWeb("http://api.share.example/app/getfitpatch");
                    UMImage image = new UMImage(AboutOurActivity.this, R.drawable.app_icon);
                    umWeb.setTitle("你给自己的心脏做过“体检”吗？");
                    umWeb.setThumb(image);
                    umWeb.setDescription("发现一枚贴心应用-示例心电");
                    new ShareAction(AboutOurActivity.this).withMedia(umWeb).setPlatform(share_media).setCallback(mShareListener).share();
                }
            }
        });
    }

    /**
     * Only errors get handled. The toast message is picked by platform group: the two sharing
     * pairs each share one message, the remaining platform has its own, and any other platform
     * gets no toast but still has its stack trace printed.
     */
    private static class CustomShareListener implements UMShareListener {
        private WeakReference<AboutOurActivity> mActivity;

        private CustomShareListener(AboutOurActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }


        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if ((share_media == SHARE_MEDIA.WEIXIN)||(share_media == SHARE_MEDIA.WEIXIN_CIRCLE)) {
                Toast.makeText(mActivity.get(), R.string.share_wechat_fail, Toast.LENGTH_SHORT).show();
            } else {
                if ((share_media == SHARE_MEDIA.QQ)||(share_media == SHARE_MEDIA.QZONE)) {
                    Toast.makeText(mActivity.get(), R.string.share_qq_fail, Toast.LENGTH_SHORT).show();
                } else {
                    if (share_media == SHARE_MEDIA.SINA) {
                        Toast.makeText(mActivity.get(), R.string.share_sina_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            throwable.printStackTrace();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    }

    @Override
    public void onClick(View view) {
        // Each view id set up in init and initTitleBar is routed here; ids with no case do
        // nothing.
        switch (view.getId()) {

            // Both agreement links open the same activity, and the flag extra selects the
            // agreement page here or the privacy page in the next case.
            case R.id.tv_left1:
                Intent intent = new Intent(this,UserAgreemetActivity.class);
                intent.putExtra("flag", UserAgreemetActivity.FLAG_AGREEMENT);
                this.startActivity(intent);
                break;
            case R.id.tv_right1 :
                Intent i = new Intent(this,UserAgreemetActivity.class);
                i.putExtra("flag", UserAgreemetActivity.FLAG_PRIVACY);
                this.startActivity(i);
                break;
            case R.id.iv_left:
            //返回关闭当前页
                finish();
                break;
            case R.id.iv_right:
                // A new board config is made on each tap, so the title text is applied every time
                // the board opens.
                ShareBoardConfig config = new ShareBoardConfig();
                config.setTitleText("分享APP至");
                mShareAction.open(config);
                break;
            // For example, taps one to four only raise count, the fifth shows the server address
            // and version info and resets count to 0, and a sixth tap starts again at 1.
            case R.id.iv_icon://连续点击5次显示服务器地址和版本信息
                count++;
                if (count >= 5) {
                    Toast.makeText(this, "Server address:" + BasicService.URL
                            + "\nPackage:com.lifeon" + "\nVersion:2.7.4" + "\nVersionCode:18", Toast.LENGTH_LONG).show();
                    count = 0;
                }
                break;
            case R.id.check_version_layout://弹出独立窗口显示当前状态
                // With no stored server version the tap does nothing. A code above 18 leads to
                // checkAppForUpdate; otherwise the latest-version dialog opens.
                String version = PrefStore.getVersion(this);
                if (!TextUtils.isEmpty(version)) {
                    if (Integer.valueOf(version).intValue() > code) {
                        checkAppForUpdate();
                    } else {
                        PrefStore.setVersion(this, PrefStore.getVersion(this));
                        laststVersionDialog();
                    }
                }
                break;
            case R.id.company_intro_layout:
                // Returns silently, with no toast, while holterTotal is non-zero.
                if (AppGlobals.holterTotal != 0) //测量过程中不允许进行
                    return;

                // The patch settings page opens only while a BLE device is connected; otherwise a
                // toast asks the user to connect.
                if (BleManager.getInstance().isConnected()) {
                    //进入贴片设置页面
                    Intent companyIntroIntent = new Intent(AboutOurActivity.this,FitpatchSettingActivity.class);
                    startActivity(companyIntroIntent);
                }else {
                    Toast.makeText(this, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.customer_phone_layout://拨打客服电话
                createDialog();
                break;
            case R.id.rl_accout_cancellation: //账号注销
                // The stored number and the login flag are cleared before LoginActivity opens, and
                // finish removes this page from the back stack.
                PrefStore.setNumber("");
                PrefStore.setHasLogin(false, AboutOurActivity.this);
                Intent account = new Intent(AboutOurActivity.this, LoginActivity.class);
                startActivity(account);
                finish();
                break;
        }
    }

    /**创建拨打电话弹框
     * */
    public void createDialog() {
        final CommonDialog dialog = new CommonDialog(this,this.getString(R.string.remind),this.getString(R.string.remind_content),this.getString(R.string.confirm),this.getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                phone = getString(R.string.company_number);
                Log.i(TAG, "拨打电话：" + phone);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(AboutOurActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {// 权限还没有授予，申请权限
                        ActivityCompat.requestPermissions(AboutOurActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        // 拨打电话
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                        if (callDialog != null) {
                            callDialog.dismiss();
                        }
                    }
                } else {
                    // 拨打电话
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    if (callDialog != null) {
                        callDialog.dismiss();
                    }
                }
            }

            @Override
            public void doCancel() {
                // Only cancel dismisses this dialog.
                dialog.dismiss();
            }
        });
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * Looks up the stored patch record by the saved BLE address. No record leaves the label and
     * global flag untouched. An empty stored version clears the update flag without a server call.
     * Otherwise the server's versionDisplay is saved to PrefStore and compared with the local
     * version: a result of 1 from VersionComparator.compare marks NEW and sets the flag, and any
     * other result shows the local version and clears the flag.
     */
    private void getFirmwareVersionInfo() {
        dbFitPatch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
        if (dbFitPatch == null)
            return;
        final String firmwareVersion = dbFitPatch.getFirmwareVersion();
        if (TextUtils.isEmpty(firmwareVersion)) {
            BaseApplication.getInstance().setNeedUpdateFirmWave(false);
        } else {
            new com.obvifen.service.ws.AppVersionService(this).getFirmwareVersion(new HttpCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse httpResponse) {
                    // A null response or an empty body is treated like no update: the flag is
                    // cleared and the local version is shown.
                    if (httpResponse != null && !TextUtils.isEmpty(httpResponse.data.toString())) {
                        AboutOurActivity.this.firmwareVersion = httpResponse.parse(FirmwareVersion.class);
                        String versionDisplay = AboutOurActivity.this.firmwareVersion.versionDisplay;
                        PrefStore.setFirmwareVersion(versionDisplay);
                        // Only a result of exactly 1 counts as an update, so 0, -1 or any other
                        // value falls to the no-update branch.
                        if (VersionComparator.compare(versionDisplay, firmwareVersion) == 1) {
                            BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                            firmwareVersionMsg.setText("NEW");
                            firmwareVersionMsg.setTextColor(getResources().getColor(R.color.version_color));
                            Log.i(TAG, "固件有更新");
                        } else {
                            BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                            firmwareVersionMsg.setText(firmwareVersion);
                            firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                            Log.i(TAG, "固件没有更新");
                        }
                    } else {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        firmwareVersionMsg.setText(firmwareVersion);
                        firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                        Log.i(TAG, "固件没有更新");
                    }
                }

                @Override
                public void onFailure(String strMsg, Throwable error) {
                    // A failed request leaves the global update flag as it was and only shows the
                    // local version in the value colour.
                    LogUtil.saveLog(FitpatchSettingActivity.class, null, "getFirmwareVersionInfo", "fail because of:" + strMsg);
                    //其他情况，也显示当前固件版本
                    firmwareVersionMsg.setText(firmwareVersion);
                    firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in createDialog. A denial or an empty result array does
        // nothing, so the dialer does not open.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 拨打电话
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
                if (callDialog != null) {
                    callDialog.dismiss();
                }
            }
        }
    }
    //最新app版本通知
    private void laststVersionDialog() {
        View notificationView = LayoutInflater.from(this).inflate(R.layout.latest_version_layout, null);
        TextView okButton = (TextView) notificationView.findViewById(R.id.dialog_ok_btn);
        laststVersionDialog = new PaceMakerDialog(this, notificationView);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laststVersionDialog.dismiss();
            }
        });
        laststVersionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to UMShareAPI before the code check below, whatever the request
        // code.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);

        // Only REQUEST_CODE is handled here, and a non-OK result with it is reported as the user
        // cancelling the install.
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                // 用户取消安装时提示
                ToastUtils.show(this.getApplicationContext(), getString(R.string.cancle_install));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 配置变化时关闭分享面板
        super.onConfigurationChanged(newConfig);
        // Closes an open share board on rotation or any other handled configuration change.
        if (mShareAction != null) {
            mShareAction.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share SDK's resources held for this activity after the base teardown.
        UMShareAPI.get(this).release();
    }

    /**
     * Runs on the main thread for every BoolHolder event, whatever it carries, and starts a BLE
     * firmware read that only proceeds if a device is connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(BoolHolder event) {
        Log.i(TAG, "蓝牙可通信，获取固件版本信息");
        getFirmwareNumber();
    }
}
