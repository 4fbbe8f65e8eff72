package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 充电座Wi-Fi设置成功
 * <p/>
 * The end of the charging stand's Wi-Fi setup (WifiSetting3Activity), also shown from
 * UploadOfflineDataActivity when the stand is already set up: the offline data goes up through
 * the stand while the patch charges.
 */
public class WifiSettingSuccessActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private Button bt_finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting_success);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(this);

        bt_finish = (Button) findViewById(R.id.bt_finish);
        bt_finish.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void requestPermissionsLien() {

    }
}
