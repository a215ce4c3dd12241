/*
 * Creates, migrates and resets the app's local SQLite store through Android's SQLiteOpenHelper,
 * with tables for sport, sleep, heart rate, workouts, dashboard, timeline, achievements, emotions
 * and wallpapers, plus one view. Each create method takes the table name as a parameter, so one
 * schema builds both a live table and its _temp copy. onCreate and onDowngrade drop and rebuild
 * every table empty. onUpgrade and deleteUserInfo instead run one upgrade step per table: drop any
 * old temp copy, create it with the current schema, then pass a list of columns and default values
 * to updateTable. updateTable compares the stored CREATE text of both tables and either keeps the
 * live table or copies its rows across and renames the copy into place. timestamp_view is rebuilt
 * last because it reads SleepDetail and SportDetail.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class WearableDatabaseHelper extends SQLiteOpenHelper{
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this is higher than the version
     * stored in the file and onDowngrade when it is lower. A schema edit in a create method only
     * reaches installed databases once this number goes up.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String TAG = "WearableDatabaseHelper";
    //for DB Upgrade
    private static final String SPORT_DETAIL_TABLE_NAME_TEMP = "SportDetail_temp";
    /**
     * Each _temp name is the scratch copy that an upgrade step builds with the current schema. The
     * step drops any copy left from before and creates it fresh, and updateTable then either drops
     * it again or renames it over the live table.
     */
    private static final String SPORT_SUMMARY_TABLE_NAME_TEMP = "SportSummary_temp";
    private static final String SLEEP_DETAIL_TABLE_NAME_TEMP = "SleepDetail_temp";
    private static final String SLEEP_SUMMARY_TABLE_NAME_TEMP = "SleepSummary_temp";
    private static final String SLEEP_DURATION_TABLE_NAME_TEMP = "SleepDuration_temp";
    private static final String HEART_RATE_MEASUREMENT_TABLE_NAME_TEMP = "HealthHeartRate_temp";
    private static final String HEART_RATE_MEASUREMENT_SUMMARY_TABLE_NAME_TEMP = "HealthHeartRateSummary_temp";
    private static final String WORKOUT_DATA_TABLE_NAME_TEMP = "WorkOutData_temp";
    private static final String WALLPAPER_INFORS_TABLE_NAME_TEMP = "wallpaper_infors_temp";
    private static final String DASHBOARD_TABLE_NAME_TEMP = "DashboardTable_temp";
    private static final String TIMELINE_TALBE_NAME_TEMP = "TimelineTable_temp";
    private static final String EMOTION_REMIND_TALBE_NAME_TEMP = "emotion_temp";
    /**
     * Although the constant's name lacks the TEMP suffix, its value is the scratch copy for
     * achievement_data, and upgradeAchievementDataTable uses it as such.
     */
    private static final String ACHIEVEMENT_DATA_TABLE_NAME = "achievement_data_temp";

    /**
     * The name is concatenated straight into the SQL, so it must be a plain table name. IF EXISTS
     * makes dropping an absent table a no-op, which createAllTables relies on for a brand-new,
     * empty database.
     */
    public  static void dropTable(SQLiteDatabase db,String name) {
        db.execSQL("DROP TABLE IF EXISTS "+name+";");
        Logger.info(TAG, name + " TABLE DROP");
    }

    /**
     * Builds the timeline schema under the given name, for both TimelineTable and its temp copy.
     * The CHECK clauses reject any row whose time_end precedes start_time or whose steps,
     * Calories, distance or durations are negative. This includes rows copied by updateTable,
     * where a single such row fails the whole copy.
     */
    private static void createTimelineTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "state TEXT NOT NULL, "
                + "start_time INTEGER NOT NULL, "
                + "time_end INTEGER NOT NULL CHECK(time_end >= start_time), "
                + "steps INTEGER NOT NULL CHECK(steps >= 0), "
                + "Calories INTEGER NOT NULL CHECK(Calories >= 0), "
                + "distance REAL NOT NULL CHECK(distance >= 0), "
                + "durations INTEGER NOT NULL CHECK(durations >= 0), "
                + "value_min INTEGER NOT NULL, "
                + "value_max INTEGER NOT NULL, "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "sleep_awake INTEGER NOT NULL, "
                + "sleep_light INTEGER NOT NULL, "
                + "sleep_deep INTEGER NOT NULL, "
                + "watch_type INTEGER , "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * One schema serves both SportDetail and SportDetail_temp, and updateTable compares their
     * stored CREATE text. Any edit here therefore makes the next upgrade copy the rows into a
     * rebuilt table. time_end may equal timestamp but may not precede it.
     */
    private static void createSportDetailTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "sport_type TEXT NOT NULL, "
                + "Calories REAL NOT NULL CHECK(Calories >= 0), "
                + "speed_average REAL NOT NULL, "
                + "strength TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL , "
                + "time_end INTEGER NOT NULL CHECK(time_end >= timestamp), "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "steps INTEGER NOT NULL CHECK(steps >= 0), "
                + "distance REAL NOT NULL CHECK(distance >= 0), durations INTEGER NOT NULL CHECK(durations >= 0), "
                + "workout_flag INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "data_type INTEGER NOT NULL, "
                + "watch_type INTEGER , "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Holds per-day totals and has no dirty or request_id column. xinfo1 and xinfo2 are NOT NULL
     * here, so a copy must give them values; the upgrade list supplies '' for an old table that
     * lacks them.
     */
    private static void createSportSummaryTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "sport_type TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, "
                + "date TEXT NOT NULL, "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "totalSteps INTEGER NOT NULL, "
                + "totalCalories REAL NOT NULL, "
                + "totalDistance REAL NOT NULL, "
                + "totalDurations INTEGER NOT NULL, "
                + "tatalIntensity TEXT NOT NULL, "
                + "xinfo1 INTEGER NOT NULL, "
                + "xinfo2 INTEGER NOT NULL, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * One row per sleep span with a state and an efficiency, using the same time_end rule as the
     * sport detail table. The usr_id and timestamp of this table also feed timestamp_view.
     */
    private static void createSleepDetailTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL , "
                + "time_end INTEGER NOT NULL CHECK(time_end >= timestamp), "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "date TEXT NOT NULL, "
                + "state INTEGER NOT NULL, "
                + "efficiency REAL NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "data_type INTEGER NOT NULL, "
                + "watch_type INTEGER, "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Per-day sleep totals stored as REAL minutes. There are no CHECK or UNIQUE clauses, so a
     * copied row can only be rejected for a NULL in a NOT NULL column.
     */
    private static void createSleepSummaryTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, "
                + "date TEXT NOT NULL, "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, " 
                + "sleep_minutes REAL NOT NULL, "
                + "restless_minutes REAL NOT NULL, "
                + "fall_asleep_minutes REAL NOT NULL, "
                + "awake_minutes REAL NOT NULL, "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * start_time_s is UNIQUE across the whole table, not per user. end_time_s must be strictly
     * later, so a zero-length span such as 100 to 100 is rejected.
     */
    private static void createSleepDurationTable(SQLiteDatabase db,
            String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "start_time_s INTEGER NOT NULL UNIQUE, "
                + "end_time_s INTEGER NOT NULL CHECK(end_time_s > start_time_s), "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * check_time is UNIQUE table-wide, so a second reading with the same check_time fails to
     * insert even under a different usr_id, and value must be zero or more. The watch type column
     * is spelt WATCH_TYPE here, and the upgrade list uses the same spelling.
     */
    private static void createHealthHeartRateTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "check_time INTEGER NOT NULL UNIQUE, "
                + "type TEXT NOT NULL, "
                + "value INTEGER NOT NULL CHECK(value >= 0), "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "data_type INTEGER NOT NULL, "
                + "WATCH_TYPE INTEGER , "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Rows are also keyed by a table-wide UNIQUE check_time. end_time and average may be NULL,
     * while maxvalue and minvalue may not.
     */
    private static void createHealthHeartRateSummaryTable(SQLiteDatabase db,
            String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "check_time INTEGER NOT NULL UNIQUE, "
                + "end_time INTEGER , "
                + "type TEXT NOT NULL, "
                + "maxvalue INTEGER NOT NULL, "
                + "minvalue INTEGER NOT NULL, " + "average INTEGER, "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, " 
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Public and static, so it can be called without a helper instance. time_end must be strictly
     * after start_time, so a row with equal times is rejected, and timezone is INTEGER here where
     * the other tables use REAL. The start_time index is not made here; callers add it with
     * createIndex.
     */
    public static void createDashboardTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY," 
                + "usr_id TEXT NOT NULL, "
                + "action_type TEXT , " 
                + "start_time INTEGER NOT NULL, " 
                + "time_end INTEGER NOT NULL CHECK(time_end > start_time), "
                + "steps INTEGER NOT NULL CHECK(steps >= 0), "
                + "Calories INTEGER NOT NULL CHECK(Calories >= 0), "
                + "distance REAL NOT NULL CHECK(distance >= 0), "
                + "durations INTEGER NOT NULL CHECK(durations >= 0), "
                + "timezone INTEGER NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "watch_type INTEGER, "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT" 
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Per-sample workout records, with heart_rate required to be zero or more. Unlike the other
     * tables it has a fifth extra column, xinfo5, and its xinfo3 is typed INTEGER.
     */
    private static void createWorkOutDataTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "save_time INTEGER NOT NULL, "
                + "heart_rate INTEGER NOT NULL CHECK(heart_rate >= 0), "
                + "lap_num INTEGER NOT NULL, "
                + "status_enum INTEGER NOT NULL, "
                + "timezone REAL NOT NULL, "
                + "daylight_saving_time INTEGER NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "request_id TEXT, "
                + "data_type INTEGER NOT NULL, "
                + "watch_type INTEGER , "
                + "elapsedTime INTEGER , "
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 INTEGER, "
                + "xinfo4 TEXT, "
                + "xinfo5 TEXT"
                + ");");
    }
    /**
     * Apart from _id and usr_id every column is nullable, so rows copied by updateTable cannot
     * fail a NOT NULL rule here.
     */
    private static void createEmotionTable(SQLiteDatabase db,String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + name + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "usr_id TEXT NOT NULL, "
                + "watch_type INTEGER, "
                + "share_from_userId INTEGER,"  
                + "share_to_userId INTEGER,"
                + "timestamp INTEGER,"
                + "dirty INTEGER,"
                + "dirty2 INTEGER,"
                + "emotionNo TEXT,"
                + "emotion_data TEXT,"
                + "xinfo1 INTEGER, "
                + "xinfo2 INTEGER, "
                + "xinfo3 TEXT, "
                + "xinfo4 TEXT"
                + ");");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Dropped and recreated on every call, because CREATE VIEW IF NOT EXISTS alone would keep
     * whatever definition the database already had. UNION ALL keeps duplicates, so the view has
     * one row for each SleepDetail row plus one for each SportDetail row. Callers run it after
     * both tables have been rebuilt.
     */
    public static void createTimestampView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS timestamp_view;");
        db.execSQL("CREATE VIEW IF NOT EXISTS timestamp_view AS "
                + " select usr_id , timestamp from SleepDetail"
                + " UNION all"
                + " select usr_id , timestamp from SportDetail " +" ;"
                );
        Logger.info(TAG, "timestamp_view View created");
    }

    /**
     * Uses a plain CREATE TABLE without IF NOT EXISTS, so it throws if the name already exists;
     * both callers drop the name first. Rows carry no user column, only the wallpaper value, its
     * type and a selected flag.
     */
    private static void createWallpaperInforsTable(SQLiteDatabase db,String name){
        Logger.info(TAG, "Wallpaper Infors Table created--->");
        db.execSQL( "CREATE TABLE "+ name+" ("
                + "_id INTEGER PRIMARY KEY, "
                + "wallpaper_data INTEGER NOT NULL, "
                + "wallpaper_type INTEGER NOT NULL, "
                + "selected INTEGER NOT NULL"
                + "); ");
        Logger.info(TAG, name + " Table created");
    }

    /**
     * Three drawable resource ids, each here the same orange colour wallpaper.
     */
    static final int[] defaultWallpapers = new int[]{
        R.drawable.default_color_wallpaper_orange,
        R.drawable.default_color_wallpaper_orange,
        R.drawable.default_color_wallpaper_orange};

    /**
     * Identifies the user with user_id rather than usr_id, and keeps two NOT NULL change flags,
     * dirty and watch_dirty.
     */
    public static void createAchievementDataTable(SQLiteDatabase db,String name){
        Logger.info(TAG, "Achievement Data Table created--->");
        db.execSQL( "CREATE TABLE IF NOT EXISTS "+ name+" ("
        + "_id INTEGER PRIMARY KEY, "
        + "user_id TEXT NOT NULL, "
        + "badge_id INTEGER NOT NULL, "
        + "create_time INTEGER NOT NULL, " 
        + "update_time INTEGER NOT NULL, "
        + "value INTEGER NOT NULL, "
        + "status INTEGER NOT NULL, "
        +"request_id TEXT, "
        +"dirty INTEGER NOT NULL, "
        +"watch_dirty INTEGER NOT NULL, "
        +"xinfo1 INTEGER, "
        +"xinfo2 INTEGER, "
        +"xinfo3 TEXT, "
        +"xinfo4 TEXT" 
        + ");");
    }

    /**
     * Uses WearableDataBase.db with the default cursor factory. SQLiteOpenHelper defers the real
     * open, and with it onCreate, onUpgrade or onDowngrade, until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public WearableDatabaseHelper(Context context) {
        super(context, "WearableDataBase.db", null, DATABASE_VERSION);
    }
    
    /**
     * Drops and recreates every table, so all stored rows are lost; on a new file the drops do
     * nothing. DashboardTable gets its start_time index straight after creation, and the view is
     * made last, once SleepDetail and SportDetail exist.
     */
    private void createAllTables(SQLiteDatabase db) {
        Logger.info(TAG, "Create table ...");

        String table_name = "SportDetail";
        dropTable(db,table_name);
        createSportDetailTable(db,table_name);
        
        table_name = "SportSummary";
        dropTable(db,table_name);
        createSportSummaryTable(db,table_name);

        table_name = "SleepDetail";
        dropTable(db,table_name);
        createSleepDetailTable(db,table_name);

        table_name = "SleepSummary";
        dropTable(db,table_name);
        createSleepSummaryTable(db,table_name);

        table_name = "SleepDuration";
        dropTable(db,table_name);
        createSleepDurationTable(db,table_name);

        table_name = "HealthHeartRate";
        dropTable(db,table_name);
        createHealthHeartRateTable(db,table_name);

        table_name = "HealthHeartRateSummary";
        dropTable(db,table_name);
        createHealthHeartRateSummaryTable(db,table_name);
        
        table_name = "WorkOutData";
        dropTable(db,table_name);
        createWorkOutDataTable(db,table_name);

        table_name = "wallpaper_infors";
        dropTable(db,table_name);
        createWallpaperInforsTable(db,table_name);

        table_name = "DashboardTable";
        dropTable(db,table_name);
        createDashboardTable(db,table_name);
        createIndex(db,table_name, "start_time");

        table_name = "TimelineTable";
        dropTable(db,table_name);
        createTimelineTable(db,table_name);

        table_name = "achievement_data";
        dropTable(db,table_name);
        createAchievementDataTable(db,table_name);

        table_name = "emotion";
        dropTable(db,table_name);
        createEmotionTable(db,table_name);
        
        createTimestampView(db);
    }
    
    /**
     * Runs once for a new database file, inside the transaction SQLiteOpenHelper opens around it.
     * The version number is recorded only if this returns normally.
     */
    @Override	
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "WearableDatabaseHelper :: onCreate "+DATABASE_VERSION);
        createAllTables(db);
    }
    
    /**
     * Reached when the file's version is above DATABASE_VERSION. Rather than migrating, it
     * rebuilds every table empty, so a downgrade discards all data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Logger.info(TAG, "WearableDatabaseHelper :: onDowngrade"+ " oldVersion="+oldVersion +",currentVersion="+currentVersion);
        createAllTables(db);
    }
    
    /**
     * oldVersion and currentVersion are only logged. Every upgrade, whether from 12 or from 14 to
     * 15, runs the same full pass, and each table decides for itself, by comparing schema text,
     * whether its rows need copying.
     */
    @Override	
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Logger.info(TAG, "WearableDatabaseHelper :: onUpgrade"+ " oldVersion="+oldVersion +",currentVersion="+currentVersion);
        // Each step touches only its own table and that table's temp copy. createTimestampView
        // comes last, so the view is defined over the rebuilt SleepDetail and SportDetail.
        try {
            upgradeAchievementDataTable(db);
            upgradeDashboardTable(db);
            upgradeHealthHeartRateSummaryTable(db);
            upgradeHealthHeartRateTable(db);
            upgradeSleepDetailTable(db);
            upgradeSleepSummaryTable(db);
            upgradeSleepDurationTable(db);
            upgradeSportSummaryTable( db);
            upgradeSportDetailTable( db);
            upgradeWorkOutDataTable(db);
            upgradeWallpaperInforsTable(db);
            upgradeTimelineTable(db);
            upgradeEmotionTable(db);
            createTimestampView(db);
        } catch (Exception e) {
            Logger.error(TAG, "onUpgrade Exception "+e.toString(), e);
            // Rethrowing aborts the transaction SQLiteOpenHelper runs onUpgrade in. All steps roll
            // back and the stored version stays at the old value, so the next open tries the whole
            // upgrade again.
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties every table by dropping it and then running its upgrade step. With the table gone,
     * updateTable finds no old schema and renames the new empty temp table into place, so each
     * table comes back empty with the current columns. An exception is logged and thrown on, as
     * in onUpgrade, so a reset that stops partway is not taken as done.
     */
    public void deleteUserInfo(SQLiteDatabase db)
    {
        String table_name = null;
        Logger.debug(TAG, "ACTION_DELETE_DATABASE deleteUserinfo");
        try {
            table_name = "achievement_data";
            dropTable(db,table_name);
            upgradeAchievementDataTable(db);

            // upgradeDashboardTable also rebuilds the start_time index, now on the new empty
            // table.
            table_name = "DashboardTable";
            dropTable(db,table_name);
            upgradeDashboardTable(db);

            table_name = "HealthHeartRateSummary";
            dropTable(db,table_name);
            upgradeHealthHeartRateSummaryTable(db);

            table_name = "HealthHeartRate";
            dropTable(db,table_name);
            upgradeHealthHeartRateTable(db);

            table_name = "SleepDetail";
            dropTable(db,table_name);
            upgradeSleepDetailTable(db);

            table_name = "SleepSummary";
            dropTable(db,table_name);
            upgradeSleepSummaryTable(db);

            table_name = "SleepDuration";
            dropTable(db,table_name);
            upgradeSleepDurationTable(db);

            table_name = "SportSummary";
            dropTable(db,table_name);
            upgradeSportSummaryTable(db);

            table_name = "SportDetail";
            dropTable(db,table_name);
            upgradeSportDetailTable(db);

            table_name = "WorkOutData";
            dropTable(db,table_name);
            upgradeWorkOutDataTable(db);

            table_name = "wallpaper_infors";
            dropTable(db,table_name);
            upgradeWallpaperInforsTable(db);

            table_name = "TimelineTable";
            dropTable(db,table_name);
            upgradeTimelineTable(db);

            table_name = "emotion";
            dropTable(db,table_name);
            upgradeEmotionTable(db);
            // Recreated after SleepDetail and SportDetail, so the view reads the emptied tables.
            createTimestampView(db);
        } catch (Exception e) {
            Logger.error(TAG, "deleteUserinfo Exception "+e.toString(), e);
            throw new RuntimeException(e);
        }
    }

    // Copies the rows of currentTable into the freshly created temp table (missing columns get the
    // given default), then replaces currentTable with it; skipped when both schemas are the same.
    private static void updateTable(SQLiteDatabase db, String currentTable, String tempTableName, String[][] cloum){
        Logger.info(TAG, "updateTable "+currentTable);
        StringBuffer insertColums = null;
        StringBuffer selectColums = null;
        String oldDB = null;
        String newDB = null;
        boolean isNew = false;
        // Reads the stored CREATE statements of both tables from SQLITE_MASTER, with ?1 and ?2
        // bound to currentTable and tempTableName. One of them may be absent: currentTable is
        // missing after a drop, as in deleteUserInfo, and then only the temp row comes back.
        Cursor c = db.query("SQLITE_MASTER", null, "type='table' and ( tbl_name like ?1   or tbl_name like  ?2   )", new String[]{currentTable,tempTableName}, null, null, null);
         if(c != null){
             try{
                 while(c.moveToNext()){
                     String name = c.getString(c.getColumnIndex("tbl_name"));
                     String table = c.getString(c.getColumnIndex("sql"));

                     // Removing double quotes lets a name stored in quotes, as SQLite may write it
                     // after ALTER TABLE RENAME, compare the same as an unquoted one.
                     table = table.replaceAll("\"", "");
                     Logger.debug(TAG, name+":"+table);
                     if(name.equals(currentTable)){
                         // Removing the table name leaves text that can be compared across tables.
                         // A statement ending SportDetail (_id INTEGER ...) and one ending
                         // SportDetail_temp (_id INTEGER ...) become identical once each loses its
                         // own name, provided their column lists match.
                         oldDB = table.replaceFirst(name, "");
                     }else if(name.equals(tempTableName)){
                         newDB = table.replaceFirst(name, "");
                     }
                 }
                 // Equal text means the live table already has the current schema and no copy is
                 // needed. If oldDB is null, the live table does not exist and isNew stays false.
                 if(oldDB != null && oldDB.equals(newDB)){
                     isNew = true;
                 }
             }finally{
                 c.close();
             }
         }
        if(!isNew){
            if( oldDB != null ){
                try {
                    // Queries every column of the live table only to learn its column names and
                    // whether it holds any row. The rows themselves are copied by the INSERT ...
                    // SELECT below.
                    c = db.query(currentTable, null, null, null, null, null, null);
                    if(c != null){
                        try{
                            // An empty table leaves both lists null, so no INSERT runs and the
                            // empty old table is simply replaced by the new one.
                            if(c.moveToFirst()){
                                insertColums = new StringBuffer();
                                selectColums = new StringBuffer();
                                // The INSERT names every listed column; the SELECT reads the old
                                // column if it exists, or else the listed default literal.
                                // Example: an old SleepDuration without dirty gives INSERT columns
                                // _id,...,daylight_saving_time,dirty and SELECT
                                // _id,...,daylight_saving_time,0. Old columns missing from the
                                // list are not copied.
                                for(int k=0; k<cloum.length; k++){
                                    insertColums.append(cloum[k][0]);
                                    if(c.getColumnIndex(cloum[k][0]) == -1){
                                        selectColums.append(cloum[k][1]);
                                    }else{
                                        selectColums.append(cloum[k][0]);
                                    }
                                    if(k != cloum.length-1){
                                        insertColums.append(",");
                                        selectColums.append(",");
                                    }
                                }
                            }
                        }finally{
                            c.close();
                        }
                    }
                    // Copies all rows in one statement; each SELECT term is either an old column
                    // name or a raw SQL literal such as 0, -1 or ''.
                    if(insertColums != null){
                        String insertSQL = "Insert into "+tempTableName+" ( "+ insertColums.toString()
                                +" ) select "+ selectColums.toString()+" from "+currentTable;
                        Logger.info(TAG, insertSQL);
                        db.execSQL(insertSQL);
                    }
                } catch (Exception e) {
                    // Any failure lands here, such as a copied row that breaks a NOT NULL, CHECK
                    // or UNIQUE rule of the new schema. The INSERT ... SELECT is a single
                    // statement, so none of its rows stay in the temp table.
                    Logger.warn(TAG, "updateTable Exception", e);
                    db.execSQL("DROP TABLE IF EXISTS "+currentTable+"_backup;");
                    // The old table is kept as <name>_backup, replacing any earlier backup, so its
                    // rows survive while the live name passes to the new empty copy below. The
                    // DROP just after then finds no live table.
                    db.execSQL("ALTER TABLE '" + currentTable + "'  RENAME TO  '" + currentTable+"_backup'");
                }
            }else{
                Logger.info(TAG, "'insert into' is not run because not exists table");
            }
            Logger.info(TAG, "DROP AND ALTER TABLE...");
            // Drops the old table together with its indexes, then gives the temp copy the live
            // name. This is why upgradeDashboardTable recreates its index afterwards.
            db.execSQL("DROP TABLE IF EXISTS "+currentTable+";");
            db.execSQL("ALTER TABLE   '"+tempTableName+"'  RENAME TO  '"+currentTable+"'");
        }else{
            Logger.info(TAG, "updateTable: 'insert into' is not run because there are same table");
            // The schemas match, so the live table and its rows stay untouched and only the
            // scratch copy is dropped.
            db.execSQL("DROP TABLE IF EXISTS "+tempTableName+";");
        }
        Logger.info(TAG, "updateTable end");
    }
	/**
	 * Rebuilds the temp copy with the current SportDetail schema and lists each column with a
	 * default literal. The list must name every NOT NULL column of the new schema: a column left
	 * out would be NULL in each copied row, the copy would fail, and the old table would move to
	 * SportDetail_backup.
	 */
	private void upgradeSportDetailTable(SQLiteDatabase db) { 
		String currentTable = "SportDetail";
		String tempTableName = SPORT_DETAIL_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
        createSportDetailTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","0"},
            {"timestamp","0"},
            {"steps","0"},
            {"distance","0"},
            {"durations","0"},
            {"workout_flag","0"},
            {"sport_type","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"time_end","0"},
            {"Calories","0"},
            {"speed_average","0"},
            {"strength","0"},
            {"dirty","0"},
            {"request_id","0"},
            {"data_type","0"},
            {"watch_type","0"},

            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
	}

	/**
	 * usr_id defaults to -1 here rather than 0 as in SportDetail. The literal only applies when an
	 * old table has no usr_id column.
	 */
	private void upgradeSportSummaryTable(SQLiteDatabase db) {
		String currentTable = "SportSummary";
		String tempTableName = SPORT_SUMMARY_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createSportSummaryTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"timestamp","0"},
            {"sport_type","0"},
            {"date","0"},
            {"totalSteps","0"},
            {"sport_type","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"totalCalories","0"},
            {"totalDistance","0"},
            {"totalDurations","0"},
            {"tatalIntensity","0"},

            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Rebuilds SleepDetail; because timestamp_view reads this table, onUpgrade recreates the view
	 * after this step.
	 */
	private void upgradeSleepDetailTable(SQLiteDatabase db) {
		String currentTable = "SleepDetail";
		String tempTableName = SLEEP_DETAIL_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createSleepDetailTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"timestamp","0"},
            {"date","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"time_end","0"},
            {"state","0"},
            {"efficiency","0"},
            {"dirty","0"},
            {"request_id","0"},
            {"data_type","0"},
            {"watch_type","0"},

            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
	}

	/**
	 * The minute totals default to 0, so rows from an older table without, say, awake_minutes
	 * arrive with 0 there.
	 */
	private void upgradeSleepSummaryTable(SQLiteDatabase db) {
		String currentTable = "SleepSummary";
		String tempTableName = SLEEP_SUMMARY_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createSleepSummaryTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"timestamp","0"},
            {"date","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"sleep_minutes","0"},
            {"restless_minutes","0"},
            {"fall_asleep_minutes","0"},
            {"awake_minutes","0"},
            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Lists all seven columns. A row whose end_time_s is not after its start_time_s, or a repeated
	 * start_time_s, fails the whole copy and sends the old table to SleepDuration_backup.
	 */
	private void upgradeSleepDurationTable(SQLiteDatabase db) {
		String currentTable = "SleepDuration";
		String tempTableName = SLEEP_DURATION_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createSleepDurationTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"start_time_s","0"},
            {"end_time_s","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"dirty","0"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Uses the upper-case WATCH_TYPE spelling of the schema, so an old table's column of that name
	 * is found and copied.
	 */
	private void upgradeHealthHeartRateTable(SQLiteDatabase db) {
		String currentTable = "HealthHeartRate";
		String tempTableName = HEART_RATE_MEASUREMENT_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createHealthHeartRateTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"check_time","0"},
            {"type","0"},
            {"value","0"},
            {"data_type","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},

            {"dirty","0"},
            {"request_id","0"},
            {"data_type","0"},
            {"WATCH_TYPE","0"},

            {"xinfo1","''"},
            {"xinfo2","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Lists xinfo1 to xinfo5, matching the five extra columns of the workout schema. A missing
	 * elapsedTime arrives as 0.
	 */
	private void upgradeWorkOutDataTable(SQLiteDatabase db) {
		String currentTable = "WorkOutData";
		String tempTableName = WORKOUT_DATA_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createWorkOutDataTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"save_time","0"},
            {"heart_rate","0"},
            {"lap_num","0"},
            {"status_enum","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},

            {"dirty","0"},
            {"request_id","0"},
            {"data_type","0"},
            {"watch_type","0"},
            {"elapsedTime","0"},

            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"},
            {"xinfo5","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}
	
	/**
	 * request_id defaults to an empty string rather than 0 when the old table lacks it.
	 */
	private void upgradeHealthHeartRateSummaryTable(SQLiteDatabase db) {
		String currentTable = "HealthHeartRateSummary";
		String tempTableName = HEART_RATE_MEASUREMENT_SUMMARY_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createHealthHeartRateSummaryTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"check_time","0"},
            {"end_time","0"},
            {"type","0"},
            {"maxvalue","0"},
            {"minvalue","0"},
            {"average","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            
            {"dirty","0"},
            {"request_id","''"},

            {"xinfo1","''"},
            {"xinfo2","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Only four columns and no user column; any missing column defaults to 0.
	 */
	private void upgradeWallpaperInforsTable(SQLiteDatabase db) {
		String currentTable = "wallpaper_infors";
		String tempTableName = WALLPAPER_INFORS_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createWallpaperInforsTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"selected","0"},
            {"wallpaper_data","0"},
            {"wallpaper_type","0"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Missing sleep_awake, sleep_light and sleep_deep columns arrive as 0, which also satisfies
	 * their NOT NULL rule.
	 */
	private void upgradeTimelineTable(SQLiteDatabase db) {
		String currentTable = "TimelineTable";
		String tempTableName = TIMELINE_TALBE_NAME_TEMP;
		dropTable(db,tempTableName);
		createTimelineTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"state","0"},
            {"start_time","0"},
            {"time_end","0"},
            {"steps","0"},
            {"Calories","0"},
            {"request_id","0"},
            {"dirty","0"},
            {"distance","0"},
            {"durations","0"},
            {"value_min","0"},
            {"value_max","0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"request_id","''"},
            {"sleep_awake","0"},
            {"sleep_light","0"},
            {"sleep_deep","0"},
            {"watch_type","0"},
            {"xinfo1","''"},
            {"xinfo2","''"},
            {"xinfo3","''"},
            {"xinfo4","''"}
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * Uses user_id, matching the achievement schema; an old table without that column gives -1.
	 */
	private void upgradeAchievementDataTable(SQLiteDatabase db) {
		String currentTable = "achievement_data";
		String tempTableName = ACHIEVEMENT_DATA_TABLE_NAME;
		dropTable(db,tempTableName);
		createAchievementDataTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id", "0"},
            {"user_id","-1"},
            {"badge_id", "0"},
            {"create_time", "0"},
            {"update_time", "0"},
            {"value", "0"},
            {"status", "0"},
            {"request_id", "0"},
            {"dirty", "0"},
            {"watch_dirty", "0"},
            {"xinfo1",  "''"}, 
            {"xinfo2",  "''"},
            {"xinfo3", "''"},
            {"xinfo4", "''"} 
        };
        updateTable(db, currentTable, tempTableName, cloum);
		
	}

	/**
	 * The index is created on currentTable after updateTable, because the temp copy was made
	 * without one and a copy drops the old table along with its index. When the schemas already
	 * match, createIndex just drops and recreates the existing index.
	 */
	private void upgradeDashboardTable(SQLiteDatabase db) {
		String currentTable = "DashboardTable";
		String tempTableName = DASHBOARD_TABLE_NAME_TEMP;
		dropTable(db,tempTableName);
		createDashboardTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id","0"},
            {"usr_id","-1"},
            {"action_type", "''"},
            {"start_time", "0"},
            {"time_end", "0"},
            {"steps", "0"},
            {"Calories", "0"},
            {"distance", "0"},
            {"durations", "0"},
            {"timezone","0"},
            {"daylight_saving_time","0"},
            {"dirty", "''"},
            {"request_id", "''"},
            {"watch_type", "''"},
            {"xinfo1",  "''"},
            {"xinfo2",  "''"},
            {"xinfo3",  "''"},
            {"xinfo4",  "''"},
        };

        updateTable(db, currentTable, tempTableName, cloum);
        createIndex(db,currentTable, "start_time");
		
	}
	/**
	 * Names the index table+column, for example DashboardTablestart_time. Dropping that name first
	 * lets the plain CREATE INDEX succeed when the index already exists; ASC orders it by rising
	 * column value.
	 */
	private void createIndex(SQLiteDatabase db,String table,String column){
	    StringBuffer sql = new StringBuffer();
        sql.append("DROP INDEX IF EXISTS ").append(table).append(column);
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append(table).append(column).append(" ON ").append(table).append(" ( ").append(column).append(" ASC );"); 
        db.execSQL(sql.toString());
        Logger.info(TAG, table+column + " INDEX created");
	}

    /**
     * emotion_data is in the list, so its values are carried over when the table is rebuilt.
     */
    private void upgradeEmotionTable(SQLiteDatabase db) {
        String currentTable = "emotion";
        String tempTableName = EMOTION_REMIND_TALBE_NAME_TEMP;
        dropTable(db,tempTableName);
        createEmotionTable(db,tempTableName);
        String[][] cloum = new String[][]{
            {"_id", "0"},
            {"usr_id","-1"},
            {"share_from_userId", "0"},
            {"share_to_userId", "0"},
            {"timestamp", "0"},
            {"emotionNo", "''"},
            {"emotion_data", "''"},
            {"watch_type", "''"},
            {"dirty",  "0"},
            {"dirty2",  "0"},
            {"xinfo1", "0"},
            {"xinfo2", "0"},
            {"xinfo3", "''"},
            {"xinfo4", "''"}
        };
        // If the old table lacks them, watch_type defaults to '' and xinfo1 and xinfo2 default to
        // 0.
        updateTable(db, currentTable, tempTableName, cloum);
        
    }
}
