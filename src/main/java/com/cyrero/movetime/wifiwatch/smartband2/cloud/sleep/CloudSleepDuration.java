/*
 * Holds one sleep period for a user, with start and end times, a timezone offset and
 * daylight-saving and dirty flags, and can pass it through a Parcel. writeToParcel and the Parcel
 * constructor share one field sequence, and the projection lists the SleepDurationColumns names in
 * that same sequence, _ID first.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.SleepDurationColumns;

public class CloudSleepDuration
        implements
            Parcelable,
            CloudContract.SleepDurationColumns {

    private long id;
    private String userId;
    private long startTime;
    private long endTime;
    private float timezone;
    private boolean daylightSavingTime;
    private boolean dirty;
    /**
     * Lists the columns in the same order in which the parcel writes the fields.
     */
    private static final String[] projection           = new String[]{
            SleepDurationColumns._ID,
            SleepDurationColumns.USER_ID,
            SleepDurationColumns.START_TIME_S,
            SleepDurationColumns.END_TIME_S,
            SleepDurationColumns.TIMEZONE,
            SleepDurationColumns.DAYLIGHT_SAVING_TIME,
            SleepDurationColumns.DIRTY,
    };

    public static final Creator<CloudSleepDuration> CREATOR = new Creator<CloudSleepDuration>() {

        @Override
        public CloudSleepDuration createFromParcel(Parcel source) {
            return new CloudSleepDuration(source);
        }

        @Override
        public CloudSleepDuration[] newArray(int size) {
            return new CloudSleepDuration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes seven values, with booleans as 1 or 0; the Parcel constructor treats only 1 as true.
     * This order and that read order must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime?1:0);
        dest.writeInt(dirty?1:0);
    }

    /**
     * New objects start with id -1, zero start and end times, timezone 8, daylight saving off and
     * dirty set.
     */
    public CloudSleepDuration(){
        this.id = -1;
        this.userId = "";
        this.startTime = 0;
        this.endTime = 0;
        this.timezone = 8;
        this.daylightSavingTime = false;
        this.dirty = true;
    }


    /**
     * Package-private, so code outside the package rebuilds instances through CREATOR.
     */
    CloudSleepDuration(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.timezone = in.readFloat();
        this.daylightSavingTime = in.readInt()==1;
        this.dirty = in.readInt()==1;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
