package com.obvifen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.obvifen.common.AppGlobals;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.service.FitPatchService;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The test side of a Bluetooth patch session. The app's BLE singletons outlive a test in one
 * Robolectric sandbox (BleManager keeps its 1 s poll Timer, its link and the adapter of an earlier
 * test's application; DeviceManager keeps the last ECG test), so every test that uses the patch calls
 * {@link #reset()} before and after.
 */
public final class PatchSession {
    private static final List<PatchStandIn> patches = new ArrayList<>();

    private PatchSession() {
    }

    /** The phone's Bluetooth on, with the BLE permissions granted. */
    public static void bluetoothOn() {
        shadowOf(BaseApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Bluetooth on and a stand-in patch in range. */
    public static PatchStandIn attach(String address, String serial) {
        bluetoothOn();
        PatchStandIn patch = PatchStandIn.attach(address, serial);
        patches.add(patch);
        return patch;
    }

    /** Stops the patches attached and the BleManager (timer, link, pending commands); forgets both managers and the event bus. */
    public static void reset() throws Exception {
        for (PatchStandIn patch : patches) {
            patch.stop();
        }
        patches.clear();
        BleManager ble = (BleManager) field(BleManager.class, "instance").get(null);
        if (ble != null) {
            ble.stopPollTimer();
            BluetoothGatt gatt = gatt();
            if (gatt != null) {
                gatt.close();
            }
            if (ble.device != null) {
                ble.device.commandQueue.clear();
                ble.device.callbackQueue.clear();
            }
            field(BleManager.class, "instance").set(null, null);
        }
        field(DeviceManager.class, "instance").set(null, null);
        field(EventBus.class, "defaultInstance").set(null, null); // screens of earlier tests stay subscribed to the old bus
        AppGlobals.holterTotal = 0L;
        AppGlobals.holterUploadIndex = 0L;
        AppGlobals.holterEcgId = 0L;
    }

    /** A new account logged in as an earlier launch leaves it (a VIP one when vip). @return its id */
    public static long login(BackendStandIn backend, String phone, boolean vip) {
        BaseApplication app = BaseApplication.getInstance();
        long id = backend.createAccount(phone, "abc123");
        if (vip) {
            backend.setExpirationTime(id, "2099-12-31 00:00:00");
        }
        PrefStore.setFirstLaunch(app, false);
        PrefStore.setAccountId(app, String.valueOf(id));
        PrefStore.setToken(app, backend.issueToken(id));
        PrefStore.setTokenDeadline(app, System.currentTimeMillis() + 3600_000L);
        PrefStore.setHasLogin(true, app);
        return id;
    }

    /**
     * A later launch of a logged-in new account (a VIP one, with the mode bar and the quick and offline
     * pages, when vip): AppStart fetches the user and opens Main.
     */
    public static MainActivity launchMain(BackendStandIn backend, String phone, boolean vip) throws Exception {
        login(backend, phone, vip);
        BaseApplication app = BaseApplication.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        final ShadowActivity start = shadowOf(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        Looping.until(() -> start.peekNextStartedActivity() != null, 10_000);
        return Robolectric.buildActivity(MainActivity.class, start.getNextStartedActivity()).setup().get();
    }

    /** The patch stored as the bound one, as BindDeviceActivity stores it. */
    public static void bind(PatchStandIn patch) {
        PrefStore.setBleName(BaseApplication.getInstance(), patch.name);
        PrefStore.setBleAddress(BaseApplication.getInstance(), patch.address);
    }

    /** Waits until the app is connected to the patch, knows its battery and has stored its info row. */
    public static DBFitPatch awaitInfo(PatchStandIn patch) throws Exception {
        Looping.until(() -> BleManager.getInstance().isConnected() && BaseApplication.getInstance().getBattery() > 0
                && FitpatchDaoOpe.queryByMac(patch.address) != null
                && FitpatchDaoOpe.queryByMac(patch.address).getEcgSampeRate() > 0, 15_000);
        return FitpatchDaoOpe.queryByMac(patch.address);
    }

    /**
     * A patch that misreads one command on the current link: the app's writes of (cmd, sub) reach it as
     * the bytes given (an unknown command goes unanswered).
     */
    public static void misread(final int cmd, final int sub, final byte[] as) throws Exception {
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        final BluetoothGattCallback patchSide = gatt.getGattCallback();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                byte[] v = ch.getValue();
                if (v != null && v.length >= 2 && v[0] == cmd && v[1] == sub) {
                    ch.setValue(as);
                }
                patchSide.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                patchSide.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                patchSide.onMtuChanged(g, mtu, status);
            }
        });
    }

    /** Waits for a shown dialog whose TextView textId reads text. */
    public static Dialog awaitDialog(int textId, String text) throws Exception {
        final Dialog[] found = new Dialog[1];
        Looping.until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView view = d.findViewById(textId);
                if (d.isShowing() && view != null && text.equals(view.getText().toString())) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 10_000);
        return found[0];
    }

    /** The fragment of that class among those of the manager (Main's pages, or Home's test pages). */
    public static <T> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static BluetoothGatt gatt() throws Exception {
        return (BluetoothGatt) field(BleManager.class, "gatt").get(BleManager.getInstance());
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
