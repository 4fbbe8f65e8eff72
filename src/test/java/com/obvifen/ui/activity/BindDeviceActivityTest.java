/*
 * Robolectric test of binding a patch from the home screen: with no patch bound, HomeFragment
 * shows its disconnected panel, its connect button opens BindDeviceActivity, the scanned patch
 * appears as one list row, and tapping the row stores the patch's address and name in PrefStore,
 * closes the screen and connects over BleManager. PatchSession.reset runs before and after so
 * patch and Bluetooth state from one test cannot leak into the next.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.utils.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BindDeviceActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    @Test
    public void homeWithoutAPatchOffersBindingAndATapOnTheScannedPatchBindsAndConnectsIt() throws Exception {
        // Puts one patch in range with this address and serial; it is the only device the scan can
        // find.
        PatchStandIn patch = PatchSession.attach("C0:FF:EE:16:01:01", "FP1600000101");
        BaseApplication app = BaseApplication.getInstance();
        // The permissions are granted on the application before MainActivity starts, so the
        // screens find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = PatchSession.launchMain(backend, "13916000101", false);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        assertEquals(View.VISIBLE, home.ll_disconnect.getVisibility());
        assertEquals(main.getString(R.string.no_device_connected), home.tv_ble_name.getText().toString());

        home.getView().findViewById(R.id.bt_connect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BindDeviceActivity.class.getName(), next.getComponent().getClassName());
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class, next).setup().get();
        ListView list = bind.findViewById(R.id.lv_device);
        // Exactly one row shows, because only the attached patch is in range.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the patch name in text1 and includes the serial in text2.
        assertEquals(patch.name, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().contains(patch.serial));

        shadowOf(list).performItemClick(0);
        // The tap alone finishes the bind screen and saves the address and name; the connection
        // follows asynchronously.
        assertTrue(bind.isFinishing());
        assertEquals(patch.address, PrefStore.getBleAddress(app));
        assertEquals(patch.name, PrefStore.getBleName(app));
        Looping.until(() -> BleManager.getInstance().isConnected(), 10_000);
        // the scan stopped after its 3 s, so a new scan may start
        Looping.run(3_500);
        // scanning is a public flag on the manager; false means the scan has ended.
        assertFalse(BleManager.getInstance().scanning);
    }
}
