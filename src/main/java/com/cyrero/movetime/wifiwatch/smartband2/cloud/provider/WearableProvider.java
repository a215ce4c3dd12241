package com.cyrero.movetime.wifiwatch.smartband2.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * Content provider over WearableDatabaseHelper. Each path of CloudContract names one table, and
 * path/# one row of it. "recent", "recentnew" and "recentnewext" have no table of their own: they
 * are read from the sport, timeline, heart-rate and achievement tables (see query).
 */
public class WearableProvider extends ContentProvider {
    private static final String TAG = "WearableProvider";

    public static final String AUTHORITY = "com.cyrero.movetime.wifiwatch.smartband2.cloud";

    /** Path of each table, in the order of TABLES. */
    private static final String[] PATHS = {"emotion", "work_out", "health_heart_rate",
            "health_heart_rate_summary", "sleep_summary", "sport_detail", "sport_summary",
            "timeline_table", "sleep_detail", "sleep_duration", "dashboard_table",
            "achievement_data", "wallpaper_infors"};
    private static final String[] TABLES = {"emotion", "WorkOutData", "HealthHeartRate",
            "HealthHeartRateSummary", "SleepSummary", "SportDetail", "SportSummary",
            "TimelineTable", "SleepDetail", "SleepDuration", "DashboardTable",
            "achievement_data", "wallpaper_infors"};

    // Codes: 2*i for the table TABLES[i], 2*i+1 for one of its rows.
    private static final int RECENT = 100;
    private static final int RECENT_NEW = 101;
    private static final int RECENT_NEW_EXT = 102;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            URI_MATCHER.addURI(AUTHORITY, PATHS[i], 2 * i);
            URI_MATCHER.addURI(AUTHORITY, PATHS[i] + "/#", 2 * i + 1);
        }
        URI_MATCHER.addURI(AUTHORITY, "recent", RECENT);
        URI_MATCHER.addURI(AUTHORITY, "recentnew", RECENT_NEW);
        URI_MATCHER.addURI(AUTHORITY, "recentnewext", RECENT_NEW_EXT);
    }

    /**
     * Sport details and heart-rate samples of the current user whose start lies in [start, end),
     * oldest first. A heart-rate sample is a row of action "heart_rate" with min, max and value
     * holding its value.
     */
    private static final String RECENT_SQL = "SELECT sport_type AS action, workout_flag, watch_type AS WATCH_TYPE,"
            + " timestamp, time_end, durations, distance, steps, Calories, 0 AS min, 0 AS max, 0 AS value, usr_id"
            + " FROM SportDetail WHERE usr_id = ? AND timestamp >= ? AND timestamp < ?"
            + " UNION ALL SELECT 'heart_rate', 0, WATCH_TYPE,"
            + " check_time, check_time, 0, 0, 0, 0, value, value, value, usr_id"
            + " FROM HealthHeartRate WHERE usr_id = ? AND check_time >= ? AND check_time < ?"
            + " ORDER BY timestamp ASC";

    /**
     * Timeline records, heart-rate samples and unlocked achievements (action "ACHIEVEMENT", value
     * the badge code) of the current user that start in [start, end), oldest first.
     */
    private static final String RECENT_NEW_SQL = "SELECT start_time, time_end, state AS action, durations, distance,"
            + " steps, Calories, 0 AS value, value_min, value_max, sleep_awake, sleep_light, sleep_deep, xinfo1, xinfo3"
            + " FROM TimelineTable WHERE usr_id = ? AND start_time >= ? AND start_time < ?"
            + " UNION ALL SELECT check_time, check_time, 'heart_rate', 0, 0, 0, 0, value, value, value, 0, 0, 0,"
            + " xinfo1, NULL FROM HealthHeartRate WHERE usr_id = ? AND check_time >= ? AND check_time < ?"
            + " UNION ALL SELECT update_time, update_time, 'ACHIEVEMENT', 0, 0, 0, 0, badge_id, 0, 0, 0, 0, 0,"
            + " xinfo1, xinfo3 FROM achievement_data WHERE user_id = ? AND status = 1"
            + " AND update_time >= ? AND update_time < ?"
            + " ORDER BY start_time ASC";

    private static WearableDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new WearableDatabaseHelper(getContext());
        return true;
    }

    /**
     * Empties every table (on logout or account change).
     */
    public static void deleteDatabase() {
        WearableDatabaseHelper helper = dbHelper;
        if (helper != null) {
            helper.deleteUserInfo(helper.getWritableDatabase());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int match = URI_MATCHER.match(uri);
        Cursor cursor;
        if (match == RECENT || match == RECENT_NEW) {
            // The callers give no selection, only the window [start, end] as the two arguments.
            String user = CloudRequest.getUserId();
            String start = selectionArgs[0];
            String end = selectionArgs[1];
            if (match == RECENT) {
                cursor = db.rawQuery(RECENT_SQL, new String[]{user, start, end, user, start, end});
            } else {
                cursor = db.rawQuery(RECENT_NEW_SQL, new String[]{user, start, end, user, start, end, user, start, end});
            }
        } else {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            String[] args = selectionArgs;
            if (match == RECENT_NEW_EXT) {
                // Timeline records with all their columns, whatever the projection: the caller
                // reads start_time as column 3.
                builder.setTables("TimelineTable");
                projection = null;
            } else {
                builder.setTables(tableOf(uri, match));
                if (match % 2 == 1) {
                    builder.appendWhere("_id=?");
                    args = argsOf(uri, match, selectionArgs);
                }
            }
            cursor = builder.query(db, projection, selection, args, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match >= RECENT) {
            return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
        }
        String table = tableOf(uri, match);
        return (match % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table;
    }

    /**
     * Returns the URI of the new row. A row the table refuses (a constraint) gives id -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        String table = tableOf(uri, match);
        long id = dbHelper.getWritableDatabase().insert(table, null, values);
        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts all rows in one transaction and returns how many were stored.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = tableOf(uri, URI_MATCHER.match(uri));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String table = tableOf(uri, match);
        int count = dbHelper.getWritableDatabase().update(table, values, whereOf(uri, match, selection),
                argsOf(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String table = tableOf(uri, match);
        int count = dbHelper.getWritableDatabase().delete(table, whereOf(uri, match, selection),
                argsOf(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String tableOf(Uri uri, int match) {
        if (match < 0 || match >= 2 * TABLES.length) {
            Logger.warn(TAG, "unknown uri " + uri);
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match / 2];
    }

    private static String whereOf(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        String where = "_id=?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /** The arguments of whereOf's clause: the uri's id first, then the caller's. */
    private static String[] argsOf(Uri uri, int match, String[] selectionArgs) {
        if (match % 2 == 0) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
