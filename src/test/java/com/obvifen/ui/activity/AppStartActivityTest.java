/*
 * Robolectric tests of the launch screen AppStartActivity: the first-launch agreement dialog with
 * its two links, what accepting and declining start, and where a later launch leads by the login
 * state stored in PrefStore. Every test shares the one BackendStandIn and BaseApplication, so each
 * registers its own phone number. loggedIn writes the preferences an earlier login leaves behind,
 * and started reduces an intent to its target class name so routes compare as strings. The timing
 * tests drive the main looper with Looping.run and Looping.until to watch the delay before the app
 * moves on.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.service.FitPatchService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed screen qualifiers make layouts inflate the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartActivityTest {
    /**
     * One backend instance serves all tests, and accounts created in one test stay there.
     */
    private final BackendStandIn backend = BackendStandIn.shared();

    /** The stored state of an earlier login of a new stand-in account, its token valid until deadline. */
    static long loggedIn(BackendStandIn backend, String phone, long deadline) {
        BaseApplication app = BaseApplication.getInstance();
        long id = backend.createAccount(phone, "abc123");
        // Clearing the first-launch flag keeps the agreement dialog out of the way, and the token,
        // deadline, account id and login flag are the values the launch screen reads to choose its
        // route.
        PrefStore.setFirstLaunch(app, false);
        PrefStore.setAccountId(app, String.valueOf(id));
        PrefStore.setToken(app, backend.issueToken(id));
        // The deadline is in epoch milliseconds; a value in the past gives an expired login, as in
        // the test that expects the login screen.
        PrefStore.setTokenDeadline(app, deadline);
        PrefStore.setHasLogin(true, app);
        return id;
    }

    private static String started(Intent intent) {
        // A missing intent gives null rather than an exception, so assertNull and assertEquals
        // against a class name both read cleanly.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsTheAgreementThenTheWelcomePagesThenLogin() {
        // setup() runs create, start and resume, so the agreement dialog is already showing when
        // it returns.
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        ShadowActivity start = shadowOf(activity);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        TextView text = agreement.findViewById(R.id.tv_content);
        // The spans are taken in text order; the test needs at least two, the first opening the
        // agreement page with flag 13 and the second with flag 12.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        // getNextStartedActivity removes the intent from the queue, so the next call sees only the
        // second link's launch.
        Intent agreementText = start.getNextStartedActivity();
        assertEquals(UserAgreemetActivity.class.getName(), started(agreementText));
        assertEquals(13, agreementText.getIntExtra("flag", 0));
        links[1].onClick(text);
        assertEquals(12, start.getNextStartedActivity().getIntExtra("flag", 0));

        // Accepting sets BaseApplication.api, starts FitPatchService and opens WelcomeActivity;
        // services go to a queue separate from activities, so the order of these two checks does
        // not matter.
        agreement.findViewById(R.id.tv_sure).performClick();
        assertNotNull("sdkInit ran", BaseApplication.getInstance().api);
        assertEquals(FitPatchService.class.getName(), started(start.getNextStartedService()));
        Intent welcome = start.getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started(welcome));

        // The welcome intent is passed on so the page screen gets exactly the extras it was
        // started with.
        WelcomeActivity pages = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        ((ViewPager) pages.findViewById(R.id.vp_welcome)).setCurrentItem(2);
        pages.findViewById(R.id.bt_start).performClick();
        assertEquals(LoginActivity.class.getName(), started(shadowOf(pages).getNextStartedActivity()));
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        // The controller is kept so the screen can be paused, stopped and destroyed later.
        ActivityController<AppStartActivity> controller = Robolectric.buildActivity(AppStartActivity.class).setup();
        AppStartActivity activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull("no SDK without agreement", BaseApplication.getInstance().api);
        assertTrue("asked again next time", PrefStore.isFirstLaunch(activity));

        // the phone-state permission is asked of the app's screen; once destroyed, the app holds no screen
        BaseApplication.getInstance().requestPower();
        // The request is made through the current screen; request code 1 is the code this path
        // uses.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once the screen is destroyed, BaseApplication no longer holds an activity.
        controller.pause().stop().destroy();
        assertNull(BaseApplication.getInstance().getActivity());
    }

    @Test
    public void laterLaunchWithAValidLoginFetchesTheUserThenOpensMain() throws Exception {
        loggedIn(backend, "13800000121", System.currentTimeMillis() + 3600_000L);
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        final ShadowActivity start = shadowOf(activity);
        // peekNextStartedActivity leaves the intent in the queue, so the wait below can see it and
        // then take it.
        Looping.run(1500);
        assertNull("waits 2 s", start.peekNextStartedActivity());

        Looping.until(() -> start.peekNextStartedActivity() != null, 10_000);
        assertEquals(MainActivity.class.getName(), started(start.getNextStartedActivity()));
        // The profile fetched on this path is stored in BaseApplication, and the limit preference
        // reads 3 afterwards.
        assertEquals("13800000121", BaseApplication.getInstance().getUserModel().phone);
        assertEquals(3, PrefStore.getLimitUserNum(activity));
        assertNotNull("sdkInit ran", BaseApplication.getInstance().api);
        assertEquals(FitPatchService.class.getName(), started(start.getNextStartedService()));
    }

    @Test
    public void leavingWithinTheTwoSecondsOpensNothing() throws Exception {
        loggedIn(backend, "13800000123", System.currentTimeMillis() + 3600_000L);
        ActivityController<AppStartActivity> launch = Robolectric.buildActivity(AppStartActivity.class).setup();
        Looping.run(500);
        // Pausing and stopping after 0.5 s stands in for leaving the app before the 2 s delay runs
        // out.
        launch.pause().stop();   // Home: the stopped screen finishes itself
        assertTrue(launch.get().isFinishing());
        launch.destroy();
        // 0.5 s plus 2.5 s passes the 2 s point, so a timer still pending after destroy would have
        // started a screen by now.
        Looping.run(2500);
        assertNull(shadowOf(launch.get()).peekNextStartedActivity());
    }

    @Test
    public void expiredTokenOrNoLoginOpensLogin() throws Exception {
        // A deadline one second in the past makes the stored token expired.
        loggedIn(backend, "13800000122", System.currentTimeMillis() - 1000L);
        // The first launch fails on the expired token alone; before the second, the deadline is
        // valid again and only the login flag is cleared, so each condition on its own must lead
        // to LoginActivity.
        for (int launch = 0; launch < 2; launch++) {
            final ShadowActivity start = shadowOf(Robolectric.buildActivity(AppStartActivity.class).setup().get());
            Looping.until(() -> start.peekNextStartedActivity() != null, 10_000);
            assertEquals(LoginActivity.class.getName(), started(start.getNextStartedActivity()));
            // Neither path fetches the profile, so BaseApplication still holds no user.
            assertNull("no user fetched", BaseApplication.getInstance().getUserModel());
            PrefStore.setHasLogin(false, BaseApplication.getInstance());
            PrefStore.setTokenDeadline(BaseApplication.getInstance(), System.currentTimeMillis() + 3600_000L);
        }
    }
}
