/*
 * Wraps the dashboard table in static helpers that build SQL selections and pass them, with bound
 * arguments, to CloudDashboardData's query, insert, update and delete calls through a
 * ContentResolver. Every time-window helper uses the same half-open range on start_time, so
 * startTime is included and endTime is not. The sync helpers select dirty rows and change the
 * dirty, request_id and xinfo1 columns of given rows, sending at most 100 ids in each update. One
 * static flag gates the debug logging of the window queries and of single-row updates.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.DashboardColumns;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods. The five window queries are static synchronized, so they lock on this
 * class and never run at the same time as each other; the other helpers take no lock.
 */
public class DashboardDataOperations implements DashboardColumns {

    /**
     * Gates the log lines in the five window queries and in updateDashboardData; every other
     * method that logs does so unconditionally.
     */
    private static boolean debug;

    /**
     * select the dashboard data from the dashboard table, between startTime and endTime, sorted by start time asc
     */
    public static synchronized List<CloudDashboardData> selectDashboardData(ContentResolver cr, long startTime, long endTime) {
        // A missing resolver gives null rather than an empty list, so callers have to check for
        // null.
        if (cr == null) {
            return null;
        }
        if (debug) {
            Logger.debug("DashboardDataOprationInterface", "dashboard_table selectDashboardData"
                    + " startTime:" + startTime + ", endTime:" + endTime);
        }
        // Builds (start_time>=?1 AND start_time<?2), where ?1 and ?2 bind to the first and second
        // entries of selectArgs. With startTime 1000 and endTime 2000, a row starting at 1000 is
        // returned and a row starting at 2000 is not.
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        sb.append(")");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        String sortOrder = "start_time ASC";
        return CloudDashboardData.queryDashboardData(cr, seleted, selectArgs, sortOrder);
    }

