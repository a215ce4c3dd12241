/*
 * Models one timeline row and offers static helpers that query, insert, update and delete such
 * rows through a ContentResolver at the contentUri the class takes from
 * CloudContract.TimelineColumns. The list, first-row, bulk update and bulk delete helpers each add
 * a usr_id clause built from CloudRequest.getUserId(), so they only see the current user's rows,
 * while the by-id helpers do not. The projection, the cursor constructor, toContentValues and the
 * parcel read and write all walk the same columns, and the cursor and parcel code depend on
 * position, so a new column has to be added to all of them in the same order. List queries also
 * remove rows that equals treats as duplicates, both from the returned list and from the provider.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Serves both as the value object handed between components through a Parcel and, through its
 * static methods, as the access layer for its own table.
 */
public class CloudTimelineData implements Parcelable, CloudContract.TimelineColumns {

    private static final String tag = "CloudTimelineData";
    /**
     * Column order here fixes the cursor indices 0 to 22 read by the cursor constructor;
     * reordering this array without that constructor would load values into the wrong fields.
     */
    private static final String[] projection = {
            "_id",
            "usr_id",
            "state",
            "start_time",
            "time_end",
            "steps",
            "Calories",
            "distance",
            "durations",
            "value_min",
            "value_max",
            "timezone",
            "daylight_saving_time",
            "dirty",
            "request_id",
            "sleep_awake",
            "sleep_light",
            "sleep_deep",
            "watch_type",
            "xinfo1",
            "xinfo2",
            "xinfo3",
            "xinfo4"};

    /**
     * Leaves every field at its default, so id stays -1, which marks an object with no stored row
     * yet.
     */
    public CloudTimelineData() {
    }

    /**
     * Reads by position, so it only works on cursors queried with projection; the two flags are
     * stored as integers and count as true only when equal to 1.
     */
    public CloudTimelineData(Cursor cursor) {

        id = cursor.getLong(0);
        usrId = cursor.getString(1);
        state = cursor.getString(2);
        startTime = cursor.getLong(3);
        timeEnd = cursor.getLong(4);
        steps = cursor.getInt(5);
        calories = cursor.getInt(6);
        distance = cursor.getFloat(7);
        durations = cursor.getInt(8);
        valueMin = cursor.getInt(9);
        valueMax = cursor.getInt(10);
        timezone = cursor.getFloat(11);
        daylightSavingTime = cursor.getInt(12) == 1;
        dirty = cursor.getInt(13) == 1;
        requestId = cursor.getString(14);
        sleepAwake = cursor.getInt(15);
        sleepLight = cursor.getInt(16);
        sleepDeep = cursor.getInt(17);
        watchType = cursor.getInt(18);
        xinfo1 = cursor.getLong(19);
        xinfo2 = cursor.getLong(20);
        xinfo3 = cursor.getString(21);
        xinfo4 = cursor.getString(22);
    }

    /**
     * An id of -1 is left out so the provider assigns one on insert; any other id is written too,
     * so an update through these values also sets _id to the object's own id.
     */
    public static ContentValues toContentValues(CloudTimelineData data) {
        ContentValues values = new ContentValues(24);
        if (data.id != -1) {
            values.put("_id", data.id);
        }
        values.put("usr_id", data.usrId);
        values.put("state", data.state);
        values.put("start_time", data.startTime);
        values.put("time_end", data.timeEnd);
        values.put("steps", data.steps);
        values.put("Calories", data.calories);
        values.put("distance", data.distance);
        values.put("durations", data.durations);
        values.put("value_min", data.valueMin);
        values.put("value_max", data.valueMax);
        values.put("timezone", data.timezone);
        // Both flags go in as Boolean values and are read back by the cursor constructor as
        // integers compared with 1.
        values.put("daylight_saving_time", data.daylightSavingTime);
        values.put("dirty", data.dirty);
        values.put("request_id", data.requestId);
        values.put("sleep_awake", data.sleepAwake);
        values.put("sleep_light", data.sleepLight);
        values.put("sleep_deep", data.sleepDeep);
        values.put("watch_type", data.watchType);
        values.put("xinfo1", data.xinfo1);
        values.put("xinfo2", data.xinfo2);

        values.put("xinfo3", data.xinfo3);
        values.put("xinfo4", data.xinfo4);

        return values;
    }

