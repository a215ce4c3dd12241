/*
 * Checks that a step goal picked on the goal wheel is saved in the preferences and sent to the
 * watch. A SyncedDay, created before each test and closed after it, supplies the linked app and
 * its stub watch. The test walks Me, today's goals and steps, and drags the wheel up one row with
 * touch events. It then presses Save, reads GoalsPreferences and pumps until watchHasStepGoal
 * finds the frame.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class GoalsSetActivityTest {
    /**
     * Created fresh in sync() before each test and closed in tearDown.
     */
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        day = new SyncedDay();
    }

    @After
    public void tearDown() {
        day.close();
    }

    private boolean watchHasStepGoal(int steps) {
        // Scans every frame the stub watch has received, so a matching goal sent at any point
        // counts.
        for (StubWatch.Frame frame : day.linked.watch.received()) {
            // SET_TARGET: the goals, steps first.
            if (frame.model == 0x57 && frame.event == 0x0A
                    && ByteBuffer.wrap(frame.items.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == steps) {
                return true;
            }
        }
        return false;
    }

    /** Me, today's goals, then steps: the wheel dragged up one row from 10,000 settles on 12,000, which Save stores and sends. */
    @Test
    public void wheelSetsANewStepGoalThatIsStoredAndReachesTheWatch() throws Exception {
        day.move.findViewById(R.id.menu_list_me_layout).performClick();
        MeActivity me = day.linked.next(day.move, MeActivity.class);
        me.findViewById(R.id.today_goals_layout).performClick();
        GoalsActivity goals = day.linked.next(me, GoalsActivity.class);
        goals.findViewById(R.id.steps_goals_layout).performClick();
        GoalsSetActivity set = Robolectric.buildActivity(GoalsSetActivity.class, shadowOf(goals).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WheelView wheel = set.findViewById(R.id.goals_set_wheel_view);
        // The drag starts at the wheel's centre, and one row is taken as a ninth of the wheel's
        // height.
        int x = wheel.getWidth() / 2, y = wheel.getHeight() / 2, row = wheel.getHeight() / 9;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 100 ms apart, each a tenth of a row higher, reaching one row above the start
        // at 1,000 ms.
        for (int step = 1; step <= 10; step++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x, y - row * step / 10, 0));
        }
        // Lifts the finger one row up at 1,100 ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, x, y - row, 0));
        // A second of looper time lets the wheel settle on its row before Save reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        set.findViewById(R.id.set_goal_save).performClick();

        // The stored goal is checked at once; the watch frame is then awaited, since it arrives
        // over the link.
        assertEquals(12000, GoalsPreferences.getInstance(day.linked.app).getDailySteps());
        day.linked.pump(() -> watchHasStepGoal(12000));
    }
}
