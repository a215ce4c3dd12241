/*
 * Models one health reading for a user, such as a heartbeat value at a check time, and maps it to
 * and from ContentValues, Cursor rows and a Parcel. The static helpers work against the provider
 * at contentUri. queryList and updateList add a filter on the current user id from CloudRequest to
 * the caller's selection, while deleteList and deleteById pass their conditions through unchanged.
 * New objects start with id -1, which toContentValues treats as unsaved, and insert stores the id
 * the provider returns back on the object.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.health;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.HeartRateColumns;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class CloudUserHealthInfo implements Parcelable , HeartRateColumns {
    /**
     * This column order fixes the indexes the Cursor constructor reads, 0 for _id through 11 for
     * xinfo2, so any reordering has to be mirrored there.
     */
    private static final String[] COLUMNS = { "_id", "usr_id", "check_time",
            "type", "value", "timezone", "daylight_saving_time", "dirty",
            "request_id", "data_type",
            "xinfo1", "xinfo2" };

    /**
     * Rebuilds objects through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<CloudUserHealthInfo> CREATOR = new Creator<CloudUserHealthInfo>() {
        @Override
        public CloudUserHealthInfo createFromParcel(Parcel in) {
            return new CloudUserHealthInfo(in);
        }

        @Override
        public CloudUserHealthInfo[] newArray(int size) {
            return new CloudUserHealthInfo[size];
        }
    };

    /**
     * -1 means the row is not stored yet; toContentValues and deleteById both check for this
     * value.
     */
    private long id;
    private String usrId;
    private long checkTime;
    private String type;
    private int value;
    private float timezone;
    private boolean daylightSavingTime;
    private boolean dirty;
    private String requestId;
    private int dataType;
    private int xinfo1;
    private int xinfo2;

    /**
     * Copies every field into its column. The _id is left out when id is -1, so no id is sent for
     * an unsaved object, and is included otherwise. The two flags go in as Boolean values.
     */
    public static ContentValues toContentValues(CloudUserHealthInfo data) {
        final ContentValues values = new ContentValues(13);

        if (data.id != -1){
            values.put("_id", data.id);
        }

        values.put("usr_id", data.usrId);
        values.put("check_time", data.checkTime);
        values.put("type", data.type);
        values.put("value", data.value);
        values.put("timezone", data.timezone);
        values.put("daylight_saving_time", data.daylightSavingTime);
        values.put("dirty", data.dirty);
        values.put("request_id", data.requestId);
        values.put("data_type", data.dataType);
        values.put("xinfo1", data.xinfo1);
        values.put("xinfo2", data.xinfo2);

        return values;
    }

    /**
     * Appends the id as the last path segment of contentUri, so id 42 gives contentUri followed by
     * /42.
     */
    public static Uri getUriForId(final long checkInfoId){
        return ContentUris.withAppendedId(contentUri, checkInfoId);
    }

    /**
     * Reads the last path segment back as a number, which makes this the inverse of getUriForId.
     */
    public static long getIdFromUri(final Uri checkInfoUrl){
        return ContentUris.parseId(checkInfoUrl);
    }

    public static List<CloudUserHealthInfo> queryList (ContentResolver res,
                                                               String selection,
                                                               String[] selectionArgs,
                                                               String sortOrder) {
        StringBuffer sb = new StringBuffer();
        // selection must not be null. It is wrapped in its own parens, so "(check_time>?)" gives
        // "(((check_time>?)) AND usr_id='u1')". Single quotes in the user id are doubled so they stay
        // inside the literal.
        if (selection.endsWith(")")) {
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id='" + String.valueOf(CloudRequest.getUserId()).replace("'", "''") + "')");
        } else {
            // Without a closing paren, "type=?" becomes "((type=?) AND usr_id='u1')".
            sb.append("((");
            sb.append(selection).append(")");
            sb.append(" AND usr_id='" + String.valueOf(CloudRequest.getUserId()).replace("'", "''") + "')");
        }
        selection = sb.toString();
        sb.setLength(0);
        // Columns are fetched in COLUMNS order, so the Cursor constructor can build each row by
        // index.
        final Cursor cursor = res.query(contentUri, COLUMNS, selection, selectionArgs, sortOrder);
        final List<CloudUserHealthInfo> cloudUserHealthInfos = new LinkedList<CloudUserHealthInfo>();

        // A null cursor from the provider gives an empty list rather than null.
        if (cursor == null) {
            return cloudUserHealthInfos;
        }

        // The cursor is closed in the finally block even if building a row throws.
        try {
            if (cursor.moveToFirst()) {
                do {
                    cloudUserHealthInfos.add(new CloudUserHealthInfo(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        Logger.info("TimelineHeath", "getCloudUserHealthInfos.size()===================>"+cloudUserHealthInfos.size());
        return cloudUserHealthInfos;
    }

    /**
     * As in queryList, selection must not be null, and it is narrowed to the current user's rows
     * with the same quoted user id. Returns the number of rows the provider reports as updated.
     */
    public static long updateList(ContentResolver res, ContentValues cv,
                                     String selection, String[] selectionArgs) {
        StringBuffer sb = new StringBuffer();
        if(selection.endsWith(")")){
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id='" + String.valueOf(CloudRequest.getUserId()).replace("'", "''") + "')");
        }else{
            sb.append("((");
            sb.append(selection).append(")");
            sb.append(" AND usr_id='" + String.valueOf(CloudRequest.getUserId()).replace("'", "''") + "')");
        }
        selection = sb.toString();
        sb.setLength(0);
        Logger.info("TimelineHeath", " updateCloudUserHealthInfos*******************>"+cv.size());
        return res.update(contentUri, cv, selection, selectionArgs);
    }

    public static CloudUserHealthInfo insert(ContentResolver res, CloudUserHealthInfo cloudUserHealthInfo) {
        final ContentValues values = toContentValues(cloudUserHealthInfo);
        // The row id taken from the returned Uri is written onto the passed object, which is also
        // returned.
        cloudUserHealthInfo.id = getIdFromUri(res.insert(contentUri, values));
        Logger.info("Timeline", " addCloudUserHealthInfo ");
        return cloudUserHealthInfo;
    }

    /**
     * No user filter is added here, so the selection alone decides which rows are deleted.
     */
    public static long deleteList (ContentResolver res, String selection, String[] selectionArgs) {
        return res.delete(contentUri, selection, selectionArgs);
    }

    public static boolean deleteById(ContentResolver res, long id ){
        // An unsaved object (id -1) returns false without calling the provider.
        if (id == -1){
            return  false;
        }
        final Uri userHealthInfourl = getUriForId(id);
        // The Uri already names the row, so the selection is empty; the method returns true only
        // when exactly one row was deleted.
        return res.delete(userHealthInfourl, "", null) == 1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Defaults: no id yet, dirty set, check time now, type heartbeat, value 0, timezone 8.0 and no
     * request id.
     */
    public CloudUserHealthInfo() {
        this.id = -1;
        this.usrId = "";
        this.checkTime = System.currentTimeMillis();
        this.type = "heartbeat";
        this.value = 0;
        this.timezone = (float)8.0;
        this.daylightSavingTime = false;
        this.dirty = true;
        this.requestId = null;
        this.dataType = 0;
        this.xinfo1 = 0;
        this.xinfo2 = 0;
    }

    /**
     * Reads by index in COLUMNS order; each of the two flags is true only when stored as 1.
     */
    public CloudUserHealthInfo(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.usrId = cursor.getString(1);
        this.checkTime = cursor.getLong(2);
        this.type = cursor.getString(3);
        this.value = cursor.getInt(4);
        this.timezone = cursor.getFloat(5);
        this.daylightSavingTime = cursor.getInt(6) == 1;
        this.dirty = cursor.getInt(7) == 1;
        this.requestId = cursor.getString(8);
        this.dataType = cursor.getInt(9);
        this.xinfo1 = cursor.getInt(10);
        this.xinfo2 = cursor.getInt(11);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, since a Parcel carries no field
     * names; the two flags travel as 1 or 0.
     */
    CloudUserHealthInfo(Parcel in) {
        id = in.readLong();
        usrId = in.readString();
        checkTime = in.readLong();
        type = in.readString();
        value = in.readInt();
        timezone = in.readFloat();
        daylightSavingTime = in.readInt() == 1;
        dirty = in.readInt() == 1;
        requestId = in.readString();
        dataType = in.readInt();
        xinfo1 = in.readInt();
        xinfo2 = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeLong(id);
        dest.writeString(usrId);
        dest.writeLong(checkTime);
        dest.writeString(type);
        dest.writeInt(value);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeString(requestId);
        dest.writeInt(dataType);
        dest.writeInt(xinfo1);
        dest.writeInt(xinfo2);
    }

    public long getId() {
        return id;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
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

    @Override
    public boolean equals(Object cloudInfo) {
        // Equality compares only type, check time and value, ignoring id, user, flags and request
        // id. A stored row and a new reading with the same three values are therefore equal, while
        // a null type never equals anything, itself included.
        if (cloudInfo instanceof CloudUserHealthInfo && type != null) {
            CloudUserHealthInfo info = (CloudUserHealthInfo) cloudInfo;
            if (type.equals(info.type)
                    && checkTime == info.getCheckTime()
                    && value == info.getValue()){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, folding the 64-bit check time into 32 bits by
        // XOR of its high and low halves, so equal objects get the same hash.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (int) (checkTime ^ (checkTime >>> 32));
        result = 31 * result + value;
        return result;
    }

}
