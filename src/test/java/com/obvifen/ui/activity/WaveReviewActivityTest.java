/*
 * Tests the full-screen wave review opened from a report detail: dragging, play and pause, and
 * stepping between events of one chosen type. The test seeds a record through
 * ReportDetailActivityTest, starts the review from the intent the detail screen fires, and reads
 * the private offset of ReviewWaveView by reflection to check each move. It ends by creating and
 * at once destroying a second review page to check the late answer.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ReviewWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The full-screen wave review, opened from a report's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaveReviewActivityTest {

    /** The wave's position: bytes of the filtered data from the record's start (250 a second). */
    private static long offset(ReviewWaveView wave) {
        // ReflectionHelpers reads the private field, since the view offers no getter for it.
        return ReflectionHelpers.getField(wave, "startOffset");
    }

    @Test
    public void theWaveScrollsPlaysPausesAndStepsBetweenEventsOfTheChosenType() throws Exception {
        SignIn.newAccount("13800190101", "赵六");
        // Seeds a record and opens its detail screen; the wait lasts until the ECG sources and the
        // event list are both ready before the full-screen button is used.
        int id = ReportDetailActivityTest.seedQuickRecord("\"score\":90,\"level\":\"优\"");
        ReportDetailActivity detail = ReportDetailActivityTest.open(id).get();
        Looping.until(() -> BaseApplication.getInstance().getEcgSources() != null && detail.findViewById(R.id.rv_event) != null, 10000);
        detail.findViewById(R.id.iv_full).performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        // The started intent carries the record id as the EcgId extra, and the review page is
        // built from that same intent.
        assertEquals(id, full.getLongExtra("EcgId", 0));

        WaveReviewActivity page = Robolectric.buildActivity(WaveReviewActivity.class, full).setup().get();
        ReviewWaveView wave = page.findViewById(R.id.waveView);
        // The wave's data loads after setup, so nothing can be dragged until ecgDataModel is set.
        Looping.until(() -> ReflectionHelpers.getField(wave, "ecgDataModel") != null, 5000);
        // each draw starts its trace on the baseline; a drag moves the wave by the finger's way only
        float baseLine = ReflectionHelpers.getField(wave, "baseLine");
        assertEquals(baseLine, ReportDetailActivityTest.traceStartY(wave), 0);
        ReportDetailActivityTest.drag(wave, 600, 100);
        float space = ReflectionHelpers.getField(wave, "space");
        // A drag from 600 to 100 moves 500 px; 500 / space gives the points moved and times 2
        // gives bytes, so with a space of 2.0 the offset would be 250 × 2 = 500.
        assertEquals((int) (500 / space) * 2, offset(wave));
        assertEquals(baseLine, ReportDetailActivityTest.traceStartY(wave), 0);
        // Dragging 600 px back from a 500-byte offset would pass the start, so the offset stops at
        // 0 and the no_more toast shows.
        ReportDetailActivityTest.drag(wave, 100, 700);
        assertEquals(0, offset(wave));
        assertEquals(page.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());

        // Play swaps in the pause button; the wait lasts until the offset reaches 14 × 3 = 42, and
        // after pause a 200 ms sleep must leave it unchanged.
        page.findViewById(R.id.iv_play).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_pause).getVisibility());
        Looping.until(() -> offset(wave) >= 14 * 3, 3000);
        page.findViewById(R.id.iv_pause).performClick();
        long paused = offset(wave);
        Thread.sleep(200);
        assertEquals(paused, offset(wave));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_play).getVisibility());

        // the event types, once each; choosing one steps between its events only
        page.findViewById(R.id.tv_event).performClick();
        PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
        RecyclerView types = popup.getContentView().findViewById(R.id.rv_events);
        // The popup's list fills after it opens, so the test waits for its two type rows.
        Looping.until(() -> types.getChildCount() == 2, 3000);
        assertEquals("房颤", ((TextView) types.getChildAt(1).findViewById(R.id.tv_event_name)).getText().toString());
        types.getChildAt(0).performClick();
        assertEquals("心动过速", ((TextView) page.findViewById(R.id.tv_event)).getText().toString());
        assertEquals(page.getString(R.string.next_event), ((TextView) page.findViewById(R.id.tv_next)).getText().toString());
        // Choosing the first type jumps to 2000 / 4 − 50 = 450; next moves to 15000 / 4 − 100 =
        // 3650.
        assertEquals(2000 / 4 - 50, offset(wave));
        page.findViewById(R.id.tv_next).performClick();
        assertEquals(15000 / 4 - 100, offset(wave));
        // Clearing toasts makes sure that the no_more text read next comes from this click.
        ShadowToast.reset();
        page.findViewById(R.id.tv_next).performClick();
        assertEquals(page.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.tv_pre).performClick();
        // Previous goes back to 2000 / 4 − 100 = 400.
        assertEquals(2000 / 4 - 100, offset(wave));

        // closed before the record's answer arrives: the answer is dropped
        Robolectric.buildActivity(WaveReviewActivity.class, full).create().destroy();
        // The sleep and the looper run let a late answer reach the destroyed page, so any failure
        // in handling it would surface here.
        Thread.sleep(1000);
        Looping.run(500);
    }
}
