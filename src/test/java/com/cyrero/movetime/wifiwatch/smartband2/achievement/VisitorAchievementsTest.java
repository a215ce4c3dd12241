/*
 * Starts a signed-out app whose watch is bound to the empty user, lets SyncedDay sync today's
 * walk, and waits for the one-day medal row. It then taps Me and My achievements and checks that
 * the achievements screen opens and stays open.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.MeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorAchievementsTest {
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        // nobody has signed in; the watch is bound to the visitor
        day = new SyncedDay(LinkedApp.signedOut().withWatchBoundTo(""));
    }

    @After
    public void tearDown() {
        day.close();
    }

    /** With nobody signed in, today's synced walk reached the step goal: the one-day medal (31) is the visitor's (""). */
    @Test
    public void syncCountsTheDailyGoalAndMeOpensAchievements() throws Exception {
        // The row must belong to user_id '' with status 1, and there must be exactly one.
        day.linked.pump(() -> day.linked.query("achievement_data", "count(*)", "badge_id=31 AND user_id='' AND status=1") == 1);

        day.move.findViewById(R.id.menu_list_me_layout).performClick();
        // MeActivity is built from the intent the main screen started, because Robolectric records
        // started activities but does not launch them.
        MeActivity me = Robolectric.buildActivity(MeActivity.class, shadowOf(day.move).getNextStartedActivity()).setup().get();
        me.findViewById(R.id.my_achievement_layout).performClick();
        Intent achievements = shadowOf(me).getNextStartedActivity();
        assertEquals(AchievementActivity.class.getName(), achievements.getComponent().getClassName());
        // A screen that finished right away would mean it refused to open for the visitor.
        assertFalse(Robolectric.buildActivity(AchievementActivity.class, achievements).setup().get().isFinishing());
    }
}
