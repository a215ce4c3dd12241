package com.cyrero.movetime.wifiwatch.smartband2.cloud.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDuration;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearableProviderTest {

    private static final long T0 = 1700000000000L;

    @Test
    public void rowsGoThroughTheProviderAndTheRecentQueries() {
        Robolectric.setupContentProvider(WearableProvider.class, WearableProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        CloudRequest.setUserId("u1");

        CloudSportDetail walk = CloudSportDetail.obtain();
        walk.setUsrId("u1");
        walk.setSportType("WALK");
        walk.setTimestamp(T0);
        walk.setTimeEnd(T0 + 60000);
        walk.setSteps(120);
        SportDataInterface.insertSportDetail(resolver, walk, true);
        assertEquals(120, SportDataInterface.getSportDetails(resolver, T0, T0 + 60000).get(0).getSteps());

        CloudSleepDetail sleep = new CloudSleepDetail();
        sleep.setUserId("u1");
        sleep.setTimestamp(T0 + 1000);
        sleep.setTimeEnd(T0 + 2000);
        sleep.setState(2);
        SleepDataInterface.bulkInsertSleepDetails(resolver, Collections.singletonList(sleep));
        CloudSleepDuration window = new CloudSleepDuration();
        window.setStartTime(T0);
        window.setEndTime(T0 + 60000);
        assertEquals(2, SleepDataInterface.selectSleepDetailsByTimestamp(resolver, window).get(0).getState());

        CloudUserHealthInfo heart = new CloudUserHealthInfo();
        heart.setUsrId("u1");
        heart.setCheckTime(T0 + 30000);
        heart.setValue(72);
        CloudHealthDao.insertHealthInfo(resolver, heart, true);
        assertEquals(72, CloudHealthDao.selectHealthInfo(resolver, T0, T0 + 60000).get(0).getValue());

        CloudWorkoutData workout = new CloudWorkoutData();
        workout.setUserId("u1");
        workout.setSaveTime(T0 + 5000);
        workout.setHeartRate(95);
        CloudWorkoutData.insertWorkoutData(resolver, workout);
        assertEquals(95, CloudWorkoutData.queryWorkoutData(resolver, "(save_time>=?)",
                new String[]{String.valueOf(T0)}, null).get(0).getHeartRate());

        CloudDashboardData dashboard = CloudDashboardData.obtain();
        dashboard.setUserId("u1");
        dashboard.setActionType("RUN");
        dashboard.setStartTime(T0 / 1000);
        dashboard.setEndTime(T0 / 1000 + 60);
        dashboard.setSteps(300);
        CloudDashboardData.addDashboardData(resolver, dashboard);
        assertEquals(300, CloudDashboardData.queryDashboardData(resolver, "(start_time>=?)",
                new String[]{String.valueOf(T0 / 1000)}, null).get(0).getSteps());

        CloudTimelineData timeline = new CloudTimelineData();
        timeline.setUsrId("u1");
        timeline.setState("WALK");
        timeline.setStartTime(T0);
        timeline.setTimeEnd(T0 + 60000);
        timeline.setSteps(120);
        TimelineDataOperation.insertTimelineData(resolver, timeline, true);
        List<CloudTimelineData> timelines = TimelineDataOperation.queryAllTimelineData(resolver, T0, T0 + 60000);
        assertEquals("WALK", timelines.get(0).getState());

        // recent: the walk, then the heart-rate sample, in time order.
        String[] range = {String.valueOf(T0), String.valueOf(T0 + 60000)};
        try (Cursor recent = resolver.query(CloudContract.RecentColumns.contentUri, null, null, range, null)) {
            assertEquals(2, recent.getCount());
            recent.moveToFirst();
            assertEquals("WALK", recent.getString(recent.getColumnIndex("action")));
            assertEquals(120, recent.getInt(recent.getColumnIndex("steps")));
            recent.moveToNext();
            assertEquals("heart_rate", recent.getString(recent.getColumnIndex("action")));
            assertEquals(72, recent.getInt(recent.getColumnIndex("value")));
        }
        // recentnew: the timeline record and the heart-rate sample.
        try (Cursor recent = resolver.query(CloudContract.RecentNewColumns.contentUri, null, null, range, null)) {
            assertEquals(2, recent.getCount());
            recent.moveToFirst();
            assertEquals("WALK", recent.getString(recent.getColumnIndex("action")));
            recent.moveToNext();
            assertEquals(T0 + 30000, recent.getLong(recent.getColumnIndex("start_time")));
        }
    }
}
