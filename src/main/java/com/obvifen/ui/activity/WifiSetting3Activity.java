/*
 * Collects a WiFi name and password and hands them to a device by one of two paths, chosen by the
 * "new_wifi_set" intent extra. When the extra is 0, the phone must already be joined to the access
 * point named BaseApplication.WiFi_NAME_AP. In that case names come from the phone's own scan
 * results, and WifiConfigClient sends the credentials from a background thread. For any other
 * value the credentials travel over BleManager: setPara sends them in 15-byte packets, a
 * successful device reply chains into sendConn's connection test, and getWifiList asks the device
 * for its own scan. BLE callbacks and timeouts post message codes to handler, which ends loading,
 * shows toasts and may open WifiSettingSuccessActivity.
 */
package com.obvifen.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fingerth.supdialogutils.b_2;
import com.obvifen.R;
import com.obvifen.frame.BleCommand;
import com.obvifen.ble.BleManager;
import com.obvifen.frame.BleResponse;
import com.obvifen.frame.BleResponseListener;
import com.obvifen.event.IntHolder;
import com.obvifen.sdk.wifi.WifiConfigClient;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Wifi设置界面
 */
public class WifiSetting3Activity extends BaseActivity implements View.OnClickListener {
    private ImageView cancelbtn;
    private TextView wifiSave;
    private TextView tv_step4;

    private  EditText wifiName;
    private  EditText wifiPassword;

    /**
     * Fetched in every onResume, before any click can reach save or the arrow handler, both of
     * which read it.
     */
    private  WifiManager wifiManager;
    private  NetworkInfo wifiNetworkInfo;

    private ListPopupWindow listPopupWindow;
    private ArrayAdapter wifiAdapter;
    /**
     * The adapter built in initListPopup holds the list instance present at that time, so names
     * are added to this list in place for the popup to show them.
     */
    private ArrayList<String> wifiNameList = new ArrayList<>();

    private Button saveBtn;
    private ImageView iv_arrow;
    String wifiNameMsg;
    String wifiPasswordMsg;
    /**
     * Set to true by any device reply to a setPara packet. The 60 s timeout in setPara reads it to
     * decide whether to report failure.
     */
    private boolean isSuccess;
    ValueAnimator valueAnimator;
    /**
     * Read from the "new_wifi_set" extra, defaulting to 0. The value 0 selects the access point
     * path and any other value selects the BLE path. It also picks the step text and decides
     * whether a Bluetooth event closes the screen.
     */
    private int isNew;

    /**
     * Codes 1 to 6 report a device reply or a timeout and end loading. Codes 7 to 12 only report
     * whether a command write went out, and they just show a toast.
     */
    private final int SET_PARA_SUCCESS = 1;
    private final int SET_PARA_FAIL = 2;
    private final int CONN_TEST_SUCCESS = 3;
    private final int CONN_TEST_FAIL = 4;
    private final int GET_WIFI_LIST_SUCCESS = 5;
    private final int GET_WIFI_LIST_FAIL = 6;
    private final int WRITE_GET_WIFI_LIST_SUCCESS = 7;
    private final int WRITE_GET_WIFI_LIST_FAIL = 8;
    private final int WRITE_SET_PARA_SUCCESS = 9;
    private final int WRITE_SET_PARA_FAIL = 10;
    private final int WRITE_CONN_TEST_SUCCESS = 11;
    private final int WRITE_CONN_TEST_FAIL = 12;


    /**
     * Created during construction of the activity, so messages are handled on the main thread,
     * whatever thread the BLE callback posted them from.
     */
    Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls the popup, so any message that arrives afterwards is dropped here.
            // This covers messages from timeout runnables that were posted earlier and are not
            // removed by removeMessages.
            if (listPopupWindow == null) {
                return;
            }

