/*
 * Maps one workout row between Java fields, ContentValues, a Cursor and a Parcel, and provides
 * static query, update, insert and delete calls on contentUri through a ContentResolver. Query,
 * update and delete wrap the caller's selection with a usr_id clause built from
 * CloudRequest.getUserId(), so they reach only the current user's rows. Insert writes whatever
 * userId the object holds. PROJECTION, toContentValues, the cursor constructor and the parcel pair
 * each cover the same 18 columns, and the parcel pair must keep one field order.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.workout;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;

import java.util.LinkedList;
import java.util.List;

public class CloudWorkoutData implements Parcelable, CloudContract.WorkoutColumns {

    /**
     * -1 marks an object not yet stored: toContentValues then leaves _id out, and
     * insertWorkoutData fills it in from the returned uri.
     */
    private long id;

    private String userId;

    private long saveTime;

    private long elapsedTime;

    private int heartRate;

    private int lapNum;

    private int statusEnum;

    private float timezone;

    private boolean daylightSavingTime;

    private boolean dirty;

    private String requestId;

    private int dataType;

    private int xinfo1;

    private int xinfo2;

    private int xinfo3;

    private String xinfo4;

    private String xinfo5;

    private int watchType;

    /**
     * Rebuilds objects through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<CloudWorkoutData> CREATOR =
            new Creator<CloudWorkoutData>() {
                public CloudWorkoutData createFromParcel(Parcel in) {
                    return new CloudWorkoutData(in);
                }

                public CloudWorkoutData[] newArray(int size) {
                    return new CloudWorkoutData[size];
                }
            };

    /**
     * Puts _id only when id is not -1, so a fresh object lets the provider assign the key while a
     * stored one keeps its own. The 19 is only an initial capacity hint. Booleans go in as Boolean
     * values, and the cursor constructor reads them back as true only when the column holds 1.
     */
    public static ContentValues toContentValues(CloudWorkoutData data) {
        ContentValues values = new ContentValues(19);
        if (data.id != -1L) {
            values.put("_id", data.id);
        }

        values.put("usr_id", data.userId);
        values.put("save_time", data.saveTime);
        values.put("elapsedTime", data.elapsedTime);
        values.put("heart_rate", data.heartRate);
        values.put("lap_num", data.lapNum);
        values.put("status_enum", data.statusEnum);
        values.put("timezone", data.timezone);
        values.put("daylight_saving_time", data.daylightSavingTime);
        values.put("dirty", data.dirty);
        values.put("request_id", data.requestId);
        values.put("data_type", data.dataType);
        values.put("watch_type", data.watchType);
        values.put("xinfo1", data.xinfo1);
        values.put("xinfo2", data.xinfo2);
        values.put("xinfo3", data.xinfo3);
        values.put("xinfo4", data.xinfo4);
        values.put("xinfo5", data.xinfo5);
        return values;
    }

    /**
     * Defaults describe an unsaved, dirty record stamped with the current time, with id -1,
     * timezone 8 and no request id. elapsedTime and watchType keep Java's default of 0.
     */
    public CloudWorkoutData() {
        userId = "";
        id = -1L;
        saveTime = System.currentTimeMillis();
        heartRate = 0;
        lapNum = 0;
        statusEnum = 0;
        timezone = 8;
        daylightSavingTime = false;
        dirty = true;
        requestId = null;

        dataType = 0;
        xinfo1 = 0;
        xinfo2 = 0;
        xinfo3 = 0;
        xinfo4 = null;
        xinfo4 = null;
    }

    /**
     * ContentUris.parseId reads the uri's last path segment as a number; insertWorkoutData relies
     * on it to learn the new row's id.
     */
    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /**
     * Lists every column the cursor constructor reads, because getColumnIndex returns -1 for a
     * column the cursor lacks.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "usr_id",
            "save_time",
            "elapsedTime",
            "heart_rate",
            "lap_num",
            "status_enum",
            "timezone",
            "daylight_saving_time",
            "dirty",
            "request_id",
            "data_type",
            "watch_type",
            "xinfo1",
            "xinfo2",
            "xinfo3",
            "xinfo4",
            "xinfo5"
    };

    /**
     * selection must not be null, since endsWith is called on it. Rows come back in a LinkedList,
     * which is empty when the provider returns no cursor. The finally block closes the cursor even
     * if building an object throws.
     */
    public static List<CloudWorkoutData> queryWorkoutData(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {

        StringBuffer where = new StringBuffer();
        // The user clause is merged into the caller's selection. For example, "(a=?)" becomes
        // "((a=?)) AND usr_id='u1'", and "a=?" becomes "(a=?) AND usr_id='u1'".
        if (selection.endsWith(")"))
        {
            where.append("(" + selection);
            where.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        else
        {
            where.append("(");
            where.append(selection);
            where.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        selection = where.toString();
        where.setLength(0);

        Cursor cursor = resolver.query(contentUri, PROJECTION, selection,
                selectionArgs, sortOrder);

        List<CloudWorkoutData> out = new LinkedList<CloudWorkoutData>();
        if (cursor == null)
            return out;
        try
        {
            // moveToFirst returns false when there are no rows, so the do/while body only ever
            // runs on a row that exists.
            if (cursor.moveToFirst())
            {
                do
                {
                    CloudWorkoutData tmp = new CloudWorkoutData(cursor);
                    out.add(tmp);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return out;
    }

    /**
     * Uses the same usr_id merge as queryWorkoutData, so only the current user's rows can change;
     * selection must be non-null. Returns the provider's update count widened to long.
     */
    public static long updateWorkoutData(ContentResolver resolver, ContentValues values, String selection,
            String[] selectionArgs) {
        StringBuffer where = new StringBuffer();
        if (selection.endsWith(")"))
        {
            where.append("(" + selection);
            where.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        else
        {
            where.append("(");
            where.append(selection);
            where.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        selection = where.toString();
        where.setLength(0);

        return resolver.update(contentUri, values, selection, selectionArgs);
    }

    /**
     * Inserts the object's values, writes the new id back into the same object and returns it.
     * userId comes from the object, not from CloudRequest.
     */
    public static CloudWorkoutData insertWorkoutData(ContentResolver resolver, CloudWorkoutData workoutData) {
        Uri uri;
        ContentValues values = toContentValues(workoutData);
        uri = resolver.insert(contentUri, values);
        workoutData.id = getIdFromUri(uri);
        return workoutData;
    }

    /**
     * Same usr_id merge and non-null selection rule as queryWorkoutData; returns the number of
     * rows deleted.
     */
    public static long deleteWorkoutData(ContentResolver resolver, String selection, String[] selectionArgs) {
        String where;
        StringBuffer buffer = new StringBuffer();
        if (selection.endsWith(")"))
        {
            buffer.append("(" + selection);
            buffer.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        else
        {
            buffer.append("(");
            buffer.append(selection);
            buffer.append(") AND usr_id='" + CloudRequest.getUserId() + "'");
        }
        where = buffer.toString();
        buffer.setLength(0);

        return resolver.delete(contentUri, where, selectionArgs);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract with the Parcel constructor: watchType comes after dataType
     * and before xinfo1 in both, and booleans travel as 1 or 0.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeLong(saveTime);
        dest.writeLong(elapsedTime);
        dest.writeInt(heartRate);
        dest.writeInt(lapNum);
        dest.writeInt(statusEnum);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeString(requestId);
        dest.writeInt(dataType);
        dest.writeInt(watchType);
        dest.writeInt(xinfo1);
        dest.writeInt(xinfo2);
        dest.writeInt(xinfo3);
        dest.writeString(xinfo4);
        dest.writeString(xinfo5);
    }

    /**
     * Reads each column by name, so the order of PROJECTION does not matter, but each name must be
     * present in the cursor.
     */
    public CloudWorkoutData(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        userId = cursor.getString(cursor.getColumnIndex("usr_id"));
        saveTime = cursor.getLong(cursor.getColumnIndex("save_time"));
        elapsedTime = cursor.getLong(cursor.getColumnIndex("elapsedTime"));
        heartRate = cursor.getInt(cursor.getColumnIndex("heart_rate"));
        lapNum = cursor.getInt(cursor.getColumnIndex("lap_num"));
        statusEnum = cursor.getInt(cursor.getColumnIndex("status_enum"));
        timezone = cursor.getFloat(cursor.getColumnIndex("timezone"));
        daylightSavingTime = (cursor.getInt(cursor.getColumnIndex("daylight_saving_time"))==1);
        dirty = (cursor.getInt(cursor.getColumnIndex("dirty"))==1);
        requestId = cursor.getString(cursor.getColumnIndex("request_id"));

        dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
        watchType = cursor.getInt(cursor.getColumnIndex("watch_type"));
        xinfo1 = cursor.getInt(cursor.getColumnIndex("xinfo1"));
        xinfo2 = cursor.getInt(cursor.getColumnIndex("xinfo2"));
        xinfo3 = cursor.getInt(cursor.getColumnIndex("xinfo3"));
        xinfo4 = cursor.getString(cursor.getColumnIndex("xinfo4"));
        xinfo5 = cursor.getString(cursor.getColumnIndex("xinfo5"));
    }

    /**
     * Reads in exactly writeToParcel's order, so a new field has to go in at the same position in
     * both methods.
     */
    CloudWorkoutData(Parcel parcel) {
        id = parcel.readLong();
        userId = parcel.readString();
        saveTime = parcel.readLong();
        elapsedTime = parcel.readLong();
        heartRate = parcel.readInt();
        lapNum = parcel.readInt();
        statusEnum = parcel.readInt();
        timezone = parcel.readFloat();
        daylightSavingTime = (parcel.readInt() == 1);
        dirty = (parcel.readInt() == 1);
        requestId = parcel.readString();
        dataType = parcel.readInt();
        watchType = parcel.readInt();
        xinfo1 = parcel.readInt();
        xinfo2 = parcel.readInt();
        xinfo3 = parcel.readInt();
        xinfo4 = parcel.readString();
        xinfo5 = parcel.readString();
    }

    public long getId() {
        return id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getLapNum() {
        return lapNum;
    }

    public void setLapNum(int lapNum) {
        this.lapNum = lapNum;
    }

    public int getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(int statusEnum) {
        this.statusEnum = statusEnum;
    }

    public float getTimezone() {
        return timezone;
    }

    /**
     * timezone is a float, so a fractional offset such as 5.5 keeps its value through
     * ContentValues, the cursor and the parcel.
     */
    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getXinfo1() {
        return xinfo1;
    }

    public void setXinfo1(int xinfo1) {
        this.xinfo1 = xinfo1;
    }

    public int getXinfo2() {
        return xinfo2;
    }

    public void setXinfo2(int xinfo2) {
        this.xinfo2 = xinfo2;
    }

    public int getXinfo3() {
        return xinfo3;
    }

    public void setXinfo3(int xinfo3) {
        this.xinfo3 = xinfo3;
    }

    public void setWatchType(int watchType) { this.watchType = watchType; }

    public int getWatchType() { return watchType; }

    public void setElapsedTime (long time) { this.elapsedTime = time; }

    public long getElapsedTime () { return this.elapsedTime; }

}
