/*
 * Static helpers that read, insert, flag and delete heart-rate detail records
 * (CloudUserHealthInfo) and their summaries (CloudUserHealthSummaryInfo) through a
 * ContentResolver, using check time as the key. Records inserted dirty are returned by the dirty
 * selectors, and the bulk updaters can then mark them not dirty or bind and unbind a request id.
 * Each bulk update matches rows by check time, not by id. Every method returns null, 0 or false
 * without touching storage when the resolver is null, and time bounds are passed as SQL arguments
 * rather than joined into the clause.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.health;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods are static and keep no state of their own; columns are named by string literals in
 * the SQL below.
 */
public class CloudHealthDao implements CloudContract.HeartRateColumns {
    /**
     * Inclusive at both ends, unlike clearHealthDetail and selectUndirtyHealthInfos, which exclude
     * endTime; rows come oldest first. Being static synchronized, it locks on the class and so
     * serializes only with selectHealthSummaryInfo, not with the unsynchronized methods.
     */
    public static synchronized List<CloudUserHealthInfo> selectHealthInfo(ContentResolver contentResolver, long startTime, long endTime) {
        if (contentResolver == null) {
            return null;
        }

        Logger.debug("HealthDataOprationInterface", "health selectHealthInfo startTime:" + startTime + ", endTime:" + endTime);
        // ?1 and ?2 are numbered SQLite parameters bound from the array in order, so startTime
        // 1000 and endTime 2000 select check times 1000 through 2000 inclusive.
        List<CloudUserHealthInfo> healthinfo = CloudUserHealthInfo.queryList(
                contentResolver, "(check_time>=?1 AND check_time<=?2)", new String[]{String.valueOf(startTime), String.valueOf(endTime)}, "check_time ASC");
        return healthinfo;
    }

    /**
     * Returns 0 for null input or a check time below 1000, otherwise the id set by the insert.
     * dirty is stored as the dirty flag, which selectDirtyHealthInfo later filters on.
     */
    public static long insertHealthInfo(ContentResolver contentResolver, CloudUserHealthInfo healthInfo, boolean dirty) {
        if (contentResolver == null || healthInfo == null) {
            return 0;
        }

        // This guard runs before setDirty, so a rejected object is returned untouched.
        if (healthInfo.getCheckTime() < 1000) {
            return 0;
        }

        healthInfo.setDirty(dirty);
        CloudUserHealthInfo.insert(contentResolver, healthInfo);
        // res is read from the object after insert, so it is whatever id insert leaves on
        // healthInfo.
        long res = healthInfo.getId();

        Logger.debug("HealthDataOprationInterface", "health insert heart rate, check_time:" + healthInfo.getCheckTime() + ", value:" + healthInfo.getValue() + ", dirty:" + dirty + ", res:" + res);
        return res;
    }


    /**
     * Passes a null selection and null arguments to deleteList, and returns 0 whatever deleteList
     * reports.
     */
    public static int deleteAllHealthInfo(ContentResolver contentResolver) {
        if (contentResolver == null) {
            return 0;
        }

        CloudUserHealthInfo.deleteList(contentResolver, null, null);
        return 0;
    }

