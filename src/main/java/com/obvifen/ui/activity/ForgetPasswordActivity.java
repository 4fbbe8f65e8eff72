/*
 * Resets the account password with the phone number, an SMS code and a new password. The code
 * button checks the phone and asks RegisterService for a code. On success a 60 s TimeCount keeps
 * the button blocked and shows the seconds left; on failure it logs, reports through ErrorService
 * and unblocks the button. Submit checks phone, code and password in order and toasts the first
 * problem. It then calls forgetPassword with bt_ok disabled, and on success toasts and finishes.
 * onDestroy cancels a running timer.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

/**
 * 忘记密码
 * <p/>
 * Phone number, SMS code and a new password, checked like the register screen. Started from
 * LoginActivity, which stays below and is shown again when this screen finishes.
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "ForgetPasswordActivity";
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private EditText et_login_user;
    private EditText et_verification_code;
    private EditText et_login_pwd;
    private TextView tv_getcode;
    private Button bt_ok;
    /**
     * Created only when a code request succeeds, so it stays null until then; onDestroy checks for
     * that.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.forget_password_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);

        et_login_user = (EditText) findViewById(R.id.et_login_user);
        et_verification_code = (EditText) findViewById(R.id.et_verification_code);
        et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        bt_ok = (Button) findViewById(R.id.bt_ok);
        tv_getcode.setOnClickListener(this);
        bt_ok.setOnClickListener(this);

        // The number the user last logged in with.
        String phoneNumber = PrefStore.getNumber();
        // Putting the cursor at the end lets the user edit straight after the filled-in number.
        if (!TextUtils.isEmpty(phoneNumber)) {
            et_login_user.setText(phoneNumber);
            et_login_user.setSelection(phoneNumber.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to tv_getcode once the screen is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_getcode:
                if (checkPhone()) {
                    getVerifyCode();
                }
                break;
            case R.id.bt_ok:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * The register screen's phone checks: not empty, then 11 digits starting with 1.
     */
    private boolean checkPhone() {
        String phone = et_login_user.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(this, getString(R.string.phonenumber_hint));
            return false;
        }
        // The whole string must be "1" followed by exactly ten digits. The text is not trimmed, so
        // a trailing space, a "+" prefix or only ten digits all fail here.
        if (!Pattern.matches("^1\\d{10}$", phone)) {
            ToastUtils.show(this, getString(R.string.input_right_phonenumber));
            return false;
        }
        return true;
    }

    /**
     * 获取找回密码的短信验证码
     */
    private void getVerifyCode() {
        // Blocked before the request so a second tap cannot send another one. On success only
        // TimeCount.onFinish unblocks it; on failure the callback does.
        tv_getcode.setClickable(false);
        new RegisterService(this).getForgetPasswordVerifyCode(et_login_user.getText().toString(), new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                Log.d(TAG, "验证码获取成功");
                // Runs 60 000 ms in total and ticks every 1 000 ms.
                timeCount = new TimeCount(60 * 1000, 1000);
                timeCount.start();
            }

            @Override
            public void onFailure(String errorMsg, Throwable cause) {
                LogUtil.saveLog(ForgetPasswordActivity.class, null, "getForgetPasswordVerifyCode", "fail because of:" + errorMsg);
                new ErrorService(ForgetPasswordActivity.this).registerError(errorMsg);
                // Shows the "again" text so the user can ask for a new code at once.
                tv_getcode.setText(R.string.getverficode_again);
                tv_getcode.setClickable(true);
            }
        });
    }

    /**
     * 设置新密码: the register screen's checks on the code and the password (4-12 letters or
     * digits), then the change on the server.
     */
    private void submit() {
        // Repeats the phone check, since the number may have been edited after a code was sent.
        if (!checkPhone()) {
            return;
        }
        String phone = et_login_user.getText().toString();
        String code = et_verification_code.getText().toString();
        String password = et_login_pwd.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show(this, getString(R.string.please_input_verificode));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(this, getString(R.string.please_input_pwd));
        } else if (password.length() < 4 || password.length() > 12) {
            ToastUtils.show(this, getString(R.string.please_ensure_4_12_pwd));
        } else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", password)) {
            ToastUtils.show(this, getString(R.string.password_numbers_letters));
        } else {
            // Disabled so the request cannot be sent twice. It is re-enabled only on failure,
            // because success closes the screen.
            bt_ok.setEnabled(false);
            new RegisterService(this).forgetPassword(phone, code, password, new HttpCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse data) {
                    ToastUtils.show(ForgetPasswordActivity.this, getString(R.string.forget_password_success));
                    finish();
                }

                @Override
                public void onFailure(String errorMsg, Throwable cause) {
                    LogUtil.saveLog(ForgetPasswordActivity.class, null, "forgetPassword", "fail because of:" + errorMsg);
                    new ErrorService(ForgetPasswordActivity.this).registerError(errorMsg);
                    // Lets the user correct the input and submit again.
                    bt_ok.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void requestPermissionsLien() {

    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Set again on each tick so the button stays blocked for the whole countdown.
            tv_getcode.setClickable(false);
            // Integer division rounds down, so 59 999 ms left shows 59 in front of the string.
            tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));
        }

        @Override
        public void onFinish() {
            // When the 60 s run out, the button reads "again" and accepts taps.
            tv_getcode.setText(R.string.getverficode_again);
            tv_getcode.setClickable(true);
        }
    }
}
