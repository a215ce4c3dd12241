/*
 * Checks the dashboard's hourly history for a synced yesterday. Setup builds a SyncedDay, the test
 * opens the history list and sums its 24 rows against the day's total, and teardown closes the
 * day.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardHistoryTest {
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        day = new SyncedDay();
    }

    @After
    public void tearDown() {
        day.close();
    }

    /**
     * Reads a row's value text with its thousands separators removed, so "83,500" parses as 83500.
     */
    private static int steps(ViewGroup rows, int hour) {
        return Integer.parseInt(((TextView) rows.getChildAt(hour).findViewById(R.id.history_row_value))
                .getText().toString().replace(",", ""));
    }

    /** Yesterday's steps, then its history: 24 hourly rows that add up to the day, 500 in the first. */
    @Test
    public void hourlyColumnsAddUpToTheDayAndTheFirstHoldsOnlyItsHour() throws Exception {
        day.showYesterday(0);
        day.move.findViewById(R.id.dashboard_summary_layout).performClick();
        ViewGroup rows = day.move.findViewById(R.id.dashboard_history_list);
        // Waits until both the 24 rows and the day's total are shown, so the sum is taken on the
        // loaded day.
        day.linked.pump(() -> rows.getChildCount() == 24
                && SyncedDay.text(day.move, R.id.dashboard_value_text).equals("83,500"));
        int sum = 0;
        for (int hour = 0; hour < 24; hour++) {
            sum += steps(rows, hour);
        }
        assertEquals(83500, sum);
        assertEquals(500, steps(rows, 0));
    }
}
