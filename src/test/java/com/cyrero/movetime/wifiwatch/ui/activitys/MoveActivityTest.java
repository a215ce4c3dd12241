/*
 * Exercises the main screen against servers started on this machine. setUp starts the local hosts,
 * builds a fresh MoveActivity and idles the main looper four seconds before any test runs;
 * tearDown closes the hosts. Helpers read the title, tap a tab by index, fetch the visible
 * fragment of a container, and poll the main thread for results of background loads. The tests
 * cover tab switching, the update offer at start, the period strip, and opening a heart-rate
 * detail from a summary row.
 */
package com.cyrero.movetime.wifiwatch.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HeartRateActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment.Period;
import com.cyrero.movetime.wifiwatch.ui.fragments.HeartHistoryFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.TimelineFragment;
import com.cyrero.movetime.wifiwatch.ui.views.DashboardHorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.cyrero.movetime.LocalHosts;

import stubserver.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {
    /**
     * Local servers for the version check and the cloud calls, closed after each test.
     */
    private LocalHosts hosts;
    private MoveActivity activity;

    @Before
    public void setUp() throws Exception {
        // The version check and the cloud calls at start go to servers on this machine.
        hosts = LocalHosts.start(RuntimeEnvironment.getApplication(), "1.0");
        activity = Robolectric.buildActivity(MoveActivity.class).setup().get();
        // The first tab is shown on its retry, the other tabs are added 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    /** Runs the main thread until the condition holds (the dashboard loads on its own thread). */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of idling plus a 10 ms sleep, about 20 s, so a condition that never
        // holds ends the wait instead of hanging.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so the caller's assertTrue sees whether the wait succeeded
        // or timed out.
        return condition.getAsBoolean();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_menu_title)).getText().toString();
    }

    /**
     * Tabs are addressed by their position among the children of summery_layout, 0 to 3.
     */
    private void tapTab(int index) {
        ((ViewGroup) activity.findViewById(R.id.summery_layout)).getChildAt(index).performClick();
        // Idling runs the work the click posted, so the title and fragment are updated before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown(int container) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(container);
        // A fragment that exists but is hidden fails here too.
        assertTrue(fragment.isVisible());
        return fragment;
    }

    @Test
    public void opensWithFourTabsAndEachTabShowsItsFragment() {
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.summery_layout)).getChildCount());
        assertEquals("Steps", title());
        assertTrue(shown(R.id.fragment_container1) instanceof DashboardFragment);

        tapTab(1);
        assertEquals("Timeline", title());
        assertTrue(shown(R.id.fragment_container2) instanceof TimelineFragment);
        tapTab(2);
        assertEquals("Heart rate", title());
        assertTrue(shown(R.id.fragment_container3) instanceof HeartHistoryFragment);
        tapTab(3);
        assertEquals("Sleep", title());
        // The Sleep tab shows the DashboardFragment of the first container again, switched to its
        // SLEEP tab.
        assertEquals("SLEEP", ((DashboardFragment) shown(R.id.fragment_container1)).getCurrentTab());
    }

    /**
     * Installed 1.9, the store names 1.10: the version check at start offers the update, on the
     * main screen opened after the first one was closed.
     */
    @Test
    public void storeVersionNewerPartByPartIsOfferedAtStart() throws Exception {
        // Compared part by part, 1.10 is newer than 1.9 since 10 > 9, even though as plain strings
        // 1.10 sorts before 1.9.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";
        StoreServer store = StoreServer.start("1.10");
        // Set before the second screen is built, since the check runs at its start.
        System.setProperty("store.server", store.server());
        try {
            activity.finish();
            MoveActivity reopened = Robolectric.buildActivity(MoveActivity.class).setup().get();
            // A dialog counts only if it shows the update button and its context wraps the
            // reopened activity; a dialog left over from the first screen does not match.
            assertTrue(idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.update_dlg_ok_btn) != null
                            && ((ContextWrapper) dialog.getContext()).getBaseContext() == reopened)));
        } finally {
            // Stopped in finally so the store server does not outlive a failing test.
            store.stop();
        }
    }

    @Test
    public void periodStripMovesTheDashboardToTheChosenDayOrWeek() throws Exception {
        ViewGroup strip = activity.findViewById(R.id.time_line_scroll_layout);
        TextView date = activity.findViewById(R.id.dashboard_date_text);
        // DAY: child 8 is today, so child 5 is three days back.
        strip.getChildAt(5).performClick();
        // Period.DAY.getStartTime(3) is the start of the day three back, formatted the way the
        // date text shows it.
        String threeDaysBack = DashboardHorizontalScrollView.formatTime(Period.DAY.getStartTime(3), "EEE d MMM yyyy");
        // The current text is the failure message, so a timeout shows which date the dashboard
        // reached.
        assertTrue(date.getText().toString(), idleUntil(() -> threeDaysBack.equals(date.getText().toString())));

        // WEEK from the period selector, then one week back (child 6 is this week).
        activity.findViewById(R.id.date_tag_button_layout).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        strip.getChildAt(5).performClick();
        // One week back from child 6 is getStartTime(1) under WEEK.
        String lastWeek = DashboardHorizontalScrollView.formatTime(Period.WEEK.getStartTime(1), "EEE d MMM yyyy");
        assertTrue(date.getText().toString(), idleUntil(() -> lastWeek.equals(date.getText().toString())));
    }

    @Test
    public void heartRateSummaryRowOpensTheDetailOfItsReadings() throws Exception {
        // a continuous measurement synced from the watch: its summary and its readings, today
        long start = DateTimeUtil.getCurrentDayStartMillis() + 1000;
        // A summary of 70 min, 90 max and 80 average over two seconds, starting one second into
        // today, stored under the current user.
        CloudUserHealthSummaryInfo summary = new CloudUserHealthSummaryInfo();
        summary.setUsrId(CloudRequest.getUserId());
        summary.setType("heart_continuity");
        summary.setCheckTime(start);
        summary.setEndTime(start + 2000);
        summary.setMinValue(70);
        summary.setMaxValue(90);
        summary.setAverage(80);
        CloudUserHealthSummaryInfo.insert(activity.getContentResolver(), summary);
        // Three readings of 70, 80 and 90, at 0, 1 and 2 seconds after the summary's start, so
        // they fall inside its span.
        for (int i = 0; i < 3; i++) {
            CloudUserHealthInfo reading = new CloudUserHealthInfo();
            reading.setUsrId(CloudRequest.getUserId());
            reading.setType("heart_continuity");
            reading.setCheckTime(start + 1000 * i);
            reading.setValue(70 + 10 * i);
            CloudHealthDao.insertHealthInfo(activity.getContentResolver(), reading, false);
        }

        tapTab(2);
        ListView list = activity.findViewById(R.id.heart_rate_history_list);
        // The list loads on its own thread, so the adapter is polled until rows appear.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > 0));
        int row = 0;
        // Stops at the first row whose KEY_IS_SINGLE value is the string "false"; the rows before
        // it are skipped.
        while (!"false".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("KEY_IS_SINGLE"))) {
            row++;
        }
        // the permission requests the screens made on resume are left unanswered
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        // The row view is built from the adapter and clicked directly, so the list need not be
        // laid out.
        list.getAdapter().getView(row, null, list).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeartRateActivity.class.getName(), opened.getComponent().getClassName());
        HeartRateActivity detail = Robolectric.buildActivity(HeartRateActivity.class, opened).setup().get();
        // The average and maximum match the summary's 80 and the highest reading, 90.
        assertEquals("80", ((TextView) detail.findViewById(R.id.heart_rate_avg_value)).getText().toString());
        assertEquals("90", ((TextView) detail.findViewById(R.id.heart_rate_max_value)).getText().toString());
    }
}
