/*
 * Offline-data upload screen that routes the user into Wi-Fi setup. onCreate builds the title bar
 * and points the bt_set button, the tv_set text and the back icon at the single onClick
 * dispatcher. bt_set checks location availability before it opens WifiSetting1Activity. tv_set
 * goes straight to WifiSettingSuccessActivity, and the back icon finishes the screen.
 * requestPermissionsLien delegates to the inherited getPermissionsLogin.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ConnectivityUtils;

/**
 * @ClassName: 上传离线数据
 */
public class UploadOfflineDataActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title_name, tv_right, tv_set;
    private ImageView iv_left, iv_right;
    private Button bt_set;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_offline_data);
        initTitleBar();
        bt_set = findViewById(R.id.bt_set);
        tv_set = findViewById(R.id.tv_set);
        bt_set.setOnClickListener(this);
        tv_set.setOnClickListener(this);
    }

    @Override
    public void requestPermissionsLien() {
        getPermissionsLogin();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.upload_data);

        iv_left.setOnClickListener(this);

        // The right icon is hidden; tv_right is looked up but its visibility is left as the layout
        // sets it.
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // bt_set opens Wi-Fi setup only when isLocationAvailable passes for both this activity and the
        // application context.
        switch (v.getId()) {
            case R.id.bt_set:
                if (ConnectivityUtils.isLocationAvailable(UploadOfflineDataActivity.this) &&
                        ConnectivityUtils.isLocationAvailable(BaseApplication.getInstance())) {
                    startActivity(new Intent(UploadOfflineDataActivity.this, WifiSetting1Activity.class));
                } else {
                    // When the check against this activity fails, the tips dialog is shown.
                    // checkGPSState runs only when that check passes and the application-context
                    // check fails.
                    if (!ConnectivityUtils.isLocationAvailable(UploadOfflineDataActivity.this)) {
                        showTipsDialog();
                    } else {
                        checkGPSState();
                    }
                }
                break;
            case R.id.tv_set:
                // This path makes no location check, unlike bt_set.
                startActivity(new Intent(UploadOfflineDataActivity.this, WifiSettingSuccessActivity.class));
                break;
            case R.id.iv_left:
                finish();
                break;
            default:
                break;
        }
    }
}
