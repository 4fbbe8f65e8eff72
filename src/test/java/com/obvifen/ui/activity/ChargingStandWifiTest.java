/*
 * Robolectric tests of the charging stand's Wi-Fi setup screens and of UploadOfflineDataActivity,
 * the hub that opens them, run against ChargingStandStandIn and the shared backend. signedIn
 * creates an account, sets the stand version the backend reports, switches Bluetooth and GPS on
 * and may put a stand in range. step1 waits until WifiSetting1 knows that version; Next then goes
 * straight to step 3 in Bluetooth mode for a version-2 stand, or through WifiSetting2's
 * access-point step for version 1. The stand, the static BleManager instance, the AppGlobals found
 * flags and the dialog library's static progress dialog all outlive a test, so reset clears them
 * before and after each one.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fingerth.supdialogutils.b_2;
import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.ble.BleManager;
import com.obvifen.common.AppGlobals;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ChargingStandStandIn;
import com.obvifen.scan.BleScanThread;
import com.obvifen.scan.WifiListInfoThread;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

/** The charging stand's Wi-Fi setup (WifiSetting1/2/3) and the offline-data hub, with the stand-in stand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChargingStandWifiTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final BaseApplication app = BaseApplication.getInstance();
    /**
     * Null until a test attaches a stand; reset stops it.
     */
    private ChargingStandStandIn stand;

    /** The stand's BleManager and the loading dialog outlive a test in one sandbox. */
    @Before
    @After
    public void reset() throws Exception {
        if (stand != null) {
            stand.stop();
        }
        // The singleton is reached through reflection; it is disconnected and nulled so the next
        // getInstance builds a new one.
        Field f = BleManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((BleManager) f.get(null)).disconnect();
            f.set(null, null);
        }
        // These flags are set by the scans, so they must start false for the next test's scan to
        // be observed.
        AppGlobals.standBleFound = false;
        AppGlobals.standApFound = false;
        // Null leaves the backend reporting no stand version.
        backend.setRechargeStandVersion(null);
        // the loading dialog of an earlier test's screen
        Field dialog = b_2.class.getDeclaredField("progressDialog");
        dialog.setAccessible(true);
        // Setting it to null lets the next screen create its own dialog.
        dialog.set(null, null);
    }

    /** Signed in, the backend giving this stand version, Bluetooth and GPS on; a stand in range when attach. */
    private void signedIn(String phone, String version, boolean attach) throws Exception {
        SignIn.newAccount(phone, null);
        backend.setRechargeStandVersion(version);
        PatchSession.bluetoothOn();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (attach) {
            // The version digit ends the address, so version "2" gives C0:FF:EE:20:00:02.
            stand = ChargingStandStandIn.attach("C0:FF:EE:20:00:0" + version);
        }
    }

    /** WifiSetting1 once the backend has told the stand's version. */
    private static WifiSetting1Activity step1() throws Exception {
        WifiSetting1Activity ws1 = Robolectric.buildActivity(WifiSetting1Activity.class).setup().get();
        // The new_wifi_set view becomes invisible once the version is known; in the offline test
        // it stays visible because the backend is never asked.
        Looping.until(() -> ws1.findViewById(R.id.new_wifi_set).getVisibility() == View.INVISIBLE, 5_000);
        return ws1;
    }

    /** The screen of that class started (other intents, such as permission requests, skipped). */
    private static Intent started(Activity from, Class<?> expected, long ms) throws Exception {
        // A one-element array lets the lambda hand back the match.
        Intent[] found = {null};
        Looping.until(() -> {
            // Drains the started-activity queue until a match turns up, skipping intents without a
            // component and screens of other classes; skipped intents are gone from the queue
            // afterwards.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /** Whether it has started no screen since last asked. */
    private static boolean startedNone(Activity from) {
        // Consumes the queue too, so a second call only sees screens started after the first.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return false;
            }
        }
        return true;
    }

    /** Step 1's Next with a version-2 stand: found, connected and greeted; step 3 in its Bluetooth mode. */
    private static WifiSetting3Activity bluetoothStep3() throws Exception {
        WifiSetting1Activity ws1 = step1();
        ws1.findViewById(R.id.tv_right).performClick();
        // Up to 15 s covers the scan, the connection and the handshake before step 3 opens.
        Intent next = started(ws1, WifiSetting3Activity.class, 15_000);
        // Extra new_wifi_set equal to 1 is how step 3 is told to work over Bluetooth.
        assertEquals(1, next.getIntExtra("new_wifi_set", 0));
        return Robolectric.buildActivity(WifiSetting3Activity.class, next).setup().get();
    }

    private static void toast(String expected, long ms) throws Exception {
        // Only the latest toast counts, so an earlier toast with the same text is not enough on
        // its own.
        Looping.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()), ms);
    }

    /** Save tapped with these entries; waits for the toast expected. */
    private static void save(WifiSetting3Activity ws3, String ssid, String key, String expected) throws Exception {
        // Clearing the toasts first matters because several saves expect the same message twice,
        // and an old toast would end the wait at once.
        ShadowToast.reset();
        ((EditText) ws3.findViewById(R.id.wifi_name)).setText(ssid);
        ((EditText) ws3.findViewById(R.id.wifi_password)).setText(key);
        ws3.findViewById(R.id.save_btn).performClick();
        toast(expected, 20_000);
    }

    /** A frame from the stand, as the app's Bluetooth callback gets it. */
    private static void fromStand(byte[] frame) {
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // copyOf pads the frame with zeros to 20 bytes, so a 10-byte frame arrives with 10
        // trailing zeros.
        notify.setValue(Arrays.copyOf(frame, 20));
        ((BluetoothGattCallback) ReflectionHelpers.getField(BleManager.getInstance(), "gattCallback")).onCharacteristicChanged(null, notify);
    }

    /** The list of networks the arrow's popup shows. */
    private ListView popup() {
        // The network list is the content view of the latest popup window the app opened.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void uploadHubChecksLocationThenOpensTheWifiSetupOrTheAlreadySetPage() throws Exception {
        UploadOfflineDataActivity hub = Robolectric.buildActivity(UploadOfflineDataActivity.class).setup().get();
        hub.findViewById(R.id.bt_set).performClick();
        // Without a location permission Next starts no screen and shows the location tips dialog
        // instead.
        assertTrue(startedNone(hub));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(hub.getString(R.string.location_permission_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        hub.findViewById(R.id.bt_set).performClick();
        started(hub, WifiSetting1Activity.class, 0);
        hub.findViewById(R.id.tv_set).performClick();
        // tv_set opens the success page directly, without the setup steps.
        started(hub, WifiSettingSuccessActivity.class, 0);
    }

    @Test
    public void aVersion2StandIsSetUpOverBluetoothWithANetworkFromItsOwnList() throws Exception {
        signedIn("13820000201", "2", true);
        WifiSetting3Activity ws3 = bluetoothStep3();
        // a list that stops after the first of its two packets fails, and is not mixed into the next one
        stand.setAnswering(false);
        ws3.findViewById(R.id.iv_arrow).performClick();
        Looping.run(200);
        // The stand is silent, so this hand-built frame, delivered through the app's callback, is
        // the only packet of the list that arrives.
        fromStand(new byte[]{(byte) 0xff, 0, 2, 0x12, 'G', 'h', 'o', 's', 't', 0});
        toast("WiFi列表刷新失败，请重试", 7_000);
        stand.setAnswering(true);
        ws3.findViewById(R.id.iv_arrow).performClick();
        toast("WiFi列表刷新成功", 5_000);
        ListView list = popup();
        assertEquals(2, list.getAdapter().getCount());
        // Picking the second network fills the name field with it.
        shadowOf(list).performItemClick(1);
        assertEquals("Office", ((EditText) ws3.findViewById(R.id.wifi_name)).getText().toString());

        save(ws3, "Office", "office2024", "充电座WiFi设置成功");
        started(ws3, WifiSettingSuccessActivity.class, 1_000);
        // A successful save opens the success page and closes step 3.
        assertTrue(ws3.isFinishing());
        assertEquals("Office", stand.getSsid());
        assertEquals("office2024", stand.getKey());
        // Besides the network and key, the stand receives the app's stream address and port 80.
        assertEquals(BasicService.BASEURL_Stream1, stand.getDomain());
        assertEquals(80, stand.getPort());
        // The Bluetooth link to the stand is closed once the settings are saved.
        assertFalse(BleManager.getInstance().connected);
    }

    @Test
    public void eachStandErrorCodeAndEachEntryMistakeShowsItsMessage() throws Exception {
        signedIn("13820000202", "2", true);
        WifiSetting3Activity ws3 = bluetoothStep3();
        save(ws3, "", "office2024", "请填写WiFi名称");
        save(ws3, "Office", "", "请填写WiFi密码");
        // "office" has 6 characters, fewer than the 8 required, so it is refused before anything
        // is sent.
        save(ws3, "Office", "office", "密码不能少于8位");
        // a wrong value answers the settings with its code
        save(ws3, "Office", "office2025", "密码错误，请重试");
        save(ws3, "Cafe", "office2024", "搜索不到目标WiFi");
        // a failed connection test answers with its code
        String[] messages = {"硬件错误", "密码错误，请重试", "搜索不到目标WiFi", "不能获取ip", "连接服务器失败", "连接后台失败"};
        for (int code = 1; code <= 6; code++) {
            stand.setConnectionTestError(code);
            save(ws3, "Office", "office2024", messages[code - 1]);
        }
        // None of these failures closes step 3, so the same screen serves every retry.
        assertFalse(ws3.isFinishing());

        // a stand gone silent: the settings time out after an earlier answer too, and so does the list
        stand.setAnswering(false);
        save(ws3, "Office", "office2024", "设置超时");
        ws3.findViewById(R.id.iv_arrow).performClick();
        toast("WiFi列表刷新失败，请重试", 7_000);
    }

    @Test
    public void step1ChecksNetworkBluetoothAndTheStandsAnswers() throws Exception {
        signedIn("13820000203", "2", false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is kept so it can be restored; null makes the phone look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WifiSetting1Activity offline = Robolectric.buildActivity(WifiSetting1Activity.class).setup().get();
        assertEquals(app.getString(R.string.neterror_check_appversion_fail), ShadowToast.getTextOfLatestToast());
        // An offline launch shows the version-check error and finishes at once.
        assertTrue(offline.isFinishing());
        Looping.run(500);   // nor asked the backend
        assertEquals(View.VISIBLE, offline.findViewById(R.id.new_wifi_set).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        // no stand in range
        WifiSetting1Activity ws1 = step1();
        // No stand is attached yet, so the scan finds nothing.
        ws1.findViewById(R.id.tv_right).performClick();
        toast("未扫描到设备，请检查设备是否开启", 5_000);
        // a stand that does not answer the handshake
        stand = ChargingStandStandIn.attach("C0:FF:EE:20:00:03");
        stand.setAnswering(false);
        ws1.findViewById(R.id.tv_right).performClick();
        toast("握手失败", 5_000);
        assertTrue(startedNone(ws1));

        // Bluetooth off: asked to switch it on; the manual Bluetooth choice (version unknown) says so
        backend.setRechargeStandVersion(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WifiSetting1Activity off = Robolectric.buildActivity(WifiSetting1Activity.class).setup().get();
        // With Bluetooth off, the screen asks for it to be switched on at creation, through a
        // start for result.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", shadowOf(off).getNextStartedActivityForResult().intent.getAction());
        off.findViewById(R.id.tv_right).performClick();   // Next before the version is told: the wait ends with its answer
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closes once the backend has answered about the version.
        Looping.until(() -> !loading.isShowing(), 5_000);
        Looping.run(1_000);
        // With no version reported, this is the manual Bluetooth choice, and with Bluetooth off it
        // only shows a toast.
        off.findViewById(R.id.new_wifi_set).performClick();
        assertEquals("请打开手机蓝牙", ShadowToast.getTextOfLatestToast());

        // GPS off closes step 3
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WifiSetting3Activity ws3 = Robolectric.buildActivity(WifiSetting3Activity.class).setup().get();
        assertEquals("打开GPS之后，可正常使用此功能", ShadowToast.getTextOfLatestToast());
        // With GPS off, step 3 shows the GPS message and finishes while being created.
        assertTrue(ws3.isFinishing());
    }

    @Test
    public void withBluetoothOffAVersion2StandIsNotFound() throws Exception {
        signedIn("13820000205", "2", true);
        // off, and the phone's Bluetooth scanning (BLE scans with Bluetooth off) off too
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        WifiSetting1Activity ws1 = step1();
        ws1.findViewById(R.id.tv_right).performClick();
        toast("未扫描到设备，请检查设备是否开启", 5_000);
        // The stand is never found, so no screen follows the failed search.
        assertTrue(startedNone(ws1));
    }

    @Test
    public void theScanThreadsEndWhenTheirScanEnds() throws Exception {
        signedIn("13820000206", "1", true);
        stand.joinAccessPoint();
        WifiListInfoThread wifiScan = new WifiListInfoThread(app);
        // The two scan threads run directly, outside any screen, so only their own stop conditions
        // can end them.
        Thread wifi = new Thread(wifiScan), ble = new Thread(new BleScanThread());
        wifi.start();
        ble.start();
        // the stand's access point is in the phone's list: found, then stopped as WifiSetting1 does
        Looping.until(() -> AppGlobals.standApFound, 5_000);
        // Only the Wi-Fi scan is stopped by hand; the Bluetooth scan has to end on its own.
        wifiScan.stop();
        Looping.run(10_500);   // the BLE scan's period
        // join waits at most 1 s for each thread, and the isAlive checks prove both have ended.
        wifi.join(1_000);
        ble.join(1_000);
        assertFalse(wifi.isAlive());
        assertFalse(ble.isAlive());
    }

    @Test
    public void aVersion1StandTakesTheSettingsThroughItsAccessPoint() throws Exception {
        signedIn("13820000204", "1", true);
        WifiSetting1Activity ws1 = step1();
        ws1.findViewById(R.id.tv_right).performClick();
        WifiSetting2Activity ws2 = Robolectric.buildActivity(WifiSetting2Activity.class,
                started(ws1, WifiSetting2Activity.class, 0)).setup().get();
        ws2.findViewById(R.id.tv_right).performClick();
        // The access point is not joined yet, so Next on step 2 fails with the setup-failure
        // toast.
        assertEquals(app.getString(R.string.wifi_set_fail), ShadowToast.getTextOfLatestToast());
        ws2.findViewById(R.id.set_wifi_btn).performClick();
        // The button opens the system Wi-Fi settings, where the user would join the stand's
        // network.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(ws2).getNextStartedActivity().getAction());
        stand.joinAccessPoint();
        ws2.findViewById(R.id.tv_right).performClick();
        // With the access point joined, Next moves on to step 3.
        Intent step3 = started(ws2, WifiSetting3Activity.class, 0);

        WifiSetting3Activity ws3 = Robolectric.buildActivity(WifiSetting3Activity.class, step3).setup().get();
        ws3.findViewById(R.id.iv_arrow).performClick();
        ListView list = popup();
        assertEquals(2, list.getAdapter().getCount());
        // The first entry of the stand's two-network list is Home-2.4G.
        assertEquals("Home-2.4G", list.getAdapter().getItem(0));
        save(ws3, "Home-2.4G", "home12345", app.getString(R.string.wifi_set_ok));
        started(ws3, WifiSettingSuccessActivity.class, 1_000);
        assertEquals("Home-2.4G", stand.getSsid());
        assertEquals("home12345", stand.getKey());
        assertEquals(BasicService.BASEURL_Stream1, stand.getDomain());

        // A second step 3 reuses the same intent against a stand that is already set up.
        WifiSetting3Activity again = Robolectric.buildActivity(WifiSetting3Activity.class, step3).setup().get();
        save(again, "Home-2.4G", "home54321", app.getString(R.string.wifi_set_error));
        assertTrue(again.isFinishing());
        // That save reports an error and closes the screen, yet the stand still holds the new key.
        assertEquals("home54321", stand.getKey());
    }
}
