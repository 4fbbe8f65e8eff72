package com.obvifen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.command.EcgCommands;
import com.obvifen.sdk.ble.command.system.WorkModeCommand;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFragmentTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    /**
     * Running the reset before and after each test means a test that failed midway still leaves a
     * cleared session for the next one.
     */
    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Tapping the device area connects the patch, its info is stored locally and on the backend, a
     * low level raises the banner, and after a link loss the app reconnects without another tap.
     */
    @Test
    public void theBoundPatchIsConnectedReadAndStoredWarnsOfLowBatteryAndReconnectsAfterALinkLoss() throws Exception {
        // the patch bound, Bluetooth on, but the patch not in range yet
        PatchSession.bluetoothOn();
        PrefStore.setBleName(BaseApplication.getInstance(), "FitPatch-0201");
        PrefStore.setBleAddress(BaseApplication.getInstance(), "C0:FF:EE:16:02:01");
        MainActivity main = PatchSession.launchMain(backend, "13916000201", false);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        String notConnected = main.getString(R.string.no_device_connected);
        assertEquals(View.VISIBLE, home.ll_device.getVisibility());
        assertEquals(notConnected, text(home.tv_ble_name));

        PatchStandIn patch = PatchSession.attach("C0:FF:EE:16:02:01", "FP1600000201");
        patch.setBattery(15);
        home.ll_device.performClick();
        DBFitPatch row = PatchSession.awaitInfo(patch);
        assertEquals("FP1600000201", row.serialNumber);
        assertEquals("FitPatch V1.1", row.model);
        assertEquals("1.0.0", row.firmwareVersion);
        assertEquals(125, row.ecgSampeRate);
        assertEquals(4, row.ecgResolution);
        assertEquals(1, row.ecgFilterStrength);
        // The backend copy is written asynchronously after the local row, so it is polled for up
        // to five seconds instead of read at once.
        Looping.until(() -> backend.getFitpatch(patch.address) != null, 5_000);
        assertTrue(backend.getFitpatch(patch.address).contains("FP1600000201"));
        assertEquals(View.VISIBLE, home.iv_power.getVisibility());
        assertEquals(patch.name, text(home.tv_ble_name));
        Looping.until(() -> main.getString(R.string.power_low_please_charge).equals(text(home.tv_autoscroll)), 5_000);

        // After the loss the label first falls back to the not-connected text; the 15-second
        // allowance on the next wait covers the app's own reconnect.
        patch.disconnect();
        Looping.until(() -> notConnected.equals(text(home.tv_ble_name)), 5_000);
        Looping.until(() -> "FP1600000201".equals(text(home.tv_ble_name)), 15_000);
        // Checks the BLE manager's link state as well, not just the label.
        assertTrue(BleManager.getInstance().isConnected());
    }

    /**
     * A patch still recording offline when it is found makes the device tap show the power-off
     * dialog, and confirming it switches the patch off and clears the running flag.
     */
    @Test
    public void aPatchFoundRecordingOfflineIsPoweredOffFromHome() throws Exception {
        // Attached and bound before launch, so the app knows the patch from the start.
        PatchStandIn patch = PatchSession.attach("C0:FF:EE:16:06:01", "FP1600000601");
        PatchSession.bind(patch);
        MainActivity main = PatchSession.launchMain(backend, "13916000601", false);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        home.ll_device.performClick();
        PatchSession.awaitInfo(patch);
        // a holter recording started earlier runs on the patch
        BleDevice link = BleManager.getInstance().device;
        link.enqueueCommand(new WorkModeCommand(new byte[]{2}), null);
        link.enqueueCommand(new EcgCommands.PowerCommand(new byte[]{1}, 7), null);
        Looping.until(() -> patch.getRecordedPoints() > 0, 5_000);
        patch.disconnect();
        Looping.until(() -> !BleManager.getInstance().isConnected(), 5_000);

        // With the link down, this tap reconnects; the app then finds the recording and asks
        // whether to power the patch off.
        home.ll_device.performClick();
        Dialog shown = PatchSession.awaitDialog(R.id.remind_content_msg, main.getString(R.string.dialog_close_offline_content));
        assertTrue(home.offlineTestRunning);
        TextView powerOff = shown.findViewById(R.id.bt_continue);
        assertEquals(main.getString(R.string.close_ble), text(powerOff));
        powerOff.performClick();
        Looping.until(() -> !patch.isPoweredOn(), 5_000);
        Looping.until(() -> main.getString(R.string.no_device_connected).equals(text(home.tv_ble_name)), 5_000);
        assertFalse(home.offlineTestRunning);
    }

    /** A tab tapped, and the pager's jump ended as the next frames would end it (Robolectric draws none). */
    private static void tab(MainActivity main, int item) throws Exception {
        // The click only posts the page change; the looper run lets it start before the scroll is
        // finished by hand.
        main.findViewById(item).performClick();
        Looping.run(1000);
        main.viewPager.computeScroll();   // the scroll's last step
        main.viewPager.computeScroll();   // its end: the pages out of reach go
        // Lets the work posted by the scroll's end run, which is when a page outside the pager's
        // reach loses its view.
        Looping.run(300);
    }

    @Test
    public void homeKeepsOneSetOfReceiversWhenThePagerMakesItsViewAgain() throws Exception {
        MainActivity main = PatchSession.launchMain(backend, "13916000202", false);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        // Two round trips destroy and recreate the view twice, so receivers registered again on
        // each new view would show as more than one.
        for (int i = 0; i < 2; i++) {
            tab(main, R.id.navigation_mine);
            // A null view proves the pager really destroyed Home's view while the other tab was
            // showing.
            assertNull(home.getView());
            tab(main, R.id.navigation_home);
        }
        // Only FitPatchBroadcastReceiver instances are counted among the app's receivers for the
        // battery action.
        Intent battery = new Intent(HomeFragment.FitPatchBroadcastReceiver.ACTION_BLE_BATTERY);
        assertEquals(1, shadowOf(BaseApplication.getInstance()).getReceiversForIntent(battery).stream()
                .filter(r -> r instanceof HomeFragment.FitPatchBroadcastReceiver).count());
        // Every receiver for the connectivity action is counted here, so exactly one may exist in
        // the whole app.
        assertEquals(1, shadowOf(BaseApplication.getInstance()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // the receiver kept draws on the view made again
        BaseApplication.getInstance().sendBroadcast(battery.putExtra(HomeFragment.FitPatchBroadcastReceiver.BROADCAST_DATA, 5));
        Looping.until(() -> main.getString(R.string.power_low_please_charge).equals(text(home.tv_autoscroll)), 5_000);
    }
}