    /**
     * select the dashboard data of the given action type from the dashboard table, between startTime and endTime,
     * sorted by start time asc
     */
    public static synchronized List<CloudDashboardData> selectDashboardDataByAction(ContentResolver cr, long startTime, long endTime, String actionType) {
        if (cr == null) {
            return null;
        }
        if (debug) {
            Logger.debug("DashboardDataOprationInterface", "dashboard_table selectDashboardData"
                    + " startTime:" + startTime + ", endTime:" + endTime);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        // The plain ? after ?1 and ?2 takes the next number, 3, under SQLite's numbering rule, so
        // it binds the third argument, actionType.
        sb.append(" AND ");
        sb.append("action_type");
        sb.append("=? ");
        sb.append(")");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime), actionType};
        String sortOrder = "start_time ASC";
        return CloudDashboardData.queryDashboardData(cr, seleted, selectArgs, sortOrder);
    }

    /**
     * run the sport summary query on the dashboard table, between startTime and endTime, sorted by start time asc
     */
    public static synchronized List<CloudDashboardData> selectDashboardDataGroupAsc(ContentResolver cr, long startTime, long endTime) {
        if (cr == null) {
            return null;
        }
        if (debug) {
            Logger.debug("DashboardDataOprationInterface", "dashboard_table selectDashboardDataGroup"
                    + " startTime:" + startTime + ", endTime:" + endTime);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        sb.append(") ");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        String sortOrder = "start_time ASC ";
        // The window is the same as in selectDashboardData, but the rows come from
        // querySportSummary, so their columns and grouping are whatever that method builds.
        return CloudDashboardData.querySportSummary(cr, seleted, selectArgs, sortOrder);
    }

    /**
     * run the bed time query on the dashboard table, between startTime and endTime
     */
    public static synchronized List<CloudDashboardData> selectDashboardDataGroupByTime(ContentResolver cr, long startTime, long endTime) {
        if (cr == null) {
            return null;
        }
        if (debug) {
            Logger.debug("DashboardDataOprationInterface", "dashboard_table selectDashboardDataGroup"
                    + " startTime:" + startTime + ", endTime:" + endTime);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        sb.append(") ");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        // No sort order is passed, so querySleepBedTimeData and the provider decide the row order.
        return CloudDashboardData.querySleepBedTimeData(cr, seleted, selectArgs, null);
    }

    /**
     * run the wake time query on the dashboard table, between startTime and endTime
     */
    public static synchronized List<CloudDashboardData> selectDashboardDataGroupDesc(ContentResolver cr, long startTime, long endTime) {
        if (cr == null) {
            return null;
        }
        if (debug) {
            Logger.debug("DashboardDataOprationInterface", "dashboard_table selectDashboardDataGroup"
                    + " startTime:" + startTime + ", endTime:" + endTime);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        sb.append(") ");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        // Takes the same window and null sort order as the bed time query, but reads through
        // querySleepWakeTimeData.
        return CloudDashboardData.querySleepWakeTimeData(cr, seleted, selectArgs, null);
    }

    /**
     * run the first session group query on all dashboard data, sorted by start time desc
     */
    public static List<CloudDashboardData> selectAllDashboardData(ContentResolver cr) {
        if (cr == null) {
            return null;
        }
        // With no selection and no arguments, the whole table goes to queryFirstSessionGroup,
        // newest start time first. Unlike the window queries, this method is not synchronized.
        return CloudDashboardData.queryFirstSessionGroup(cr, null, null, "start_time DESC");
    }

    /**
     * set the dirty flag of every item, then insert the list into the dashboard table
     */
    public static long updateDirtyFlagAndInsert(ContentResolver cr, List<CloudDashboardData> datas, boolean dirty) {
        // A null or empty list returns 0 before the resolver is checked. A null resolver with a
        // non-empty list still has each item's dirty flag changed, and then gets 0 from
        // insertDashboardDatas.
        if (datas == null || datas.size() == 0) {
            return 0;
        }
        for (CloudDashboardData data : datas) {
            // This overwrites the dirty flag on the caller's own objects, true when dirty is set
            // and false otherwise.
            data.setDirty(dirty);
        }
        return insertDashboardDatas(cr, datas);
    }

    /**
     * insert the list into the dashboard table without changing the dirty flag
     */
    public static long insertDashboardDatas(ContentResolver cr, List<CloudDashboardData> datas) {
        if (cr == null || datas == null || datas.size() == 0) {
            return 0;
        }
        // This two-argument call goes to CloudDashboardData's own bulk insert, not to the
        // three-argument method of this class. The returned count is passed through unchanged.
        return CloudDashboardData.bulkInsertDashboardData(cr, datas);
    }

    /**
     * add the data to the dashboard database, items with a start time below 1000 are skipped;
     * returns the row id of each inserted item, -1 for fail
     */
    public static List<Long> bulkInsertDashboardData(ContentResolver res, List<CloudDashboardData> datas, boolean dirty) {
        // The log line is written before the null check, so it appears even when nothing is
        // inserted.
        Logger.info("DashboardDataOprationInterface", "dashboard_tablebulkInsertDashboardData dirty:" + dirty);
        if (res == null || datas == null) {
            return null;
        }
        // Items are inserted one at a time, not in one bulk call. The result has one entry for
        // each item kept, so it lines up with datas only when no item is skipped: for start times
        // 500, 2000 and 3000 it has two entries, for the second and third items.
        List<Long> rst = new ArrayList<Long>();
        for (CloudDashboardData data : datas) {
            // Start times below 1000 are dropped and leave no entry in the result; a start time of
            // exactly 1000 is kept.
            if (data.getStartTime() < 1000L) {
                continue;
            }
            data.setDirty(dirty);
            // Each kept item gets the current time in milliseconds as its request id, so items
            // written within the same millisecond share one id.
            data.setRequestId(String.valueOf(System.currentTimeMillis()));
            CloudDashboardData.addDashboardData(res, data);
            // The row id is read back from data after addDashboardData; an id of zero or less is
            // reported as -1.
            if (data.getId() > 0) {
                rst.add(data.getId());
            } else {
                rst.add(-1L);
            }
        }
        return rst;
    }

    /**
     * query the dirty dashboard records with a start time above 1000, sorted by start time desc
     */
    public static List<CloudDashboardData> selectDirtyDashboardData(ContentResolver res) {
        Logger.info("DashboardDataOprationInterface", "dashboard_table selectDirtyDashboardData");
        if (res == null) {
            return null;
        }
        // Builds (dirty=? AND start_time>1000) with the single argument 1, so only rows whose
        // stored flag equals 1 match. The time bound is strict, so a row at exactly 1000 is not
        // returned.
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("dirty");
        sb.append("=? AND ");
        sb.append("start_time");
        sb.append(">1000)");
        String selected = sb.toString();
        String[] selectArgs = {String.valueOf(1)};
        String sortOrder = "start_time DESC ";
        return CloudDashboardData.queryDashboardData(res, selected, selectArgs, sortOrder);
    }

    /**
     * clear the dirty flag of the given dashboard datas, 100 ids per update
     */
    public static long bulkMarkNotDirty(ContentResolver res, List<CloudDashboardData> wtDatas) {
        // Returns the sum of the row counts the updates report, or 0 for a null resolver or a null
        // or empty list.
        long rst = 0;
        if (res == null || wtDatas == null || wtDatas.size() == 0) {
            return rst;
        }
        int i = 0;
        while (i < wtDatas.size()) {
            // Caps each update at 100 ids, so 250 items make three updates of 100, 100 and 50 ids.
            int MAX = 100;
            int COUNT = (wtDatas.size() - i) > MAX ? MAX : (wtDatas.size() - i);
            String[] id = new String[COUNT];
            String where = "";
            // Adds one (_id=?) per id, joined by OR, so the where clause has exactly COUNT
            // placeholders for the COUNT entries in id; with COUNT 2 it reads (_id=?) OR (_id=?).
            for (int j = 0; j < COUNT; j++) {
                where = where + "(_id=?)";
                if (j != COUNT - 1) {
                    where = where + " OR ";
                }
                id[j] = String.valueOf(wtDatas.get(i + j).getId());
            }
            // i moves forward only after the inner loop, so i + j stays inside the current chunk
            // while its ids are collected.
            i += COUNT;
            ContentValues cv = new ContentValues();
            // Only the dirty column is written; the other columns of the matched rows keep their
            // values.
            cv.put("dirty", false);
            rst += CloudDashboardData.updateDashboardDatas(res, cv, where, id);
        }
        Logger.info("DashboardDataOprationInterface", "dashboard_table bulkUpdateDashboardDataToNotDirty res:" + rst);
        return rst;
    }

    /**
     * mark the given dashboard datas as updated to the cloud (xinfo1 = 1), 100 ids per update
     */
    public static long bulkMarkCloudUpdated(ContentResolver res, List<CloudDashboardData> wtDatas) {
        // Uses the same 100-id chunking as bulkMarkNotDirty, but each update sets xinfo1 to 1 and
        // leaves dirty as it is.
        long rst = 0;
        if (res == null || wtDatas == null || wtDatas.size() == 0) {
            return rst;
        }
        int i = 0;
        while (i < wtDatas.size()) {
            int MAX = 100;
            int COUNT = (wtDatas.size() - i) > MAX ? MAX : (wtDatas.size() - i);
            String[] id = new String[COUNT];
            String where = "";
            for (int j = 0; j < COUNT; j++) {
                where = where + "(_id=?)";
                if (j != COUNT - 1) {
                    where = where + " OR ";
                }
                id[j] = String.valueOf(wtDatas.get(i + j).getId());
            }
            i += COUNT;
            ContentValues cv = new ContentValues();
            cv.put("xinfo1", 1);
            rst += CloudDashboardData.updateDashboardDatas(res, cv, where, id);
        }
        Logger.info("DashboardDataOprationInterface", "dashboard_table bulkUpdateDashboardDataToUpdateCloudState res:" + rst + " wtDatas size = " + wtDatas.size());
        return rst;
    }

    /**
     * bind the current request id to the given dashboard datas, 100 ids per update
     */
    public static long bulkBindRequestId(ContentResolver res, List<CloudDashboardData> wtDatas) {
        // Uses the same 100-id chunking as bulkMarkNotDirty; each chunk writes
        // CloudRequest.requestId into request_id, and the method returns the summed update count.
        long rst = 0;
        if (res == null || wtDatas == null || wtDatas.size() == 0) {
            return rst;
        }
        int i = 0;
        while (i < wtDatas.size()) {
            int MAX = 100;
            int COUNT = (wtDatas.size() - i) > MAX ? MAX : (wtDatas.size() - i);
            String[] id = new String[COUNT];
            String where = "";
            for (int j = 0; j < COUNT; j++) {
                where = where + "(_id=?)";
                if (j != COUNT - 1) {
                    where = where + " OR ";
                }
                id[j] = String.valueOf(wtDatas.get(i + j).getId());
            }
            i += COUNT;
            ContentValues cv = new ContentValues();
            // The shared CloudRequest.requestId is read again for each chunk.
            cv.put("request_id", CloudRequest.requestId);
            rst += CloudDashboardData.updateDashboardDatas(res, cv, where, id);
        }
        Logger.info("DashboardDataOprationInterface", "dashboard_table bulkUpdateDashboardDataBindRequestId res:" + rst
                + " wtDatas size = " + wtDatas.size());
        return rst;
    }

    /**
     * clear the request id of the given dashboard datas, 100 ids per update
     */
    public static long bulkClearRequestId(ContentResolver res, List<CloudDashboardData> wtDatas) {
        long rst = 0;
        if (res == null || wtDatas == null || wtDatas.size() == 0) {
            return rst;
        }
        int i = 0;
        while (i < wtDatas.size()) {
            int MAX = 100;
            int COUNT = (wtDatas.size() - i) > MAX ? MAX : (wtDatas.size() - i);
            String[] id = new String[COUNT];
            String where = "";
            for (int j = 0; j < COUNT; j++) {
                where = where + "(_id=?)";
                if (j != COUNT - 1) {
                    where = where + " OR ";
                }
                id[j] = String.valueOf(wtDatas.get(i + j).getId());
            }
            i += COUNT;
            ContentValues cv = new ContentValues();
            // putNull writes SQL NULL into request_id instead of leaving the column out of the
            // update.
            cv.putNull("request_id");
            rst += CloudDashboardData.updateDashboardDatas(res, cv, where, id);
        }
        Logger.info("DashboardDataOprationInterface", "dashboard_table bulkUpdateDashboardDataBindRequestId res:" + rst + "" +
                "wtDatas size = " + wtDatas.size());
        return rst;
    }

    /**
     * select the dashboard data from the dashboard table between startTime and endTime that is not dirty data
     */
    public static List<CloudDashboardData> selectUndirtyDashboardDatas(ContentResolver cr, long startTime, long endTime) {
        Logger.verbose("DashboardDataOprationInterface", "dashboard_table selectUndirtyDashboardDatas");
        if (cr == null) {
            return null;
        }
        // Here dirty=0 is written into the SQL as a literal, so only two arguments are bound, for
        // ?1 and ?2.
        StringBuffer seleted = new StringBuffer();
        seleted.append("(");
        seleted.append("dirty=0");
        seleted.append(" AND ");
        seleted.append("start_time>=?1");
        seleted.append(" AND ");
        seleted.append("start_time<?2");
        seleted.append(")");

        String dirtySelect = seleted.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        // With a null sort order, the provider decides the row order.
        return CloudDashboardData.queryDashboardData(cr, dirtySelect, selectArgs, null);
    }

    /**
     * update the data in the dashboard table
     */
    public static long updateDashboardData(ContentResolver cr, CloudDashboardData request) {
        // Returns 0 for a null resolver; otherwise it returns whatever
        // CloudDashboardData.updateDashboardData reports.
        long ret = 0;
        if (cr == null) {
            return ret;
        }
        ret = CloudDashboardData.updateDashboardData(cr, request);
        if (debug) {
            Logger.verbose("DashboardDataOprationInterface", "dashboard_table updateDashboardData, res:" + ret);
        }
        return ret;
    }

    /**
     * delete the data in the dashboard table, between startTime and endTime
     */
    public static boolean deleteDashboardDatas(ContentResolver cr, long startTime, long endTime) {
        Logger.info("DashboardDataOprationInterface", "dashboard_table[DELETE] deleteDashboardDatas [" + startTime + " => " + endTime + "]");
        if (cr == null) {
            return false;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append("start_time");
        sb.append(">=");
        sb.append("?1");
        sb.append(" AND ");
        sb.append("start_time");
        sb.append("<");
        sb.append("?2");
        sb.append(")");
        String seleted = sb.toString();
        String[] selectArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        // The delete count is dropped, so true only means a resolver was given, not that any row
        // was removed.
        CloudDashboardData.deleteDashboardDatas(cr, seleted, selectArgs);
        return true;
    }

    /**
     * delete the sleep data (deep, light, awake) in the dashboard table, between startTime and endTime
     */
    public static boolean deleteSleepDashboardDatas(ContentResolver cr, long startTime, long endTime) {
        Logger.info("DashboardDataOprationInterface", "dashboard_table[DELETE] deleteDashboardDatas [" + startTime + " => " + endTime + "]");
        if (cr == null) {
            return false;
        }
        // The times bind to ?1 and ?2, and the three plain placeholders become ?3, ?4 and ?5.
        // These bind to the enum names DEEP, LIGHT and AWAKE, which are compared with action_type.
        String WHERE = "(start_time>=?1 AND start_time<?2 AND (action_type=? OR action_type=? OR action_type=?))";
        String[] ARGS = {String.valueOf(startTime), String.valueOf(endTime), SleepState.DEEP.name(), SleepState.LIGHT.name(), SleepState.AWAKE.name()};
        CloudDashboardData.deleteDashboardDatas(cr, WHERE, ARGS);
        return true;
    }

    /**
     * delete the run and walk data in the dashboard table, between startTime and endTime
     */
    public static boolean deleteExerciseDashboardDatas(ContentResolver cr, long startTime, long endTime) {
        Logger.info("DashboardDataOprationInterface", "dashboard_table[DELETE] deleteDashboardDatas [" + startTime + " => " + endTime + "]");
        if (cr == null) {
            return false;
        }
        // Same shape as the sleep delete, with two plain placeholders, ?3 and ?4, for the names
        // RUN and WALK. Rows of any other action type in the window are kept.
        String WHERE = "(start_time>=?1 AND start_time<?2 AND (action_type=? OR action_type=?))";
        String[] ARGS = {String.valueOf(startTime), String.valueOf(endTime), ActivityType.RUN.name(), ActivityType.WALK.name()};
        CloudDashboardData.deleteDashboardDatas(cr, WHERE, ARGS);
        return true;
    }
}
