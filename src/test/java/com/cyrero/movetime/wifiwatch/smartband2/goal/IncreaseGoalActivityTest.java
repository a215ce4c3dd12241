package com.cyrero.movetime.wifiwatch.smartband2.goal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IncreaseGoalActivityTest {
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
     * Back on the main screen after a week above the goals, the user is offered the next ones and
     * taps Set: 12,000 steps, the shown kilometres in metres and the shown minutes in milliseconds.
     */
    @Test
    public void setStoresTheSuggestedDistanceAndDurationInTheirUnits() {
        // Robolectric keeps no task list: the main screen is the top of the app's task, as on a phone.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(day.linked.app, MoveActivity.class);
        shadowOf(day.linked.app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        day.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent offer = shadowOf(day.move).getNextStartedActivity();
        assertEquals(IncreaseGoalActivity.class.getName(), offer.getComponent().getClassName());

        IncreaseGoalActivity dialog = Robolectric.buildActivity(IncreaseGoalActivity.class, offer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int km = Integer.parseInt(SyncedDay.text(dialog, R.id.distance_value));
        int minutes = Integer.parseInt(SyncedDay.text(dialog, R.id.duration_value));
        dialog.findViewById(R.id.set_button).performClick();

        GoalsPreferences goals = GoalsPreferences.getInstance(day.linked.app);
        assertEquals(12000, goals.getDailySteps());
        assertEquals(km * 1000, goals.getDailyDistance());
        assertEquals(minutes * 60_000, goals.getDailyDuration());
    }
}
