/*
 * Holds one sleep summary for a user: a timestamp and date string, a timezone and daylight-saving
 * flag, four minute totals and four extra info values. toContentValues turns an object into a row
 * for a ContentResolver, and the Cursor constructor turns a row back into an object by column
 * position. writeToParcel and the Parcel constructor pass it between components. All four paths
 * follow the same field order as the public projection.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.SleepSummaryColumns;

public class CloudSleepSummary
        implements
            Parcelable,
            CloudContract.SleepSummaryColumns {

    /**
     * The public constructor sets id to -1, which toContentValues treats as having no row id.
     */
    private long id;
    private String userId;
    private long timestamp;
    private String date;
    private float timezone;
    private boolean daylightSavingTime;
    /**
     * The minute totals are floats, so fractions of a minute survive each conversion.
     */
    private float sleepMinutes;
    private float restlessMinutes;
    private float fallAsleepMinutes;
    private float awakeMinutes;

    private int info1;
    private int info2;
    private String info3;
    private String info4;

    /**
     * Public, so callers can query with it. The Cursor constructor reads index 0 as _ID through
     * index 13 as XINFO_4, so a cursor with a different column order puts values into the wrong
     * fields.
     */
    public static final String[] projection           = new String[]{
            SleepSummaryColumns._ID,
            SleepSummaryColumns.USER_ID,
            SleepSummaryColumns.TIMESTAMP,
            SleepSummaryColumns.DATE,
            SleepSummaryColumns.TIMEZONE,
            SleepSummaryColumns.DAYLIGHT_SAVING_TIME,

            SleepSummaryColumns.SLEEP_MINUTES,
            SleepSummaryColumns.RESTLESS_MINUTES,
            SleepSummaryColumns.FALL_ASLEEP_MINUTES,
            SleepSummaryColumns.AWAKE_MINUTES,

            SleepSummaryColumns.XINFO_1,
            SleepSummaryColumns.XINFO_2,
            SleepSummaryColumns.XINFO_3,
            SleepSummaryColumns.XINFO_4,
    };

    public static final Creator<CloudSleepSummary> CREATOR = new Creator<CloudSleepSummary>() {

        @Override
        public CloudSleepSummary createFromParcel(Parcel source) {
            return new CloudSleepSummary(source);
        }

        @Override
        public CloudSleepSummary[] newArray(int size) {
            return new CloudSleepSummary[size];
        }
    };

    /**
     * Puts fourteen keys, or thirteen when id is -1 and _ID is left out; 15 is only the initial
     * capacity. For example, a new summary from the public constructor gives thirteen keys, with
     * zero sleep minutes and an empty info3.
     */
    public static ContentValues toContentValues(CloudSleepSummary data) {
        ContentValues values = new ContentValues(15);
        if (data.id != -1) {
            values.put(SleepSummaryColumns._ID, data.id);
        }
        values.put(SleepSummaryColumns.USER_ID, data.userId);
        values.put(SleepSummaryColumns.TIMESTAMP, data.timestamp);
        values.put(SleepSummaryColumns.DATE, data.date);
        values.put(SleepSummaryColumns.TIMEZONE, data.timezone);
        // The flag is stored as a Boolean value; the Cursor constructor reads this column back
        // with getInt and treats only 1 as true.
        values.put(SleepSummaryColumns.DAYLIGHT_SAVING_TIME, data.daylightSavingTime);

        values.put(SleepSummaryColumns.SLEEP_MINUTES, data.sleepMinutes);
        values.put(SleepSummaryColumns.RESTLESS_MINUTES, data.restlessMinutes);
        values.put(SleepSummaryColumns.FALL_ASLEEP_MINUTES, data.fallAsleepMinutes);
        values.put(SleepSummaryColumns.AWAKE_MINUTES, data.awakeMinutes);

        values.put(SleepSummaryColumns.XINFO_1, data.info1);
        values.put(SleepSummaryColumns.XINFO_2, data.info2);
        values.put(SleepSummaryColumns.XINFO_3, data.info3);
        values.put(SleepSummaryColumns.XINFO_4, data.info4);

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fourteen values in projection order, with the daylight flag as 1 or 0; the Parcel
     * constructor reads them back in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeLong(timestamp);
        dest.writeString(date);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime?1:0);
        dest.writeFloat(sleepMinutes);
        dest.writeFloat(restlessMinutes);
        dest.writeFloat(fallAsleepMinutes);
        dest.writeFloat(awakeMinutes);
        dest.writeInt(info1);
        dest.writeInt(info2);
        dest.writeString(info3);
        dest.writeString(info4);

    }

    /**
     * All strings start non-null and all totals at 0, with timezone defaulting to 8.
     */
    public CloudSleepSummary(){
        this.id = -1;
        this.userId = "";
        this.timestamp = 0;
        this.date = "";
        this.timezone = 8;
        this.daylightSavingTime = false;
        this.sleepMinutes = 0;
        this.restlessMinutes = 0;
        this.fallAsleepMinutes = 0;
        this.awakeMinutes = 0;

        this.info1 = 0;
        this.info2 = 0;
        this.info3 = "";
        this.info4 = "";
    }

    /**
     * Each index matches a projection position, so pass a cursor queried with that projection.
     */
    public CloudSleepSummary(Cursor cursor){
        this.id = cursor.getLong(0);
        this.userId = cursor.getString(1);
        this.timestamp = cursor.getLong(2);
        this.date = cursor.getString(3);
        this.timezone = cursor.getFloat(4);
        this.daylightSavingTime = cursor.getInt(5)==1;

        this.sleepMinutes = cursor.getFloat(6);
        this.restlessMinutes = cursor.getFloat(7);
        this.fallAsleepMinutes = cursor.getFloat(8);
        this.awakeMinutes = cursor.getFloat(9);
        this.info1 = cursor.getInt(10);
        this.info2 = cursor.getInt(11);
        this.info3 = cursor.getString(12);
        this.info4 = cursor.getString(13);

    }

    /**
     * Package-private; outside the package, instances come back from a Parcel through CREATOR. Any
     * change to the write order needs the same change here.
     */
    CloudSleepSummary(Parcel in){
        this.id = in.readLong();
        this.userId = in.readString();
        this.timestamp = in.readLong();
        this.date = in.readString();
        this.timezone = in.readFloat();
        this.daylightSavingTime = in.readInt()==1;

        this.sleepMinutes = in.readFloat();
        this.restlessMinutes = in.readFloat();
        this.fallAsleepMinutes = in.readFloat();
        this.awakeMinutes = in.readFloat();
        this.info1 = in.readInt();
        this.info2 = in.readInt();
        this.info3 = in.readString();
        this.info4 = in.readString();

    }

    /**
     * The getters and setters below touch only the minute totals; every other field changes only
     * through the constructors.
     */
    public float getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(float sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    public float getRestlessMinutes() {
        return restlessMinutes;
    }

    public void setRestlessMinutes(float restlessMinutes) {
        this.restlessMinutes = restlessMinutes;
    }

    public float getFallAsleepMinutes() {
        return fallAsleepMinutes;
    }

    public void setFallAsleepMinutes(float fallAsleepMinutes) {
        this.fallAsleepMinutes = fallAsleepMinutes;
    }

    public float getAwakeMinutes() {
        return awakeMinutes;
    }

    public void setAwakeMinutes(float awakeMinutes) {
        this.awakeMinutes = awakeMinutes;
    }
}