    /**
     * Builds the single-row Uri by appending the id as the last path segment of contentUri.
     */
    public static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Reads the numeric last path segment of the Uri, the inverse of getUriForId.
     */
    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /**
     * Fetches one row by id with no usr_id clause, returning null when the cursor is missing or
     * empty; the cursor is closed in the finally block even if building the object throws.
     */
    public static CloudTimelineData getCloudTimelineData(ContentResolver resolver, long timelineId) {
        Logger.debug(tag, "getCloudTimelineData timelineId=" + timelineId);
        Cursor cursor = resolver.query(getUriForId(timelineId), projection, // projection
                null, // selection
                null, // selection args
                null);

        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return new CloudTimelineData(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Never returns null: a missing cursor gives an empty list, and the result has already passed
     * through deleteDuplicates.
     */
    public static List<CloudTimelineData> getCloudTimelineDatas(ContentResolver resolver, String selection, String[] selectionArgs,
            String orderBy) {
        Logger.debug(tag, "getCloudTimelineDatas selection=" + selection);

        StringBuffer whereSql = new StringBuffer();
        // A selection ending in ')' is wrapped whole and the user clause follows it, so "(steps>?)"
        // becomes "((steps>?)) AND usr_id='u'". No selection gives the user clause alone. Anything
        // else is wrapped: "steps>?" becomes "(steps>? AND usr_id='u')".
        if (selection != null && selection.endsWith(")")) {
            whereSql.append("(").append(selection).append(")");
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "'");
        } else if (selection == null) {
            whereSql.append("usr_id='" + CloudRequest.getUserId() + "'");
        } else {
            whereSql.append("(");
            whereSql.append(selection);
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
        }
        String where = whereSql.toString();
        whereSql.setLength(0);

        // The caller's selectionArgs fill only the placeholders in the caller's own selection,
        // because the user id is written into the clause as a quoted literal.
        Cursor cursor = resolver.query(contentUri, projection, // projection
                where, // selection
                selectionArgs, // selection args
                orderBy);
        // A LinkedList is used because deleteDuplicates clears and refills this same list in
        // place.
        List<CloudTimelineData> cloudTimelineDatas = new LinkedList<CloudTimelineData>();

        if (cursor == null) {
            return cloudTimelineDatas;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    cloudTimelineDatas.add(new CloudTimelineData(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        Logger.info("Timeline", "getCloudTimelineDatas.size()===================>  " + cloudTimelineDatas.size());
        deleteDuplicates(cloudTimelineDatas, resolver);
        return cloudTimelineDatas;
    }

    /**
     * Keeps the first row of each group that equals treats as the same, in the order the query
     * returned them, and deletes every later match from the provider by id; for example, rows 5
     * and 9 with equal state, times, steps, calories, distance and durations, read in that order,
     * leave 5 and remove 9. Each contains call scans the kept list, so the work grows with the
     * square of the row count.
     */
    private static void deleteDuplicates(List<CloudTimelineData> cloudTimelineDatas, ContentResolver resolver) {
        Logger.debug(tag, "deleteSameTimelineData begin ==> cloudTimelineDatas.size()=" + cloudTimelineDatas.size());
        List<CloudTimelineData> filteredTimelines;
        if (cloudTimelineDatas.size() >= 1) {
            filteredTimelines = new LinkedList<CloudTimelineData>();
            for (CloudTimelineData ctl : cloudTimelineDatas) {
                if (!filteredTimelines.contains(ctl)) {
                    filteredTimelines.add(ctl);
                } else {
                    deleteCloudTimelineDatasById(resolver, (int) ctl.getId());
                }
            }
            // The caller's list is refilled in place, so the reference returned by
            // getCloudTimelineDatas holds the filtered rows.
            cloudTimelineDatas.clear();
            cloudTimelineDatas.addAll(filteredTimelines);
            filteredTimelines.clear();
            Logger.debug(tag, "deleteSameTimelineData end ... ");
        }
    }

    /**
     * Wraps the selection the same way as getCloudTimelineDatas but has no null branch, so
     * selections must not be null; returns the count of rows the provider updated.
     */
    public static long updateCloudTimelineDatas(ContentResolver resolver, ContentValues values, String selections, String[] selection) {

        StringBuffer whereSql = new StringBuffer();
        if (selections.endsWith(")")) {
            whereSql.append("(").append(selections).append(")");
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "'");
        } else {
            whereSql.append("(");
            whereSql.append(selections);
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
        }
        String whereValues = whereSql.toString();
        whereSql.setLength(0);
        Logger.info("Timeline", " updateCloudTimelineDatas*******************>" + values.size());
        return resolver.update(contentUri, values, whereValues, selection);
    }

    /**
     * Same clause building as updateCloudTimelineDatas, with a non-null selections required;
     * returns the count of rows deleted for the current user.
     */
    public static long deleteCloudTimelineDatas(ContentResolver resolver, String selections, String[] selection) {

        StringBuffer whereSql = new StringBuffer();
        if (selections.endsWith(")")) {
            whereSql.append("(").append(selections).append(")");
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "'");
        } else {
            whereSql.append("(");
            whereSql.append(selections);
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
        }
        String whereValues = whereSql.toString();
        whereSql.setLength(0);
        Logger.info("Timeline", " >>>>>>>>>>>>>>>>>>>deleteCloudTimelineDatas<<<<<<<<<<<<<<<<<");
        return resolver.delete(contentUri, whereValues, selection);
    }

    /**
     * Deletes by row id alone with no usr_id clause; an id of 7 gives the clause "( _id=7)".
     */
    public static long deleteCloudTimelineDatasById(ContentResolver resolver, long timeLineId) {

        Logger.debug(tag, "deleteCloudTimelineDatasById id=" + timeLineId);

        StringBuffer whereSql = new StringBuffer();
        whereSql.append("(");
        whereSql.append(" _id=" + timeLineId + ")");

        String where = whereSql.toString();
        whereSql.setLength(0);
        return resolver.delete(contentUri, where, null);
    }

    /**
     * Inserts a new record.
     *
     * @param data the new data to add
     * @return the added data record. its id is set from the inserted row's uri.
     */
    public static CloudTimelineData addCloudTimelineData(ContentResolver resolver, CloudTimelineData data) {
        // The object's id is not cleared first, so one that already holds an id sends that id as
        // _id in the insert.
        ContentValues values = toContentValues(data);
        // The caller's object is changed in place: its id becomes the one parsed from the Uri
        // returned by insert, and the same object is returned.
        data.id = getIdFromUri(resolver.insert(contentUri, values));
        Logger.info("Timeline", " addCloudTimelineData ******************* steps == " + data.getSteps() + " sleep == "
                + (data.getSleepDeep() + data.getSleepLight()) + "s");
        return data;
    }

    /**
     * Returns the object's id only when exactly one row was changed, and -1 both for an object
     * never stored and for an update that matched no row; for example, id 12 updating one row
     * returns 12, while a deleted row 12 returns -1.
     */
    public static long updateCloudTimelineData(ContentResolver resolver, CloudTimelineData data) {
        if (data.id == -1) {
            return -1;
        }
        ContentValues values = toContentValues(data);
        long result = resolver.update(getUriForId(data.id), values, null, null);
        long id = -1;
        if (result == 1) {
            id = data.id;
        } else {
            Logger.info("Timeline", " updateCloudTimelineData differeces  datas *******************>" + values.size());
        }
        return id;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, since a Parcel has no field
     * names; the two flags travel as 1 or 0 integers.
     */
    CloudTimelineData(Parcel source) {
        id = source.readLong();
        usrId = source.readString();
        state = source.readString();
        startTime = source.readLong();
        timeEnd = source.readLong();
        steps = source.readInt();
        calories = source.readInt();
        distance = source.readFloat();
        durations = source.readInt();
        valueMin = source.readInt();
        valueMax = source.readInt();
        timezone = source.readFloat();
        daylightSavingTime = source.readInt() == 1;
        dirty = source.readInt() == 1;
        requestId = source.readString();
        sleepAwake = source.readInt();
        sleepLight = source.readInt();
        sleepDeep = source.readInt();
        watchType = source.readInt();
        xinfo1 = source.readLong();
        xinfo2 = source.readLong();
        xinfo3 = source.readString();
        xinfo4 = source.readString();
    }

    /**
     * Write order is the contract for the parcel constructor above; changing one without the other
     * shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(usrId);
        dest.writeString(state);
        dest.writeLong(startTime);
        dest.writeLong(timeEnd);
        dest.writeInt(steps);
        dest.writeInt(calories);
        dest.writeFloat(distance);
        dest.writeInt(durations);
        dest.writeInt(valueMin);
        dest.writeInt(valueMax);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeString(requestId);
        dest.writeInt(sleepAwake);
        dest.writeInt(sleepLight);
        dest.writeInt(sleepDeep);
        dest.writeInt(watchType);
        dest.writeLong(xinfo1);
        dest.writeLong(xinfo2);
        dest.writeString(xinfo3);
        dest.writeString(xinfo4);
    }

    /**
     * The two extra public methods only forward to the array allocation and the parcel constructor
     * that the overrides need.
     */
    public static final Parcelable.Creator<CloudTimelineData> CREATOR = new Parcelable.Creator<CloudTimelineData>() {

        @Override
        public CloudTimelineData createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public CloudTimelineData[] newArray(int size) {
            return newTimelineArray(size);
        }

        public CloudTimelineData[] newTimelineArray(int size) {
            return new CloudTimelineData[size];
        }

        public CloudTimelineData fromParcel(Parcel source) {
            return new CloudTimelineData(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is no setter for id; it changes only through the constructors and
     * addCloudTimelineData.
     */
    public long getId() {
        return id;
    }


    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getDurations() {
        return durations;
    }

    public void setDurations(int durations) {
        this.durations = durations;
    }

    public int getValueMin() {
        return valueMin;
    }

    public void setValueMin(int valueMin) {
        this.valueMin = valueMin;
    }

    public int getValueMax() {
        return valueMax;
    }

    public void setValueMax(int valueMax) {
        this.valueMax = valueMax;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    public void setSleepAwake(int sleepAwake) {
        this.sleepAwake = sleepAwake;
    }

    public int getSleepAwake() {
        return sleepAwake;
    }


    public void setSleepLight(int sleepLight) {
        this.sleepLight = sleepLight;
    }

    public int getSleepLight() {
        return sleepLight;
    }

    public void setSleepDeep(int sleepDeep) {
        this.sleepDeep = sleepDeep;
    }

    public int getSleepDeep() {
        return sleepDeep;
    }

    /**
     * Additional information.
     */
    public long getXinfo1() {
        return xinfo1;
    }

    /**
     * Additional information.
     */
    public void setXinfo1(long xinfo1) {
        this.xinfo1 = xinfo1;
    }

    /**
     * Additional information.
     */
    public long getXinfo2() {
        return xinfo2;
    }

    /**
     * Additional information.
     */
    public void setXinfo2(long xinfo2) {
        this.xinfo2 = xinfo2;
    }

    /**
     * Additional information.
     */
    public String getXinfo3() {
        return xinfo3;
    }

    /**
     * Additional information.
     */
    public void setXinfo3(String xinfo3) {
        this.xinfo3 = xinfo3;
    }

    /**
     * Additional information.
     */
    public String getXinfo4() {
        return xinfo4;
    }

    /**
     * Additional information.
     */
    public void setXinfo4(String xinfo4) {
        this.xinfo4 = xinfo4;
    }

    /**
     * -1 means no stored row yet; toContentValues and updateCloudTimelineData both test for it.
     */
    private long id = -1; //_id
    private String usrId = ""; //用户ID
    private String state = "activity"; //运动类型
    private long startTime = 0; //开始时间
    private long timeEnd = 0; //结束时间
    private int steps = 0; //步数
    private int calories = 0; //卡路里
    private float distance = 0; //距离
    private int durations = 0; //运动时间
    private int valueMin = 0; //最小值
    private int valueMax = 0; //最大值
    private float timezone = 8;//时区
    private boolean daylightSavingTime = false; //夏天时间
    private boolean dirty = false; //dirty
    private String requestId = null; //请求ID
    private int sleepAwake = 0; //清醒
    private int sleepLight = 0; //浅睡
    private int sleepDeep = 0; //深睡
    /**
     * No initializer, so a new object holds 0 until set.
     */
    private int watchType;//手表类型
    private long xinfo1 = 0; //扩展字段 1
    private long xinfo2 = 0; //扩展字段 2
    private String xinfo3 = ""; //扩展字段 3
    private String xinfo4 = ""; //扩展字段 4

    /**
     * The last argument is passed to query as the sort order, and the first row in that order is
     * returned. A selection ending in ')' loses that last character and gets the user clause
     * spliced inside it, so "(steps>?)" becomes "(steps>? AND usr_id='u')", unlike
     * getCloudTimelineDatas, which wraps it again; other selections are wrapped, and null gives
     * "(usr_id='u')".
     */
    public static CloudTimelineData getFirstCloudTimelineData(ContentResolver resolver, String selection, String[] selectionArgs,
            String selectionByUserId) {

        StringBuffer whereSql = new StringBuffer();
        if (selection != null && selection.endsWith(")")) {
            whereSql.append(selection.toCharArray(), 0, selection.length() - 1);
            whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
        } else {
            whereSql.append("(");

            if (selection != null) {
                whereSql.append(selection);
                whereSql.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
            } else {
                whereSql.append("usr_id='" + CloudRequest.getUserId() + "')");
            }

        }

        String whereValues = whereSql.toString();
        whereSql.setLength(0);

        Cursor cursor = resolver.query(contentUri, projection, // projection
                whereValues, // selection
                selectionArgs, // selection args
                selectionByUserId);

        // Never returns null: a missing cursor or no match yields a default object whose id is -1,
        // which callers can test for.
        CloudTimelineData timelineData = new CloudTimelineData();
        if (cursor == null) {
            return timelineData;
        }

        try {
            if (cursor.moveToFirst()) {
                timelineData = new CloudTimelineData(cursor);
            }
        } finally {
            cursor.close();
        }
        return timelineData;
    }

    @Override
    public String toString() {
        // Uses the column names rather than the field names for most fields, matching the table
        // layout.
        return "CloudTimelineData{" +
                "id=" + id +
                ", usr_id='" + usrId + '\'' +
                ", state='" + state + '\'' +
                ", start_time=" + startTime +
                ", time_end=" + timeEnd +
                ", steps=" + steps +
                ", calories=" + calories +
                ", distance=" + distance +
                ", durations=" + durations +
                ", value_min=" + valueMin +
                ", value_max=" + valueMax +
                ", timezone=" + timezone +
                ", daylight_saving_time=" + daylightSavingTime +
                ", dirty=" + dirty +
                ", request_id='" + requestId + '\'' +
                ", awake=" + sleepAwake +
                ", light=" + sleepLight +
                ", deep=" + sleepDeep +
                ", watchType=" + watchType +
                ", xInfo1=" + xinfo1 +
                ", xInfo2=" + xinfo2 +
                ", xInfo3='" + xinfo3 + '\'' +
                ", xInfo4='" + xinfo4 + '\'' +
                '}';
    }

    /**
     * 两条timelinedata的state、开始时间、结束时间、步数、卡路里、距离和运动时间都相同时视为相等
     */
    @Override
    public boolean equals(Object o) {
        // The other object's state must be non-null, and id, user, timezone, flags, sleep fields,
        // watch type and the xinfo fields are ignored, so two rows that differ only in sleep
        // values count as equal and deleteDuplicates removes one of them; distance is compared
        // with exact float equality.
        if (o instanceof CloudTimelineData) {
            CloudTimelineData clt = (CloudTimelineData) o;
            if (clt.getState() != null && clt.getState().equals(state) && clt.getStartTime() == startTime && clt.getTimeEnd() == timeEnd && clt.getSteps() == steps
                    && clt.getCalories() == calories && clt.getDistance() == distance && clt.getDurations() == durations) {
                return true;
            }
        }
        return false;
    }
}
