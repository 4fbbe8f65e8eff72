/*
 * Lets the user change the heart-rate alarm limits and turn each alarm on or off, working on a
 * private copy of the application's AlarmSettingModel. onCreate fills that copy, then builds one
 * Switch per shown alarm; the alarms array maps each switch position to an index into ALARM_KEYS,
 * and that index names the model field. Tapping a limit row opens HeartRateLimitMaxActivity, and
 * onActivityResult writes its answer back into the copy. save() copies the switch states into the
 * model fields by reflection, posts the model, and only after the server accepts it passes the
 * limits, the model and the per-switch boolean array to BaseApplication.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 预警设置
 * <p/>
 * The heart-rate limits (edited in HeartRateLimitMaxActivity) and one switch per alarm: the 23
 * alarms of a VIP user, or the 7 of any other user, in MainActivity's order. Save sends the whole
 * setting to the server and, once it is stored, publishes it to BaseApplication the way
 * MainActivity does after fetching it.
 */
public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AlarmSettingActivity";
    /**
     * The request code tells onActivityResult which limit the editor returned, and so which extra
     * to read.
     */
    private static final int REQUEST_HEART_RATE_MAX = 1;
    private static final int REQUEST_HEART_RATE_MIN = 2;

    /** AlarmSettingModel's alarm fields, in the order of the VIP alarm state (MainActivity). */
    private static final String[] ALARM_KEYS = {"asys", "vfvta", "tac", "brd", "vta", "vbrd", "nsvt", "vrt",
            "run", "cpt", "mti", "bgm", "tgm", "vpb", "ireg", "af", "pas", "mis", "pns", "pnp", "pnc",
            "stealert", "stdalert"};
    /** The non-VIP alarm state: tac, brd, ireg, af, vpb, pas, mis. */
    private static final int[] BASIC_ALARMS = {2, 3, 14, 15, 13, 16, 17};

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private RelativeLayout rl_heart_max;
    private RelativeLayout rl_heart_min;
    private TextView tv_heart_max;
    private TextView tv_heart_min;
    private LinearLayout ll_alarms;

    /**
     * The working copy; after a successful save this same object becomes the application's
     * setting.
     */
    private AlarmSettingModel model;
    /** Indexes into ALARM_KEYS of the alarms shown, in the order of the published state. */
    private int[] alarms;
    /**
     * Parallel to alarms: switches[i] controls the field ALARM_KEYS[alarms[i]].
     */
    private Switch[] switches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        initTitleBar();
        rl_heart_max = (RelativeLayout) findViewById(R.id.rl_heart_max);
        rl_heart_min = (RelativeLayout) findViewById(R.id.rl_heart_min);
        tv_heart_max = (TextView) findViewById(R.id.tv_heart_max);
        tv_heart_min = (TextView) findViewById(R.id.tv_heart_min);
        ll_alarms = (LinearLayout) findViewById(R.id.ll_alarms);
        rl_heart_max.setOnClickListener(this);
        rl_heart_min.setOnClickListener(this);

        // A copy, so that leaving without saving keeps the published setting as it was.
        AlarmSettingModel current = BaseApplication.getInstance().getAlarmSettingModel();
        if (current != null) {
            Gson gson = new Gson();
            // Serialising and parsing again gives a separate object with the same values; fields
            // Gson does not serialise, such as transient ones, come out at their defaults.
            model = gson.fromJson(gson.toJson(current), AlarmSettingModel.class);
        } else {
            // With nothing published yet, the limits start at the application defaults and the
            // alarm fields keep the model's own initial values; cpt, a Boolean, starts null and so
            // shows as off.
            model = new AlarmSettingModel();
            model.heartRateLimitMax = BaseApplication.DEFAULT_MAX_HEART_RATE;
            model.heartRateLimitMin = BaseApplication.DEFAULT_MIN_HEART_RATE;
        }
        showHeartRateLimits();

        if (PrefStore.isVip(BaseApplication.getInstance())) {
            // A VIP sees all 23 alarms in ALARM_KEYS order: alarms[i] is i, so switch 15 controls
            // af.
            alarms = new int[ALARM_KEYS.length];
            for (int i = 0; i < alarms.length; i++) {
                alarms[i] = i;
            }
        } else {
            // The shared static array is only read in this class, so it needs no copy.
            alarms = BASIC_ALARMS;
        }
        // The names are indexed by ALARM_KEYS position, not by switch position, so the array needs
        // one name per key in ALARM_KEYS order; for a non-VIP user switch 2 shows names[14] and
        // controls ireg.
        String[] names = getResources().getStringArray(R.array.alarm_setting_names);
        switches = new Switch[alarms.length];
        for (int i = 0; i < alarms.length; i++) {
            Switch alarmSwitch = new Switch(this);
            alarmSwitch.setText(names[alarms[i]]);
            alarmSwitch.setChecked(isAlarmOn(ALARM_KEYS[alarms[i]]));
            // The switches are added to the container in the order of alarms, each as wide as its
            // parent.
            ll_alarms.addView(alarmSwitch, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            switches[i] = alarmSwitch;
        }
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.alarm_setting_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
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
        switch (v.getId()) {
            case R.id.iv_left:
                // Going back drops every change, because only the copy was edited.
                finish();
                break;
            case R.id.tv_right:
                save();
                break;
            case R.id.rl_heart_max:
                editHeartRateLimit("HeartRateLimitMax", REQUEST_HEART_RATE_MAX);
                break;
            case R.id.rl_heart_min:
                editHeartRateLimit("HeartRateLimitMin", REQUEST_HEART_RATE_MIN);
                break;
        }
    }

    /**
     * HeartRateLimitMaxActivity takes its mode from the one marker key and checks the value
     * against both current limits; it returns the value under the marker key.
     */
    private void editHeartRateLimit(String marker, int requestCode) {
        Intent intent = new Intent(this, HeartRateLimitMaxActivity.class);
        // The marker key and its value are the same string; both current limits go as strings so
        // the editor can check the new value against them.
        intent.putExtra(marker, marker);
        intent.putExtra("maxValue", String.valueOf(model.heartRateLimitMax));
        intent.putExtra("minValue", String.valueOf(model.heartRateLimitMin));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or a reply without data leaves both limits as they were.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_HEART_RATE_MAX) {
            // The editor's reply is parsed as a decimal integer, from the same key that was used
            // as the marker.
            model.heartRateLimitMax = Integer.valueOf(data.getStringExtra("HeartRateLimitMax"));
        } else if (requestCode == REQUEST_HEART_RATE_MIN) {
            model.heartRateLimitMin = Integer.valueOf(data.getStringExtra("HeartRateLimitMin"));
        }
        showHeartRateLimits();
    }

    private void showHeartRateLimits() {
        // The number is followed by the unit string, e.g. 120 and the unit gives the text shown
        // for the maximum.
        tv_heart_max.setText(model.heartRateLimitMax + getString(R.string.alarm_set_heart_unit));
        tv_heart_min.setText(model.heartRateLimitMin + getString(R.string.alarm_set_heart_unit));
    }

    private void save() {
        // Index i of the state matches switch i, so a non-VIP user publishes 7 values in
        // BASIC_ALARMS order and a VIP user 23 values in ALARM_KEYS order.
        final boolean[] alarmState = new boolean[alarms.length];
        for (int i = 0; i < alarms.length; i++) {
            alarmState[i] = switches[i].isChecked();
            // The switches are written into the model before the request so that the posted model
            // carries them.
            setAlarm(ALARM_KEYS[alarms[i]], alarmState[i]);
        }
        // Turned off while the request is running so a second tap cannot send a second save; only
        // a failure turns it back on, since success closes the screen.
        tv_right.setClickable(false);
        new AlarmSettingService(BaseApplication.getInstance()).updateAlarmSetting(model, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "预警设置保存成功");
                // Publishing happens only here, so the application never holds a setting the
                // server refused.
                BaseApplication.getInstance().setHeartRateMax(model.heartRateLimitMax);
                BaseApplication.getInstance().setHeartRateMin(model.heartRateLimitMin);
                BaseApplication.getInstance().setAlarmSettingModel(model);
                BaseApplication.getInstance().setAlarmState(alarmState);
                ToastUtils.show(AlarmSettingActivity.this, getString(R.string.update_success));
                finish();
            }

            @Override
            public void onFailure(String errMsg, Throwable t) {
                LogUtil.saveLog(AlarmSettingActivity.class, null, "updateAlarmSetting", "fail because of:" + errMsg);
                ToastUtils.show(AlarmSettingActivity.this, getString(R.string.modify_fail));
                // The model keeps the switch values just written; the next save writes them again
                // from the switches anyway.
                tv_right.setClickable(true);
            }
        });
    }

    /** The alarm field of that name; cpt is the only Boolean, and null counts as off. */
    private boolean isAlarmOn(String key) {
        try {
            // Reads the public field by name; get boxes a primitive boolean, and
            // Boolean.TRUE.equals treats false and null alike as off.
            return Boolean.TRUE.equals(AlarmSettingModel.class.getField(key).get(model));
        } catch (ReflectiveOperationException e) {
            // A key with no public field of that name means ALARM_KEYS and the model do not match,
            // and it fails loudly at once.
            throw new IllegalStateException(e);
        }
    }

    private void setAlarm(String key, boolean on) {
        try {
            // The boxed value is unboxed for primitive boolean fields and stored as is in the
            // Boolean field cpt.
            AlarmSettingModel.class.getField(key).set(model, on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This screen asks for no permissions.
     */
    @Override
    public void requestPermissionsLien() {

    }
}
