/*
 * Maps one heart-rate summary row (time span, maximum, minimum and average values, timezone and
 * flags) between a Java object, a ContentValues row, a Cursor and an Android Parcel. The static
 * methods wrap ContentResolver calls on contentUri: queryList and updateList append a clause
 * limiting rows to CloudRequest.getUserId(), while deleteList passes its selection on unchanged.
 * An id of -1 marks an object not yet stored, and insert replaces it with the id parsed from the
 * returned uri. The column order in COLUMNS, the Cursor constructor and the Parcel pair must stay
 * in step.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.health;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;

import java.util.LinkedList;
import java.util.List;

/**
 * contentUri is not declared in this class and comes from the implemented column interface.
 */
public class CloudUserHealthSummaryInfo implements Parcelable, CloudContract.HeartRateSummaryColumns {
    /**
     * Projection for queryList; the Cursor constructor reads by these positions, so index 0 is _id
     * and 13 is xinfo2, and any reordering must be mirrored there.
     */
    private static final String[] COLUMNS = {"_id", "usr_id", "check_time", "end_time", "type"
            , "maxvalue", "minvalue", "average", "timezone", "daylight_saving_time"
            , "dirty", "request_id", "xinfo1", "xinfo2"};


    /**
     * -1 means not stored; toContentValues, updateById and deleteById all treat -1 as no id.
     */
    private long id;
    private String usrId;
    private long checkTime;
    private long endTime;
    private String type;
    private int maxValue;
    private int minValue;
    private int average;
    private float timezone;
    private boolean daylightSavingTime;
    /**
     * Selected on by the dirty and undirty queries in CloudHealthDao, which bind it as "1" or "0".
     */
    private boolean dirty;
    private String requestId;
    private int xinfo1;
    private int xinfo2;


    /**
     * Describes a new, unstored reading taken now: check time is the current milliseconds and
     * timezone is 8. endTime, average and dirty stay at zero or false and requestId at null.
     */
    public CloudUserHealthSummaryInfo() {
        this.id = -1;
        this.usrId = "";
        this.checkTime = System.currentTimeMillis();
        this.type = "health_index";
        this.maxValue = 0;
        this.minValue = 0;
        this.timezone = 8;
        this.daylightSavingTime = false;
        this.xinfo1 = 0;
        this.xinfo2 = 0;
    }

