/*
 * Robolectric tests for the settings screens: alarm limits, heart-rate limit input, feedback, the
 * about screen and the patch settings entry. Each test signs up a new account through SignIn,
 * opens screens with the helpers imported from ProfileTest and clicks their views. It then checks
 * on-screen text, toasts, values kept by BaseApplication and PrefStore, and what the shared
 * backend returns. The application, backend, PrefStore and PatchSession are singletons shared by
 * every test, so tests that change backend versions or patch state restore them in finally blocks.
 */
package com.obvifen.ui.activity;

import static com.obvifen.ui.activity.ProfileTest.open;
import static com.obvifen.ui.activity.ProfileTest.start;
import static com.obvifen.ui.activity.ProfileTest.text;
import static com.obvifen.ui.activity.ProfileTest.toast;
import static com.obvifen.ui.activity.ProfileTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.PatchSession;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * Both fields take shared singletons, so every test works on the same application and backend
     * instances.
     */
    private final BaseApplication app = BaseApplication.getInstance();
    private final BackendStandIn backend = BackendStandIn.shared();

    /** Types the value into the heart-rate screen, saves, and returns the toast it shows. */
    private static String refused(HeartRateLimitMaxActivity screen, String value) {
        // The screen must still be open after the save click, because a refused value keeps the
        // user on the screen; the returned text is the latest toast.
        type(screen, R.id.name, value);
        screen.findViewById(R.id.tv_right).performClick();
        assertFalse(screen.isFinishing());
        return toast();
    }

    @Test
    public void alarmSettingsShowTheLimitsSaveThemOnTheBackendAndPublishThem() throws Exception {
        // A new account starts with the default limits, shown as 100 and 60 with the unit string
        // appended to each.
        SignIn.newAccount("13800140021", "钱七");
        AlarmSettingActivity alarms = start(AlarmSettingActivity.class);
        String bpm = app.getString(R.string.alarm_set_heart_unit);
        assertEquals("100" + bpm + " 60" + bpm, text(alarms, R.id.tv_heart_max) + " " + text(alarms, R.id.tv_heart_min));
        LinearLayout switches = (LinearLayout) alarms.findViewById(R.id.ll_alarms);
        assertEquals(7, switches.getChildCount());   // the alarms of a user without the service

        // Each limit row opens the same activity; after saving, the new value shows on the list,
        // as the assertion below checks with 120 and 50.
        HeartRateLimitMaxActivity max = open(alarms, R.id.rl_heart_max, HeartRateLimitMaxActivity.class);
        type(max, R.id.name, "120");
        ProfileTest.save(alarms, max);
        HeartRateLimitMaxActivity min = open(alarms, R.id.rl_heart_min, HeartRateLimitMaxActivity.class);
        type(min, R.id.name, "50");
        ProfileTest.save(alarms, min);
        assertEquals("120" + bpm + " 50" + bpm, text(alarms, R.id.tv_heart_max) + " " + text(alarms, R.id.tv_heart_min));
        ((Switch) switches.getChildAt(0)).setChecked(true);
        alarms.findViewById(R.id.tv_right).performClick();

        // The screen finishes only once the save has gone through, so waiting up to 5000 ms for
        // isFinishing is waiting for the backend round trip.
        Looping.until(alarms::isFinishing, 5000);
        assertEquals(app.getString(R.string.update_success), toast());
        // The alarm state array keeps 7 entries, the same count as the switches on the list.
        assertEquals("120 50 true 7", app.getHeartRateMax() + " " + app.getHeartRateMin() + " " + app.getAlarmState()[0]
                + " " + app.getAlarmState().length);
        // SignIn.answer turns the callback-based service call into the returned JSON; it must hold
        // both limits, tac as true and brd as false.
        String saved = SignIn.answer(cb -> new AlarmSettingService(app).getAlarmSetting(cb));
        assertTrue(saved, saved.contains("\"heartRateLimitMax\":120") && saved.contains("\"heartRateLimitMin\":50")
                && saved.contains("\"tac\":true") && saved.contains("\"brd\":false"));
    }

    @Test
    public void heartRateLimitsAreCheckedAgainstTheirRangeAndTheOtherLimit() {
        // The extras are key and value pairs; with minValue 60, the range message expected for 61
        // lists 62-300, which is two above that minimum.
        HeartRateLimitMaxActivity max = start(HeartRateLimitMaxActivity.class, "HeartRateLimitMax", "HeartRateLimitMax",
                "maxValue", "100", "minValue", "60");
        // Empty input, 31, 61 and 301 each hit a different message: missing value, below 32,
        // inside the other limit, above 300.
        assertEquals(app.getString(R.string.input_alarm_setting), refused(max, ""));
        assertEquals(app.getString(R.string.remind_more_32bpm), refused(max, "31"));
        assertEquals(app.getString(R.string.remind_values_range) + "62-300", refused(max, "61"));
        assertEquals(app.getString(R.string.remind_less_300bpm), refused(max, "301"));
        // Input is cut to three characters, so typing 1234 leaves 123.
        type(max, R.id.name, "1234");
        assertEquals("123", text(max, R.id.name));
        HeartRateLimitMaxActivity min = start(HeartRateLimitMaxActivity.class, "HeartRateLimitMin", "HeartRateLimitMin",
                "HeartRateLimitMax", "", "maxValue", "100", "minValue", "60");   // an empty max marker: still the min
        // The title check proves that the min screen is chosen even though a HeartRateLimitMax
        // extra is present.
        assertEquals(app.getString(R.string.alarm_set_heart_min), text(min, R.id.tv_title_name));
        assertEquals(app.getString(R.string.remind_more_30bpm), refused(min, "29"));
        // With maxValue 100, the expected range for the minimum is 30-98, two below that maximum.
        assertEquals(app.getString(R.string.remind_values_range) + "30-98", refused(min, "99"));
    }

    @Test
    public void feedbackRefusesEmptyTextAndLogsTheSentTextForTheLogUpload() throws Exception {
        // The returned account id starts the feedback line that the log upload is expected to
        // carry.
        long id = SignIn.newAccount("13800140022", "孙八");
        FeedBackActivity feedback = start(FeedBackActivity.class, "UserModel", app.getUserModel());
        // Submitting with no text only shows the feedback_empty toast.
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals(app.getString(R.string.feedback_empty), toast());
        // The text holds a line break; the logged line expected below carries it as a space.
        type(feedback, R.id.et_feedback, "贴片很好用\n谢谢");
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals(app.getString(R.string.feedback_thanks), toast());
        assertTrue(feedback.isFinishing());

        // The upload task runs until the backend's log files hold the feedback line with the user
        // id, FeedBack, a null ecg id, the activity class, the message and the phone number, or
        // until 15000 ms pass.
        LogUtil upload = new LogUtil();
        upload.startUploadTask();
        Looping.until(() -> backend.getLogFiles().toString().contains(
                id + ",FeedBack,Android:ecg_id-null:Class-FeedBackActivity:msg-贴片很好用 谢谢 phone:13800140022"), 15000);
        // Stopping the task keeps it from running on into later tests.
        upload.stopUploadTask();
    }

    @Test
    public void aboutShowsVersionsChecksForUpdatesDialsSharesAndCancelsTheAccount() throws Exception {
        SignIn.newAccount("13800140023", "周九");
        // The backend offers app version 18 (2.7.4) and firmware 1.2, while the stored patch at
        // the saved BLE address reports 1.0, so the firmware line is expected to read NEW.
        backend.setAppVersion(18, "2.7.4", "", false);
        backend.setFirmware("1.2", new byte[16]);
        DBFitPatch patch = new DBFitPatch();
        patch.deviceAdress = "AA:BB:CC:DD:EE:01";
        patch.firmwareVersion = "1.0";
        FitpatchDaoOpe.insertData(app, patch);
        PrefStore.setBleAddress(app, patch.deviceAdress);
        AboutOurActivity about = start(AboutOurActivity.class);

        // The current version is shown twice with a V prefix, once on its own and once after the
        // app name.
        assertEquals("V2.7.4 " + app.getString(R.string.app_name) + "V2.7.4", text(about, R.id.check_new) + " "
                + text(about, R.id.lifeon_app_version));
        // The screen's startup check stores the backend's version code; the wait ends once both
        // that and the firmware flag have arrived.
        Looping.until(() -> "NEW".equals(text(about, R.id.firmware_version_msg)) && "18".equals(PrefStore.getVersion(app)), 5000);
        assertTrue(app.isNeedUpdateFirmWave());
        about.findViewById(R.id.check_version_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();   // the latest version
        // The backend version is raised to 19 only inside try, and finally puts back 18 and clears
        // the firmware so that later tests see the defaults.
        try {
            backend.setAppVersion(19, "2.7.5", "修复问题", false);
            // A new About screen is needed because the version check runs when the screen starts;
            // the update dialog's title must name 2.7.5.
            AboutOurActivity again = start(AboutOurActivity.class);
            Looping.until(() -> "19".equals(PrefStore.getVersion(app)), 5000);
            again.findViewById(R.id.check_version_layout).performClick();
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
            assertTrue(title.getText().toString().contains("2.7.5"));
        } finally {
            backend.setAppVersion(18, "2.7.4", "", false);
            backend.setFirmware(null, null);
        }

        // The dial only goes ahead once CALL_PHONE is granted and the confirm button of the
        // CommonDialog is clicked; the started intent must be ACTION_DIAL to the company number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        about.findViewById(R.id.customer_phone_layout).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:" + app.getString(R.string.company_number), dial.getAction() + " " + dial.getData());
        // The first item of the share list is expected to answer with the wechat_not_install
        // toast.
        about.findViewById(R.id.iv_right).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(app.getString(R.string.wechat_not_install), toast());

        // Cancelling the account starts LoginActivity, clears the login flag and empties the
        // stored number, which is why the expected text is "false " with nothing after the space.
        PrefStore.setNumber("13800140023");
        about.findViewById(R.id.rl_accout_cancellation).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertEquals("false ", PrefStore.getHasLogin(app) + " " + PrefStore.getNumber());
        assertTrue(about.isFinishing());
    }

    @Test
    public void patchSettingsOpenOnlyWithAConnectedPatch() throws Exception {
        // Resetting the patch session before and after keeps this test's patch from reaching other
        // tests.
        PatchSession.reset();
        try {
            SignIn.newAccount("13800140024", null);
            AboutOurActivity about = start(AboutOurActivity.class);
            // With no patch connected, the entry only shows the please_connect_ble toast and opens
            // nothing.
            about.findViewById(R.id.company_intro_layout).performClick();
            assertEquals(app.getString(R.string.please_connect_ble), toast());
            // The patch is attached, bound and connected, and its info is awaited; only then does
            // the same entry open FitpatchSettingActivity, showing the serial number and the
            // firmware version from that info.
            PatchStandIn patch = PatchSession.attach("C0:FF:EE:14:00:24", "FP1400000024");
            PatchSession.bind(patch);
            BleManager.getInstance().connect(patch.address);
            DBFitPatch info = PatchSession.awaitInfo(patch);

            FitpatchSettingActivity settings = open(about, R.id.company_intro_layout, FitpatchSettingActivity.class);
            assertEquals("FP1400000024 " + info.firmwareVersion, text(settings, R.id.tv_serial_number) + " "
                    + text(settings, R.id.tv_firmware_version));
        } finally {
            PatchSession.reset();
        }
    }
}
