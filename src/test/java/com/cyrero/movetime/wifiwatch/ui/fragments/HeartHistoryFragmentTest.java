package com.cyrero.movetime.wifiwatch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartHistoryFragmentTest {
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        day = new SyncedDay();
    }

    @After
    public void tearDown() {
        day.close();
    }

    /** Yesterday's heart rate: the 09:00 title and two readings; a long press selects one, Delete removes it. */
    @Test
    public void longPressSelectsAReadingAndDeleteRemovesIt() throws Exception {
        // The list reloads up to a second after its table changes, which drops a selection: the
        // reload the synced readings asked for passes before the list is shown.
        long settled = System.currentTimeMillis() + 1500;
        day.linked.pump(() -> System.currentTimeMillis() > settled);
        day.showYesterday(2);
        ListView list = day.move.findViewById(R.id.heart_rate_history_list);
        day.linked.pump(() -> list.getChildCount() == 3);
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SyncedDay.text(day.move, R.id.heart_rate_history));
        View delete = day.move.findViewById(R.id.heart_rate_history_delete);
        assertTrue(delete.isEnabled());

        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, day.linked.query("health_heart_rate", "count(*)", null));
        assertEquals(2, list.getAdapter().getCount());
    }
}
