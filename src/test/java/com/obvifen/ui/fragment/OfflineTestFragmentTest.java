package com.obvifen.ui.fragment;

import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.connect;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.connected;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.launch;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.openRecord;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.running;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.signIn;
import static com.obvifen.ui.fragment.RealTimeTestFragmentTest.startedAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.DeviceCommand;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestCallback;
import com.obvifen.sdk.ecg.OfflineDevice;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page counts down on the wall clock from the record's begin (a java.util.Timer and
 * System.currentTimeMillis, which Robolectric's clock does not drive), so hours are passed by moving
 * the begin back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineTestFragmentTest {
    private final BackendStandIn backend = BackendStandIn.shared();

    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    /** Home's offline tab of a VIP account connected to the patch. */
    private static View offlinePage(PatchStandIn patch, String phone) throws Exception {
        // connected signs in, launches and links the patch; tapping tv_lx then switches Home's
        // child pager to the offline page.
        MainActivity main = connected(patch, phone, true, null);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        main.findViewById(R.id.tv_lx).performClick();
        final OfflineTestFragment page = PatchSession.fragment(home.getChildFragmentManager(), OfflineTestFragment.class);
        // The page is created later by Home's child fragment manager, so the wait covers both its
        // view existing and the start button showing.
        Looping.until(() -> page.getView() != null
                && page.getView().findViewById(R.id.ll_start).getVisibility() == View.VISIBLE, 10_000);
        return page.getView();
    }

    private static String countdown(View root) {
        return ((TextView) root.findViewById(R.id.tv_total_time)).getText().toString();
    }

    @Test
    public void twelveHourRecordingStartsOnThePatchCountsDownAndStopClosesIt() throws Exception {
        final PatchStandIn patch = PatchSession.attach("00:11:22:33:17:11", "FP0000001711");
        // At battery 50 the 24-hour option is refused with the low-power toast while the 12-hour
        // one is accepted.
        patch.setBattery(50);
        final View root = offlinePage(patch, "13800170011");
        root.findViewById(R.id.rl_24).performClick();
        assertEquals(root.getContext().getString(R.string.low_pow), ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.rl_12).performClick();

        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.getRecordedPoints() > 0, 10_000);
        assertEquals(2, patch.getWorkMode());
        final int id = running().id;
        // The pattern needs type 3 and then offlineType 12 in the record's text, and the \b stops
        // values such as 30 or 120 from passing; the record text is the failure message.
        assertTrue(backend.getRecord(id), backend.getRecord(id).matches(".*\"type\":3\\b.*\"offlineType\":12\\b.*"));
        // A fresh 12-hour countdown shows 11:59:5x in its first seconds; after startedAgo moves
        // the begin back one hour it must show 10:59:5x.
        Looping.until(() -> countdown(root).startsWith("11:59:5"), 5_000);
        startedAgo(3600_000L);
        Looping.until(() -> countdown(root).startsWith("10:59:5"), 5_000);
        // The app lock is held while recording and must be released again once stop has run.
        assertTrue(BaseApplication.getInstance().isLock());

        root.findViewById(R.id.ll_stop).performClick();
        // Stopping closes the backend record, which then carries timeend.
        Looping.until(() -> backend.getRecord(id).contains("timeend"), 10_000);
        // The patch has stopped recording once its point count is unchanged across a 50 ms pause.
        Looping.until(() -> {
            long points = patch.getRecordedPoints();
            Thread.sleep(50);
            return points == patch.getRecordedPoints();
        }, 5_000);
        assertFalse(DeviceManager.getInstance().isRunning());
        assertFalse(BaseApplication.getInstance().isLock());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_upload).getVisibility());
    }

    @Test
    public void theCountdownReachingZeroEndsTheRecording() throws Exception {
        final PatchStandIn patch = PatchSession.attach("00:11:22:33:17:12", "FP0000001712");
        final View root = offlinePage(patch, "13800170012");
        root.findViewById(R.id.rl_32).performClick();
        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning(), 10_000);
        final int id = running().id;
        Looping.until(() -> countdown(root).startsWith("31:59:5"), 5_000);

        // Begin moved back 32 hours less 3 seconds (115,197,000 ms), leaving about 3 seconds; the
        // pattern allows 0 to 2 since a tick may pass before the check.
        startedAgo(32 * 3600_000L - 3_000L);
        Looping.until(() -> countdown(root).matches("00:00:0[0-2]"), 5_000);
        // Reaching zero closes the record on the backend as a stop would, and the upload button
        // appears.
        Looping.until(() -> backend.getRecord(id).contains("timeend"), 10_000);
        assertFalse(DeviceManager.getInstance().isRunning());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_upload).getVisibility());
    }

    /** A patch that answers each command at once with its echo, the first time-lock echoes a second off. */
    private static class EchoPatch extends BleDevice {
        /**
         * The cmd/sub of each command received, in order, so a test can check which steps ran.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * How many more time-lock commands (2/3) get an altered echo; the post-decrement means 3
         * alters the first three.
         */
        int wrongTimes;
        /**
         * Put into the first byte of the work-mode command's (2/1) echo; 2 is the value beginTest
         * accepts.
         */
        int workModeEcho = 2;

        @Override
        public void enqueueCommand(DeviceCommand command, DeviceCallback<BleResponse> callback) {
            byte[] frame = command.encode();
            // The echo is the encoded frame without its first two bytes.
            byte[] echo = Arrays.copyOfRange(frame, 2, frame.length);
            sent.add(command.cmd + "/" + command.sub);
            // Thanks to short-circuiting, wrongTimes is only counted down by 2/3 commands, never
            // by other commands.
            if (command.cmd == 2 && command.sub == 3 && wrongTimes-- > 0) {
                echo[5]++;
            } else if (command.cmd == 2 && command.sub == 1) {
                echo[0] = (byte) workModeEcho;
            }
            // The callback runs synchronously inside enqueueCommand, so beginTest's whole chain
            // has finished when it returns; a null callback would throw here.
            callback.onSuccess(new BleResponse(command.cmd, command.sub, echo));
        }
    }

    /** Begins a 12-hour recording of a new open record on the patch; @return the result code, or -1 for none. */
    private static int begin(EchoPatch patch, EcgDataModel record) {
        final int[] code = {-1};
        // The device gets the echo patch and the record directly, with no real connection behind
        // it.
        OfflineDevice recording = new OfflineDevice(BaseApplication.getInstance(), 0);
        recording.mBleTransport = patch;
        recording.mCurrentRecord = record;
        recording.beginTest(new EcgTestCallback() {
            @Override
            public void onSuccess(EcgTestResult result) {
                code[0] = result.code;
            }

            @Override
            public void onFailure(EcgTestResult result) {
                code[0] = result.code;
            }
        });
        // Because EchoPatch answers synchronously, any callback has already run; -1 remains only
        // when neither was called.
        return code[0];
    }

    /**
     * The time-lock command is tried at most three times, failing with code 9, and a work-mode
     * echo other than 2 ends the start with no result.
     */
    @Test
    public void theTimeLockEchoIsTriedThreeTimesThenCode9AndTheWorkModeEchoMustBe2() throws Exception {
        SignIn.newAccount("13800170013", null);
        EcgDataModel record = new EcgDataModel();
        // openRecord leaves a type 3 record open on the backend for beginTest to use.
        record.id = openRecord(3, 0, null);
        EchoPatch patch = new EchoPatch();
        // Three wrong echoes: three 2/3 tries, no 2/1, result code 9, and then the open record is
        // deleted from the backend.
        patch.wrongTimes = 3;
        assertEquals(9, begin(patch, record));
        assertEquals(Arrays.asList("2/3", "2/3", "2/3"), patch.sent);
        Looping.until(() -> backend.getRecord(record.id) == null, 5_000);

        patch = new EchoPatch();
        // Two wrong echoes: the third 2/3 try succeeds and 2/1 is sent, but its echo of 0 instead
        // of 2 fires neither callback, so begin returns -1 after four commands.
        patch.wrongTimes = 2;
        patch.workModeEcho = 0;
        assertEquals(-1, begin(patch, record));
        assertEquals(Arrays.asList("2/3", "2/3", "2/3", "2/1"), patch.sent);
    }

    @Test
    public void anElapsedRecordingLeftOpenIsClosedWhenItsPatchConnectsIdle() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:17:14", "FP0000001714");
        signIn("13800170014", true, null);
        // The open type 3 record, begun 13 hours ago on this patch's serial, has already elapsed
        // when the app starts.
        final int id = openRecord(3, 13 * 3600_000L, patch.serial);
        MainActivity main = launch(patch);
        final HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        // Home finds the unfinished record at launch; the test waits for that before connecting.
        Looping.until(() -> home.unFinishEcgDataModel != null, 10_000);
        main.findViewById(R.id.tv_lx).performClick();
        connect(main, patch);
        patch.disconnect();
        // String.valueOf turns a missing record into "null", so the poll keeps waiting instead of
        // throwing.
        Looping.until(() -> String.valueOf(backend.getRecord(id)).contains("timeend"), 20_000);
        // The extra second lets a later deletion happen, if any, before the record is checked to
        // still exist.
        Looping.run(1_000);
        assertTrue("closed, not deleted as too short", backend.getRecord(id) != null);
    }
}
