/*
 * Opens the sleep tab through a fresh SyncedDay and compares its bed and wake labels with times
 * that DateTimeUtil.formatHourMinute builds from offsets of day.yesterday.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import static com.cyrero.movetime.SyncedDay.HOUR;
import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepDashboardTest {
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        day = new SyncedDay();
    }

    @After
    public void tearDown() {
        day.close();
    }

    /** The sleep tab on yesterday: the synced night went to bed at 23:00 and woke at 06:30. */
    @Test
    public void sleepTabShowsTheBedAndWakeTimesOfTheSyncedSleep() throws Exception {
        day.showYesterday(3);
        // 13 * HOUR / 2 is six and a half hours past day.yesterday, and the bed time checked below
        // is one HOUR before it.
        String wake = DateTimeUtil.formatHourMinute(day.yesterday + 13 * HOUR / 2);
        // Pumping until the wake label matches waits for the tab to fill. The bed label is then
        // read once, without waiting.
        day.linked.pump(() -> wake.equals(SyncedDay.text(day.move, R.id.dashboard_sleep_wake_time)));
        assertEquals(DateTimeUtil.formatHourMinute(day.yesterday - HOUR), SyncedDay.text(day.move, R.id.dashboard_sleep_bed_time));
    }
}
