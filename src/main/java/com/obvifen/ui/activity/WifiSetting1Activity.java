/*
 * Runs the first step of setting up Wi‑Fi on a charging stand and chooses between an older Wi‑Fi
 * path (WifiSetting2Activity) and a newer Bluetooth path (WifiSetting3Activity). On creation it
 * asks a web service for the stand version, checks that Bluetooth is on and requests location
 * permission. The reply decides which buttons are shown and what the next-step button does. The
 * Bluetooth path connects through the shared BleManager, sends a handshake command and waits for
 * both the write and the device's reply. BLE, HTTP and scan callbacks report through mHandler so
 * UI work runs on the main thread, and scan results are read from flags in AppGlobals, which
 * onDestroy clears.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.scan.BleScanThread;
import com.obvifen.scan.WifiListInfoThread;
import com.obvifen.frame.BleCommand;
import com.obvifen.ble.BleManager;
import com.obvifen.frame.BleResponse;
import com.obvifen.frame.BleResponseListener;
import com.obvifen.event.IntHolder;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.GetRechargeStandVersionService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <pre>
 *     wifi设置第一步
 * </pre>
 */
public class WifiSetting1Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in initDevice and run on a new thread by GET_WIFI_INFO; stop() is called whenever
     * the GET_WIFI_BLE_INFO polling ends, found or not.
     */
    WifiListInfoThread getWIFIListInfoThread;
    /**
     * Run on a new thread by GET_BLE_INFO; stopScan() is called whenever the GET_WIFI_BLE_INFO
     * polling ends, found or not.
     */
    BleScanThread scanDestinationBleThread;
    /**
     * 标题栏
     */
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_step1;
    private TextView tv_step2;
    private Button newWifiSet;
    private Button oldWifiSet;
    ArrayList<String> nameList = new ArrayList<>();
    /**
     * Set true by the first reply to the list command; the 5 s check in getWifiList reports
     * failure only while this is still false.
     */
    boolean isReturn; // 收到返回时置为true  以判断超时
    int packNum = 0; // 接收包的计数  在接收时改变
    boolean flag = true;
    private final String TAG = WifiSetting1Activity.class.getSimpleName();
    private Context mContext;
    /**
     * Message codes for mHandler; onDestroy removes all nine so no queued step runs after the page
     * is gone.
     */
    public final int CONNECT_SUCCESS = 1;
    public final int CONNECT_FAIL = 2;
    public final int INIT_SUCCESS = 3;
    public final int INIT_FAIL = 4;
    public final int GET_WIFI_LIST_SUCCESS = 5;
    public final int GET_WIFI_LIST_FAIL = 6;
    public final int GET_BLE_INFO = 7;
    public final int GET_WIFI_INFO = 8;
    public final int GET_WIFI_BLE_INFO = 9;

    private boolean isConnect;

    /**
     * Created during construction on the main thread, so it is bound to the main looper and every
     * case below may touch views safely.
     */
    private Handler mHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_SUCCESS:
                    // The handshake starts 1 s after the connection succeeds. The INIT_FAIL posted
                    // 10 s later acts only if mIsJustWrite is still true, which a successful
                    // handshake prevents.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            init();
                            mIsJustWrite = true;
                            mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                        }
                    }, 1000);
                    break;

                case CONNECT_FAIL:
                    endLoad();
                    Bundle data = msg.getData();
                    int error = data.getInt("error");
                    // Error code 1 from BleManager is shown as "device not found"; any other code
                    // is shown as a generic connection failure.
                    if (error == 1) {
                        Toast.makeText(WifiSetting1Activity.this, "未扫描到设备，请检查设备是否开启", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WifiSetting1Activity.this, "设备连接失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case INIT_SUCCESS:
                    endLoad();
                    Intent intent3 = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    intent3.putExtra("new_wifi_set", 1);
                    startActivity(intent3);
                    break;
                case INIT_FAIL:
                    // A handshake that already succeeded sets mIsJustWrite false, and onStop does
                    // the same, so a stale 10 s timeout does nothing in those cases.
                    if (mIsJustWrite) {
                        endLoad();
                        BleManager.getInstance().disconnect();
                        Toast.makeText(WifiSetting1Activity.this, "握手失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表失败", Toast.LENGTH_SHORT).show();
                    break;
                case GET_WIFI_LIST_SUCCESS:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    intent.putExtra("new_wifi_set", 1);
                    // nameList was filled by getWifiList just before this message was sent.
                    intent.putStringArrayListExtra("nameList", nameList);
                    startActivity(intent);
                    break;

                case GET_BLE_INFO:
                    new Thread(scanDestinationBleThread).start();
                    break;
                case GET_WIFI_INFO:
                    new Thread(getWIFIListInfoThread).start();
                    break;

                case GET_WIFI_BLE_INFO:
                    if (!AppGlobals.standApFound && !AppGlobals.standBleFound) {
                        // Polls once a second for the scan flags. mNum starts at 1 and mMaxNum is
                        // 10, so the message is handled 10 times, about 9 s, before giving up;
                        // mNum is then reset to 1 for the next attempt.
                        if (mNum < mMaxNum) {
                            mHandler.sendEmptyMessageDelayed(GET_WIFI_BLE_INFO, 1000);
                            mNum++;
                        } else {
                            mNum = 1;
                            endLoad();
                            ToastUtils.show(mContext,"未扫描到设备，请检查设备是否开启");
                            scanDestinationBleThread.stopScan();
                            getWIFIListInfoThread.stop();
                        }

                    } else {
                        // At least one flag is set here; startConfigWIFI picks the path, and both
                        // scans stop whichever way the polling ends.
                        startConfigWIFI();
                        scanDestinationBleThread.stopScan();
                        getWIFIListInfoThread.stop();
                    }
                    break;

            }
        }
    };
    public RelativeLayout rl_tutorials;
    public ImageView iv_tutorials;
    public ImageView iv_tutorials_delete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting1_layout);
        initTitleBar();
        mContext = this;
        initDevice();
    }

    private void initDevice() {
        // The version request is sent before the scan threads are built; its reply decides whether
        // they are used at all.
        getRechargeStandVersion();
        checkBleIsOpen();
        registerPermission();
        getWIFIListInfoThread = new WifiListInfoThread(mContext);
        scanDestinationBleThread = new BleScanThread();
    }


    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);

        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);

        tv_step1 = (TextView) findViewById(R.id.tv_step1);
        tv_step2 = (TextView) findViewById(R.id.tv_step2);

        newWifiSet = (Button) findViewById(R.id.new_wifi_set);
        oldWifiSet = (Button) findViewById(R.id.old_wifi_set);

        newWifiSet.setOnClickListener(this);
        oldWifiSet.setOnClickListener(this);

        rl_tutorials = (RelativeLayout) findViewById(R.id.rl_tutorials);
        iv_tutorials = (ImageView) findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = (ImageView) findViewById(R.id.iv_tutorials_delete);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);

    }

    /**
     * 开启加载
     */
    private void startLoading() {
        com.fingerth.supdialogutils.b_2.a(this, com.fingerth.supdialogutils.b_2.c_2.IosType, "加载中...", false, new DialogInterface.OnCancelListener() {
            // Cancelling the dialog only shows a toast; no connection, request or pending timer is
            // stopped.
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(WifiSetting1Activity.this, "点击消失", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 关闭加载
     */
    private void endLoad() {
        // Called from every success and error branch in mHandler that ends a loading step, and
        // when version 0 leaves the choice to the user.
        com.fingerth.supdialogutils.b_2.a();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.saveLog(getClass(), null, "PressKeyBack", "click");
            // Leaving through the back key also drops any BLE link opened here, as the iv_left
            // button does.
            finish();
            if (BleManager.getInstance() != null) {
                BleManager.getInstance().disconnect();
            }

        }
        return false;
    }

    /**
     * Poll counter for GET_WIFI_BLE_INFO, bounded by mMaxNum.
     */
    private int mNum = 1;
    private final int mMaxNum = 10;
    /**
     * Set when the next-step button is pressed before the version reply arrives; the reply handler
     * consumes it and clears it.
     */
    private boolean mIsClickNext = false;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        switch (view.getId()) {
            // If the stand version has not answered yet, the click is remembered and the version
            // is requested again. Its callback, success or failure, then continues to toNextPage
            // with the loading dialog already showing.
            case R.id.tv_right:
                startLoading();
                if (mRequestRechargeStandVersionStatus)
                    toNextPage();
                else {
                    mIsClickNext = true;
                    getRechargeStandVersion();
                }
                break;
            case R.id.iv_left:
                finish();
                if (BleManager.getInstance() != null) {
                    BleManager.getInstance().disconnect();
                }

                break;


            case R.id.new_wifi_set:
                // mNewType 2 marks the Bluetooth path, and a later BLE disconnect event then
                // closes the loading dialog and clears BleManager.ready.
                mNewType = 2;

                startLoading();
                goNewVersion();

                break;

            case R.id.old_wifi_set:
                mNewType = 1;

                // The older path opens the next page directly and shows no loading dialog.
                goOldVersion();
                break;


            case R.id.iv_tutorials:
                Intent tutorialsIntent = new Intent(this, TutorialsImagesActivity.class);
                // Tutorial type 1 is used while the version is unknown (0); any other version
                // sends type 2.
                int tutorialsStatus = 2;
                if (mRechargeStandVersionStatus == 0)
                    tutorialsStatus = 1;
                tutorialsIntent.putExtra("type", tutorialsStatus);
                startActivity(tutorialsIntent);
                break;

            case R.id.iv_tutorials_delete:
                // Hides the tutorial banner and stores the choice in preferences.
                PrefStore.setTutorials(BaseApplication.getInstance(), false);
                rl_tutorials.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Collects payloads of a multi-packet WiFi list until the expected count has arrived.
     */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();// 收集receiverData的数据流 做拼接用
    /**
     * 0 = no path chosen yet, 1 = older Wi‑Fi path, 2 = Bluetooth path.
     */
    private int mNewType = 0;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startConfigWIFI() {
        // 两者同时为真时不做处理
        if (!AppGlobals.standBleFound || !AppGlobals.standApFound) {
            // If only AppGlobals.standApFound is set, the older path runs. If only standBleFound
            // is set, the Bluetooth path runs. When both are set, nothing is started here.
            if (AppGlobals.standApFound) {
                goOldVersion();
            } else if (AppGlobals.standBleFound) {
                goNewVersion();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Umeng page tracking; onPause closes the same page name, so the calls stay paired.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }


    /**
     * 扫描并连接ble设备
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanAndConnect() {
        // Both callbacks only post messages, so the reaction runs in mHandler; for CONNECT_FAIL
        // the error code travels in the message bundle under "error".
        Log.e(TAG, "scanAndConnect  ");
        BleManager.getInstance().connect(new BleManager.BleConnectListener() {
            @Override
            public void success() {
                Log.e(TAG, "scanAndConnect  success");
                isConnect = true;
                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
            }

            @Override
            public void fail(int error) {
                Log.e(TAG, "scanAndConnect  fail");
                Message message = new Message();
                message.what = CONNECT_FAIL;
                Bundle bundle = new Bundle();
                bundle.putInt("error", error);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        });


    }

    /**
     * Handshake bookkeeping for init: mJustWrite marks the completed write, mJustSend the device's
     * reply, and mIsJustWrite lets a pending INIT_FAIL act only while it is true.
     */
    private boolean mJustSend = false;
    private boolean mJustWrite = false;
    private boolean mIsJustWrite = true;

    private void init() {
        // Re-armed on each handshake so the timeout applies to this attempt.
        mIsJustWrite = true;
        Log.e(TAG, "init   ");
        BleCommand initCmd = new BleCommand();
        initCmd.initCommandA();
        BleManager.getInstance().send(initCmd, new BleManager.BleWriteListener() {
            @Override
            public void success() {
                Log.e(TAG, "write data success");
                mJustWrite = true;
                // The write result and the reply can arrive in either order. Whichever comes
                // second finds both flags set, posts INIT_SUCCESS and clears both for the next
                // handshake. The first to arrive arms a 10 s INIT_FAIL in case the other never
                // comes.
                if (mJustWrite && mJustSend) {
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                } else {
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }

            }

            @Override
            public void fail() {
                Log.e(TAG, "write data fail");
                // A failed write reports at once instead of waiting for the timeout.
                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
            }
        }, new BleResponseListener() {
            @Override
            public void success(BleResponse bleResponse) {
                Log.e(TAG, "init   success");
                mJustSend = true;
                // Same pairing rule as the write callback above.
                if (mJustWrite && mJustSend) {
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                } else {
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }


                Log.e("wifi init--", "success");
            }

            @Override
            public void fail(BleResponse bleResponse) {
                Log.e(TAG, "init   fail");
                // A negative reply fails the handshake at once.
                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
                Log.e("wifi init--", "fail");
            }
        });
    }

    /**
     * Sends the list command and reassembles the reply. A 5 s timer reports failure unless some
     * reply arrived by then, and the list is parsed only after the expected number of packets has
     * been collected.
     */
    private void getWifiList() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isReturn) {
                    Log.e("wifi  ", "获取WiFi列表 超时------");
                    mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                }
            }
        }, 5000); // 5s内有返回 则为正常 超时则报错
        BleCommand wifiListCommand = new BleCommand();
        wifiListCommand.initCommandB();
        // No write listener is passed, so only the device's replies or the timer end this request.
        BleManager.getInstance().send(wifiListCommand, null, new BleResponseListener() {

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void success(BleResponse bleResponse) {
                isReturn = true;
                // 数据处理
                byte[] receiverData = bleResponse.getPayload();
                // The list spans several responses. Each payload is appended to bos, and packNum
                // counts them until it reaches getReserved().
                bos.write(receiverData, 0, receiverData.length);              //  bos 集合1
                byte[] listBytes = bos.toByteArray();
                packNum++;
                Log.e("wifi wifiCmd--", "packNum==" + packNum + "---receiveData.getDatapackLen()==" + (int) bleResponse.getReserved());
                // getReserved() gives the expected packet count. With a value of 3, the first two
                // payloads are only buffered and the third triggers parsing, after which packNum
                // returns to 0.
                if (packNum >= bleResponse.getReserved()) {  // 收到wifiList
                    packNum = 0;
                    flag = false;
                    List<byte[]> bytesList = new ArrayList<>();

                    int start = 0;
                    int end = 0;
                    // Splits the buffer on zero bytes. For "ab\0c\0" this yields "ab" and "c";
                    // bytes after the last zero are not taken, and two zeros in a row yield an
                    // empty name.
                    for (int i = 0; i < listBytes.length; i++) {
                        if (listBytes[i] == '\0') {  // 获取每一个ssid的数据
                            end = i;
                            byte[] ssidBytes = new byte[end - start];
                            System.arraycopy(listBytes, start, ssidBytes, 0, end - start);  // 截取的是每一个ssid的数据
                            bytesList.add(ssidBytes);
                            start = i + 1;
                            Log.d(TAG, ByteArrayUtils.toHexString(ssidBytes));
                        }
                    }

                    nameList.clear();
                    for (byte[] bytes : bytesList) {
                        BleManager.getInstance().handleData(bytes);
                        // Decoded with the platform default charset.
                        String s = new String(bytes);

                        boolean flag = true;
                        for (String item : nameList) {
                            // An entry is skipped only when it equals an earlier one and is a
                            // single space; other repeated names are kept.
                            if (item.equals(s) && " ".equals(s)) {
                                flag = false;
                            }
                        }
                        if (flag)
                            nameList.add(s);

                    }

                    // Cleared after parsing so the next list does not append to the old bytes.
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(nameList.toArray()));
                    mHandler.sendEmptyMessage(GET_WIFI_LIST_SUCCESS);
                }

            }

            @Override
            public void fail(BleResponse bleResponse) {
                mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");
            }
        });
    }


    private int mRechargeStandVersionStatus = 0;//充电座版本（未获取 = 0，旧版WiFi = 1，新版WiFi（蓝牙) = 2）

    /**
     * True once the version request has answered, successfully or not; the next-step button then
     * acts at once instead of re-requesting.
     */
    private boolean mRequestRechargeStandVersionStatus = false;

    /**
     * 获取充电座版本
     */
    private void getRechargeStandVersion() {
        // Without a network the page shows a message and closes, because the flow cannot choose a
        // path without the version.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show(mContext, getString(R.string.neterror_check_appversion_fail));
            finish();
            return;
        }
        new GetRechargeStandVersionService(mContext).getRechargeStandVersion(
                // 用户Id
                PrefStore.getAccountId(mContext),
                new HttpCallback<AsynClient.HttpResponse>() {

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onSuccess(AsynClient.HttpResponse rsp) {
                        mRequestRechargeStandVersionStatus = true;
                        Log.e(TAG, "get recharge stand version success data : " + rsp.data.toString());
                        // The reply body is read as text; an empty body counts as version 0,
                        // otherwise it must parse as a decimal integer.
                        if (TextUtils.isEmpty(rsp.data.toString())) {
                            mRechargeStandVersionStatus = 0;
                        } else {
                            mRechargeStandVersionStatus = Integer.parseInt(rsp.data.toString());
                            // Version 2 hides the first instruction step and shows the alternative
                            // second-step text.
                            if (mRechargeStandVersionStatus == 2) {
                                tv_step1.setVisibility(View.GONE);
                                tv_step2.setText(R.string.wifi_setting2_1);
                            } else {
                                tv_step1.setVisibility(View.VISIBLE);
                                tv_step2.setText(R.string.wifi_setting2);
                            }
                            Log.e(TAG, "get recharge stand version success data : " + mRechargeStandVersionStatus);
                        }
                        // Completes a next-step press that arrived before this reply; the loading
                        // dialog is already showing.
                        if (mIsClickNext) {
                            toNextPage();
                            mIsClickNext = false;
                        }
                        updateView(mRechargeStandVersionStatus);
                    }

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onFailure(String strMsg, Throwable t) {
                        // A failed request counts as version 0, so the user picks a path with the
                        // two buttons.
                        mRequestRechargeStandVersionStatus = true;
                        mRechargeStandVersionStatus = 0;
                        Log.e(TAG, "get recharge stand version failure value : " + strMsg + "\n e : " + t.getMessage().toString());
                        if (mIsClickNext) {
                            toNextPage();
                            mIsClickNext = false;
                        }
                        updateView(mRechargeStandVersionStatus);
                    }
                }
        );
    }

    /**
     * A known version (1 or 2) shows only the next-step button; version 0 shows the two path
     * buttons instead.
     */
    private void updateView(int version) {
        if (version > 0) {
            tv_right.setVisibility(View.VISIBLE);
            newWifiSet.setVisibility(View.INVISIBLE);
            oldWifiSet.setVisibility(View.INVISIBLE);
        } else {
            tv_right.setVisibility(View.INVISIBLE);
            newWifiSet.setVisibility(View.VISIBLE);
            oldWifiSet.setVisibility(View.VISIBLE);
        }
        // Only version 1 hides the tutorial banner.
        if (version == 1) {
            rl_tutorials.setVisibility(View.GONE);
        } else
            rl_tutorials.setVisibility(View.VISIBLE);
    }

    /**
     * Version 0 has no automatic flow here, so only the loading dialog is closed and the user
     * chooses with the two buttons. Version 2 starts the BLE scan thread and immediately begins
     * polling for its result.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void toNextPage() {
        // Version 1 goes straight to the older path.
        if (mRechargeStandVersionStatus == 1) {
            mNewType = 1;
            goOldVersion();
        } else if (mRechargeStandVersionStatus == 2) {
            mNewType = 2;
            // Starts the BLE scan thread and, through the same queue, the 1 s poll that waits for
            // its flags.
            mHandler.sendEmptyMessage(GET_BLE_INFO);
            mHandler.sendEmptyMessage(GET_WIFI_BLE_INFO);
        } else {
            endLoad();
        }
    }

    /**
     * 检查 ble 是否打开
     */
    private void checkBleIsOpen() {
        // If Bluetooth is off, the system dialog asks the user to switch it on.
        if (!BleManager.getInstance().isBleEnabled()) {
            // Asks the user to switch Bluetooth on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENBLE_BT);
        }
    }

    /**
     * 手机权限注册 请求
     */
    private void registerPermission() {

        // Runtime permission checks exist only from Android 6.0 (API 23); BLE scan results on
        // those versions require a location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Instance field initializers run at construction, so this is set before onCreate reaches
     * checkBleIsOpen.
     */
    private final int REQUEST_ENBLE_BT = 1;

    @Override
    public void requestPermissionsLien() {
        getPermissionsMain();
    }


    private void goOldVersion() {
        // Closes any loading dialog before leaving, since this path can start from a loading
        // state.
        endLoad();
        startActivity(new Intent(this, WifiSetting2Activity.class));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void goNewVersion() {
        // If BleManager is already ready, the handshake is sent over the existing link; otherwise
        // it connects first when Bluetooth is on.
        if (BleManager.getInstance().ready) {
            init();
        } else if (BleManager.getInstance().isBleEnabled()) {
            scanAndConnect();
        } else {
            endLoad();
            Toast.makeText(this, "请打开手机蓝牙", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * EventBus subscriber run on the main thread; an IntHolder value of 1 is handled as a
     * Bluetooth disconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(IntHolder event) {
        if (event.value == 1) {
            if (mNewType == 2) {
                endLoad();
                // Clearing ready makes the next Bluetooth attempt connect again instead of writing
                // to a dropped link.
                BleManager.getInstance().ready = false;
            }
            ToastUtils.show(this, "蓝牙已断开");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the page is not visible, any pending INIT_FAIL timeout does nothing.
        mIsJustWrite = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan flags and results live in AppGlobals and outlive this page, so they are reset
        // to keep a later page from seeing stale results.
        AppGlobals.standBleFound = false;
        AppGlobals.standApFound = false;
        AppGlobals.scanResults = new ArrayList<>();
        mHandler.removeMessages(CONNECT_SUCCESS);
        mHandler.removeMessages(CONNECT_FAIL);
        mHandler.removeMessages(INIT_SUCCESS);
        mHandler.removeMessages(INIT_FAIL);
        mHandler.removeMessages(GET_WIFI_LIST_SUCCESS);
        mHandler.removeMessages(GET_WIFI_LIST_FAIL);
        mHandler.removeMessages(GET_BLE_INFO);
        mHandler.removeMessages(GET_WIFI_INFO);
        mHandler.removeMessages(GET_WIFI_BLE_INFO);
    }

}
