/*
 * Checks the wearable content provider through the data-access helpers. The first test inserts a
 * sport detail, a heart-rate sample and a timeline record for one user, updates the sport row, and
 * reads them back through the two "recent" URIs over a one-minute window. The second test inserts
 * timeline rows for two users whose start times collide, then checks that marking one user's rows
 * as uploaded leaves the other user's row dirty. Both tests depend on the current user set through
 * CloudRequest.setUserId before each insert and query.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearableProviderTest {

    /**
     * Base timestamp in milliseconds that every record is offset from: the window T0..T0+60000
     * holds the walk, which runs from T0 to T0+60000, and the heart sample at T0+30000.
     */
    private static final long T0 = 1700000000000L;

    /** The provider the manifest registers: a row updated by its id, and the "recent" queries. */
    @Test
    public void recentQueriesMergeTheUsersRecordsInTimeOrder() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        CloudRequest.setUserId("u1");

        CloudSportDetail walk = CloudSportDetail.obtain();
        walk.setUsrId("u1");
        walk.setSportType("WALK");
        walk.setTimestamp(T0);
        walk.setTimeEnd(T0 + 60000);
        walk.setSteps(100);
        // The insert stores the row id on the same object, and updateSportDetail must return that
        // id, so the update addresses the existing row rather than adding one.
        SportDataInterface.insertSportDetail(resolver, walk, true);
        walk.setSteps(120);
        assertEquals(walk.getRowId(), SportDataInterface.updateSportDetail(resolver, walk, true));

        CloudUserHealthInfo heart = new CloudUserHealthInfo();
        heart.setUsrId("u1");
        heart.setCheckTime(T0 + 30000);
        heart.setValue(72);
        CloudHealthDao.insertHealthInfo(resolver, heart, true);

        CloudTimelineData timeline = new CloudTimelineData();
        timeline.setUsrId("u1");
        timeline.setState("WALK");
        timeline.setStartTime(T0);
        timeline.setTimeEnd(T0 + 60000);
        timeline.setSteps(120);
        TimelineDataOperation.insertTimelineData(resolver, timeline, true);

        // recent: the walk, then the heart-rate sample, in time order.
        String[] range = {String.valueOf(T0), String.valueOf(T0 + 60000)};
        // The selection arguments carry the window as two millisecond strings, start then end;
        // projection, selection and sort order are null, so the row order asserted below is the
        // provider's own.
        try (Cursor recent = resolver.query(CloudContract.RecentColumns.contentUri, null, null, range, null)) {
            // Two rows, not three: the "recent" query leaves the timeline record out, and the
            // updated walk shows 120 steps, not the inserted 100.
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
            // In "recentnew" the timeline record takes the walk's place, and the heart sample's
            // check time comes back in its start_time column.
            assertEquals(2, recent.getCount());
            recent.moveToFirst();
            assertEquals("WALK", recent.getString(recent.getColumnIndex("action")));
            recent.moveToNext();
            assertEquals(T0 + 30000, recent.getLong(recent.getColumnIndex("start_time")));
        }
        // no time window: all of the user's timeline records
        assertEquals(1, TimelineDataOperation.queryByStateAndTime(resolver, "WALK", 0, 0).size());
    }

    /** Two accounts on one phone: marking the second one's uploaded timeline rows leaves the first one's dirty. */
    @Test
    public void markingUploadedTimelinesKeepsTheOtherUsersRowsDirty() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<CloudTimelineData> uploaded = new ArrayList<>();
        // uploaded.size() is read before each add, giving 0, 0 and 1: u1's row starts at T0, the
        // first u2 row also at T0, and the second u2 row at T0+60000.
        for (String user : new String[]{"u1", "u2", "u2"}) {
            CloudRequest.setUserId(user);
            CloudTimelineData timeline = new CloudTimelineData();
            timeline.setUsrId(user);
            timeline.setState("WALK");
            timeline.setStartTime(T0 + uploaded.size() * 60000);
            timeline.setTimeEnd(T0 + uploaded.size() * 60000 + 60000);
            timeline.setSteps(120);
            TimelineDataOperation.insertTimelineData(resolver, timeline, true);
            if ("u2".equals(user)) {
                uploaded.add(timeline);
            }
        }
        // u2's upload succeeded: "(start_time=?) OR (start_time=?)", the first also u1's start time.
        TimelineDataOperation.markTimelineDataNotDirty(resolver, uploaded);
        // The current user is still u2, the last one set in the loop, so both of its rows must now
        // be clean.
        assertEquals(0, TimelineDataOperation.queryDirtyTimelineData(resolver).size());
        CloudRequest.setUserId("u1");
        assertEquals("u1's walk is still to upload", 1, TimelineDataOperation.queryDirtyTimelineData(resolver).size());
    }
}
