/*
 * Wraps CloudTimelineData's resolver calls with the timeline selections callers need: time-window
 * and state queries, inserts that stamp the dirty flag, bulk updates keyed by start_time, and
 * range deletes. Every method is static and keeps no state of its own. A null resolver
 * short-circuits to null, 0 or false in every method except queryTimelineDataById. The dirty and
 * request_id columns link the methods: inserts set dirty, queryDirtyTimelineData reads dirty rows,
 * markTimelineDataNotDirty clears dirty by start time, and the bind and unbind methods set and
 * clear request_id.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TimelineDataOperation implements CloudContract.TimelineColumns {



    /**
     * Returns rows whose state matches, with start_time in the closed range [startTime, endTime],
     * oldest first. As a static synchronized method it holds the class lock, so it never overlaps
     * querySleepByTime, though the unsynchronized methods can still run alongside it. The filter
     * is lifted only when both bounds are 0; a single 0 stays a real bound, so startTime 0 and
     * endTime 5000 match starts from 0 to 5000 inclusive.
     */
    public static synchronized List<CloudTimelineData> queryByStateAndTime(ContentResolver resolver,String state,long startTime, long endTime)
    {
        if(resolver==null)
            return null;

        Logger.debug("TimelineDataOprationInterface", "timeline_table selectHealthInfo startTime:"+startTime +", endTime:"+endTime);

        String selection = null;

        String[] selectionArgs = new String[3];

        selectionArgs[0] = state;
        selectionArgs[1] = String.valueOf(startTime);
        selectionArgs[2] = String.valueOf(endTime);

        // both times 0 means no filter
        if (startTime == 0 && endTime == 0)
        {
            // Dropping the args along with the selection also drops the state filter, so every row
            // of the user comes back in start_time order.
            selectionArgs = null;
            selection = null;
        }
        else
        {
            // ?1, ?2 and ?3 bind to selectionArgs in array order: state, then start, then end.
            selection = "(state=?1 AND start_time>=?2 AND "
                    + "start_time<=?3)";
        }

        return CloudTimelineData.getCloudTimelineDatas(resolver, selection,selectionArgs,"start_time ASC");
    }

    /**
     * Returns SLEEP rows with start_time in the closed range [startTime, endTime], oldest first.
     * Both bounds at 0 drop the state filter as well, just as in queryByStateAndTime.
     */
    public static synchronized List<CloudTimelineData> querySleepByTime(ContentResolver resolver,long startTime, long endTime)
    {
        if(resolver==null)
            return null;

        Logger.debug("TimelineDataOprationInterface", "timeline_table selectHealthInfo startTime:"+startTime +", endTime:"+endTime);

        String selection = null;

        String[] selectionArgs = new String[3];

        selectionArgs[0] = String.valueOf(startTime);
        selectionArgs[1] = String.valueOf(endTime);
        selectionArgs[2] = String.valueOf("SLEEP");

        // both times 0 means no filter
        if (startTime == 0 && endTime == 0)
        {
            selectionArgs = null;
            selection = null;
        }
        else
        {
            // Under SQLite numbering, a plain ? takes the index after the largest one used so far,
            // here 3, so it binds selectionArgs[2], the SLEEP literal.
            selection =  "(start_time>=?1 AND "
                    + "start_time<=?2 AND "
                    + "state=?)";
        }

        return CloudTimelineData.getCloudTimelineDatas(resolver, selection,selectionArgs,"start_time ASC");
    }

    /**
     * Returns 0 without writing when resolver or data is null or the start time is below 1000, for
     * example a start of 999. Otherwise it sets dirty on the caller's object, inserts it and
     * returns whatever getId() reports after the insert call.
     */
    public static long insertTimelineData(ContentResolver resolver,CloudTimelineData timelineData,boolean dirty)
    {
        long id;
        if(resolver == null || timelineData==null)
            return 0;
        if (timelineData.getStartTime()< 1000)
        {
            return 0;
        }

            timelineData.setDirty(dirty);
            CloudTimelineData.addCloudTimelineData(resolver, timelineData);
            id = timelineData.getId();
            Logger.debug("TimelineDataOprationInterface", "timeline_table insert Timeline,"+timelineData.getState()+ " save_time:" + timelineData.getStartTime()+", dirty:"+dirty+", res:"+id);

        return id;
    }

    /**
     * Inserts each entry as insertTimelineData does and adds one id per inserted entry, using -1
     * where getId() is not positive. Skipped entries add nothing, so the result can be shorter
     * than the input and positions need not line up: starts 500, 2000 (id 7) and 3000 (id 0) give
     * [7, -1].
     */
    public static List<Long> insertTimelineDataList(ContentResolver resolver, List<CloudTimelineData> timelineDatas,boolean dirty) {
        List<Long> resIds;
        if(resolver == null ||timelineDatas == null)
            return null;
        resIds = new ArrayList<Long>();
        for(CloudTimelineData timelineData : timelineDatas){
            if (timelineData.getStartTime() < 1000) {
                continue;
            }
            timelineData.setDirty(dirty);

            CloudTimelineData.addCloudTimelineData(resolver, timelineData);

            if(timelineData.getId()>0)
                resIds.add(timelineData.getId());
            else
                resIds.add((long)-1);
        }

        return resIds;
    }

    /**
     * Same flow and result rules as insertTimelineDataList. Each inserted entry also gets a
     * request id taken from the millisecond clock, read per entry, so entries inserted within the
     * same millisecond share a value.
     */
    public static List<Long> bulkInsertTimelineData(ContentResolver resolver, List<CloudTimelineData> timelineDatas,boolean dirty) {
        List<Long> resIds;
        if(resolver == null ||timelineDatas == null)
            return null;
        resIds = new ArrayList<Long>();
        for(CloudTimelineData timelineData : timelineDatas){
            if (timelineData.getStartTime() < 1000) {
                continue;
            }
            timelineData.setDirty(dirty);
            timelineData.setRequestId(String.valueOf(System.currentTimeMillis()));
            CloudTimelineData.addCloudTimelineData(resolver, timelineData);

            if(timelineData.getId()>0){
                resIds.add(timelineData.getId());
                Logger.debug("TimelineDataOprationInterface", "timeline_table bulkInsertTimelineData == "+timelineData.getId());
            }

            else
                resIds.add((long)-1);
        }

        return resIds;
    }

    /**
     * Returns rows with dirty = 1 and start_time strictly above 1000, newest first. The log line
     * runs before the null check, so it is written even when null is returned.
     */
    public static List<CloudTimelineData> queryDirtyTimelineData(ContentResolver resolver)
    {
        List<CloudTimelineData> out;
        String selection = null;

        Logger.debug("TimelineDataOprationInterface", "timeline_table selectDirtyTimelineData");

        if(resolver==null)
            return null;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(1);
        selection = "(dirty=? AND start_time>" + 1000 + ")";

        out = CloudTimelineData.getCloudTimelineDatas(resolver, selection, selectionArgs, "start_time DESC ");

        return out;
    }

    /**
     * Sets dirty to false on every row whose start_time equals the start time of a listed item and
     * returns the update count. A null resolver or a null or empty list returns 0 before the
     * resolver is touched. Rows are matched by start time, not id, so any other row sharing a
     * listed start time is cleared too.
     */
    public static long markTimelineDataNotDirty(ContentResolver resolver, List<CloudTimelineData> timelineDatas)
    {
        long res = 0;
        if(resolver==null||timelineDatas==null||timelineDatas.isEmpty())
            return res;
        String[] selectionArgs = new String[timelineDatas.size()];
        String selection="";
        // Builds one OR term per item with no trailing OR: three items give "(start_time=?) OR
        // (start_time=?) OR (start_time=?)", and selectionArgs[i] holds item i's start time.
        for(int i = 0;i<timelineDatas.size();i++)
        {
            selection = selection +"(start_time=?)";
            if(i != timelineDatas.size()-1)
            {
                selection = selection + " OR ";
            }

            selectionArgs[i] = String.valueOf(timelineDatas.get(i).getStartTime());
        }

        ContentValues values = new ContentValues();
        values.put("dirty", false);

        res = CloudTimelineData.updateCloudTimelineDatas(resolver, values, selection, selectionArgs);

        Logger.debug("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataToNotDirty res:"+res);

        return res;
    }


    /**
     * Stamps the matching rows with CloudRequest.requestId as read at call time. Returns the
     * updated row count, or 0 when resolver or list is null or the list is empty.
     */
    public static long bindTimelineDataRequestId(ContentResolver resolver,List<CloudTimelineData> timelineDatas)
    {
        long res = 0;
        if(resolver==null||timelineDatas==null||timelineDatas.isEmpty())
            return res;


        // Same OR-of-start_time selection as markTimelineDataNotDirty, so every row sharing a
        // listed start time gets stamped.
        String selection = "";
        String[] selectionArgs = new String[timelineDatas.size()];
        for(int i = 0; i< timelineDatas.size(); i++){
            selection = selection + "(start_time=?)";
            if(i != timelineDatas.size()-1)
            {
                selection = selection + " OR ";
            }
            selectionArgs[i] = String.valueOf(timelineDatas.get(i).getStartTime());
        }

        ContentValues values = new ContentValues();

        values.put("request_id", CloudRequest.requestId);

        res = CloudTimelineData.updateCloudTimelineDatas(resolver, values, selection, selectionArgs);

        Logger.debug("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataBindRequestId res:"+res);

        return res;
    }

    /**
     * Sets request_id back to SQL NULL on rows matching the listed start times, reversing
     * bindTimelineDataRequestId, and returns the update count. Null or empty input returns 0.
     */
    public static long unbindTimelineDataRequestId(ContentResolver resolver,List<CloudTimelineData> timelineDatas)
    {
        long res = 0;
        if(resolver==null||timelineDatas==null||timelineDatas.isEmpty())
            return res;

        String selection = "";
        String[] selectionArgs = new String[timelineDatas.size()];
        for(int i = 0; i < timelineDatas.size(); i++){
            selection = selection + "(start_time=?)";
            if(i != timelineDatas.size()-1)
            {
                selection = selection + " OR ";
            }
            selectionArgs[i] = String.valueOf(timelineDatas.get(i).getStartTime());
        }

        ContentValues values = new ContentValues();

        values.putNull("request_id");

        res = CloudTimelineData.updateCloudTimelineDatas(resolver, values, selection, selectionArgs);

        Logger.debug("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataBindRequestId res:"+res);

        return res;
    }

    /**
     * Returns rows with dirty = 0 and start_time in the half-open range [startime, endtime), so a
     * row starting exactly at endtime is left out. A null sort order leaves row order to the
     * provider.
     */
    public static List<CloudTimelineData> queryUndirtyTimelineData(ContentResolver resolver, long startime, long endtime) {
        List<CloudTimelineData> out = null;
        String selection = null;

        Logger.debug("TimelineDataOprationInterface", "timeline_table selectUndirtyTimelineDatas");

        if(resolver==null)
            return null;

        String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(0);
        selectionArgs[1] = String.valueOf(startime);
        selectionArgs[2] = String.valueOf(endtime);

        selection = "(dirty=?1 AND start_time>=?2 AND start_time<?3)";

        out = CloudTimelineData.getCloudTimelineDatas(resolver, selection, selectionArgs, null);

        return out;
    }

    /**
     * Returns every row with start_time in [startime, endtime), whatever its dirty flag or state,
     * in provider order.
     */
    public static List<CloudTimelineData> queryAllTimelineData(ContentResolver resolver, long startime, long endtime){

        List<CloudTimelineData> out;
        String selection = null;

        Logger.debug("TimelineDataOprationInterface", "timeline_table selectAllTimelineDatas startime="+startime+" endtime="+endtime);

        if (resolver == null)
        {
            return null;
        }

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(startime);
        selectionArgs[1] = String.valueOf(endtime);

        selection = "(start_time>=?1 AND start_time<?2)";

        out = CloudTimelineData.getCloudTimelineDatas(resolver, selection, selectionArgs, null);

        return out;
    }


    /**
     * Returns 0 for a null resolver and otherwise passes through the count from
     * updateCloudTimelineData.
     */
    public static long updateTimelineData(ContentResolver resolver, CloudTimelineData timelineData){
        long res;

        if (resolver == null)
        {
            return 0;
        }

        res = CloudTimelineData.updateCloudTimelineData(resolver, timelineData);

        Logger.debug("TimelineDataOprationInterface", "timeline_table updateTimelineData, res:" + res);

        return res;
    }

    /**
     * Deletes rows with start_time in [startTime, endTime). The boolean only reports whether a
     * resolver was given, so true comes back even when nothing matched.
     */
    public static boolean deleteTimelineDataByTime(ContentResolver resolver, long startTime, long endTime)
    {
        Logger.info("TimelineDataOprationInterface", "timeline_table[DELETE] deleteTimelineDatas [" + startTime + " => " + endTime + "]");

        if (resolver == null)
        {
            return false;
        }

        CloudTimelineData.deleteCloudTimelineDatas(resolver, "(start_time>=?1 AND start_time<?2)",
                new String[] {String.valueOf(startTime), String.valueOf(endTime)});

        return true;
    }

    /**
     * Deletes only SLEEP rows in [startTime, endTime); the plain ? binds as index 3 to the SLEEP
     * literal.
     */
    public static boolean deleteSleepTimelineData(ContentResolver resolver, long startTime, long endTime)
    {
        Logger.info("TimelineDataOprationInterface", "timeline_table[DELETE] deleteTimelineDatas [" + startTime + " => " + endTime + "]");

        if (resolver == null)
        {
            return false;
        }

        CloudTimelineData.deleteCloudTimelineDatas(resolver, "(start_time>=?1 AND start_time<?2 AND " +
                        "state=?)",
                new String[] {String.valueOf(startTime), String.valueOf(endTime), "SLEEP"});

        return true;
    }

    /**
     * Removes every row in the range whose state is not SLEEP, the complement of
     * deleteSleepTimelineData.
     */
    public static boolean deleteNonSleepTimelineData(ContentResolver resolver, long startTime, long endTime)
    {
        Logger.info("TimelineDataOprationInterface", "timeline_table[DELETE] deleteTimelineDatas [" + startTime + " => " + endTime + "]");

        if (resolver == null)
        {
            return false;
        }

        CloudTimelineData.deleteCloudTimelineDatas(resolver, "(start_time>=?1 AND start_time<?2 AND " +
                        "state!=?)",
                new String[] {String.valueOf(startTime), String.valueOf(endTime), "SLEEP"});

        return true;
    }

    /**
     * Deletes every row in [startTime, endTime) except those with state EMOTIONALPULSE. The third
     * argument is bound explicitly as ?3.
     */
    public static boolean deleteNoSportStateData(ContentResolver resolver, long startTime, long endTime) {
        Logger.info("TimelineDataOprationInterface", "timeline_table[DELETE] deleteNoSportStateDatas [" + startTime + " => " + endTime + "]");

        if(resolver ==null)
            return false;

        CloudTimelineData.deleteCloudTimelineDatas(resolver, "(start_time>=?1 AND start_time<?2 AND " +
                        "state!=?3)",
                new String[] {String.valueOf(startTime), String.valueOf(endTime), "EMOTIONALPULSE"});



        return true;
    }


    /**
     * Delegates to getCloudTimelineData with no null check of its own.
     */
    public static CloudTimelineData queryTimelineDataById(ContentResolver resolver,long id){

       return CloudTimelineData.getCloudTimelineData(resolver,id);

    }

}
