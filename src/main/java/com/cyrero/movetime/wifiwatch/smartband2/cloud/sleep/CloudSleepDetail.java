/*
 * Represents one sleep-detail row for a user: a time span with a state and an efficiency, sync
 * fields and four extra info values. Static helpers move rows between a ContentResolver and
 * objects. query and deleteDetails both wrap the caller's selection with a clause for
 * CloudRequest.getUserId(), query builds one object per cursor row by column position, and
 * insertAll converts objects with toContentValues before a bulk insert. The projection order, the
 * Cursor constructor's indices and the paired Parcel write and read sequences must stay aligned.
 * Equality and hashing use only timestamp, state and timeEnd.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.SleepDetailColumns;

import java.util.LinkedList;
import java.util.List;

public class CloudSleepDetail
        implements
            Parcelable,
            CloudContract.SleepDetailColumns {

    /**
     * The public constructor sets id to -1, and toContentValues leaves _ID out for that value.
     */
    private long id;
    private String userId;
    private long timestamp;
    private long timeEnd;
    private float timezone;
    private boolean daylightSavingTime;
    private String date;
    private int state;
    private float efficiency;
    /**
     * dirty is stored as a boolean in ContentValues and as 1 or 0 in a Parcel; both readers treat
     * only 1 as true.
     */
    private boolean dirty;
    private String requestId;
    private int dataType;
    private int watchType;
    private int info1;
    private int info2;
    private String info3;
    private String info4;
    /**
     * The column at index i here is the one the Cursor constructor reads at index i, from _ID at 0
     * to XINFO_4 at 16. Adding or moving a column needs the same change there.
     */
    private static final String[] projection           = new String[]{
            SleepDetailColumns._ID,
            SleepDetailColumns.USER_ID,
            SleepDetailColumns.TIMESTAMP,
            SleepDetailColumns.TIME_END,
            SleepDetailColumns.TIMEZONE,
            SleepDetailColumns.DAYLIGHT_SAVING_TIME,
            SleepDetailColumns.DATE,
            SleepDetailColumns.STATE,
            SleepDetailColumns.EFFICIENCY,

            SleepDetailColumns.DIRTY,
            SleepDetailColumns.REQUEST_ID,
            SleepDetailColumns.DATA_TYPE,
            SleepDetailColumns.WATCH_TYPE,
            SleepDetailColumns.XINFO_1,
            SleepDetailColumns.XINFO_2,
            SleepDetailColumns.XINFO_3,
            SleepDetailColumns.XINFO_4,
    };

    public static final Creator<CloudSleepDetail> CREATOR = new Creator<CloudSleepDetail>() {

        @Override
        public CloudSleepDetail createFromParcel(Parcel source) {
            return new CloudSleepDetail(source);
        }

        @Override
        public CloudSleepDetail[] newArray(int size) {
            return new CloudSleepDetail[size];
        }
    };

    /**
     * Builds up to seventeen keys, one per projection column; the capacity of 18 is only an
     * initial size hint. With id -1 the map holds sixteen keys and no _ID, so an insert does not
     * write -1 as the row id.
     */
    public static ContentValues toContentValues(CloudSleepDetail data) {
        ContentValues values = new ContentValues(18);
        if(data.id!=-1){
            values.put(SleepDetailColumns._ID, data.id);
        }
        values.put(SleepDetailColumns.USER_ID, data.userId);
        values.put(SleepDetailColumns.TIMESTAMP, data.timestamp);
        values.put(SleepDetailColumns.TIME_END, data.timeEnd);
        values.put(SleepDetailColumns.TIMEZONE, data.timezone);
        values.put(SleepDetailColumns.DAYLIGHT_SAVING_TIME, data.daylightSavingTime);
        values.put(SleepDetailColumns.DATE, data.date);
        values.put(SleepDetailColumns.STATE, data.state);
        values.put(SleepDetailColumns.EFFICIENCY, data.efficiency);

        values.put(SleepDetailColumns.DIRTY, data.dirty);
        values.put(SleepDetailColumns.REQUEST_ID, data.requestId);

        values.put(SleepDetailColumns.DATA_TYPE, data.dataType);
        values.put(SleepDetailColumns.WATCH_TYPE, data.watchType);
        values.put(SleepDetailColumns.XINFO_1, data.info1);
        values.put(SleepDetailColumns.XINFO_2, data.info2);
        values.put(SleepDetailColumns.XINFO_3, data.info3);
        values.put(SleepDetailColumns.XINFO_4, data.info4);
        return values;
    }

    /**
     * The caller's selectionArgs pass through unchanged, and the added user clause has no '?'
     * placeholder, so placeholders in the caller's text still bind in order. A null selection
     * returns every row of the current user, in sortOrder.
     */
    public static List<CloudSleepDetail> query(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {

        StringBuffer sb = new StringBuffer();

        // Restrict the selection to the current user
        if(selection == null){
            sb.append("( " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }else if(selection.endsWith(")")){
            // A selection ending in ')' is wrapped whole in its own parentheses before the user
            // clause is added: "(a) OR (b)" becomes "(((a) OR (b)) AND usr_id='u')".
            sb.append("((");
            sb.append(selection);
            sb.append(") AND " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }else{
            // The caller's text is wrapped on its own: "a OR b" becomes "((a OR b) AND
            // usr_id='u')", so the user clause applies to every branch.
            sb.append("((");
            sb.append(selection);
            sb.append(") AND " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }

        selection = sb.toString();
        sb.setLength(0);
        // A null cursor yields an empty list rather than null. Otherwise every row is mapped in
        // cursor order, and the finally block closes the cursor even if a row fails to convert.
        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        List<CloudSleepDetail> results = new LinkedList<>();
        if (cursor != null) {
            try {
                // moveToFirst returns false for an empty result, which skips the do-while so no
                // row is read at an invalid position.
                if (cursor.moveToFirst()) {
                    do {
                        CloudSleepDetail data = new CloudSleepDetail(cursor);
                        results.add(data);
                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Wraps the selection the same way as query, so a null selection deletes all of the current
     * user's rows rather than the whole table. The int count from delete is widened to long.
     */
    public static long deleteDetails(ContentResolver resolver, String selection, String[] selectionArgs) {
        StringBuffer sb = new StringBuffer();

        if(selection == null){
            sb.append("(  " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }else if(selection.endsWith(")")){
            sb.append("((");
            sb.append(selection);
            sb.append(") AND " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }else{
            sb.append("((");
            sb.append(selection);
            sb.append(") AND " + SleepDetailColumns.USER_ID + "='" + CloudRequest.getUserId() + "')");
        }

        selection = sb.toString();
        sb.setLength(0);

        return resolver.delete(contentUri, selection, selectionArgs);
    }

    /**
     * Converts each item with toContentValues in list order and inserts them all in one bulkInsert
     * call. An empty list sends an empty array, and the returned row count is widened to long.
     */
    public static long insertAll(ContentResolver resolver, List<CloudSleepDetail> sportDetails) {
        ContentValues[] values = new ContentValues[sportDetails.size()];

        int index = 0;
        for(CloudSleepDetail sportDetail : sportDetails){
            values[index] = toContentValues(sportDetail);
            index ++;
        }

        return resolver.bulkInsert(contentUri, values);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes seventeen values in projection order, with booleans as 1 or 0; the Parcel constructor
     * must read them in exactly this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeLong(timestamp);
        dest.writeLong(timeEnd);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime?1:0);
        dest.writeString(date);
        dest.writeInt(state);
        dest.writeFloat(efficiency);

        dest.writeInt(dirty?1:0);
        dest.writeString(requestId);

        dest.writeInt(dataType);
        dest.writeInt(watchType);
        dest.writeInt(info1);
        dest.writeInt(info2);
        dest.writeString(info3);
        dest.writeString(info4);
    }

    /**
     * watchType keeps Java's default of 0. dirty starts true and requestId null, and timezone
     * defaults to 8.
     */
    public CloudSleepDetail(){
        this.id = -1;
        this.userId = "";
        this.timestamp = 0;
        this.timeEnd = 0;
        this.timezone = 8;
        this.daylightSavingTime = false;
        this.date = "";
        this.state = 0;
        this.efficiency = 0;
        this.dirty = true;
        this.requestId = null;
        this.dataType = 0;
        this.info1 = 0;
        this.info2 = 0;
        this.info3 = "";
        this.info4 = "";
    }

    /**
     * Reads by position, so the cursor must have the projection's columns in that order; query
     * ensures this by passing projection. Only the value 1 in the two boolean columns becomes
     * true.
     */
    public CloudSleepDetail(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.userId = cursor.getString(1);
        this.timestamp = cursor.getLong(2);
        this.timeEnd = cursor.getLong(3);
        this.timezone = cursor.getFloat(4);
        this.daylightSavingTime = cursor.getInt(5)==1;
        this.date = cursor.getString(6);
        this.state = cursor.getInt(7);
        this.efficiency = cursor.getFloat(8);

        this.dirty = cursor.getInt(9)==1;
        this.requestId = cursor.getString(10);

        this.dataType = cursor.getInt(11);
        this.watchType = cursor.getInt(12);
        this.info1 = cursor.getInt(13);
        this.info2 = cursor.getInt(14);
        this.info3 = cursor.getString(15);
        this.info4 = cursor.getString(16);
    }

    /**
     * Package-private; code outside the package reaches it through CREATOR.
     */
    CloudSleepDetail(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readString();
        this.timestamp = in.readLong();
        this.timeEnd = in.readLong();
        this.timezone = in.readFloat();
        this.daylightSavingTime = in.readInt()==1;
        this.date = in.readString();
        this.state = in.readInt();
        this.efficiency = in.readFloat();

        this.dirty = in.readInt()==1;
        this.requestId = in.readString();

        this.dataType = in.readInt();
        this.watchType = in.readInt();
        this.info1 = in.readInt();
        this.info2 = in.readInt();
        this.info3 = in.readString();
        this.info4 = in.readString();
    }

    /**
     * The labels use the column names rather than the field names.
     */
    @Override
    public String toString() {
        return "CloudSleepDetail{" +
                "id=" + id +
                ", usr_id='" + userId + '\'' +
                ", timestamp=" + timestamp +
                ", time_end=" + timeEnd +
                ", timezone=" + timezone +
                ", daylight_saving_time=" + daylightSavingTime +
                ", date='" + date + '\'' +
                ", state=" + state +
                ", efficiency=" + efficiency +

                ", dirty=" + dirty +
                ", request_id='" + requestId + '\'' +

                ", data_type=" + dataType +
                ", watch_type=" + watchType +
                ", info1=" + info1 +
                ", info2=" + info2 +
                ", info3='" + info3 + '\'' +
                ", info4='" + info4 + '\'' +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    /**
     * True for the DEEP or LIGHT code of SleepState. A state that matches none of DEEP, LIGHT or
     * AWAKE makes both isSleeping and isAwake false.
     */
    public boolean isSleeping(){
        return getState() == com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState.DEEP.getCode() || getState() == com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState.LIGHT.getCode();
    }

    public boolean isAwake(){
        return getState() == com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState.AWAKE.getCode();
    }

    /**
     * Two records with the same timestamp, state and timeEnd are equal even if id, userId or any
     * other field differs, so a set keeps only one of them.
     */
    @Override
    public boolean equals(Object o){
        if(o instanceof CloudSleepDetail){
            CloudSleepDetail data = (CloudSleepDetail)o;
            if(data.getTimestamp() == timestamp && data.getState() == state && data.getTimeEnd() == timeEnd){
                return true;
            }
        }
        return false;
    }

    /**
     * Mixes the same three fields as equals, so equal objects hash alike. For example, timestamp
     * 1, state 2 and timeEnd 3 give 1, then 31*1+2=33, then 31*33+3=1026.
     */
    @Override
    public int hashCode(){
        int result = (int)(timestamp ^ (timestamp >>> 32));
        result = 31 * result + state;
        result = 31 * result + (int)(timeEnd ^ (timeEnd >>> 32));
        return result;
    }

}
