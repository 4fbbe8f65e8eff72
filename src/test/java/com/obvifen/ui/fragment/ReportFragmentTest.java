/*
 * Checks the Report tab of Main against records added on the backend: row order and states, score
 * colours, paging by load-more, pull to refresh, an empty answer from a separate HTTP server, and
 * the button shown for an empty list. reportTab binds FitPatchService, builds Main and switches to
 * the tab, after which each test polls the RecyclerView adapter until the expected rows are bound.
 * row and text read the views of a bound row, so they only work for positions the list has laid
 * out.
 */
package com.obvifen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.Reports;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.component.BaseApplication;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The Report tab: the user's records, newest first, ten a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportFragmentTest {

    private static MainActivity reportTab() {
        BaseApplication app = BaseApplication.getInstance();
        // Robolectric needs an explicit binder for bindService, taken from the real service's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class),
                Robolectric.setupService(FitPatchService.class).onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();   // the permission request
        main.findViewById(R.id.navigation_report).performClick();
        return main;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so callers
        // first wait for the item count and a short run.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRecordsNewestFirstWithStatesAndScoreColoursLoadsMoreAndOpensOne() throws Exception {
        SignIn.newAccount("13800190301", "孙七");
        // days 1-6 score 90, 7-9 the colour steps 70, 85, 86; 10 (real-time) and 11 (offline) have no score yet
        String[] scores = {"90,\"level\":\"优\"", "70,\"level\":\"差\"", "85,\"level\":\"良\"", "86,\"level\":\"优\""};
        // Index 0 of ids is unused so that ids[day] matches the loop's day number 1 to 11.
        int[] ids = new int[12];
        for (int day = 1; day <= 11; day++) {
            String d = String.format("\"2024-06-%02d 09:", day);
            // Day 11 is type 3, day 10 type 1 and the rest type 2; days under 10 take
            // scores[max(0, day - 6)], so days 1–6 use index 0, and days 7, 8 and 9 use indexes 1,
            // 2 and 3.
            ids[day] = Reports.add(day == 11 ? 3 : day == 10 ? 1 : 2, "{\"status\":2,\"timebegin\":" + d + "00:00\",\"timeend\":" + d + "30:00\""
                    + (day < 10 ? ",\"score\":" + scores[Math.max(0, day - 6)] : "") + "}");
        }
        Reports.add(1, "{\"timebegin\":\"2024-06-12 09:00:00\"}");   // still measuring: not listed
        MainActivity main = reportTab();
        RecyclerView list = main.findViewById(R.id.rv_report);
        // The first page is the newest ten, days 12 down to 3; day 12 is still measuring and left
        // out, which leaves 9 rows.
        Looping.until(() -> list.getAdapter().getItemCount() == 9, 5000);
        // A short extra run lets the bound rows lay out before their views are read.
        Looping.run(200);
        // Row 0 is day 11, offline with no score: the uploading text and "--"; row 1 is day 10,
        // real-time with no score: the analysing text.
        assertEquals("2024-06-11 09:00:00", text(row(list, 0), R.id.tv_date));
        assertEquals(main.getString(R.string.data_uploading) + " --", text(row(list, 0), R.id.tv_suggestion) + " " + text(row(list, 0), R.id.tv_fraction));
        assertEquals(main.getString(R.string.data_analysing), text(row(list, 1), R.id.tv_suggestion));
        // Rows 2–4 are days 9, 8 and 7, scored 86, 85 and 70, expected blue, green and red, so 86
        // is above the blue step while 85 is below it.
        int[] colours = {R.color.score_blue, R.color.score_green, R.color.score_red};
        for (int i = 0; i < 3; i++) {
            assertEquals(main.getResources().getColor(colours[i]), ((TextView) row(list, 2 + i).findViewById(R.id.tv_fraction)).getCurrentTextColor());
        }
        assertEquals("优", text(row(list, 2), R.id.tv_fraction));

        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // Load-more fetches days 2 and 1, bringing 9 rows to 11, and the state must also return to
        // None so the footer has finished.
        refresh.autoLoadMore();
        Looping.until(() -> list.getAdapter().getItemCount() == 11 && refresh.getState() == RefreshState.None, 5000);
        // pulled down: the first page again, its rows replaced with the server's news, none added
        BackendStandIn.shared().updateRecord(ids[10], "{\"score\":95,\"level\":\"佳\"}");
        assertTrue(refresh.autoRefresh());
        Looping.until(() -> "佳".equals(text(row(list, 1), R.id.tv_fraction)), 5000);
        assertEquals(11, list.getAdapter().getItemCount());

        row(list, 0).performClick();   // an offline record still uploading can't be opened
        assertNull(shadowOf(main).getNextStartedActivity());
        // The real-time record opens the detail page with its id as the ecgId extra.
        row(list, 1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ids[10], detail.getIntExtra("ecgId", 0));
    }

    @Test
    public void anEmptyAnswerStillEndsThePullAndTheLoadMore() throws Exception {
        SignIn.newAccount("13800190321", null);
        // Ten finished records fill exactly one page.
        for (int day = 1; day <= 10; day++) {
            String d = String.format("\"2024-07-%02d 09:", day);
            Reports.add(2, "{\"status\":2,\"timebegin\":" + d + "00:00\",\"timeend\":" + d + "30:00\"}");
        }
        MainActivity main = reportTab();
        RecyclerView list = main.findViewById(R.id.rv_report);
        Looping.until(() -> list.getAdapter().getItemCount() == 10, 5000);
        // a backend that answers the list with an empty body
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/ecg/record", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the headers with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = BasicService.URL;
        try {
            // URL is a static field used by every request; it is restored in finally so later
            // tests reach the usual backend.
            BasicService.URL = "http://127.0.0.1:" + server.getAddress().getPort();
            SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
            assertTrue(refresh.autoRefresh());
            // Refresh and then load-more each make one request, and both must end in state None
            // despite the empty body.
            Looping.until(() -> asked.get() == 1 && refresh.getState() == RefreshState.None, 5000);
            assertTrue(refresh.autoLoadMore());
            Looping.until(() -> asked.get() == 2 && refresh.getState() == RefreshState.None, 5000);
        } finally {
            BasicService.URL = url;
            server.stop(0);
        }
        // The empty answers left the ten rows in place.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyListOffersATest() throws Exception {
        SignIn.newAccount("13800190311", null);
        MainActivity main = reportTab();
        RecyclerView list = main.findViewById(R.id.rv_report);
        // With no records the list shows a measure button instead of rows, found inside the list
        // itself.
        Looping.until(() -> list.findViewById(R.id.bt_measure) != null, 5000);
        // The tab is page 1 of the pager, and the button switches to page 0.
        assertEquals(1, main.viewPager.getCurrentItem());
        list.findViewById(R.id.bt_measure).performClick();
        assertEquals(0, main.viewPager.getCurrentItem());
    }
}
