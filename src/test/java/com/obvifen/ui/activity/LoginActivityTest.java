/*
 * Robolectric tests for the login screen, plus the static helpers that the other activity tests
 * import. type fills a field and logIn fills the form and presses Log in, while nextScreen and
 * toast wait up to ten seconds for asynchronous results. One test checks what a first login stores
 * and where it leads. The other walks through the refusals in order, from local checks through no
 * network and server errors, and ends with a named user, who goes to the main screen.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.utils.PrefStore;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    /**
     * setText replaces the whole value in one change instead of sending key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types phone and password, sets the agreement box and presses Log in. */
    static void logIn(LoginActivity activity, String phone, String password, boolean agreed) {
        type(activity, R.id.et_login_user, phone);
        type(activity, R.id.et_login_pwd, password);
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(agreed);
        activity.findViewById(R.id.bt_login).performClick();
    }

    /**
     * Peeking lets the wait avoid consuming the intent; taking it afterwards means the next call
     * sees only a later start.
     */
    static Intent nextScreen(Activity activity) throws Exception {
        Looping.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the toast number count and returns its text. */
    static String toast(int count) throws Exception {
        // The count runs across the whole test, and the wait is for at least count toasts. If a
        // later toast has already arrived, that later toast's text is the one returned.
        Looping.until(() -> ShadowToast.shownToastCount() >= count, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInStoresTheLoginAndOpensTheProfileFormForANewUser() throws Exception {
        // A lifetime of 7200 seconds gives a stored deadline two hours after the login.
        backend.setTokenLifetime(7200);
        long id = backend.createAccount("13913000001", "abc123");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        long before = System.currentTimeMillis();

        logIn(activity, "13913000001", "abc123", true);

        Intent next = nextScreen(activity);
        assertEquals(UserMessageActivity.class.getName(), next.getComponent().getClassName());
        // A userFlag of 2 asks the profile form for its first-time mode.
        assertEquals("2", next.getStringExtra("userFlag"));
        assertEquals(String.valueOf(id), PrefStore.getAccountId(activity));
        assertFalse(PrefStore.getToken(activity).isEmpty());
        // With 7200 seconds, the deadline must lie 7,200,000 ms after the time taken before the
        // login, plus up to one minute for the test's own run.
        long lifetime = PrefStore.getTokenDeadline(activity) - before;
        assertTrue(lifetime >= 7200000 && lifetime < 7200000 + 60000);
        assertTrue(PrefStore.getHasLogin(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachMistakeGetsItsMessageAndANamedUserGoesToMain() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(activity, "", "abc123", true);
        assertEquals(activity.getString(R.string.phonenumber_hint), toast(1));
        logIn(activity, "13913000002", "", true);
        assertEquals(activity.getString(R.string.password_little_title), toast(2));
        logIn(activity, "13913000002", "abc123", false);
        assertEquals(activity.getString(R.string.check), toast(3));

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the screen refuses before sending any request. The real network
        // info is put back afterwards so the later logins reach the backend.
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn(activity, "13913000002", "abc123", true);
        assertEquals(activity.getString(R.string.neterror_check_appversion_fail), toast(4));
        shadowOf(cm).setActiveNetworkInfo(online);

        // the server's message, not its {errorCode, message} body
        long id = backend.createAccount("13913000002", "abc123");
        logIn(activity, "13913000002", "abc999", true);
        assertEquals("用户名或密码错误", toast(5));
        assertFalse(PrefStore.getHasLogin(activity));
        backend.setTokenLifetime(0);   // the profile can't be read after the login: the screen says why
        try {
            logIn(activity, "13913000002", "abc123", true);
            assertEquals("401", toast(6));
        } finally {
            backend.setTokenLifetime(7200);
        }

        // Saves a full name directly through the backend's API with a freshly issued token. Once a
        // name is on record, the next login opens the main screen instead of the profile form. The
        // response is closed only to free the connection.
        Request name = new Request.Builder().url(backend.getUrl() + "/api/account/saveJson?id=" + id)
                .header("token", backend.issueToken(id))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"fullName\":\"张三\"}")).build();
        new OkHttpClient().newCall(name).execute().close();
        logIn(activity, "13913000002", "abc123", true);
        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }
}
