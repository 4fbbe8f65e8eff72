/*
 * Walks the user through joining a charging-stand Wi-Fi network before moving to the next setup
 * screen. The set-Wi-Fi button opens the system Wi-Fi settings so the user can connect there. The
 * title bar's left icon closes the screen, and its right-hand text acts as the next-step button.
 * On next step, the SSID of the current connection is looked up among the saved networks, and the
 * flow continues to WifiSetting3Activity only if that name contains "FitPatch-H1".
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class WifiSetting2Activity extends BaseActivity implements View.OnClickListener {

    private Button setWifiBtn;
    private WifiManager wifiManager;
    private NetworkInfo wifiNetworkInfo;

    private ImageView iv_left,iv_right;
    private TextView tv_title_name,tv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting2_layout);
        initTitleBar();

        setWifiBtn = (Button) findViewById(R.id.set_wifi_btn);

        setWifiBtn.setOnClickListener(this);

    }

    /**
     * Hides the right icon and shows the right text instead, so that text becomes the clickable
     * next-step control.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);
    }

    /**
     * Page analytics start here and end in onPause, so each visible period is recorded as one page
     * view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        // The Wi-Fi manager is fetched again on every resume, and the next-step handler relies on
        // it being set before any click.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void requestPermissionsLien() {
       getPermissionsMain();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.set_wifi_btn:
                // After connecting in system settings and returning, onResume runs again before
                // the user can press next step.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.tv_right:

                // Matches the current connection's network id against the saved configurations to
                // find its SSID. The name stays "UnKnow" if the list is null or nothing matches.
                int networkId = wifiManager.getConnectionInfo().getNetworkId();
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                String connectSSID = "UnKnow";
                if (configuredNetworks != null) {
                    for (WifiConfiguration conf : configuredNetworks) {
                        if (conf.networkId == networkId) {//找到当前已连接的网络
                            connectSSID = conf.SSID;//wifi名称
                            Log.i("SetWifi", "ssid=" + connectSSID);
                            break;
                        }
                    }
                }

                // SSIDs from WifiConfiguration are usually wrapped in quotes, so contains is used
                // here rather than equals; for example, "\"FitPatch-H1\"" still passes.
                if (!TextUtils.isEmpty(connectSSID) && connectSSID.contains("FitPatch-H1")) {//连接成功成功找到WIFI
                    Log.d("SetWifi", "connectSSID=" + connectSSID);
                    startActivity(new Intent(WifiSetting2Activity.this, WifiSetting3Activity.class));
                }else{
                    Toast.makeText(this, R.string.wifi_set_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }
}
