/*
 * Checks that a login pulls the user's activity, heart-rate, badge and workout records from the
 * cloud into the app's content provider. First the test seeds the server directly as the user
 * through CloudUser.send. Then it logs in and pumps until each provider table holds its seeded
 * row. The count helper queries one table with a where clause.
 */
package com.cyrero.movetime.wifiwatch.smartband2.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.WearableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chosen device's cloud download (CurrentDeviceSyncTask), as a login on this phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class CurrentDeviceSyncTaskTest {

    /** The chosen device of a wifi-watch user is her own (its id is her uid), as a stored session loads it. */
    @Test
    public void afterLoginTheRecordsAndBadgesKeptInTheCloudLandInTheProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            // Rounds the clock down to a whole second (5,000,123 ms becomes 5,000,000) and
            // subtracts one hour, so every record shares one exact millisecond value that later
            // queries can match.
            long hourAgo = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
            // The walk ends 600,000 ms after it starts.
            ann.send("POST", "activity/" + ann.uid, "{\"activity\":[{\"start_time\":" + hourAgo + ",\"end_time\":" + (hourAgo + 600000)
                    + ",\"action_type\":\"WALK\",\"total_steps\":1200,\"total_calories\":50,\"total_distance\":900,\"total_duration\":600}]}");
            ann.send("POST", "health/" + ann.uid, "{\"heartInfos\":[{\"check_time\":" + hourAgo + ",\"type\":\"HEARTRATE\",\"value\":72}]}");
            ann.send("POST", "badge/" + ann.uid, "{\"badgeId\":38,\"createdTimestamp\":" + hourAgo + ",\"updatedTimestamp\":" + hourAgo
                    + ",\"badgeStatus\":1,\"trackerValue\":45}");
            // A finished 15-minute workout as the app uploads it: its elapsed time in value.
            ann.send("POST", "workout/" + ann.uid, "{\"workout\":[{\"saveTime\":" + hourAgo + ",\"value\":900000,\"heartRate\":140,\"dataType\":6}]}");
            // Both latest-upload timestamps are set to the same hour-old time as the records.
            ann.send("POST", "timestamp/" + ann.uid, "{\"activity_latest_upload_timestamp\":" + hourAgo
                    + ",\"health_latest_upload_timestamp\":" + hourAgo + "}");

            // This login is the step under test; everything above only seeds the server.
            CloudUser.logIn("ann.walker", "Walk1234");

            ContentResolver resolver = context.getContentResolver();
            // Each count must be exactly 1, so a missing row or a row downloaded twice keeps the
            // condition false.
            CloudUser.pump(() -> count(resolver, "dashboard_table", "steps=1200") == 1 && count(resolver, "health_heart_rate", "value=72") == 1
                    && count(resolver, "achievement_data", "badge_id=38 and status=1 and value=45") == 1
                    && count(resolver, "work_out", "save_time=" + hourAgo) == 1);
            // The pump only matched the workout's save_time; this also requires that the uploaded
            // value arrived as elapsedTime.
            assertEquals(1, count(resolver, "work_out", "save_time=" + hourAgo + " and elapsedTime=900000"));
        }
    }

    private static long count(ContentResolver resolver, String table, String where) {
        // The URI is the provider authority plus the table name. With a null projection, null
        // selection args and null sort order, only the where clause filters.
        try (Cursor cursor = resolver.query(Uri.parse("content://" + WearableProvider.AUTHORITY + "/" + table), null, where, null, null)) {
            return cursor.getCount();
        }
    }
}
