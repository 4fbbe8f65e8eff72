/*
 * Tests the sleep-quality picker: the list loaded from the backend with its preselected row,
 * moving the check mark, and saving the choice with RESULT_OK. Leaving with the back key is
 * checked to return RESULT_CANCELED.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.Looping;
import com.obvifen.R;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.SignIn;
import com.obvifen.ui.component.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sleep-quality question a test page asks when closing the test answers code 5. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SleepQualityActivityTest {

    /**
     * Renders a row as its title followed by ✓ when its check image is visible, so one string
     * shows the whole list state.
     */
    private static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.sleep_quality_title)).getText()
                + (row.findViewById(R.id.checked_img).getVisibility() == View.VISIBLE ? "✓" : "");
    }

    /**
     * Reads the stored choice back from the backend as JSON through UserService.
     */
    private static String saved() throws Exception {
        return SignIn.answer(cb -> new UserService(BaseApplication.getInstance()).getUserSleepQuality(cb));
    }

    @Test
    public void showsTheBackendsListAndSavesTheChoice() throws Exception {
        SignIn.newAccount("13800190201", null);
        SleepQualityActivity page = Robolectric.buildActivity(SleepQualityActivity.class).setup().get();
        ListView list = page.findViewById(R.id.sleep_quality_list);
        // The three rows come from the backend, so the test waits for them; the first one starts
        // checked.
        Looping.until(() -> list.getChildCount() == 3, 5000);
        assertEquals("睡得很好✓ 一般 睡得不好", row(list, 0) + " " + row(list, 1) + " " + row(list, 2));
        // Clicking the third row moves the mark there; running the looper for 100 ms lets the list
        // redraw first.
        shadowOf(list).performItemClick(2);
        Looping.run(100);
        assertEquals("睡得很好 睡得不好✓", row(list, 0) + " " + row(list, 2));
        page.findViewById(R.id.bt_start_analyse).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        // Picking the third row must store the sleep-quality-bad key on the backend.
        Looping.until(() -> saved().contains("\"key\":\"sleep-quality-bad\""), 5000);

        // leaving with back answers RESULT_CANCELED
        SleepQualityActivity again = Robolectric.buildActivity(SleepQualityActivity.class).setup().get();
        // The key event goes straight to onKeyDown; the page then finishes with RESULT_CANCELED.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }
}