    /**
     * Removes detail rows with startTime <= check_time < endTime; returns true whenever the
     * resolver is non-null, without looking at how many rows went.
     */
    public static boolean clearHealthDetail(ContentResolver contentResolver, long startTime, long endTime) {
        Logger.info("HealthDataOprationInterface", "health[DELETE] clearSportDetail [" + startTime + " => " + endTime + "]");

        if (contentResolver == null) {
            return false;
        }

        CloudUserHealthInfo.deleteList(contentResolver, "(check_time>=?1 AND check_time<?2)", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        return true;
    }


    /**
     * Same half-open range as clearHealthDetail, on summary rows;
     * CloudUserHealthSummaryInfo.deleteList adds no user clause, so matching rows of every user
     * are removed.
     */
    public static boolean clearHealthSummaryDetail(ContentResolver contentResolver, long startTime, long endTime) {
        Logger.info("HealthDataOprationInterface", "health[DELETE] clearSportDetail [" + startTime + " => " + endTime + "]");

        if (contentResolver == null) {
            return false;
        }

        CloudUserHealthSummaryInfo.deleteList(contentResolver, "(check_time>=?1 AND check_time<?2)", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        return true;
    }

    /**
     * Returns one entry per record actually inserted: its id, or -1 when that id is not positive.
     * Records with check time below 1000 are skipped and leave no entry, so positions need not
     * line up with the input; check times [500, 5000] give a one-element list.
     */
    public static List<Long> insertHealthInfos(ContentResolver contentResolver, List<CloudUserHealthInfo> healthinfoList, boolean dirty) {
        if (contentResolver == null || healthinfoList == null) {
            return null;
        }

        List<Long> result = new ArrayList<Long>();

        for (CloudUserHealthInfo healthInfo : healthinfoList) {
            if (healthInfo.getCheckTime() < 1000) {
                continue;
            }

            healthInfo.setDirty(dirty);
            // Each record gets the current time in milliseconds as its request id, so records
            // inserted within the same millisecond share one.
            healthInfo.setRequestId(String.valueOf(System.currentTimeMillis()));

            CloudUserHealthInfo.insert(contentResolver, healthInfo);

            if (healthInfo.getId() > 0)
                result.add(healthInfo.getId());
            else
                result.add(-1L);
        }
        return result;
    }


    //----------------------------------------- health info -----------------------------------------
    public static List<CloudUserHealthInfo> selectDirtyHealthInfo(ContentResolver contentResolver) {
        List<CloudUserHealthInfo> healthinfo;
        Logger.debug("HealthDataOprationInterface", "health selectDirtyHealthInfo");

        if (contentResolver == null) {
            return null;
        }

        healthinfo = CloudUserHealthInfo.queryList(
                contentResolver, "(dirty=? AND data_type=1 AND check_time>1000)", new String[]{String.valueOf(1)}, "check_time DESC ");
        return healthinfo;
    }

    /**
     * Applies the caller's values to every row whose check time equals that of any listed record,
     * so several rows sharing one check time are all changed. For check times 5000 and 6000 the
     * loop builds "(check_time=?) OR (check_time=?)" with arguments ["5000", "6000"]; a null or
     * empty list returns 0 before any SQL is built.
     */
    public static long bulkUpdateHealthInfo(ContentResolver contentResolver, List<CloudUserHealthInfo> healthinfoList, ContentValues values) {
        if (contentResolver == null || healthinfoList == null || healthinfoList.isEmpty()) {
            return 0;
        }

        String strWhere = "";
        String[] whereArgs = new String[healthinfoList.size()];
        for (int i = 0; i < healthinfoList.size(); i++) {

            strWhere += "(check_time=?)";

            // The separator is skipped after the last term so the clause does not end with a
            // dangling OR.
            if (i != healthinfoList.size() - 1) {
                strWhere += " OR ";
            }
            whereArgs[i] = String.valueOf(healthinfoList.get(i).getCheckTime());
        }

        long res = CloudUserHealthInfo.updateList(contentResolver, values, strWhere, whereArgs);
        Logger.debug("HealthDataOprationInterface", "health bulkUpdateHealthInfoTo res:" + res);

        return res;
    }

    /**
     * Same check-time matching as bulkUpdateHealthInfo with dirty fixed to false, which moves the
     * rows out of selectDirtyHealthInfo's results and into reach of selectUndirtyHealthInfos.
     */
    public static long bulkUpdateHealthInfoToNotDirty(ContentResolver contentResolver, List<CloudUserHealthInfo> healthinfoList) {
        if (contentResolver == null || healthinfoList == null || healthinfoList.isEmpty()) {
            return 0;
        }

        String strWhere = "";
        String[] whereArgs = new String[healthinfoList.size()];
        for (int i = 0; i < healthinfoList.size(); i++) {

            strWhere += "(check_time=?)";

            if (i != healthinfoList.size() - 1) {
                strWhere += " OR ";
            }
            whereArgs[i] = String.valueOf(healthinfoList.get(i).getCheckTime());
        }
        ContentValues values = new ContentValues();
        values.put("dirty", false);

        long res = CloudUserHealthInfo.updateList(contentResolver, values, strWhere, whereArgs);
        Logger.debug("HealthDataOprationInterface", "health bulkUpdateHealthInfoToNotDirty res:" + res);

        return res;
    }

    /**
     * Stamps the rows matched by check time, as in bulkUpdateHealthInfo, with the shared request
     * id; returns the count from updateList.
     */
    public static long bulkUpdateHealthInfoBindWithRequestId(ContentResolver contentResolver, List<CloudUserHealthInfo> healthinfoList) {
        if (contentResolver == null || healthinfoList == null || healthinfoList.isEmpty()) {
            return 0;
        }

        String strWhere = "";
        String[] whereArgs = new String[healthinfoList.size()];
        for (int i = 0; i < healthinfoList.size(); i++) {

            strWhere += "(check_time=?)";

            if (i != healthinfoList.size() - 1) {
                strWhere += " OR ";
            }
            whereArgs[i] = String.valueOf(healthinfoList.get(i).getCheckTime());
        }
        ContentValues values = new ContentValues();
        // Binds whatever CloudRequest.requestId holds at the moment of the call.
        values.put("request_id", CloudRequest.requestId);

        long res = CloudUserHealthInfo.updateList(contentResolver, values, strWhere, whereArgs);
        Logger.debug("HealthDataOprationInterface", "health bulkUpdateHealthInfoBindWithRequestId res:" + res);

        return res;
    }

    /**
     * Reverses bulkUpdateHealthInfoBindWithRequestId by writing SQL NULL into request_id for the
     * same check-time match.
     */
    public static long bulkUpdateHealthInfoUnbindRequestId(ContentResolver contentResolver, List<CloudUserHealthInfo> healthinfoList) {
        if (contentResolver == null || healthinfoList == null || healthinfoList.isEmpty()) {
            return 0;
        }

        String strWhere = "";
        String[] whereArgs = new String[healthinfoList.size()];
        for (int i = 0; i < healthinfoList.size(); i++) {

            strWhere += "(check_time=?)";

            if (i != healthinfoList.size() - 1) {
                strWhere += " OR ";
            }
            whereArgs[i] = String.valueOf(healthinfoList.get(i).getCheckTime());
        }
        ContentValues values = new ContentValues();
        values.putNull("request_id");

        long res = CloudUserHealthInfo.updateList(contentResolver, values, strWhere, whereArgs);
        Logger.debug("HealthDataOprationInterface", "health bulkUpdateHealthInfoBindWithRequestId res:" + res);

        return res;
    }

    /**
     * Returns non-dirty records with startTime <= check_time < endTime; ?1 is bound to "0", and
     * the null sort order leaves row order to the provider.
     */
    public static List<CloudUserHealthInfo> selectUndirtyHealthInfos(ContentResolver contentResolver, long startTime, long endTime) {
        List<CloudUserHealthInfo> healthinfo;
        Logger.debug("HealthDataOprationInterface", "health selectUndirtyHealthInfos");

        if (contentResolver == null) {
            return null;
        }

        healthinfo = CloudUserHealthInfo.queryList(
                contentResolver, "(dirty=?1 AND check_time>=?2 AND check_time<?3)", new String[]{String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)}, null);
        return healthinfo;
    }

    //----------------------------------------- health summary info -----------------------------------------
    public static long bulkUpdateHealthSummaryInfoToNotDirty(ContentResolver contentResolver, List<CloudUserHealthSummaryInfo> healthinfoList) {
        if (contentResolver == null || healthinfoList == null || healthinfoList.isEmpty()) {
            return 0;
        }

        String strWhere = "";
        String[] whereArgs = new String[healthinfoList.size()];
        for (int i = 0; i < healthinfoList.size(); i++) {

            strWhere += "(check_time=?)";

            if (i != healthinfoList.size() - 1) {
                strWhere += " OR ";
            }
            whereArgs[i] = String.valueOf(healthinfoList.get(i).getCheckTime());
        }
        ContentValues values = new ContentValues();
        values.put("dirty", false);

        long res = CloudUserHealthSummaryInfo.updateList(contentResolver, values, strWhere, whereArgs);
        Logger.debug("HealthDataOprationInterface", "health bulkUpdateHealthSummaryInfoToNotDirty res:" + res);

        return res;
    }

    /**
     * Besides being dirty with check time above 1000, a summary must have xinfo1 equal to 0 to be
     * returned; newest first.
     */
    public static List<CloudUserHealthSummaryInfo> selectDirtySummaryInfos(ContentResolver contentResolver) {
        List<CloudUserHealthSummaryInfo> healthinfo;
        Logger.debug("HealthDataOprationInterface", "health CloudUserHealthSummaryInfo");

        if (contentResolver == null) {
            return null;
        }

        healthinfo = CloudUserHealthSummaryInfo.queryList(
                contentResolver, "(dirty=? AND xinfo1=0 AND check_time>1000)", new String[]{String.valueOf(1)}, "check_time DESC ");
        return healthinfo;
    }

    /**
     * Summary counterpart of selectHealthInfo: both ends inclusive, oldest first, and queryList
     * limits it to the current user.
     */
    public static synchronized List<CloudUserHealthSummaryInfo> selectHealthSummaryInfo(ContentResolver contentResolver, long startTime, long endTime) {
        if (contentResolver == null) {
            return null;
        }

        Logger.debug("HealthDataOprationInterface", "health selectHealthSummaryInfo startTime:" + startTime + ", endTime:" + endTime);
        List<CloudUserHealthSummaryInfo> healthinfo = CloudUserHealthSummaryInfo.queryList(
                contentResolver, "(check_time>=?1 AND check_time<=?2)", new String[]{String.valueOf(startTime), String.valueOf(endTime)}, "check_time ASC");
        return healthinfo;
    }

    /**
     * Half-open range like selectUndirtyHealthInfos, over the current user's summaries only.
     */
    public static List<CloudUserHealthSummaryInfo> selectUndirtySummaryInfos(ContentResolver contentResolver, long startTime, long endTime) {
        List<CloudUserHealthSummaryInfo> healthinfo;
        Logger.debug("HealthDataOprationInterface", "health selectUndirtyHealthSummaryInfos");

        if (contentResolver == null) {
            return null;
        }

        healthinfo = CloudUserHealthSummaryInfo.queryList(
                contentResolver, "(dirty=?1 AND check_time>=?2 AND check_time<?3)", new String[]{String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)}, null);
        return healthinfo;
    }