            switch (msg.what) {
                case SET_PARA_SUCCESS:
                    // Loading is not ended here, because the connection test started by sendConn
                    // continues the same operation.
                    sendConn();
                    break;
                case SET_PARA_FAIL:
                    endLoad();
                    // The 60 s timeout and the single-packet fail callback send empty messages
                    // with no "data" array, so both take the null branch and show the timeout
                    // text.
                    Bundle bundle2 = msg.getData();
                    byte[] errorCode = bundle2.getByteArray("data");
                    if(errorCode==null){
                        Toast.makeText(WifiSetting3Activity.this, "设置超时", Toast.LENGTH_SHORT).show();
                    }else{
                        // Only the first payload byte is read. Values 0x01 to 0x06 map to specific
                        // texts, and any other value gets the generic failure text.
                        if (errorCode[0] == 0x01) {
                            Toast.makeText(WifiSetting3Activity.this, "硬件错误", Toast.LENGTH_SHORT).show();
                        } else if (errorCode[0] == 0x02) {
                            Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                        } else if (errorCode[0] == 0x03) {
                            Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                        } else if (errorCode[0] == 0x04) {
                            Toast.makeText(WifiSetting3Activity.this, "不能获取ip", Toast.LENGTH_SHORT).show();
                        } else if (errorCode[0] == 0x05) {
                            Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        } else if (errorCode[0] == 0x06) {
                            Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WifiSetting3Activity.this, "设置参数失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case CONN_TEST_SUCCESS:
                    endLoad();
                    // sendConn's success callback has already called disconnect before posting
                    // this code. This line also clears the manager's connected flag.
                    BleManager.getInstance().connected = false;
                    Toast.makeText(WifiSetting3Activity.this, "充电座WiFi设置成功", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent1 = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                    startActivity(intent1);
                    break;
                case CONN_TEST_FAIL:
                    endLoad();
                    Bundle bundle4 = msg.getData();
                    // The array stored under "connResult" by sendConn's fail callback.
                    byte[] errorCode1 = bundle4.getByteArray("connResult");
                    if (errorCode1[0] == 0x01) {
                        Toast.makeText(WifiSetting3Activity.this, "硬件错误", Toast.LENGTH_SHORT).show();
                    } else if (errorCode1[0] == 0x02) {
                        Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                    } else if (errorCode1[0] == 0x03) {
                        Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                    } else if (errorCode1[0] == 0x04) {
                        Toast.makeText(WifiSetting3Activity.this, "不能获取ip", Toast.LENGTH_SHORT).show();
                    } else if (errorCode1[0] == 0x05) {
                        Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else if (errorCode1[0] == 0x06) {
                        Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WifiSetting3Activity.this, "连接测试失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GET_WIFI_LIST_SUCCESS:
                    endLoad();
                    Bundle bundle = msg.getData();
                    wifiNameList = bundle.getStringArrayList("nameList");
                    // showListPopup does nothing when the list is empty, so a reply containing no
                    // names only shows the toast.
                    showListPopup();
                    wifiAdapter.notifyDataSetChanged();
                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新成功", Toast.LENGTH_SHORT).show();
                    break;
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_GET_WIFI_LIST_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "扫描WiFi列表指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_GET_WIFI_LIST_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "扫描WiFi列表指令写入失败", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_SET_PARA_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "设置参数指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_SET_PARA_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "设置参数指令写入失败", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_CONN_TEST_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "连接网络测试指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_CONN_TEST_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "连接网络测试指令写入失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting3_layout);
        cancelbtn = (ImageView) findViewById(R.id.wifi3_cancel_btn);
        wifiSave = (TextView) findViewById(R.id.wifi_save);
        wifiName = (EditText) findViewById(R.id.wifi_name);
        wifiPassword = (EditText) findViewById(R.id.wifi_password);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tv_step4 = (TextView) findViewById(R.id.tv_step4);
        saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);
        cancelbtn.setOnClickListener(this);
        wifiSave.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);

        // The title-bar save view is hidden, so saving starts only from save_btn.
        wifiSave.setVisibility(View.GONE);
        isNew = getIntent().getIntExtra("new_wifi_set", 0);
        // isNew 0 shows the wifi_setting4 text, and any other value shows wifi_setting4_1.
        tv_step4.setText(isNew == 0 ? R.string.wifi_setting4 : R.string.wifi_setting4_1);

        // The popup is set up before the GPS check, so it exists even when the activity finishes
        // straight away.
        initListPopup();
        // isGPSEnable comes from BaseActivity. When it returns false, the activity shows a toast
        // and closes during creation.
        if(!isGPSEnable()){
            ToastUtils.show(this, "打开GPS之后，可正常使用此功能");
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is paired: onPageStart here and onPageEnd in onPause.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi3_cancel_btn:
                finish();
                break;

            case R.id.save_btn:
                // The access point path leaves validation to save(). The BLE path checks here that
                // the name and password are not empty and that the password has at least 8
                // characters; "abc12345" passes and "abc1234" is rejected.
                if (isNew == 0) {
                    save();
                } else {
                    wifiNameMsg = wifiName.getText().toString();
                    wifiPasswordMsg = wifiPassword.getText().toString();
                    if (TextUtils.isEmpty(wifiNameMsg)) {
                        ToastUtils.show(this, "请填写WiFi名称");
                    }else  if (TextUtils.isEmpty(wifiPasswordMsg)){
                        ToastUtils.show(this, "请填写WiFi密码");
                    }else if (wifiPasswordMsg.length() < 8) {
                        ToastUtils.show(this, "密码不能少于8位");
                    }else {
                        startLoading("正在配置");
                        // This Handler is created on the main thread, so setPara runs there one
                        // second after loading starts. Its 200 ms pauses between packets therefore
                        // also run there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPara();
                            }
                        }, 1000);
                    }
                }
                break;
            case R.id.iv_arrow:
                //获取到wifi列表
                if (isNew == 0) {
                    // Merges the phone's latest scan results into the list. Quotes are stripped,
                    // and empty or repeated names are skipped. The list is not cleared first, so
                    // names from earlier taps stay.
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    Log.i("", "getScanResults().size()=======" + scanResults.size());
                    for (ScanResult result : scanResults ) {
                        String name = result.SSID.replace("\"", "");
                        if (!TextUtils.isEmpty(name) && !wifiNameList.contains(name)) {
                            wifiNameList.add(name);
                        }
                    }
                    for (String name : wifiNameList ) {
                        Log.e("wifiNameList","name---"+name);
                    }
                    // Removes the device's own access point name so it cannot be picked as the
                    // home network.
                    if(wifiNameList.contains(BaseApplication.WiFi_NAME_AP)){
                        wifiNameList.remove(BaseApplication.WiFi_NAME_AP);
                    }
                    wifiAdapter.notifyDataSetChanged();
                } else {
                        // The BLE path starts from an empty list and fills it only from the
                        // device's reply. The 100 ms delay lets the loading call run before the
                        // command is sent.
                        wifiNameList.clear();
                        startLoading("正在获取WiFi列表");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getWifiList();
                            }
                        }, 100);
                }
                hideSoftKeyboard(wifiName);
                // On the BLE path the list has just been cleared, so nothing shows now.
                // GET_WIFI_LIST_SUCCESS calls this again once names arrive.
                showListPopup();
                break;
        }
    }

    private void initListPopup() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.wifi_drop_dow_list_bg));
        // simple_list_item_1 displays each string of wifiNameList as one row.
        wifiAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, wifiNameList);
        listPopupWindow.setAdapter(wifiAdapter);
        listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.wifi_pop_height));
        listPopupWindow.setAnchorView(wifiName);
        listPopupWindow.setModal(true);
        // The negative offset moves the popup up by wifi_popup_list_margin_top relative to the
        // name field it is anchored to.
        listPopupWindow.setVerticalOffset(-(int) getResources().getDimension(R.dimen.wifi_popup_list_margin_top));

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the picked name into the name field and closes the popup. The user still
                // types the password.
                wifiName.setText(wifiNameList.get(position));
                listPopupWindow.dismiss();
            }
        });
    }

    /**
     * Working buffers for getWifiList: wifiList holds every byte received so far, and result holds
     * the name slices cut from it.
     */
    List<byte[]> result;
    byte[] wifiList;

    private void save() {
        wifiNameMsg = wifiName.getText().toString();
        wifiPasswordMsg = wifiPassword.getText().toString();
        if (TextUtils.isEmpty(wifiNameMsg)) {
            ToastUtils.show(this, "请填写WiFi名称");
        }else if(TextUtils.isEmpty(wifiPasswordMsg)){
            ToastUtils.show(this, "请填写WiFi密码");
        }else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String curConn_SSID =wifiInfo.getSSID().replace("\"", "");
            Log.i("SetWifi","当前连接的WiFi名称======"+curConn_SSID);
            // getSSID returns the name in quotes, and these were stripped above. Sending goes
            // ahead only when the phone is joined to BaseApplication.WiFi_NAME_AP; otherwise the
            // user is told which network to join.
            if(!TextUtils.isEmpty(curConn_SSID)&&curConn_SSID.equals(BaseApplication.WiFi_NAME_AP)){
                // A new single-thread executor is made on each save, so configure does its
                // blocking work off the main thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        new WifiConfigClient().configure(BaseApplication.WiFi_AP_IP, BaseApplication.WiFi_AP_PORT, wifiNameMsg, wifiPasswordMsg, new WifiConfigClient.ConfigResultCallback() {
                            @Override
                            public void onSuccess(String msg) {
                                // Callbacks may run off the main thread, so toasts and starting
                                // the activity go through runOnUiThread. On success this activity
                                // stays open under the success screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(WifiSetting3Activity.this, getString(R.string.wifi_set_ok));
                                        Intent intent = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(WifiSetting3Activity.this, getString(R.string.wifi_set_error));
                                    }
                                });
                                finish();
                            }
                        });
                    }
                });
            }else {
                ToastUtils.show(this, "请设置WiFi为“FitPatch-H1”");
            }
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    private void showListPopup() {
        if (listPopupWindow == null) {
            return;
        }
        // Guards against a null list as well as an empty one, so the popup is shown only when
        // there is at least one name.
        if (wifiNameList != null && wifiNameList.size() > 0) {
            listPopupWindow.show();
        }

    }

    /**
     * 设置参数
     */
    int setParaFlag;
    /**
     * setParaFlag counts the packets whose BLE write succeeded. It is reset on each call.
     */
    private void setPara() {
        setParaFlag = 0;
        isSuccess = false;
        // Posted on a fresh main-thread Handler, so removeMessages in onDestroy does not cancel
        // it. After 60 s with no reply, it ends loading itself and sends SET_PARA_FAIL with no
        // data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess) {
                    endLoad();
                    Log.e("wifi  ", "参数设置 超时------");
                    handler.sendEmptyMessage(SET_PARA_FAIL);
                }
            }
        }, 60000);

        List<byte[]> list = new ArrayList<>();
        String url = BasicService.BASEURL_Stream1;
        String ssid = wifiNameMsg;

        // The payload is "SSID:<name>,KEY:<password>,DOMAIN:<BASEURL_Stream1>,PORT:80". It is
        // built as bytes in the platform default charset, so multi-byte characters count more than
        // once toward the length.
        String keyDomain = ",KEY:" + wifiPasswordMsg + ",DOMAIN:" + url + ",PORT:80";
        byte[] infoBy = new byte["SSID:".getBytes().length + ssid.getBytes().length + keyDomain.getBytes().length];
        int index = 0;
        for (int i = 0; i < "SSID:".getBytes().length; i++) {
            infoBy[index++] = "SSID:".getBytes()[i];
        }
        for (int i = 0; i < ssid.getBytes().length; i++) {
            infoBy[index++] = ssid.getBytes()[i];
        }
        for (int i = 0; i < keyDomain.getBytes().length; i++) {
            infoBy[index++] = keyDomain.getBytes()[i];
        }
        final int packNum;
        // For example, name "Home", password "12345678" and a 10-byte url give 5 + 4 + 39 = 48
        // bytes. That gives 48 / 15 + 1 = 4 packets covering bytes 0-14, 15-29, 30-44 and 45-47.
        if(infoBy.length<=15){
            packNum = 1;
        }else{
            packNum = infoBy.length / 15 + 1;
        }
        Log.e("wifi info++++++++++", "infoBy.length=========" + infoBy.length + "++++++packNum---" + packNum);
        if (packNum > 1) {
            for (int i = 0; i < packNum; i++) {
                // Every packet is a full 15 bytes. The shorter tail of the payload is copied in
                // and the remaining bytes stay zero, so in the example above the fourth packet
                // holds 3 data bytes and 12 zeros.
                byte[] arr = new byte[15];
                if (infoBy.length - i * 15 < 15) {
                    System.arraycopy(infoBy, i * 15, arr, 0, infoBy.length - i * 15);
                } else {
                    System.arraycopy(infoBy, i * 15, arr, 0, 15);
                }
                list.add(arr);
            }
            for (int j = 0; j < list.size(); j++) {
                BleCommand cmd = new BleCommand();
                // setData gets the packet index, its 15 bytes and the total packet count.
                cmd.setData(j, list.get(j), packNum);
                try {
                    // Waits 200 ms before each send, so a 4-packet payload spends at least 800 ms
                    // in this loop.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BleManager.getInstance().send(cmd, new BleManager.BleWriteListener() {
                    @Override
                    public void success() {
                        // WRITE_SET_PARA_SUCCESS is posted only once all packNum writes have
                        // succeeded, while each failed write posts its own failure toast.
                        setParaFlag++;
                        if(setParaFlag==packNum){
                            handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                        }
                    }

                    @Override
                    public void fail() {
                        handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                    }
                }, new BleResponseListener() {
                    @Override
                    public void success(BleResponse response) {
                        // Any reply, success or failure, sets isSuccess so the 60 s timeout stays
                        // silent.
                        isSuccess = true;
                        handler.sendEmptyMessage(SET_PARA_SUCCESS);
                        Log.e("wifi info******", "success---");
                    }

                    @Override
                    public void fail(BleResponse response) {
                        isSuccess = true;
                        byte[] errorCode = response.getPayload();
                        Message msg = new Message();
                        msg.what = SET_PARA_FAIL;
                        Bundle bundle = new Bundle();
                        // The device's error payload goes under "data". The handler reads its
                        // first byte to choose the failure text.
                        bundle.putByteArray("data", errorCode);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        Log.e("wifi info******", "fail---");
                    }
                });
            }
        } else {
            // A payload of up to 15 bytes goes as a single command, unpadded, with index 0 and a
            // count of 1.
            BleCommand cmd = new BleCommand();
            cmd.setData(0, infoBy, packNum);
            BleManager.getInstance().send(cmd, new BleManager.BleWriteListener() {
                @Override
                public void success() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                }

                @Override
                public void fail() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                }
            }, new BleResponseListener() {
                @Override
                public void success(BleResponse response) {
                    isSuccess = true;
                    handler.sendEmptyMessage(SET_PARA_SUCCESS);
                    Log.e("wifi info******", "success---");
                }

                @Override
                public void fail(BleResponse response) {
                    isSuccess = true;
                    // Unlike the multi-packet path, no error payload is attached, so the handler
                    // shows the timeout text.
                    handler.sendEmptyMessage(SET_PARA_FAIL);
                    Log.e("wifi info******", "fail---");
                }
            });
        }

    }


    /**
     * 发送连接测试指令
     */


    private void sendConn() {
        BleCommand cmd = new BleCommand();
        // Sends the command built by initCommandC. Its success reply ends the flow, and its error
        // payload is shown through CONN_TEST_FAIL.
        cmd.initCommandC();
        BleManager.getInstance().send(cmd, new BleManager.BleWriteListener() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_FAIL);
            }
        }, new BleResponseListener() {
            @Override
            public void success(BleResponse response) {//返回数据
                //断开连接
                BleManager.getInstance().disconnect();
                handler.sendEmptyMessage(CONN_TEST_SUCCESS);
                Log.e("wifi ******", "sendConnectNetwork success---");
            }

            @Override
            public void fail(BleResponse response) {//返回错误码
                byte[] response_errorCode = response.getPayload();
                Message msg = new Message();
                msg.what = CONN_TEST_FAIL;
                Bundle bundle = new Bundle();
                bundle.putByteArray("connResult", response_errorCode);
                msg.setData(bundle);
                handler.sendMessage(msg);
                Log.e("wifi ******", "sendConnectNetwork  fail---");
            }
        });
    }

    /**
     * The list reply may span several packets. Each one is appended to bos, and the names are
     * parsed only when the received count reaches response.getReserved().
     */
    private void getWifiList() {
        // Cleared before the 5 s timeout is armed, with the packets of an earlier list that
        // stopped part way. The first reply packet sets it; the timeout reports failure when no
        // packet arrived at all or the list is still incomplete.
        isReturnWifiList = false;
        packNum = 0;
        bos.reset();
        // Posted through handler as a runnable, so removeMessages in onDestroy leaves it in place.
        // The null-popup guard then drops the failure it sends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isReturnWifiList || packNum != 0) {
                    Log.e("wifi  ", "获取WiFi列表 超时------");
                    handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                }
            }
        }, 5000);
        BleCommand cmd = new BleCommand();
        // The command built by initCommandB asks the device for its list. The reply may span
        // several packets, and each one comes back through success below.
        cmd.initCommandB();
        BleManager.getInstance().send(cmd, new BleManager.BleWriteListener() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_FAIL);
            }
        }, new BleResponseListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void success(BleResponse response) {//返回数据
                isReturnWifiList = true;
                byte[] wifiNameData = response.getPayload();
                bos.write(wifiNameData, 0, wifiNameData.length);
                wifiList = bos.toByteArray();
                // This is the packNum field declared below, not the local in setPara. It counts
                // reply packets across callbacks and goes back to 0 once a full list has been
                // parsed or a new list is asked for.
                packNum++;
                Log.e("wifi wifiCmd--", "packNum==" + packNum + "---receiveData.getDatapackLen()==" + (int) response.getReserved());
                // getReserved carries the number of packets in the reply. With a value of 3, the
                // first two packets are only buffered and the third triggers parsing.
                if (packNum >= response.getReserved()) {
                    packNum = 0;
                    result = new ArrayList<>();
                    int index = 0;
                    // Splits the buffer at each 0x00 byte. For example, bytes "AB",0,"CD",0 give
                    // "AB" and "CD". Bytes after the last 0x00 are not turned into a name.
                    for (int i = 0; i < wifiList.length; i++) {
                        if (wifiList[i] == 0x00) {
                            // Two zero bytes in a row give an empty slice. It becomes "" and is
                            // filtered out below.
                            byte[] byArray = new byte[i - index];
                            System.arraycopy(wifiList, index, byArray, 0, i - index);
                            result.add(byArray);
                            index = i + 1;
                            Log.d("wifiNameList", ByteArrayUtils.toHexString(byArray));
                        }
                    }

                    for (byte[] item : result) {
                        String ssid = new String(item);
                        // Skips repeated names and names that are empty or a single space. New
                        // names are added to the list the adapter shows.
                        if (!wifiNameList.contains(ssid) && !" ".equals(ssid) && !"".equals(ssid)) {
                            wifiNameList.add(ssid);
                        }
                    }
                    // Clears the buffer so the next list request starts from no bytes.
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(wifiNameList.toArray()));
                    Message msg = new Message();
                    msg.what = GET_WIFI_LIST_SUCCESS;
                    Bundle bundle = new Bundle();
                    // The bundle carries wifiNameList itself, which the handler reads back under
                    // "nameList".
                    bundle.putStringArrayList("nameList", wifiNameList);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void fail(BleResponse response) {//返回错误码
                handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");
            }
        });
    }

    /**
     * The stream collects reply payloads in order. It is reset when a list is requested and again
     * after each complete list is parsed.
     */
    int packNum = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * Set by the first reply packet. The 5 s timeout reads it to tell "no reply at all" from
     * "reply received".
     */
    boolean isReturnWifiList;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(IntHolder intHolder) {
        // Acts only on a value of 1, and only on the BLE path, where the toast reports that
        // Bluetooth has disconnected and the screen closes. The access point path ignores the
        // event.
        if (intHolder.value == 1) {
            if (isNew != 0) {
                ToastUtils.show(WifiSetting3Activity.this, "蓝牙已断开");
                finish();
            }
        }
    }

    /***
     * 开启加载对话框
     */
    boolean flag = true;
    private String[] scoreText = new String[]{".  ", ".. ", "..."};

    private void startLoading(String desc) {
        // Cancelling through the listener passed to b_2.a finishes the activity.
        b_2.a(this, b_2.c_2.IosType, "加载中...", false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }

        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message code for this activity. Runnables posted earlier are not
        // removed by these calls.
        handler.removeMessages(SET_PARA_SUCCESS);
        handler.removeMessages(SET_PARA_FAIL);
        handler.removeMessages(CONN_TEST_SUCCESS);
        handler.removeMessages(CONN_TEST_FAIL);
        handler.removeMessages(GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(WRITE_GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_SET_PARA_SUCCESS);
        handler.removeMessages(WRITE_SET_PARA_FAIL);
        handler.removeMessages(WRITE_CONN_TEST_SUCCESS);
        handler.removeMessages(WRITE_CONN_TEST_FAIL);

        // Nulling the popup makes handleMessage ignore any message delivered after this point.
        listPopupWindow = null;
        // Disconnects BLE whenever the screen is destroyed, on both paths.
        BleManager.getInstance().disconnect();
    }

    @Override
    public void requestPermissionsLien() {
        // Passes BaseActivity's permission hook on to getPermissionsMain.
        getPermissionsMain();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Only KEYCODE_UNKNOWN closes the screen here. Every key, this one included, still
            // goes on to the default handling.
            case KeyEvent.KEYCODE_UNKNOWN:
                finish();
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void endLoad() {
        // Called on every terminal outcome in handler and by the setPara timeout, after
        // startLoading began the operation.
        b_2.a();
    }
}
