/*
 * Shows the serial number, model and firmware version that the local database holds for the patch
 * whose address PrefStore stores. A missing value reads "--", and the firmware row gets " NEW"
 * while BaseApplication's update flag is set. onCreate starts the firmware check. showPatchInfo
 * runs on every onResume and after a successful update, so the rows reflect the database at that
 * moment. Tapping the firmware row opens FirmwareUpdateUtil's update dialog while the flag is set;
 * otherwise a toast says the firmware is already the latest.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 贴片设置
 * <p/>
 * The bound patch as the local database knows it (serial number, model, firmware), opened from
 * AboutOurActivity while the patch is connected. The firmware row offers the update when the
 * server has a newer firmware.
 */
public class FitpatchSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_serial_number;
    private TextView tv_model;
    private TextView tv_firmware_version;
    private RelativeLayout rl_firmware;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitpatch_setting);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.fitpatch_setting_title);
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(this);

        tv_serial_number = (TextView) findViewById(R.id.tv_serial_number);
        tv_model = (TextView) findViewById(R.id.tv_model);
        tv_firmware_version = (TextView) findViewById(R.id.tv_firmware_version);
        rl_firmware = (RelativeLayout) findViewById(R.id.rl_firmware);
        rl_firmware.setOnClickListener(this);

        // Fetches the server's firmware version for the update dialog and sets the update flag.
        FirmwareUpdateUtil.getInstance().checkFirmwareUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        // Reading here rather than in onCreate refreshes the rows each time the screen comes back
        // to the front.
        showPatchInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    private void showPatchInfo() {
        // If no address is stored or the database has no row for it, patch is null and every row
        // shows "--".
        DBFitPatch patch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(this));
        tv_serial_number.setText(orDash(patch == null ? null : patch.serialNumber));
        tv_model.setText(orDash(patch == null ? null : patch.model));
        String firmware = orDash(patch == null ? null : patch.firmwareVersion);
        // For example, version "1.0.3" with the flag set shows "1.0.3  NEW", and a missing version
        // with the flag set shows "--  NEW".
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
            firmware += "  NEW";
        }
        tv_firmware_version.setText(firmware);
    }

    private static String orDash(String value) {
        // TextUtils.isEmpty treats null and "" alike, so both become "--".
        return TextUtils.isEmpty(value) ? "--" : value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.rl_firmware:
                // The flag is read at tap time, so the choice follows whatever the firmware check
                // has set by then.
                if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
                    FirmwareUpdateUtil.getInstance().showUpdateDialog(this, new FirmwareUpdateUtil.FirmwareUpdateListener() {
                        @Override
                        public void onSuccess() {
                            // Posts the refresh to the main thread in case the listener is called
                            // from another one, since showPatchInfo writes to views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPatchInfo();
                                }
                            });
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                } else {
                    ToastUtils.show(this, getString(R.string.fitpatch_firmware_latest));
                }
                break;
        }
    }

    @Override
    public void requestPermissionsLien() {

    }
}
