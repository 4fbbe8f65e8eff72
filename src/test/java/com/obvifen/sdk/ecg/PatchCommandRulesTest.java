package com.obvifen.sdk.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.ui.component.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The command rules the ECG tests rest on, against the stand-in patch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatchCommandRulesTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final EcgTestCallback results = new EcgTestCallback() {
        @Override
        public void onSuccess(EcgTestResult result) {
            codes.add(result.code);
        }

        @Override
        public void onFailure(EcgTestResult result) {
            codes.add(result.code);
        }
    };

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    /** Logged in, the patch bound, connected and read. */
    private PatchStandIn connected(String address, String serial, String phone) throws Exception {
        PatchStandIn patch = PatchSession.attach(address, serial);
        PatchSession.login(backend, phone, false);
        PatchSession.bind(patch);
        BleManager.getInstance().connect(address);
        PatchSession.awaitInfo(patch);
        return patch;
    }

    @Test
    public void anUnansweredCommandFailsAfterItsTimeOutAndTheNextOnesAreStillAnswered() throws Exception {
        PatchStandIn patch = connected("C0:FF:EE:16:09:01", "FP1600000901", "13916000901");
        PatchSession.misread(1, 10, new byte[]{0x7F, 0x7F});
        long start = System.currentTimeMillis();
        final QuickEcgTest test = DeviceManager.getInstance().initWiredDevice(BaseApplication.getInstance(), results);
        Looping.until(() -> !codes.isEmpty(), 10_000);
        assertEquals(Integer.valueOf(2), codes.get(0));
        assertTrue(System.currentTimeMillis() - start >= BleDevice.COMMAND_TIMEOUT_MS);
        assertFalse(DeviceManager.getInstance().isRunning());
        Looping.until(() -> backend.getRecord(test.mCurrentRecord.id) == null, 5_000);
        patch.setBattery(55);
        Looping.until(() -> BaseApplication.getInstance().getBattery() == 55, 5_000);
        assertTrue(BleManager.getInstance().isConnected());
    }

    @Test
    public void aQuickTestWhoseUploadFailsDeletesItsRecordAndReportsCode4() throws Exception {
        connected("C0:FF:EE:16:09:03", "FP1600000903", "13916000903");
        final QuickEcgTest test = DeviceManager.getInstance().initWiredDevice(BaseApplication.getInstance(), results);
        Looping.until(() -> codes.contains(0), 10_000);
        ObjectStorageStandIn storage = ObjectStorageStandIn.shared();
        int port = storage.getPort();
        storage.stop();
        try {
            DeviceManager.getInstance().stopWiredMeasure(results);
            Looping.until(() -> codes.size() > 1, 30_000);
        } finally {
            storage.start(port);
        }
        assertEquals(Integer.valueOf(4), codes.get(1));
        Looping.until(() -> backend.getRecord(test.mCurrentRecord.id) == null, 5_000);
    }

    @Test
    public void anOfflineRecordingGoesOnOnlyWhenThePatchEchoesWorkMode2() throws Exception {
        PatchStandIn patch = connected("C0:FF:EE:16:09:02", "FP1600000902", "13916000902");
        PatchSession.misread(2, 1, new byte[]{2, 1, 1});
        DeviceManager.getInstance().initOfflineDevice(BaseApplication.getInstance(), (byte) 0, results);
        Looping.until(() -> patch.getWorkMode() == 1, 10_000);
        Looping.run(10_000);
        assertFalse(patch.isStreaming());
        assertEquals(0, patch.getRecordedPoints());
        assertFalse(DeviceManager.getInstance().isRunning());
        assertTrue(codes.isEmpty());
    }
}