    /**
     * Expects a cursor positioned on a row projected with COLUMNS; each boolean is true only when
     * the stored integer is exactly 1.
     */
    public CloudUserHealthSummaryInfo(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.usrId = cursor.getString(1);
        this.checkTime = cursor.getLong(2);
        this.endTime = cursor.getLong(3);
        this.type = cursor.getString(4);
        this.maxValue = cursor.getInt(5);
        this.minValue = cursor.getInt(6);
        this.average = cursor.getInt(7);
        this.timezone = cursor.getFloat(8);
        this.daylightSavingTime = cursor.getInt(9) == 1;
        this.dirty = cursor.getInt(10) == 1;
        this.requestId = cursor.getString(11);
        this.xinfo1 = cursor.getInt(12);
        this.xinfo2 = cursor.getInt(13);
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public void setRequestId(String id) {
        this.requestId = id;
    }

    public void setDirty(boolean isdirty) {
        this.dirty = isdirty;
    }

    public long getCheckTime() {
        return this.checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getAverage() {
        return this.average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
    }

    public int getXinfo1() {
        return xinfo1;
    }

    public void setXinfo1(int info) {
        this.xinfo1 = info;
    }

    public int getXinfo2() {
        return xinfo2;
    }

    public void setXinfo2(int info) {
        this.xinfo2 = info;
    }


    /**
     * For CRUD operation
     */
    public static ContentValues toContentValues(CloudUserHealthSummaryInfo info) {
        // For an unstored object no _id is put, leaving the key to the insert; every other field
        // is always written, a null requestId included.
        ContentValues values = new ContentValues(15);
        if (info.id != -1) {
            values.put("_id", info.id);
        }
        values.put("usr_id", info.usrId);
        values.put("check_time", info.checkTime);
        values.put("end_time", info.endTime);
        values.put("type", info.type);
        values.put("maxvalue", info.maxValue);
        values.put("minvalue", info.minValue);
        values.put("average", info.average);
        values.put("timezone", info.timezone);
        values.put("daylight_saving_time", info.daylightSavingTime);
        values.put("dirty", info.dirty);
        values.put("request_id", info.requestId);
        values.put("xinfo1", info.xinfo1);
        values.put("xinfo2", info.xinfo2);

        return values;
    }

    public static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * ContentUris.parseId reads the uri's last path segment as a number.
     */
    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }


    /**
     * selection must not be null. It is wrapped whole before the user clause, e.g. "(a) OR (b)"
     * becomes "(((a) OR (b)) AND usr_id='42')" and "a=1" becomes "((a=1) AND usr_id='42')".
     */
    public static List<CloudUserHealthSummaryInfo> queryList(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
        // restrict the selection to the current user's rows
        StringBuffer buf = new StringBuffer();
        if (selection.endsWith(")")) {
            buf.append("((").append(selection).append(")");
            // sqlEscapeString quotes the user id and doubles any single quote inside it, so the id
            // goes in as a SQL literal rather than a bound argument and the positions of
            // selectionArgs stay unchanged.
            buf.append(" AND usr_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(CloudRequest.getUserId())) + ")");
        } else {
            buf.append("((");
            buf.append(selection);
            buf.append(") AND usr_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(CloudRequest.getUserId())) + ")");
        }
        selection = buf.toString();
        buf.setLength(0);

        Cursor cursor = resolver.query(contentUri, COLUMNS, selection, selectionArgs, sortOrder);
        List<CloudUserHealthSummaryInfo> result = new LinkedList<CloudUserHealthSummaryInfo>();
        // A null cursor yields an empty list, not null.
        if (cursor == null) {
            return result;
        }

        // The cursor is closed in finally even if building a row throws.
        try {
            // moveToFirst returning false means no rows; otherwise the do-while adds each row, the
            // first included.
            if (cursor.moveToFirst()) {
                do {
                    result.add(new CloudUserHealthSummaryInfo(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the same object it was given, its id replaced by the one parsed from the uri of the
     * inserted row.
     */
    public static CloudUserHealthSummaryInfo insert(ContentResolver resolver, CloudUserHealthSummaryInfo info) {
        ContentValues values = toContentValues(info);
        long id = getIdFromUri(resolver.insert(contentUri, values));
        info.setId(id);
        return info;
    }

    /**
     * Returns the number of rows updated. selection must not be null, since endsWith is called on
     * it, and it is wrapped with the user clause as in queryList.
     */
    public static long updateList(ContentResolver resolver, ContentValues values, String selection, String[] selectionArgs) {
        // restrict the selection to the current user's rows
        StringBuffer buf = new StringBuffer();
        if (selection.endsWith(")")) {
            buf.append("((").append(selection).append(")");
            buf.append(" AND usr_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(CloudRequest.getUserId())) + ")");
        } else {
            buf.append("((");
            buf.append(selection);
            buf.append(") AND usr_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(CloudRequest.getUserId())) + ")");
        }
        selection = buf.toString();
        buf.setLength(0);
        return resolver.update(contentUri, values, selection, selectionArgs);
    }

    /**
     * Writes every field, _id included, to the row's own uri with no selection; true only when
     * exactly one row changed, and false without any call when id is -1.
     */
    public static boolean updateById(ContentResolver resolver, CloudUserHealthSummaryInfo info) {
        if (info.id == -1) {
            return false;
        }
        ContentValues values = toContentValues(info);
        return resolver.update(getUriForId(info.id),
                values, null, null) == 1;
    }

    /**
     * Sends an empty selection along with the row's own uri; true only when exactly one row was
     * deleted.
     */
    public static boolean deleteById(ContentResolver resolver, long id) {
        if (id == -1) {
            return false;
        }
        return resolver.delete(getUriForId(id), "", null) == 1;
    }


    /**
     * Unlike queryList and updateList, no usr_id clause is added, so the selection alone decides
     * which rows go; returns the deleted count.
     */
    public static long deleteList(ContentResolver resolver, String selection, String[] selectionArgs) {
        return resolver.delete(contentUri, selection, selectionArgs);
    }

    /**
     * For Parcelable CREATOR
     */
    public static final Parcelable.Creator<CloudUserHealthSummaryInfo> CREATOR = new Parcelable.Creator<CloudUserHealthSummaryInfo>() {

        @Override
        public CloudUserHealthSummaryInfo createFromParcel(Parcel in) {
            return new CloudUserHealthSummaryInfo(in);
        }

        @Override
        public CloudUserHealthSummaryInfo[] newArray(int size) {
            return new CloudUserHealthSummaryInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two booleans travel as ints
     * 1 and 0.
     */
    CloudUserHealthSummaryInfo(Parcel in) {
        this.id = in.readLong();
        this.usrId = in.readString();
        this.checkTime = in.readLong();
        this.endTime = in.readLong();
        this.type = in.readString();
        this.maxValue = in.readInt();
        this.minValue = in.readInt();
        this.average = in.readInt();
        this.timezone = in.readFloat();
        this.daylightSavingTime = in.readInt() == 1;
        this.dirty = in.readInt() == 1;
        this.requestId = in.readString();
        this.xinfo1 = in.readInt();
        this.xinfo2 = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.usrId);
        dest.writeLong(this.checkTime);
        dest.writeLong(this.endTime);
        dest.writeString(this.type);
        dest.writeInt(this.maxValue);
        dest.writeInt(this.minValue);
        dest.writeInt(this.average);
        dest.writeFloat(this.timezone);
        dest.writeInt(this.daylightSavingTime ? 1 : 0);
        dest.writeInt(this.dirty ? 1 : 0);
        dest.writeString(this.requestId);
        dest.writeInt(this.xinfo1);
        dest.writeInt(this.xinfo2);
    }


}
