/*
 * Lets the user edit an emergency contact's name and phone number, prefilled from the "Name" and
 * "Number" intent extras. Save checks the input, then either sends it to the server through
 * UserService or skips the network, depending on the "userFlag" extra. Both paths end in
 * sendResult, which returns the trimmed values to the caller under the same two keys and closes
 * the screen. The back arrow closes without setting a result.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;

import java.util.regex.Pattern;

public class EmergencyContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 返回按钮
     */
    private ImageView iv_left;

    /**
     * 标题
     */
    private TextView tv_title_name;

    private UserModel userModel;

    /**
     * Only the exact value "1" triggers the server update; any other value, including null when
     * the extra is absent, just returns the result locally.
     */
    String userFlag;

    private ImageView iv_right;

    private TextView tv_right;

    private String emergencyName;
    private String emergencyNumber;

    private EditText et_emergency_name;
    private EditText et_emergency_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact);
        initTitleBar();
        emergencyName = getIntent().getStringExtra("Name");
        emergencyNumber = getIntent().getStringExtra("Number");
        //标识是否跳转加载网络
        userFlag = getIntent().getStringExtra("userFlag");

        et_emergency_name = (EditText) findViewById(R.id.et_emergency_name);
        et_emergency_number = (EditText) findViewById(R.id.et_emergency_number);
        et_emergency_name.setText(emergencyName);
        et_emergency_number.setText(emergencyNumber);
        // Places each cursor at the end of its prefilled text. This only runs when a name was
        // passed. The number field's length is read from the widget, so a missing number gives
        // position 0 rather than a null dereference.
        if (emergencyName != null) {
            et_emergency_name.setSelection(emergencyName.length());
            et_emergency_number.setSelection(et_emergency_number.getText().length());
        }
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.emergency_contact);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                updateContacts();
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads both fields rather than using the launch-time fields, so the caller receives what
     * was typed, trimmed, with RESULT_OK.
     */
    private void sendResult() {
        Intent intent = new Intent();
        intent.putExtra("Name", et_emergency_name.getText().toString().trim());
        intent.putExtra("Number", et_emergency_number.getText().toString().trim());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Checks run in order: empty name, empty number, then phone format. The first failure shows a
     * toast and returns without saving. The locals shadow the fields of the same name, so the
     * fields keep the values passed in at launch.
     */
    private void updateContacts() {
        String emergencyName = et_emergency_name.getText().toString().trim();
        String emergencyNumber = et_emergency_number.getText().toString().trim();

        if (TextUtils.isEmpty(emergencyName)) {
            Toast.makeText(EmergencyContactActivity.this, R.string.emergency_name_empty_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(emergencyNumber)) {
            Toast.makeText(EmergencyContactActivity.this, R.string.emergency_number_empty_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts exactly 11 digits starting with 1: "13812345678" passes, while "2381234567"
        // (wrong first digit) and "1381234567" (10 digits) both fail.
        if (!Pattern.matches("^1\\d{10}$", emergencyNumber)) {
            ToastUtils.show(this, getString(R.string.input_right_phonenumber));
            return;
        }
        // 储存到其他需要加载网络数据界面
        if ("1".equals(userFlag)) {
            // 更改
            UserService userService = new UserService(this);
            userService.updateEmergencyContacts(emergencyName, emergencyNumber,
                    new HttpCallback<AsynClient.HttpResponse>() {

                        @Override
                        public void onSuccess(AsynClient.HttpResponse httpResponse) {
                            EmergencyContactActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(EmergencyContactActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Called right after posting the toast, without waiting for it, so the
                            // screen closes on success with the new values as its result.
                            sendResult();
                        }

                        @Override
                        public void onFailure(String err, Throwable t) {
                            // On failure the server's error text is shown with a failure suffix
                            // and logged; no result is set and the screen stays open so the user
                            // can retry.
                            ToastUtils.show(EmergencyContactActivity.this, err + ",修改失败");
                            LogUtil.saveLog(EmergencyContactActivity.class, null, "updateEmergencyContacts", "fail because of:" + err);
                        }
                    });
        } else {
            sendResult();
        }

    }

    @Override
    public void requestPermissionsLien() {
    }


}
