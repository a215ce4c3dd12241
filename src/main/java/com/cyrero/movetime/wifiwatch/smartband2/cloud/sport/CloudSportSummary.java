/*
 * Value object for one row of the sport summary table, holding total steps, calories, distance,
 * durations and intensity beside row, user, time and extra columns. It moves between the provider
 * and the app through toContentValues and the Cursor constructor, and between processes through
 * writeToParcel and the Parcel constructor, each pair relying on the same field order. Only the
 * four numeric totals have accessors, so the other fields are set by the constructors alone.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sport;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;

public class CloudSportSummary implements Parcelable, CloudContract.SportSummaryColumns {
	/**
	 * -1 marks a summary not yet stored; toContentValues then leaves _id out.
	 */
	private long rowId;
	private String usrId;
	private String sportType;
	private long timestamp;
	private String date;
	private float timezone;
	private boolean daylightSavingTime;
	private long totalSteps;
	private float totalCalories;
	private float totalDistance;
	private long totalDurations;
	/**
	 * Stored in the column spelled tatalIntensity, which SUMMARY_PROJECTION and toContentValues
	 * both use.
	 */
	private String totalIntensity;
	private long xinfo1;
	private long xinfo2;
	private String xinfo3;
	private String xinfo4;

	/**
	 * Index order here is what the Cursor constructor reads: 0 _id, 3 timestamp, 7 totalSteps, 11
	 * tatalIntensity, 15 xinfo4; reordering one without the other misreads columns.
	 */
	public static final String[] SUMMARY_PROJECTION = { "_id", "usr_id", "sport_type", "timestamp", "date", "timezone",
			"daylight_saving_time", "totalSteps", "totalCalories", "totalDistance", "totalDurations", "tatalIntensity", "xinfo1",
			"xinfo2", "xinfo3", "xinfo4" };

	public static final Parcelable.Creator<CloudSportSummary> CREATOR = new Parcelable.Creator<CloudSportSummary>() {
		public CloudSportSummary createFromParcel(Parcel in) {
			return new CloudSportSummary(in);
		}

		public CloudSportSummary[] newArray(int size) {
			return new CloudSportSummary[size];
		}
	};

	/**
	 * Writes every field under its column name; daylightSavingTime goes in as a Boolean that the
	 * Cursor constructor reads back as int 1 for true.
	 */
	public static ContentValues toContentValues(CloudSportSummary aSummary) {

		ContentValues values = new ContentValues(17);
		if (aSummary.rowId != -1)
			values.put("_id", aSummary.rowId);
		values.put("usr_id", aSummary.usrId);
		values.put("sport_type", aSummary.sportType);
		values.put("timestamp", aSummary.timestamp);
		values.put("date", aSummary.date);
		values.put("timezone", aSummary.timezone);
		values.put("daylight_saving_time", aSummary.daylightSavingTime);
		values.put("totalSteps", aSummary.totalSteps);
		values.put("totalCalories", aSummary.totalCalories);
		values.put("totalDistance", aSummary.totalDistance);
		values.put("totalDurations", aSummary.totalDurations);
		values.put("tatalIntensity", aSummary.totalIntensity);
		values.put("xinfo1", aSummary.xinfo1);
		values.put("xinfo2", aSummary.xinfo2);
		values.put("xinfo3", aSummary.xinfo3);
		values.put("xinfo4", aSummary.xinfo4);
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is ignored; the sixteen values written here are read back in the same order by the
	 * Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.rowId);
		dest.writeString(this.usrId);
		dest.writeString(this.sportType);
		dest.writeLong(this.timestamp);
		dest.writeString(this.date);
		dest.writeFloat(this.timezone);
		dest.writeInt(daylightSavingTime ? 1 : 0);
		dest.writeLong(this.totalSteps);
		dest.writeFloat(this.totalCalories);
		dest.writeFloat(this.totalDistance);
		dest.writeLong(this.totalDurations);
		dest.writeString(this.totalIntensity);
		dest.writeLong(this.xinfo1);
		dest.writeLong(this.xinfo2);
		dest.writeString(xinfo3);
		dest.writeString(xinfo4);
	}

	/**
	 * Default state for a new, unsaved summary: zero totals, intensity "moderate", timezone 8.0
	 * and a fixed date string.
	 */
	public CloudSportSummary() {
		rowId = -1;
		usrId = "";
		sportType = "walking";
		timestamp = 0;
		date = "2010-1-1";
		timezone = (float) 8.0;
		daylightSavingTime = false;
		totalSteps = (long) 0;
		totalCalories = (float) 0.0;
		totalDistance = (float) 0.0;
		totalDurations = (long) 0;
		totalIntensity = "moderate";
		xinfo1 = 0;
		xinfo2 = 0;
		xinfo3 = "";
		xinfo4 = "";
	}

	/**
	 * Expects a cursor built with SUMMARY_PROJECTION; any value other than 1 in column 6 gives
	 * false.
	 */
	public CloudSportSummary(Cursor cursor) {
		this.rowId = cursor.getLong(0);
		this.usrId = cursor.getString(1);
		this.sportType = cursor.getString(2);
		this.timestamp = cursor.getLong(3);
		this.date = cursor.getString(4);
		this.timezone = cursor.getFloat(5);
		this.daylightSavingTime = (cursor.getInt(6) == 1) ? true : false;
		this.totalSteps = cursor.getLong(7);
		this.totalCalories = cursor.getFloat(8);
		this.totalDistance = cursor.getFloat(9);
		this.totalDurations = cursor.getLong(10);
		this.totalIntensity = cursor.getString(11);
		this.xinfo1 = cursor.getLong(12);
		this.xinfo2 = cursor.getLong(13);
		this.xinfo3 = cursor.getString(14);
		this.xinfo4 = cursor.getString(15);
	}

	/**
	 * Mirror of writeToParcel: sixteen values read in the order they were written.
	 */
	CloudSportSummary(Parcel in) {
		this.rowId = in.readLong();
		this.usrId = in.readString();
		this.sportType = in.readString();
		this.timestamp = in.readLong();
		this.date = in.readString();
		this.timezone = in.readFloat();
		this.daylightSavingTime = (in.readInt() == 1) ? true : false;
		this.totalSteps = in.readLong();
		this.totalCalories = in.readFloat();
		this.totalDistance = in.readFloat();
		this.totalDurations = in.readLong();
		this.totalIntensity = in.readString();
		this.xinfo1 = in.readLong();
		this.xinfo2 = in.readLong();
		this.xinfo3 = in.readString();
		this.xinfo4 = in.readString();
	}

	public long getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(long totalSteps) {
		this.totalSteps = totalSteps;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(float totalDistance) {
		this.totalDistance = totalDistance;
	}

	public long getTotalDurations() {
		return totalDurations;
	}

	public void setTotalDurations(long totalDurations) {
		this.totalDurations = totalDurations;
	}

}
