package com.obvifen.ui.activity;

import static com.obvifen.ui.activity.LoginActivityTest.logIn;
import static com.obvifen.ui.activity.LoginActivityTest.nextScreen;
import static com.obvifen.ui.activity.LoginActivityTest.toast;
import static com.obvifen.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForgetPasswordActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    @Test
    public void theNewPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        backend.createAccount("13913000021", "old123");
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(activity, R.id.et_login_user, "13913000021");
        TextView getCode = activity.findViewById(R.id.tv_getcode);
        getCode.performClick();
        String countdown = activity.getString(R.string.getverficode_again_time);
        // The button text ending with the countdown suffix shows that the code request was
        // accepted, so the backend has a code to hand back on the next step.
        Looping.until(() -> getCode.getText().toString().endsWith(countdown), 10000);

        type(activity, R.id.et_verification_code, backend.getLastSmsCode("13913000021"));
        type(activity, R.id.et_login_pwd, "new456");
        activity.findViewById(R.id.bt_ok).performClick();
        Looping.until(activity::isFinishing, 10000);
        assertEquals(activity.getString(R.string.forget_password_success), toast(1));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "13913000021", "old123", true);
        assertEquals("用户名或密码错误", toast(2));
        logIn(login, "13913000021", "new456", true);
        // Only the new password gets through, and because this account has no name yet the login
        // opens the profile form.
        assertEquals(UserMessageActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void eachMistakeGetsItsMessage() throws Exception {
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        TextView getCode = activity.findViewById(R.id.tv_getcode);
        getCode.performClick();
        assertEquals(activity.getString(R.string.phonenumber_hint), toast(1));
        type(activity, R.id.et_login_user, "1391300002");
        getCode.performClick();
        assertEquals(activity.getString(R.string.input_right_phonenumber), toast(2));
        type(activity, R.id.et_login_user, "13913000022");
        getCode.performClick();
        assertEquals("该手机号未注册", toast(3));
        // The refused number leaves the button clickable, so no countdown was started.
        assertTrue(getCode.isClickable());

        backend.createAccount("13913000022", "old123");
        String[] passwords = {"new456", "", "abc", "abc_12", "new456"};
        int[] messages = {R.string.please_input_verificode, R.string.please_input_pwd, R.string.please_ensure_4_12_pwd,
                R.string.password_numbers_letters};
        // There are five tries with one mistake each: an empty code, an empty password, the
        // three-letter password that fails the 4 to 12 length rule, a password with an underscore,
        // and finally a valid password with a made-up code, which only the backend can refuse.
        // These tries toast as numbers 4 to 8.
        for (int i = 0; i < passwords.length; i++) {
            type(activity, R.id.et_verification_code, i == 0 ? "" : "123456");
            type(activity, R.id.et_login_pwd, passwords[i]);
            activity.findViewById(R.id.bt_ok).performClick();
            assertEquals(i < messages.length ? activity.getString(messages[i]) : "短信验证码错误", toast(4 + i));
        }
        assertTrue(activity.findViewById(R.id.bt_ok).isEnabled());
    }
}
