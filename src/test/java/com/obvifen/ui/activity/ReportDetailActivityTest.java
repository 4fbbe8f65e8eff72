/*
 * Exercises ReportDetailActivity. Static helpers seed a record through Reports, the backend's
 * statistics and events, a local DBStatisticTotal row and an ECG file in object storage, then open
 * the page for that id and read its views. The tests check which source wins for each figure: the
 * phone's row for an unreviewed record, the doctor's result for a reviewed one, and the record's
 * own fields where totals are zero. They also cover how the event, OSA and HRV tables fill in, how
 * the two wave views move under a drag, and how the share sheet behaves.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.Reports;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ECGWaveView;
import com.obvifen.ui.component.ReportWaveView;
import com.obvifen.utils.EcgFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** The report detail: score, times, heart rates, conclusion, events, wave, OSA/HRV; and sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportDetailActivityTest {
    private final BackendStandIn backend = BackendStandIn.shared();
    private final ObjectStorageStandIn storage = ObjectStorageStandIn.shared();

    /**
     * Puts the record id in the "ecgId" extra and runs the activity through setup, so create,
     * start and resume have run when this returns; callers keep the controller for later lifecycle
     * steps.
     */
    static ActivityController<ReportDetailActivity> open(int ecgId) {
        Intent intent = new Intent(BaseApplication.getInstance(), ReportDetailActivity.class).putExtra("ecgId", ecgId);
        return Robolectric.buildActivity(ReportDetailActivity.class, intent).setup();
    }

    /** A 30 s record with local statistics, conclusion and abnormal list, two events and its ECG file (21-byte header, samples) in storage. */
    static int seedQuickRecord(String fields) throws Exception {
        // timebegin and timeend are 30 s apart, which the page shows as 00:00:30. The caller's
        // fields follow a comma and precede the closing brace, so they must not be empty or the
        // JSON would end in ",}".
        int id = Reports.add(2, "{\"status\":2,\"timebegin\":\"2024-05-01 10:00:00\",\"timeend\":\"2024-05-01 10:00:30\"," + fields + "}");
        BackendStandIn.shared().setTotalStatistic(id, "[{\"ListHR\":{\"nMeanHR\":80,\"nMaxHR\":100,\"nMinHR\":60}}]");
        BackendStandIn.shared().setEvents(id, "[{\"eventtype\":23,\"initoffset\":2000,\"termoffset\":6000},"
                + "{\"eventtype\":26,\"initoffset\":9000,\"termoffset\":12000},{\"eventtype\":23,\"initoffset\":15000,\"termoffset\":18000},"
                + "{\"eventtype\":40,\"initoffset\":1000,\"termoffset\":1500}]");
        // Mean 75 and max 90 differ from the server's 80 and 100, which tells which source the
        // page used; the minimum of 0 is shown as "--".
        saveLocal(id, 75, 90, 0);
        // The object is 21 bytes longer than the samples: one byte 1, twenty zero bytes, then
        // Reports.wave(30). A 3000-byte wave, for example, would give a 3021-byte object.
        ObjectStorageStandIn.shared().putObject(BasicService.OSS_BUCKET, "ecg/" + id,
                ByteBuffer.allocate(21 + Reports.wave(30).length).put((byte) 1).put(new byte[20]).put(Reports.wave(30)).array());
        return id;
    }

    /**
     * Builds the JSON for the phone's own totals from the three numbers and stores it with a fixed
     * conclusion and a one-item abnormal list in brackets, which the page lists without the
     * brackets.
     */
    private static void saveLocal(int id, int mean, int max, int min) {
        DBStatisticTotal local = new DBStatisticTotal();
        local.setRecordId(id);
        local.setTotalStatistic("{\"ListHR\":{\"nMeanHR\":" + mean + ",\"nMaxHR\":" + max + ",\"nMinHR\":" + min + "}}");
        local.setReportContent("本地结论");
        local.setAbnormal("[室性早搏]");
        StatisticTotalOpe.insertData(local);
    }

    /** A finger dragged from fromX to toX, its moves reported every fifth of the way. */
    static void drag(View view, float fromX, float toX) {
        // Every event shares the down time t, and each later one is 10 ms after the last, ending
        // with the up at t + 60.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 5; i++) {
            // Step i puts the finger at fromX + (toX - fromX) * i / 5, so a drag from 600 to 100
            // passes 500, 400, 300, 200 and 100, all at y = 200.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** Where one draw of the view starts its trace (its first line in the wave's paint). */
    static float traceStartY(View wave) {
        // The trace's paint is read by reflection so that only its lines are counted, not lines
        // drawn with any other paint.
        final Paint ecg = ReflectionHelpers.getField(wave, "ecg_paint");
        // A one-element array because the anonymous Canvas can only capture effectively final
        // locals. NaN means no trace line has been seen yet, and it is the result if the view
        // draws none.
        final float[] y = {Float.NaN};
        // A Canvas with no bitmap whose overridden drawLine only records; the other drawing calls
        // fall through to the base class.
        wave.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (paint == ecg && Float.isNaN(y[0])) y[0] = startY;
            }
        });
        return y[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Joins the average, maximum and minimum texts with spaces; the tests treat "-- -- --" as no
     * rate loaded yet.
     */
    private static String rates(ReportDetailActivity page) {
        return text(page.getWindow().getDecorView(), R.id.tv_av_heart_rate) + " " + text(page.getWindow().getDecorView(), R.id.tv_max_heart_rate)
                + " " + text(page.getWindow().getDecorView(), R.id.tv_min_heart_rate);
    }

    private static int colour(ReportDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so tests first wait for the
     * expected child count. Texts are joined with commas and no spaces.
     */
    private static String rows(RecyclerView list, int id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(i > 0 ? "," : "").append(text(list.getChildAt(i), id));
        }
        return s.toString();
    }

    @Test
    public void showsScoreTimesLocalHeartRatesAndConclusionNamedEventsAndTheDownloadedWave() throws Exception {
        SignIn.newAccount("13800190001", "张三");
        int id = seedQuickRecord("\"score\":72,\"level\":\"良好\",\"scoreDesc\":\"大致正常\",\"conclusiony\":\"服务器结论\"");
        ReportDetailActivity page = open(id).get();
        // Waits for the ECG samples on the application, the event list being inflated and at least
        // one rate being filled, since these arrive separately.
        Looping.until(() -> BaseApplication.getInstance().getEcgSources() != null && page.findViewById(R.id.rv_event) != null
                && !rates(page).equals("-- -- --"), 10000);
        View root = page.getWindow().getDecorView();
        assertEquals("良好", text(root, R.id.tv_score));
        assertEquals(page.getResources().getColor(R.color.score_green), colour(page, R.id.tv_score));
        assertEquals("大致正常", text(root, R.id.tv_conclusion));
        // A record that already has a score hides the refresh hint; the third test shows it
        // visible when the score is missing.
        assertEquals(View.GONE, page.findViewById(R.id.refresh_hint_msg).getVisibility());
        assertEquals(page.getString(R.string.measure_total_time) + "00:00:30", text(root, R.id.tv_total_time));
        assertEquals(page.getString(R.string.report_id, String.valueOf(id)), text(root, R.id.tv_record_id));
        // not reviewed: the phone's own numbers and conclusion win over the server's
        assertEquals("75 90 --", rates(page));
        assertEquals("本地结论", text(root, R.id.tv_doctor_conclusion));
        assertEquals("室性早搏", rows(page.findViewById(R.id.rv_abnormal), R.id.tv_abnormal));
        // types named from heart_abnormal; 40 is no heart event
        RecyclerView events = page.findViewById(R.id.rv_event);
        // The four seeded events give three rows once type 40 is dropped.
        Looping.until(() -> events.getChildCount() == 3, 5000);
        assertEquals("心动过速,房颤,心动过速", rows(events, R.id.tv_event_name));
        // Opening the page has saved the downloaded file on the phone, and the reopen at the end
        // depends on it.
        assertTrue(EcgFileUtils.exists(id));
        // the wave: each draw starts its trace on the baseline; a drag moves it by the finger's way only
        ReportWaveView wave = page.findViewById(R.id.review_wave);
        Looping.until(() -> ReflectionHelpers.getField(wave, "ecgDataModel") != null, 5000);
        // baseLine and space are read from the view rather than computed, so the checks follow
        // whatever the screen size gives.
        float baseLine = ReflectionHelpers.getField(wave, "baseLine");
        assertEquals(baseLine, traceStartY(wave), 0);
        drag(wave, 600, 100);
        float space = ReflectionHelpers.getField(wave, "space");
        // The 500 px of the drag is divided by the sample spacing, truncated, then doubled. With a
        // spacing of 2.5 px that is (int) 200.0 * 2 = 400.
        assertEquals((int) (500 / space) * 2, (long) ReflectionHelpers.getField(wave, "startOffset"));
        // The draw after the drag must also start at the baseline, so the drag changes which
        // samples are shown without shifting the trace vertically.
        assertEquals(baseLine, traceStartY(wave), 0);
        // the record's file in the plain ECG view: a drag moves its trace once, not again on each redraw
        ECGWaveView file = new ECGWaveView(page, id);
        // Measured at 720 by 400 px with no layout pass, which is all the drag and draws below
        // need.
        file.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        drag(file, 600, 400);
        traceStartY(file);
        traceStartY(file);
        // The 200 px drag leaves start_flag at 100, and the two draws before this check have not
        // moved it further.
        assertEquals(100, (int) ReflectionHelpers.getField(file, "start_flag"));
        // opened again, the wave comes from the phone's copy, not from storage
        storage.putObject(BasicService.OSS_BUCKET, "ecg/" + id, Reports.wave(10));
        BaseApplication.getInstance().setEcgSources(null);
        open(id);
        Looping.until(() -> BaseApplication.getInstance().getEcgSources() != null, 10000);
        assertEquals(Reports.wave(30).length, BaseApplication.getInstance().getEcgSources().length);
    }

    @Test
    public void aReviewedVipRecordShowsTheDoctorsNumbersTheServersEventsAndTheOsaAndHrvTables() throws Exception {
        long me = SignIn.newAccount("13800190011", "李四");
        // Gives the signed-in account an expiration far in the future, as the reviewed VIP record
        // needs.
        backend.setExpirationTime(me, "2099-01-01 00:00:00");
        int id = Reports.add(1, "{\"status\":4,\"score\":86,\"level\":\"优\",\"timebegin\":\"2024-05-02 22:00:00\","
                + "\"timeend\":\"2024-05-03 06:00:00\",\"conclusiony\":\"窦性心律\",\"minheartrate\":48}");
        // The doctor's minimum of 0 is not shown, and the page takes the record's minheartrate of
        // 48 instead, so the rates read 66 120 48. The local 99s are ignored for this reviewed
        // record.
        backend.setDoctorResult(id, "[{\"ListHR\":{\"nMeanHR\":66,\"nMaxHR\":120,\"nMinHR\":0}}]");
        backend.setEvents(id, "[{\"eventtype\":28,\"initoffset\":2000,\"termoffset\":3000}]");
        saveLocal(id, 99, 99, 99);
        storage.putObject(BasicService.OSS_BUCKET, "ecg/" + id, Reports.wave(10));
        // Two OSA episodes as parallel arrays of second offsets from the record's start: 600 to
        // 630 and 1800 to 1845.
        storage.putObject(BasicService.OSS_BUCKET, "osa/" + id, "{\"beginPos\":[600,1800],\"endPos\":[630,1845]}".getBytes("UTF-8"));
        storage.putObject(BasicService.OSS_BUCKET, "hrv/" + id, "{\"NN_RR\":0.98,\"SDNN\":45.2,\"LF_PWR\":310.5}".getBytes("UTF-8"));

        ReportDetailActivity page = open(id).get();
        // Each of these views appears only once its data has arrived, so all four must exist
        // before anything is read.
        Looping.until(() -> page.findViewById(R.id.rv_osa) != null && page.findViewById(R.id.tv_nn_rr) != null
                && page.findViewById(R.id.rv_abnormal) != null && !rates(page).equals("-- -- --"), 10000);
        View root = page.getWindow().getDecorView();
        assertEquals(page.getResources().getColor(R.color.score_blue), colour(page, R.id.tv_score));
        assertEquals("66 120 48", rates(page));
        assertEquals("窦性心律", text(root, R.id.tv_doctor_conclusion));
        assertEquals(page.getString(R.string.doctor_review), text(root, R.id.tv_doctor));
        RecyclerView abnormal = page.findViewById(R.id.rv_abnormal);
        Looping.until(() -> abnormal.getChildCount() == 2, 5000);
        assertEquals("房性早搏,阻塞性睡眠呼吸暂停", rows(abnormal, R.id.tv_abnormal));
        RecyclerView osa = page.findViewById(R.id.rv_osa);
        // Two episodes give three rows, with the first episode in row 1. Its 600 s offset is ten
        // minutes after the start, 630 s is ten and a half minutes, and 630 − 600 = 30 s shows as
        // 00:00:30.
        Looping.until(() -> osa.getChildCount() == 3, 5000);
        assertEquals("2024-05-02 22:10:00 2024-05-02 22:10:30 00:00:30", text(osa.getChildAt(1), R.id.tv_begin_time) + " "
                + text(osa.getChildAt(1), R.id.tv_end_time) + " " + text(osa.getChildAt(1), R.id.tv_duration));
        // The labels use the full-width colon, SDNN gets " ms" appended, and LF is checked only as
        // a prefix.
        assertEquals("NN/RR：0.98 SDNN：45.2 ms", text(root, R.id.tv_nn_rr) + " " + text(root, R.id.tv_sdnn));
        assertTrue(text(root, R.id.tv_lf).startsWith("LF：310.5"));
    }

    @Test
    public void withoutLocalDataTheServersTotalsAndTheRecordFillInAndATapRefreshesAMissingScore() throws Exception {
        SignIn.newAccount("13800190021", null);
        // The server's mean of 0 is replaced by the record's avgheartrate of 77, while 101 and 55
        // come from the totals, giving 77 101 55. No local row is saved for this record.
        int id = Reports.add(3, "{\"status\":2,\"timebegin\":\"2024-05-04 08:00:00\",\"timeend\":\"2024-05-04 20:00:00\",\"avgheartrate\":77}");
        backend.setTotalStatistic(id, "[{\"ListHR\":{\"nMeanHR\":0,\"nMaxHR\":101,\"nMinHR\":55}}]");
        ReportDetailActivity page = open(id).get();
        Looping.until(() -> rates(page).equals("77 101 55"), 10000);
        // With no score in the record the refresh hint shows, the conclusion holds score_des, and
        // no doctor conclusion view is inflated.
        assertEquals(View.VISIBLE, page.findViewById(R.id.refresh_hint_msg).getVisibility());
        assertEquals(page.getString(R.string.score_des), text(page.getWindow().getDecorView(), R.id.tv_conclusion));
        assertNull(page.findViewById(R.id.tv_doctor_conclusion));
        // no ECG file on the phone nor in storage
        Looping.until(() -> page.getString(R.string.ecgdata_updata_fail_not_show).equals(ShadowToast.getTextOfLatestToast()), 5000);

        backend.updateRecord(id, "{\"score\":70,\"level\":\"差\",\"scoreDesc\":\"建议复查\"}");
        // Tapping the conclusion asks the backend again. Its updated score 70 and level then fill
        // the empty ones and the hint hides.
        page.findViewById(R.id.tv_conclusion).performClick();
        Looping.until(() -> "差".equals(text(page.getWindow().getDecorView(), R.id.tv_score)), 5000);
        assertEquals(page.getResources().getColor(R.color.score_red), colour(page, R.id.tv_score));
        assertEquals(View.GONE, page.findViewById(R.id.refresh_hint_msg).getVisibility());

        // a record the backend doesn't know closes the page with its message
        ReportDetailActivity unknown = open(987654).get();
        Looping.until(unknown::isFinishing, 5000);
        assertTrue(ShadowToast.showedToast(page.getString(R.string.request_report_detail_fail)));
    }

    @Test
    public void sharingOffersWeChatAndSaysSoWhenItIsMissing() throws Exception {
        SignIn.newAccount("13800190031", "王五");
        BaseApplication.getInstance().sdkInit();   // as AppStart does
        int id = Reports.add(2, "{\"status\":2,\"score\":90,\"level\":\"优\",\"timebegin\":\"2024-05-05 10:00:00\",\"timeend\":\"2024-05-05 10:00:30\"}");
        ActivityController<ReportDetailActivity> controller = open(id);
        ReportDetailActivity page = controller.get();
        Looping.run(1000);
        // The right header icon opens the share sheet; the view tagged 0 is the chat-app target.
        page.findViewById(R.id.iv_right).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.getWindow().getDecorView().findViewWithTag(0).performClick();
        // With the app absent, picking it shows this toast and dismisses the sheet.
        assertEquals(page.getString(R.string.wechat_not_install), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());

        // with WeChat on the phone: the fields to reveal, all ticked, then the mini-program message
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("0123")};   // not WeChat's own: the SDK sends nothing
        // Registered with Robolectric's package manager so the page finds the package installed.
        shadowOf(page.getPackageManager()).installPackage(weChat);
        page.findViewById(R.id.iv_right).performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();
        Dialog fields = ShadowDialog.getLatestDialog();
        LinearLayout items = fields.findViewById(R.id.ll_bottom_items);
        // Five boxes, and only the fifth is checked here; confirming closes the dialog.
        assertEquals(5, items.getChildCount());
        assertTrue(((CheckBox) items.getChildAt(4)).isChecked());
        fields.findViewById(R.id.tv_bottom_confirm).performClick();
        assertFalse(fields.isShowing());

        // turning the phone keeps the page (the Umeng board is closed, nothing reloads)
        Configuration turned = new Configuration(page.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same instance only when the activity handles the change itself, so
        // the identity check shows the page was not recreated.
        controller.configurationChange(turned);
        assertTrue(controller.get() == page);
    }
}
