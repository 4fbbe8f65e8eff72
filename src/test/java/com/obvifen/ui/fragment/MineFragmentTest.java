package com.obvifen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.model.UserModel;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.activity.*;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.ImageFileUtil;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineFragmentTest {

    /**
     * Returns the oldest started-activity intent Robolectric has not yet handed out, or null if
     * there is none, so each tap must consume the intent it caused before the next tap is checked.
     */
    private static Intent tap(MainActivity main, int row) {
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void minePageShowsTheProfileAndEachRowOpensItsScreen() throws Exception {
        long id = SignIn.newAccount("13800140001", "张三");
        BackendStandIn backend = BackendStandIn.shared();
        // An expiry set well ahead makes the page show the vip badge and, after the service_period
        // label, only the date part, as the assertions below expect.
        backend.setExpirationTime(id, "2099-01-01 00:00:00");
        backend.addServiceCard(id, "{\"authCode\":\"A1\",\"type\":\"1\",\"limitUserNum\":3}", "[]");
        // A blank 120 by 120 image is uploaded as the avatar, so the head image later loads it and
        // is shown through the rounded displayer, which the wait checks.
        byte[] png = ImageFileUtil.toPngBytes(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888), true);
        BaseApplication app = BaseApplication.getInstance();
        SignIn.answer(cb -> new UserService(app).uploadImage(png, cb));
        PrefStore.setShopUrl(backend.getUrl() + "/shop");   // as AppStart stores it
        // The activity binds FitPatchService when it starts; this hands that bind the binder of a
        // service instance Robolectric created and started.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();   // the permission request
        main.findViewById(R.id.navigation_mine).performClick();

        // Waits for both the row that depends on account data and the asynchronously loaded
        // rounded avatar, for up to ten seconds.
        Looping.until(() -> main.findViewById(R.id.ll_share_service).getVisibility() == View.VISIBLE
                && ((ImageView) main.findViewById(R.id.iv_head)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable, 10000);
        assertEquals("张三", ((TextView) main.findViewById(R.id.username_msg)).getText().toString());
        assertEquals(main.getString(R.string.service_period) + "2099-01-01",
                ((TextView) main.findViewById(R.id.expiration_time_msg)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_img).getVisibility());

        Intent profile = tap(main, R.id.user_msg_layout);
        // Class name, userFlag and model name are joined into one string, so a single assertion
        // reports all three on failure.
        assertEquals(UserMessageActivity.class.getName() + " 1 张三", profile.getComponent().getClassName() + " "
                + profile.getStringExtra("userFlag") + " " + ((UserModel) profile.getSerializableExtra("userModel")).fullName);
        Intent feedback = tap(main, R.id.ll_feedback);
        // The feedback screen's extra key is "UserModel" with a capital U, unlike the profile's
        // "userModel".
        assertEquals("13800140001", ((UserModel) feedback.getSerializableExtra("UserModel")).phone);
        // Each pair is a row id and the activity class its tap must start.
        Object[][] rows = {{R.id.ll_fitpatch_bind, BindDeviceActivity.class}, {R.id.ll_wifi_setting, WifiSetting1Activity.class},
                {R.id.ll_ble_upload, BleUploadActivity.class}, {R.id.ll_warning, AlarmSettingActivity.class},
                {R.id.ll_share_service, ShareServiceActivity.class}, {R.id.ll_mall, ShopActivity.class},
                {R.id.ll_tutorial, TutorialsActivity.class}, {R.id.ll_about_us, AboutOurActivity.class}};
        for (Object[] row : rows) {
            assertEquals(((Class<?>) row[1]).getName(), tap(main, (Integer) row[0]).getComponent().getClassName());
        }
        // The clear only finishes after the page's loading delay, so the toast is polled for up to
        // six seconds.
        main.findViewById(R.id.ll_clear).performClick();
        Looping.until(() -> main.getString(R.string.clear_cache_finished).equals(ShadowToast.getTextOfLatestToast()), 6000);

        // With no active network, the rows that need one start nothing; four of them share one
        // toast message and feedback has its own.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int row : new int[]{R.id.ll_warning, R.id.ll_share_service, R.id.ll_mall, R.id.ll_tutorial}) {
            assertEquals(null, tap(main, row));
            assertEquals(main.getString(R.string.neterror_check_appversion_fail), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, tap(main, R.id.ll_feedback));
        assertEquals(main.getString(R.string.net_connect_error), ShadowToast.getTextOfLatestToast());

        // Confirming the logout dialog must open the login screen and clear the stored signed-in
        // flag.
        main.findViewById(R.id.logout_btn).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrefStore.getHasLogin(main));
    }

    @Test
    public void clearingTheCacheAndLeavingTheScreenAtOnceDoesNotCrash() throws Exception {
        SignIn.newAccount("13800140002", null);
        BaseApplication app = BaseApplication.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        // The controller is kept so the activity can be paused, stopped and destroyed on demand.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.navigation_mine).performClick();
        Looping.run(300);
        Throwable[] crash = new Throwable[1];
        // An exception thrown on another thread would not fail this test by itself, so the default
        // handler is swapped for one that records it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            screen.get().findViewById(R.id.ll_clear).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The activity is destroyed while the loading dialog from the clear is still up,
            // before the delayed work has run.
            screen.pause().stop().destroy();
            // the page keeps its loading dialog up for three seconds, then posts its toast
            Looping.until(() -> !loading.isShowing(), 20_000);
            // The sleep and looper run give the toast posted after the dialog closes time to run
            // against the destroyed activity.
            Thread.sleep(500);
            Looping.run(300);
        } finally {
            // Restored in finally, so later tests keep the original handler even if a wait above
            // times out.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }
}
