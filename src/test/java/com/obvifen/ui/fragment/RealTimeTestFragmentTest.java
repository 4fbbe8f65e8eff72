/*
 * Drives the real-time test page inside Home end to end under Robolectric: an account is created
 * on the backend, Main is opened through AppStart with a patch bound, the device row connects it,
 * and the start button then begins and ends a test. The static helpers build that state in a fixed
 * order (signIn, launch, connect, joined by connected), read the running record from
 * DeviceManager, move its begin time back, add an open record on the backend, and pick started
 * activities or recorded draw calls out of the app. PatchSession is reset before and after every
 * test, so each test starts from an empty session. The tests cover the user's alarm limits,
 * closing a leftover record, a storage upload that never answers, and an empty account id.
 */
package com.obvifen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.RealtimeMeasureCircleView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RealTimeTestFragmentTest {
    /**
     * The one shared backend, read after each step to check whether a record on it has gained a
     * timeend or a status.
     */
    private final BackendStandIn backend = BackendStandIn.shared();

    /**
     * Runs both before and after each test, so a bound patch or session left by one test cannot
     * reach the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        PatchSession.reset();
    }

    /** A signed-in account (VIP when asked) with these alarm settings on the backend. */
    static void signIn(String phone, boolean vip, String alarms) throws Exception {
        // The alarm setting and the expiry are both stored under the id returned for the new
        // account.
        long id = SignIn.newAccount(phone, null);
        BackendStandIn.shared().setAlarmSetting(id, alarms);
        // Only VIP accounts get an expiration time, and it is set far ahead so the membership
        // stays current for the whole test.
        if (vip) {
            BackendStandIn.shared().setExpirationTime(id, "2099-12-31 00:00:00");
        }
    }

    /** Main opened through AppStart with the patch bound (not yet connected) and the alarm settings read. */
    static MainActivity launch(PatchStandIn patch) throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        // The first-launch flag is cleared because the launch below waits for AppStart to start
        // Main next.
        PrefStore.setFirstLaunch(app, false);
        PatchSession.bind(patch);
        // Robolectric needs an explicit binder for bindService; the real service's onBind result
        // is returned to any bind of this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        final ShadowActivity start = shadowOf(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        // AppStart starts Main on its own; the loop waits up to ten seconds for that intent, and
        // Main is then built from it so it gets the same extras.
        Looping.until(() -> start.peekNextStartedActivity() != null, 10_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start.getNextStartedActivity()).setup().get();
        // Main is returned only after the application holds an alarm state, so the account's
        // limits apply before any heart rate arrives.
        Looping.until(() -> BaseApplication.getInstance().getAlarmState() != null, 10_000);
        return main;
    }

    /** Home's device row tapped: connected, the patch's info read. */
    static void connect(MainActivity main, PatchStandIn patch) throws Exception {
        // The tap starts the connection, and awaitInfo blocks until the patch's info has been
        // read, so the test page sees a connected device.
        main.findViewById(R.id.ll_device).performClick();
        PatchSession.awaitInfo(patch);
    }

    /**
     * The order matters: the account must exist before Main reads its alarms, and Main must exist
     * before its device row can be tapped.
     */
    static MainActivity connected(PatchStandIn patch, String phone, boolean vip, String alarms) throws Exception {
        signIn(phone, vip, alarms);
        MainActivity main = launch(patch);
        connect(main, patch);
        return main;
    }

    /** The record of the test running now, as the page holds it. */
    static EcgDataModel running() {
        // Read straight from the device singleton, so it only means something after a start click
        // has begun a test.
        return DeviceManager.getInstance().device.mCurrentRecord;
    }

    /** The record's begin moved back, as if the test had run that long (the page counts wall time). */
    static void startedAgo(long ms) {
        // Example: startedAgo(40_000) writes a begin 40 s before now, so a page that times from
        // wall clock shows at least 40 s at once.
        running().timebegin = TimeUtils.formatTime(System.currentTimeMillis() - ms);
    }

    /** A record added on the backend that long ago and left open, as an earlier session leaves it (type 3: 12 h). */
    static int openRecord(int type, long agoMs, String serial) throws Exception {
        // Type 3 gets offlineType 12 and any other type leaves it null; no timeend is set, so the
        // record stays open on the backend.
        EcgDataModel open = new EcgDataModel();
        open.type = (short) type;
        open.offlineType = type == 3 ? 12 : null;
        open.fpserialnumber = serial;
        open.timebegin = TimeUtils.formatTime(System.currentTimeMillis() - agoMs);
        // The record goes through the app's own EcgDataService, SignIn.answer waits for the
        // callback's JSON, and only the id the backend assigned is kept.
        return new Gson().fromJson(SignIn.answer(cb -> new EcgDataService(BaseApplication.getInstance()).addEcgData(open, cb)),
                EcgDataModel.class).id;
    }

    /** The next activity of that class the app starts (the ones before it skipped). */
    static Intent started(Class<?> page) throws Exception {
        // A one-element array, because the lambda below can only write through an effectively
        // final local.
        final Intent[] found = {null};
        Looping.until(() -> {
            // Each poll takes the next started intent off the queue, so intents of other classes
            // are consumed and lost; an intent taken before this call cannot be found here.
            Intent next = shadowOf(BaseApplication.getInstance()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(page.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        }, 15_000);
        return found[0];
    }

    /** What one draw of the view lays down: its arcs (start and sweep, and whether shaded) and its texts. */
    static List<String> drawing(View view) {
        // A Canvas that records instead of drawing; only drawArc and drawText are captured, and
        // any other draw call goes to the plain Canvas.
        final List<String> calls = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                // Angles are cut to int, so a start of -90.0 and a sweep of 90.0 give "arc -90
                // 90"; a paint carrying a shader adds " shaded".
                calls.add("arc " + (int) startAngle + " " + (int) sweepAngle + (paint.getShader() != null ? " shaded" : ""));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                calls.add("text " + text);
            }
        });
        return calls;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveRateCrossingTheUsersLimitsRaisesTheirAlarmsAndStopClosesTheRecord() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:17:01", "FP0000001701");
        // Limits of 85 and 55, chosen so a rate of 95 or 50 crosses them while 58 stays inside.
        MainActivity main = connected(patch, "13800170001", false,
                "{\"tac\":true,\"brd\":true,\"tacVoice\":true,\"heartRateLimitMax\":85,\"heartRateLimitMin\":55}");
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        RealTimeTestFragment page = PatchSession.fragment(home.getChildFragmentManager(), RealTimeTestFragment.class);
        View root = page.getView();
        // the disc: a shaded arc from 12 o'clock, 10 degrees longer at each step, and the value given it in its middle
        RealtimeMeasureCircleView disc = root.findViewById(R.id.cv);
        // Nine calls, 0 through 8, at 10 degrees a step give a sweep of 9 × 10 = 90 from the top
        // at -90, which is the arc asserted below.
        for (int i = 0; i < 9; i++) {
            disc.setProgress(i);
        }
        disc.setText(72);
        List<String> drawn = drawing(disc);
        assertTrue(drawn.toString(), drawn.contains("arc -90 90 shaded") && drawn.contains("text 72"));

        root.findViewById(R.id.ll_start).performClick();
        // The test counts as started only once the manager reports running and the patch is
        // streaming; the patch must then be in work mode 0.
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.isStreaming(), 10_000);
        assertEquals(0, patch.getWorkMode());
        // The id is taken while the test runs, so the backend record can still be looked up after
        // the stop.
        final int id = running().id;
        startedAgo(40_000);
        // The shown rate must settle in 70–74 first; with the begin moved 40 s back, the timestamp
        // must already read at least 40.
        Looping.until(() -> text(root, R.id.tv_heart).matches("7[0-4]"), 15_000);
        assertTrue(text(root, R.id.tv_time), DeviceManager.getInstance().getTimestamp() >= 40);
        // No alarm yet, since a rate in the low 70s lies inside 55–85.
        assertTrue(home.alarmSet.isEmpty());

        // the user's limits (85 / 55), not the defaults (100 / 60)
        patch.setHeartRate(95);
        // The alarm set holds event names as the app renders them, so the expected name comes from
        // the same lookup.
        final String tachycardia = ByteArrayUtils.getEventName(main, 23);
        Looping.until(() -> home.alarmSet.contains(tachycardia), 15_000);
        // A raised alarm shows in Main's fall-off bar, with the event named in its scrolling text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_fall_off).getVisibility());
        assertTrue(text(main.findViewById(R.id.ll_fall_off), R.id.tv_autoscroll).contains(tachycardia));
        // 58 is inside 55–85 but would be under a minimum of 60; the set must empty, and five more
        // seconds prove it stays empty.
        patch.setHeartRate(58);
        Looping.until(() -> home.alarmSet.isEmpty(), 15_000);
        Looping.run(5_000);
        assertTrue(home.alarmSet.isEmpty());
        // 50 is under 55, so the other event, 24, is raised instead.
        patch.setHeartRate(50);
        Looping.until(() -> home.alarmSet.contains(ByteArrayUtils.getEventName(main, 24)), 15_000);

        // the stop asks for the night's sleep first; the choice confirmed closes the record
        root.findViewById(R.id.ll_start).performClick();
        // Stopping does not close the record yet: the sleep page opens first, and the record on
        // the backend still has no timeend.
        Intent ask = started(SleepQualityActivity.class);
        assertFalse(backend.getRecord(id).contains("timeend"));
        SleepQualityActivity sleep = Robolectric.buildActivity(SleepQualityActivity.class, ask).setup().get();
        ListView list = sleep.findViewById(R.id.sleep_quality_list);
        Looping.until(() -> list.getChildCount() == 3, 5_000);
        // The second of the three choices is picked and confirmed; the result is passed to Main by
        // hand, because activities built separately in Robolectric do not deliver results to each
        // other.
        shadowOf(list).performItemClick(1);
        sleep.findViewById(R.id.bt_start_analyse).performClick();
        shadowOf(main).receiveResult(ask, shadowOf(sleep).getResultCode(), null);
        // Only after that result is the report detail opened for the same record, and the backend
        // record now carries a timeend.
        assertEquals(id, started(ReportDetailActivity.class).getIntExtra("ecgId", 0));
        assertTrue(backend.getRecord(id).contains("timeend"));
        // After the stop the patch stops streaming, the manager stops running and the alarm bar is
        // hidden, so a finished test leaves no alarm showing.
        Looping.until(() -> !patch.isStreaming(), 5_000);
        assertFalse(DeviceManager.getInstance().isRunning());
        assertEquals(View.GONE, main.findViewById(R.id.ll_fall_off).getVisibility());
    }

    @Test
    public void aPreviousRecordStillOpenIsClosedOnConfirmBeforeTheNewOne() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:17:02", "FP0000001702");
        MainActivity main = connected(patch, "13800170002", false, null);
        // A type 1 record begun an hour ago with no timeend stands on the backend before the
        // start.
        final int openId = openRecord(1, 3600_000L, null);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        View root = PatchSession.fragment(home.getChildFragmentManager(), RealTimeTestFragment.class).getView();

        // Start shows a CommonDialog instead of starting, and the old record stays open until the
        // user confirms.
        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        assertFalse(backend.getRecord(openId).contains("timeend"));
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.isStreaming(), 10_000);
        // After confirm the old record is closed, and the running record's id is larger, so it is
        // a new record and not the old one reopened.
        assertTrue(backend.getRecord(openId).contains("timeend"));
        assertTrue(running().id > openId);

        // The second click stops the test, so the patch is not left streaming.
        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> !patch.isStreaming(), 10_000);
    }

    @Test
    public void aPreviousRecordWhoseUnsentDataStorageDoesNotTakeInTimeIsClosedIncomplete() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:17:03", "FP0000001703");
        MainActivity main = connected(patch, "13800170003", false, null);
        final int openId = openRecord(1, 3600_000L, null);
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        View root = PatchSession.fragment(home.getChildFragmentManager(), RealTimeTestFragment.class).getView();

        // The static endpoint is saved and restored in finally, because other code reads the same
        // field.
        String endpoint = BasicService.OSS_ENDPOINT;
        // storage that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BasicService.OSS_ENDPOINT = "http://127.0.0.1:" + silent.getLocalPort();
            // the earlier test's file, 250 of its 1000 bytes sent
            EcgFileUtils.writeFileToSDCard(BaseApplication.getInstance(), openId, new byte[1000]);
            EcgRecord row = new EcgRecord();
            row.ecgId = String.valueOf(openId);
            row.position = 250L;
            row.isClose = false;
            EcgRecordOp.insertEcgRecord(row);
            root.findViewById(R.id.ll_start).performClick();
            Looping.until(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 10_000);
            ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
            // Up to 15 s: the record must gain a timeend even though storage never answers.
            Looping.until(() -> backend.getRecord(openId).contains("timeend"), 15_000);
        } finally {
            BasicService.OSS_ENDPOINT = endpoint;
        }
        // Closed without its remaining bytes, the record must carry status 11; a failure prints
        // the record's JSON.
        assertTrue(backend.getRecord(openId), backend.getRecord(openId).contains("\"status\":11"));
        // The new test starts only after that close.
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.isStreaming(), 10_000);

        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> !patch.isStreaming(), 10_000);
    }

    @Test
    public void aTestStartsAndRecordsWithNoAccountIdStored() throws Exception {
        PatchStandIn patch = PatchSession.attach("00:11:22:33:17:04", "FP0000001704");
        MainActivity main = connected(patch, "13800170004", false, null);
        // The account id is emptied after connecting, so the start must work without it.
        PrefStore.setAccountId(BaseApplication.getInstance(), "");
        HomeFragment home = PatchSession.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        View root = PatchSession.fragment(home.getChildFragmentManager(), RealTimeTestFragment.class).getView();

        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> DeviceManager.getInstance().isRunning() && patch.isStreaming(), 10_000);
        final int id = running().id;
        Looping.until(() -> text(root, R.id.tv_heart).matches("7[0-4]"), 15_000);
        // The record's data must still reach a local file under its id.
        Looping.until(() -> EcgFileUtils.exists(id), 5_000);

        root.findViewById(R.id.ll_start).performClick();
        Looping.until(() -> !patch.isStreaming(), 10_000);
    }
}
