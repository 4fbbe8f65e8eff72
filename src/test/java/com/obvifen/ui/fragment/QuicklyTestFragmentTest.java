package com.obvifen.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.lien.ecg.Ecg;
import com.lien.ecg.OutPointsInfo;
import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.StreamListener;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.FastMeasureCircleView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuicklyTestFragmentTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final ObjectStorageStandIn storage = ObjectStorageStandIn.shared();
    /**
     * Set by each test and used by helpers that need the activity.
     */
    private MainActivity main;

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    /** A VIP user's Home, the bound patch (if in range) connected by a tap on the device area, on the quick page. */
    private static QuicklyTestFragment quickPage(MainActivity main, PatchStandIn patch) throws Exception {
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        // A null patch skips connecting, for the test whose patch is not in range at first.
        if (patch != null) {
            home.ll_device.performClick();
            PatchSession.awaitInfo(patch);
        }
        home.tv_ks.performClick();
        Looping.run(300);
        return PatchSession.fragment(home.getChildFragmentManager(), QuicklyTestFragment.class);
    }

    private static int shownRate(QuicklyTestFragment page) {
        String text = ((TextView) page.getView().findViewById(R.id.tv_heart)).getText().toString();
        // Any text that is not all digits counts as 0, so the rate tolerance check keeps failing
        // until a rate appears instead of throwing on parse.
        return text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String toastAfterStart(QuicklyTestFragment page) throws Exception {
        // Clearing the toasts first stops an older toast from answering for this start tap; null
        // comes back if none was posted.
        ShadowToast.reset();
        page.getView().findViewById(R.id.ll_start).performClick();
        Looping.run(200);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void quickTestShowsTheRateUploadsTheSamplesClosesTheRecordAndOpensTheReport() throws Exception {
        PatchStandIn patch = PatchSession.attach("C0:FF:EE:16:03:01", "FP1600000301");
        // Rate 95 is set before connecting, so the first rates streamed carry it.
        patch.setHeartRate(95);
        PatchSession.bind(patch);
        main = PatchSession.launchMain(backend, "13916000301", true);
        QuicklyTestFragment page = quickPage(main, patch);
        // the disc shows the value given it in its middle
        FastMeasureCircleView disc = page.getView().findViewById(R.id.cv);
        // drawing comes from RealTimeTestFragmentTest and returns what the view drew as text.
        disc.setText(72);
        assertTrue(RealTimeTestFragmentTest.drawing(disc).contains("text 72"));

        page.getView().findViewById(R.id.ll_start).performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning(), 10_000);
        // The record id is read from the device's current record, the one the backend must hold
        // with type 2.
        int id = DeviceManager.getInstance().device.mCurrentRecord.id;
        assertTrue(backend.getRecord(id).contains("\"type\":2"));
        assertEquals(1, patch.getWorkMode());
        assertTrue(patch.isStreaming());
        // the points the wave view draws (its surface has no canvas under Robolectric): a 1 mV R wave is 205
        final int[] points = {0, 0};
        page.quickEcgTest.listener.addListener(new StreamListener<OutPointsInfo>() {
            @Override
            public void onStreamData(OutPointsInfo[] data) {
                for (OutPointsInfo p : data) {
                    points[0]++;
                    points[1] = Math.max(points[1], p.ecgPoint[0]);
                }
            }

            @Override
            public void connectionLoss() {
            }
        });
        Looping.until(() -> Math.abs(shownRate(page) - 95) <= 3, 12_000);
        patch.setHeartRate(72);
        Looping.until(() -> Math.abs(shownRate(page) - 72) <= 3, 12_000);

        // More than 500 points and a peak above 150, below the 205 of a 1 mV R wave, show real
        // waves reached the listener.
        assertTrue(points[0] > 500);
        assertTrue(points[1] > 150);
        // the fragment counts down on a java.util.Timer (real time): skip to where 27 of its 30 ticks have run
        set(page, "time", 3L);
        set(page, "progress", 27);
        // Each getNextStartedActivity call consumes one intent, so others are skipped until the
        // report's intent appears.
        final Intent[] report = new Intent[1];
        Looping.until(() -> {
            Intent next = shadowOf(BaseApplication.getInstance()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && ReportDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                report[0] = next;
            }
            return report[0] != null;
        }, 15_000);
        assertEquals(id, report[0].getIntExtra("ecgId", 0));
        // The finished record carries status 2 and an end time.
        assertTrue(backend.getRecord(id).contains("\"status\":2"));
        assertTrue(backend.getRecord(id).contains("timeend"));
        // The samples are stored under "ecg/" plus the record id in the service's bucket.
        byte[] upload = storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id);
        assertNotNull(upload);
        // header of 21 bytes, then the 14-byte packets streamed during the test
        assertTrue(upload.length > 21 + 14 * 100);
        // Only whole packets follow the header: 150 packets give 21 + 2100 = 2121 bytes, and (2121
        // - 21) % 14 is 0.
        assertEquals(0, (upload.length - 21) % 14);
        // the report's wave: the streamed samples, after the header, through the report's notch filter
        Robolectric.buildActivity(ReportDetailActivity.class, report[0]).setup();
        Looping.until(() -> BaseApplication.getInstance().getEcgSources() != null, 10_000);
        // The expected wave is the uploaded bytes after the header, filtered with the same
        // arguments.
        assertArrayEquals(Ecg.filter(Arrays.copyOfRange(upload, 21, upload.length), (short) 125, (short) 50, (byte) 0),
                BaseApplication.getInstance().getEcgSources());
        // Streaming stops and the app lock is released once the test ends.
        Looping.until(() -> !patch.isStreaming(), 5_000);
        assertFalse(BaseApplication.getInstance().isLock());
        // the stream's 8 ms batch timer ended with the test
        Timer batches = (Timer) get(get(page.quickEcgTest.listener, "batcher"), "timer");
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so a schedule
        // that succeeds means the timer still runs; the 60-second delay keeps the empty task from
        // running in the test.
        try {
            batches.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60_000);
            fail("the batch timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void startIsRefusedWithoutLinkBatteryOrNetworkAndAnOpenRecordIsClosedFirst() throws Exception {
        // Bluetooth on, the patch bound but not in range yet
        PatchSession.bluetoothOn();
        PrefStore.setBleName(BaseApplication.getInstance(), "FitPatch-0302");
        PrefStore.setBleAddress(BaseApplication.getInstance(), "C0:FF:EE:16:03:02");
        main = PatchSession.launchMain(backend, "13916000302", true);
        QuicklyTestFragment page = quickPage(main, null);
        // With no link, start is refused with the disconnected toast.
        assertEquals(main.getString(R.string.ble_disconnect), toastAfterStart(page));

        PatchStandIn patch = PatchSession.attach("C0:FF:EE:16:03:02", "FP1600000302");
        PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class).ll_device.performClick();
        PatchSession.awaitInfo(patch);
        // Waits until the app has read level 0, so the refusal that follows comes from the battery
        // and not the link; the level is then restored to 80.
        patch.setBattery(0);
        Looping.until(() -> BaseApplication.getInstance().getBattery() == 0, 5_000);
        assertEquals(main.getString(R.string.ble_disconnect), toastAfterStart(page));
        patch.setBattery(80);
        Looping.until(() -> BaseApplication.getInstance().getBattery() == 80, 5_000);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the no-network refusal.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.neterror_check_appversion_fail), toastAfterStart(page));
        shadowOf(cm).setActiveNetworkInfo(network);

        // a record an earlier run left open
        EcgDataModel open = new EcgDataModel();
        // A type 2 record is added with no end time; an empty failure branch makes a backend
        // failure show as a timeout on the wait below.
        open.type = 2;
        final int[] openId = new int[1];
        new EcgDataService(main).addEcgData(open, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                openId[0] = data.parse(EcgDataModel.class).id;
            }

            @Override
            public void onFailure(String msg, Throwable e) {
            }
        });
        Looping.until(() -> openId[0] != 0, 5_000);
        // With a record open, start shows the history dialog; confirming closes the old record
        // before the new test starts.
        page.getView().findViewById(R.id.ll_start).performClick();
        ((CommonDialog) PatchSession.awaitDialog(R.id.tv_dialog_content, main.getString(R.string.history_measurment)))
                .confirmBtn.performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning(), 10_000);
        assertTrue(backend.getRecord(openId[0]).contains("timeend"));
        // tv_record leaves the record_begin text once the test is counting.
        final TextView countdown = page.getView().findViewById(R.id.tv_record);
        Looping.until(() -> !main.getString(R.string.record_begin).equals(countdown.getText().toString()), 5_000);
        // A second tap on start while running must stop the test, which ends the patch's
        // streaming.
        page.getView().findViewById(R.id.ll_start).performClick();
        Looping.until(() -> !patch.isStreaming(), 5_000);
    }
}
