/*
 * Static helpers that read and write sport detail rows through a ContentResolver, passing SQL
 * selection strings and string arguments to CloudSportDetail's query, insert, update and delete
 * methods. Each method first checks its inputs and returns null, 0 or false when the resolver is
 * missing, so callers must read those values as "nothing done" rather than as an empty result.
 * Selections use numbered placeholders such as ?1 and ?2, each filled from the matching entry of
 * the argument array.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sport;

import android.content.ContentResolver;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.List;

public class SportDataInterface {

    /**
     * Get sport details by timestamp, sport type and xinfo2.
     */
    public static List<CloudSportDetail> getSportDetailByKey(ContentResolver resolver, long timestamp, String sportType, long xinfo2) {
        Logger.debug("SportDataOprationInterface", "sport selectSportDetail startTime:" + timestamp);
        if (resolver == null) {
            return null;
        }
        // All three columns must match exactly; the numeric keys are turned into strings because
        // selection arguments are always passed as strings.
        return CloudSportDetail.queryDetails(resolver, "timestamp=? AND sport_type=? AND xinfo2=?",
                new String[]{String.valueOf(timestamp), sportType, String.valueOf(xinfo2)}, null);
    }

    /**
     * Get sport detail records by time.
     */
    public static List<CloudSportDetail> getSportDetails(ContentResolver resolver, long startTime, long endTime) {
        Logger.debug("SportDataOprationInterface", "sport selectSportDetail startTime:" + startTime + ", endTime:" + endTime);
        if (resolver == null) {
            return null;
        }
        // Picks records that overlap the window rather than lie inside it: a record from 100 to
        // 200 matches a window of 150 to 300, since 200>=150 and 100<300. Latest start comes
        // first.
        return CloudSportDetail.queryDetails(resolver, "(time_end>=?1 AND timestamp<?2)",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                "timestamp DESC");
    }

    public static CloudSportDetail getWorkoutSum(ContentResolver resolver, long startTime, long endTime) {
        Logger.debug("SportDataOprationInterface", "sport selectWorkoutSum startTime:" + startTime + ", endTime:" + endTime);
        if (resolver == null) {
            return null;
        }
        // Same overlap test as getSportDetails, but only for workout rows and with an inclusive
        // end, so a row starting exactly at endTime still counts; no sort order is given.
        return CloudSportDetail.queryFirstDetail(resolver, "(workout_flag=1 AND time_end>=?1 AND timestamp<=?2)",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)}, null);
    }

    /**
     * Get a list of recent sport detail record.
     */
    public static List<CloudSportDetail> getRecentSportDetails(ContentResolver resolver, boolean isNormal, int limit) {
        if (resolver == null) {
            return null;
        }
        // The limit rides on the sort clause, so a limit of 5 sends "_id DESC LIMIT 5" and yields
        // the five highest row ids with data_type 0 when isNormal is true, or 1 otherwise.
        return CloudSportDetail.queryDetails(resolver, "(steps>=0 AND timestamp>1000 AND data_type=?)",
                new String[]{isNormal ? "0" : "1"},
                "_id DESC LIMIT " + limit);
    }

    public static long insertSportDetail(ContentResolver resolver, CloudSportDetail sportDetail, boolean isDirty) {
        Logger.debug("SensorDataTask2", "insertSportDetail -->sportDetail :" + sportDetail);
        if (resolver == null || sportDetail == null) {
            return 0;
        }
        // Timestamps below 1000 are refused with 0, the same cut-off that getRecentSportDetails
        // filters on.
        if (sportDetail.getTimestamp() < 1000) {
            return 0;
        }
        // The dirty flag is written onto the caller's object, so it stays changed after the call.
        sportDetail.setDirty(isDirty);

        CloudSportDetail.insertDetail(resolver, sportDetail);
        // The result is whatever row id the detail object reports once insertDetail has run.
        return sportDetail.getRowId();
    }

    public static long insertSportDetails(ContentResolver resolver, List<CloudSportDetail> details) {
        if (resolver == null || details == null || details.size() == 0) {
            return 0;
        }
        return CloudSportDetail.bulkInsertDetails(resolver, details);
    }

    /**
     * Update a SportDetail DB record.
     */
    public static long updateSportDetail(ContentResolver resolver, CloudSportDetail sportDetail, boolean isDirty) {
        if (resolver == null || sportDetail == null) {
            return 0;
        }
        sportDetail.setDirty(isDirty);
        long ret = CloudSportDetail.updateDetail(resolver, sportDetail);
        Logger.debug("SportDataOprationInterface", "sport update sport detail, timestamp:" + sportDetail.getTimestamp()
                + ", steps:" + sportDetail.getSteps() + ", calories:" + sportDetail.getCalories()
                + ", distance:" + sportDetail.getDistance()
                + ", dirty:" + isDirty + ", res:" + ret
        );
        return ret;
    }

    public static boolean clearSportDetail(ContentResolver resolver, long startTime, long endTime) {
        Logger.info("SportDataOprationInterface", "sport[DELETE] clearSportDetail [" + startTime + " => " + endTime + "]");
        if (resolver == null) {
            return false;
        }
        // Only the start timestamp is tested, in a half-open range, so unlike getSportDetails a
        // record that began before startTime is kept even if it ends inside the range; true comes
        // back however many rows were removed.
        CloudSportDetail.deleteDetails(resolver, "(timestamp>=?1 AND timestamp<?2)",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        return true;
    }

    public static boolean deleteEmptySportDetails(ContentResolver resolver) {
        if (resolver == null) {
            return false;
        }
        // Removes rows whose steps, durations, calories and distance are all zero.
        CloudSportDetail.deleteDetails(resolver, "(steps=?1 AND durations=?2 AND Calories=?3 AND distance=?4)",
                new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(0), String.valueOf(0)});
        return true;
    }
}
