/*
 * Tests pulling a holter recording from the patch over Bluetooth and passing it to object storage
 * and the backend. The record helper signs in a VIP account, binds FitPatchService, goes from
 * AppStartActivity to MainActivity, opens the offline page and makes a short recording, stopped
 * early. The id and points fields it sets are then read by assertStored. The tests cover a stalled
 * download that ends complete, storage that can't be reached, and recovery through the BLE upload
 * tool. PatchSession is reset before and after each test, and storage is restarted on its old port
 * in finally.
 */
package com.obvifen.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The holter recording pulled from the patch over Bluetooth and handed on to storage and the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HolterDownloadTest {
    /**
     * Shared backend and storage instances, used by all three tests.
     */
    private final BackendStandIn backend = BackendStandIn.shared();
    private final ObjectStorageStandIn storage = ObjectStorageStandIn.shared();
    /**
     * The activity controller, the offline page, the current record's id and the patch's final
     * point count, all set by record and recordAgain.
     */
    private ActivityController<MainActivity> main;
    private View page;
    private int id;
    private long points;

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    /** A VIP account's offline page, connected to the patch, after a 12 h recording stopped early, with one button press. */
    private void record(PatchStandIn patch, String phone) throws Exception {
        // The patch is bound and a VIP account logged in before anything starts, so the app finds
        // both at startup.
        PatchSession.bind(patch);
        PatchSession.login(backend, phone, true);
        BaseApplication app = BaseApplication.getInstance();
        // Registering a real FitPatchService binder makes the app's bindService call connect under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        final ShadowActivity start = shadowOf(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        // The start activity launches the next screen on its own; the test waits up to 10 s for it
        // and builds MainActivity from that intent.
        Looping.until(() -> start.peekNextStartedActivity() != null, 10_000);
        main = Robolectric.buildActivity(MainActivity.class, start.getNextStartedActivity()).setup();
        main.get().findViewById(R.id.ll_device).performClick();
        PatchSession.awaitInfo(patch);
        HomeFragment home = PatchSession.fragment(main.get().getSupportFragmentManager(), HomeFragment.class);
        home.tv_lx.performClick();
        page = PatchSession.fragment(home.getChildFragmentManager(), OfflineTestFragment.class).getView();
        // The first recording uses the 12-hour option.
        recordAgain(patch, R.id.rl_12);
    }

    /** A recording of these hours on the page, stopped early after one button press. */
    private void recordAgain(PatchStandIn patch, int hours) throws Exception {
        page.findViewById(hours).performClick();
        page.findViewById(R.id.ll_start).performClick();
        // The record id is only read once the device runs and the patch has points.
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.getRecordedPoints() > 0, 10_000);
        id = DeviceManager.getInstance().device.mCurrentRecord.id;
        patch.pressButton();
        // the page counts the wall clock from the record's begin: a minute ago, so that stop offers the upload
        DeviceManager.getInstance().device.mCurrentRecord.timebegin = TimeUtils.formatTime(System.currentTimeMillis() - 60_000);
        // Waiting for over 700 points and a timestamp of at least 30 gives the recording enough
        // data to store.
        Looping.until(() -> patch.getRecordedPoints() > 700 && DeviceManager.getInstance().getTimestamp() >= 30, 10_000);
        page.findViewById(R.id.ll_stop).performClick();
        // Stop is done only when the upload button shows and the device has stopped running.
        Looping.until(() -> page.findViewById(R.id.ll_upload).getVisibility() == View.VISIBLE
                && !DeviceManager.getInstance().isRunning(), 10_000);
        // The count is read, then read again 50 ms later, until the two match; only then does
        // points hold the final length.
        Looping.until(() -> {
            points = patch.getRecordedPoints();
            Thread.sleep(50);
            return points == patch.getRecordedPoints();
        }, 5_000);
    }

    /**
     * Returns the latest dialog only if it is a CommonDialog that is showing, otherwise null, so
     * waits can poll for it.
     */
    private static CommonDialog shownDialog() {
        return ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (CommonDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** Storage holds the whole recording and its event, the record is closed complete and stays a VIP's. */
    private void assertStored() throws Exception {
        byte[] file = EcgFileUtils.readAll(id);
        // Each point takes 2 bytes, so 800 points would need a 1600-byte file; the stored ecg
        // object must equal it byte for byte.
        assertEquals(2 * points, file.length);
        assertArrayEquals(file, storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id));
        // The event object must be 8 bytes, and the backend record must reach status 2 with vip
        // true.
        assertEquals(8, storage.getObject(BasicService.OSS_BUCKET, "event/" + id).length);
        Looping.until(() -> backend.getRecord(id).contains("\"status\":2") && backend.getRecord(id).contains("\"vip\":true"), 5_000);
    }

    @Test
    public void uploadPullsTheRecordingAsksAgainWhereItStalledStoresItClosesTheRecordAndWipesThePatch() throws Exception {
        final PatchStandIn patch = PatchSession.attach("00:11:22:33:18:01", "FP0000001801");
        record(patch, "13800180001");
        // The patch stops answering the holter download after 3 answers, so the upload has to ask
        // again where it stalled.
        patch.stallHolterAfter(3);

        page.findViewById(R.id.ll_upload).performClick();
        Looping.until(() -> shownDialog() != null, 30_000);
        assertStored();
        assertTrue(ShadowToast.showedToast("Ecg事件数据上传服务器成功"));
        // Confirming the dialog wipes the patch; the wait ends once the point count is 0 and the
        // dialog is gone.
        shownDialog().confirmBtn.performClick();
        Looping.until(() -> patch.getRecordedPoints() == 0 && shownDialog() == null, 10_000);

        // a second recording uploads the same way
        recordAgain(patch, R.id.rl_24);
        page.findViewById(R.id.ll_upload).performClick();
        Looping.until(() -> shownDialog() != null, 30_000);
        assertStored();
    }

    @Test
    public void storageOutOfReachGivesTheFailureMessageAndLeavesTheRecordingOnThePatch() throws Exception {
        final PatchStandIn patch = PatchSession.attach("00:11:22:33:18:03", "FP0000001803");
        record(patch, "13800180003");
        // Storage is stopped, and finally restarts it on the same port so that later tests can
        // reach it.
        int port = storage.getPort();
        storage.stop();
        try {
            page.findViewById(R.id.ll_upload).performClick();
            Looping.until(() -> ShadowToast.showedToast("Ecg数据上传服务器失败------"), 20_000);
        } finally {
            storage.start(port);
        }
        // After the failure the patch still holds every point, and the record never reaches status
        // 2.
        assertEquals(points, patch.getRecordedPoints());
        assertFalse(backend.getRecord(id).contains("\"status\":2"));
    }

    @Test
    public void afterAStorageFailureTheBleUploadToolsCheckUploadsWhatItHoldsWithTheEvents() throws Exception {
        final PatchStandIn patch = PatchSession.attach("00:11:22:33:18:02", "FP0000001802");
        record(patch, "13800180002");
        // the debug page on its own: Main's offline page would run the same flow on the same events
        main.pause().stop().destroy();
        final View upload = Robolectric.buildActivity(BleUploadActivity.class).setup().get().getWindow().getDecorView();
        int port = storage.getPort();
        storage.stop();
        try {
            // The first pull fails against stopped storage; the second, after the restart, must
            // store everything and wipe the patch.
            pull(upload);
            Looping.until(() -> ShadowToast.showedToast("Ecg数据上传服务器失败------"), 20_000);
        } finally {
            storage.start(port);
        }
        // the whole recording already received (80): uploaded, closed, the events pulled and uploaded, the patch wiped
        pull(upload);
        Looping.until(() -> ShadowToast.showedToast("数据清除成功"), 20_000);
        assertStored();
        assertEquals(0, patch.getRecordedPoints());
    }

    /** "Check" on the BLE upload page, and yes to pulling the patch's data. */
    private static void pull(View upload) throws Exception {
        // Check opens a BottomDialog; its confirm button starts the pull.
        upload.findViewById(R.id.tv_checked).performClick();
        Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BottomDialog && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_confirm).performClick();
    }
}