    /**
     * Unlike insertHealthSummaryInfos it sets neither dirty nor a request id, so both keep what
     * the object holds (false and null for a default-constructed one). Returns 0 for null input or
     * check time below 1000, else the id insert parsed from the returned uri.
     */
    public static long insertHealthSummaryInfo(ContentResolver contentResolver, CloudUserHealthSummaryInfo healthInfo) {
        if (contentResolver == null || healthInfo == null) {
            return 0;
        }

        if (healthInfo.getCheckTime() < 1000) {
            return 0;
        }
        CloudUserHealthSummaryInfo.insert(contentResolver, healthInfo);
        long res = healthInfo.getId();

        Logger.debug("HealthDataOprationInterface", "health insert heart rate, check_time:" + healthInfo.getCheckTime() + ", value:" + healthInfo.getMaxValue() + ", res:" + res);
        return res;
    }

    /**
     * Same skipping and result rules as insertHealthInfos: the id of each inserted summary or -1
     * when not positive, and no entry for check times below 1000.
     */
    public static List<Long> insertHealthSummaryInfos(ContentResolver contentResolver, List<CloudUserHealthSummaryInfo> healthinfoList, boolean dirty) {
        if (contentResolver == null || healthinfoList == null) {
            return null;
        }

        List<Long> result = new ArrayList<Long>();

        for (CloudUserHealthSummaryInfo healthInfo : healthinfoList) {
            if (healthInfo.getCheckTime() < 1000) {
                continue;
            }

            healthInfo.setDirty(dirty);
            healthInfo.setRequestId(String.valueOf(System.currentTimeMillis()));

            CloudUserHealthSummaryInfo.insert(contentResolver, healthInfo);

            if (healthInfo.getId() > 0)
                result.add(healthInfo.getId());
            else
                result.add(-1L);
        }
        return result;
    }
}
