/*
 * Robolectric tests for the main screen, opened the way a later launch with a valid login opens
 * it. FitPatchService is bound, AppStartActivity runs until it has started its next screen and
 * stored the app version, and MainActivity is then built from that intent. The tests check tab
 * switching, the back key, the alarm flags and heart-rate limits loaded into BaseApplication, the
 * location and log uploads, and whether the update dialog is offered for the backend's version.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final BaseApplication app = BaseApplication.getInstance();

    /** Main as a later launch with a valid login opens it: AppStart fetched the user and the app version. */
    private MainActivity launchMain() throws Exception {
        // binding hands Main the service's own binder, as Android does
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        final ShadowActivity start = shadowOf(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        // Waits for both conditions, so Main is created only after the version has been stored.
        Looping.until(() -> start.peekNextStartedActivity() != null && !PrefStore.getVersion(app).isEmpty(), 10_000);
        return Robolectric.buildActivity(MainActivity.class, start.getNextStartedActivity()).setup().get();
    }

    /**
     * Dismissed dialogs and dialogs without a title view are skipped, so only an update dialog
     * still on screen that names the version counts.
     */
    private static boolean updateDialogShown(String version) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.tv_title);
            if (dialog.isShowing() && title != null && title.getText().toString().contains(version)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainShellSwitchesTabsFetchesAlarmsUploadsLocationAndLogsAndOffersTheUpdate() throws Exception {
        final long id = AppStartActivityTest.loggedIn(backend, "13800000125", System.currentTimeMillis() + 3600_000L);
        backend.setAlarmSetting(id, "{\"tac\":true,\"ireg\":true,\"mis\":true,\"heartRateLimitMax\":120,\"heartRateLimitMin\":50}");
        backend.setAppVersion(19, "2.7.5", "新版本", false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity main = launchMain();

        assertTrue(updateDialogShown("2.7.5"));
        main.findViewById(R.id.navigation_report).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        main.findViewById(R.id.navigation_mine).performClick();
        assertEquals(3, main.viewPager.getCurrentItem());
        // The back key produces the exit toast, which is checked at once.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());

        Looping.until(() -> app.getAlarmState() != null, 10_000);
        // The stored setting turns on three of the seven flags, at indexes 0, 2 and 6, and the
        // limits come directly from heartRateLimitMax and heartRateLimitMin.
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, true}, app.getAlarmState());
        assertEquals(120, app.getHeartRateMax());
        assertEquals(50, app.getHeartRateMin());
        Looping.until(() -> backend.getLocation(id) != null, 10_000);
        assertTrue(backend.getLocation(id), backend.getLocation(id).contains("31.23"));
        // The log upload gets a longer wait. The uploaded list must hold an entry made of the
        // account id followed by ServiceConnected.
        Looping.until(() -> backend.getLogFiles().toString().contains(id + ",ServiceConnected"), 20_000);
    }

    @Test
    public void tabsStayWhileLockedAndNoStoredSettingsGiveTheDefaults() throws Exception {
        AppStartActivityTest.loggedIn(backend, "13800000126", System.currentTimeMillis() + 3600_000L);
        backend.setAppVersion(18, "2.7.4", "", false);
        MainActivity main = launchMain();
        assertFalse("installed version: no update offered", updateDialogShown("2.7.4"));

        // While the app is locked, a tab tap is ignored: the pager stays on the first page and
        // Home stays selected.
        app.setLock(true);
        main.findViewById(R.id.navigation_mine).performClick();
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(R.id.navigation_home, main.navigation.getSelectedItemId());

        Looping.until(() -> app.getAlarmState() != null, 10_000);
        // No alarm setting was stored for this account, so all seven flags are false and the
        // limits fall back to 100 and 60.
        assertArrayEquals(new boolean[7], app.getAlarmState());
        assertEquals(100, app.getHeartRateMax());
        assertEquals(60, app.getHeartRateMin());
    }
}
