/*
 * Drives RegisterActivity under Robolectric against the shared BackendStandIn. Each test waits for
 * the picture code to be drawn, reads the captcha and SMS code the backend last issued, types them
 * with LoginActivityTest's helpers and clicks through the form. One test follows a full
 * registration to the next screen and the stored login. One makes the login's token expire before
 * the profile is read. One walks every validation message in the order the form checks its fields.
 */
package com.obvifen.ui.activity;

import static com.obvifen.ui.activity.LoginActivityTest.nextScreen;
import static com.obvifen.ui.activity.LoginActivityTest.toast;
import static com.obvifen.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegisterActivityTest {
    /**
     * Shared across tests, so any setting changed on it has to be put back before the test ends.
     */
    private final BackendStandIn backend = BackendStandIn.shared();

    @Test
    public void registerWithTheCaptchaAndTheSmsCodeThenLogsIn() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ImageView captcha = activity.findViewById(R.id.picture_code_img);
        // The captcha text exists on the backend only once the image request has been served, so
        // typing it before this wait would send an empty or stale code.
        Looping.until(() -> captcha.getDrawable() != null && backend.getLastCaptcha() != null, 10000);

        type(activity, R.id.et_login_user, "13913000011");
        type(activity, R.id.picture_code, backend.getLastCaptcha());
        TextView getCode = activity.findViewById(R.id.tv_getcode);
        getCode.performClick();
        Looping.until(() -> !getCode.isClickable(), 10000);
        assertTrue(getCode.getText().toString().endsWith(activity.getString(R.string.getverficode_again_time)));
        // After these 58 s the code button is still disabled, and after 3 s more it is enabled
        // with its plain label, so the countdown ends between 58 and 61 s after the click.
        Looping.run(58000);
        assertFalse(getCode.isClickable());
        Looping.run(3000);
        assertEquals(activity.getString(R.string.getverficode_again), getCode.getText().toString());
        assertTrue(getCode.isClickable());

        type(activity, R.id.et_verification_code, backend.getLastSmsCode("13913000011"));
        type(activity, R.id.et_login_pwd, "abc123");
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(true);
        activity.findViewById(R.id.bt_register).performClick();

        Intent next = nextScreen(activity);
        assertEquals(UserMessageActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets userFlag "2" as a string extra, and the registration has also saved
        // the login flag and a non-empty token.
        assertEquals("2", next.getStringExtra("userFlag"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.regidther_success)));
        assertTrue(PrefStore.getHasLogin(activity));
        assertFalse(PrefStore.getToken(activity).isEmpty());
    }

    @Test
    public void aProfileThatCannotBeReadAfterTheLoginSaysSo() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ImageView captcha = activity.findViewById(R.id.picture_code_img);
        Looping.until(() -> captcha.getDrawable() != null && backend.getLastCaptcha() != null, 10000);
        type(activity, R.id.et_login_user, "13913000013");
        type(activity, R.id.picture_code, backend.getLastCaptcha());
        activity.findViewById(R.id.tv_getcode).performClick();
        Looping.until(() -> backend.getLastSmsCode("13913000013") != null, 10000);
        type(activity, R.id.et_verification_code, backend.getLastSmsCode("13913000013"));
        type(activity, R.id.et_login_pwd, "abc123");
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(true);
        backend.setTokenLifetime(0);   // the login's token has expired when the profile is asked for
        try {
            activity.findViewById(R.id.bt_register).performClick();
            Looping.until(() -> "401".equals(ShadowToast.getTextOfLatestToast()), 10000);
        } finally {
            // Put back in finally so the lifetime of 7200 is restored on the shared backend even
            // when the wait above fails.
            backend.setTokenLifetime(7200);
        }
        // The failed profile read shows the backend's status code and leaves the user on the form
        // instead of closing it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachMistakeGetsItsMessage() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView getCode = activity.findViewById(R.id.tv_getcode);
        getCode.performClick();
        assertEquals(activity.getString(R.string.phonenumber_hint), toast(1));
        // Ten digits, one short of the eleven accepted below, gives the wrong-number message
        // rather than the empty-number one.
        type(activity, R.id.et_login_user, "1391300001");
        getCode.performClick();
        assertEquals(activity.getString(R.string.input_right_phonenumber), toast(2));
        type(activity, R.id.et_login_user, "13913000012");
        getCode.performClick();
        assertEquals(activity.getString(R.string.picture_code_hint), toast(3));
        type(activity, R.id.picture_code, "x");
        getCode.performClick();
        // A picture code of "x" passes the form's own check and reaches the backend, whose refusal
        // text is shown as is.
        assertEquals("图形验证码错误", toast(4));

        // Paired by index with messages. At i = 0 the SMS code is empty while the password is
        // valid, which shows the code is checked first. Then come an empty password, "abc" with
        // three characters below the 4 to 12 range, and "abc_12" with a character that is neither
        // digit nor letter. Last is a valid pair with the terms box still unticked.
        String[] passwords = {"abc123", "", "abc", "abc_12", "abc123"};
        int[] messages = {R.string.please_input_verificode, R.string.please_input_pwd, R.string.please_ensure_4_12_pwd,
                R.string.password_numbers_letters, R.string.check};
        for (int i = 0; i < messages.length; i++) {
            type(activity, R.id.et_verification_code, i == 0 ? "" : "123456");
            type(activity, R.id.et_login_pwd, passwords[i]);
            activity.findViewById(R.id.bt_register).performClick();
            // The toast index starts at 5 because four messages came from the code button, and the
            // loop raises it from 5 to 9.
            assertEquals(activity.getString(messages[i]), toast(5 + i));
        }
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(true);
        activity.findViewById(R.id.bt_register).performClick();
        // With every field valid and the box ticked, "123456" reaches the backend, which rejects
        // it, and its text is the tenth message.
        assertEquals("短信验证码错误", toast(10));
    }
}
