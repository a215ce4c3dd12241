/*
 * A sport record that maps one row of the sport detail table onto fields, adding table-specific
 * columns to the totals kept in SportStats. Static helpers read, sum, insert, update and delete
 * rows through a ContentResolver, and the read and delete helpers first add a usr_id test for the
 * current CloudRequest user to the caller's where clause. Rows become objects by column position,
 * so both projections, the Cursor constructor and toContentValues must agree on column order, and
 * the Parcel constructor must read in the order writeToParcel writes. A pool of up to 50
 * instances, guarded by one lock, lets callers reuse objects through obtain and recycle.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sport;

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

public class CloudSportDetail extends SportStats implements Parcelable, CloudContract.SportDetailColumns {
	/**
	 * When true, recycle throws on an instance whose flags mark it in use; when false it returns
	 * without pooling.
	 */
	private static boolean sCheckRecycle = true;

	/**
	 * Column order fixes the indices read by the Cursor constructor: 0 is _id, 3 Calories, 10
	 * steps, 11 distance, 12 durations, 21 xinfo4.
	 */
	private static final String[] DETAIL_PROJECTION = { "_id", "usr_id", "sport_type", "Calories", "speed_average", "strength",
			"timestamp", "time_end", "timezone", "daylight_saving_time", "steps", "distance", "durations", "workout_flag",
			"dirty", "request_id", "data_type", "watch_type", "xinfo1", "xinfo2", "xinfo3", "xinfo4" };

	/**
	 * Same positions as DETAIL_PROJECTION with Calories, steps, distance and durations replaced by
	 * sums, so the Cursor constructor can read the aggregate row unchanged.
	 */
	private static final String[] SUM_PROJECTION = { "_id", "usr_id", "sport_type", "sum(Calories)", "speed_average", "strength",
			"timestamp", "time_end", "timezone", "daylight_saving_time", "sum(steps)", "sum(distance)",
			"sum(durations)", "workout_flag", "dirty", "request_id", "data_type", "watch_type", "xinfo1", "xinfo2", "xinfo3",
			"xinfo4" };

	/**
	 * -1 means the record has no stored row yet; toContentValues then omits _id and updateDetail
	 * returns -1 without running.
	 */
	private long rowId;
	private String usrId;
	private String sportType;
	private long timestamp;
	private long timeEnd;
	private float timezone;
	private boolean daylightSavingTime;
	private float speedAverage;
	private boolean workoutFlag;
	private boolean dirty;
	private String requestId;
	private int dataType;
	private int watchType;
	private long xinfo1;
	private long xinfo2;
	private String xinfo3;
	private String xinfo4;

	/**
	 * Rebuilds instances through the Parcel constructor; newArray only sizes an empty array.
	 */
	public static final Parcelable.Creator<CloudSportDetail> CREATOR = new Parcelable.Creator<CloudSportDetail>() {
		public CloudSportDetail createFromParcel(Parcel in) {
			return new CloudSportDetail(in);
		}

		public CloudSportDetail[] newArray(int size) {
			return new CloudSportDetail[size];
		}
	};

	/**
	 * Builds the insert or update values for every column. The four numeric totals and intensity
	 * come from the SportStats getters, with intensity going to the strength column; booleans go
	 * in as Boolean and the Cursor constructor reads them back as int 1 for true.
	 */
	public static ContentValues toContentValues(CloudSportDetail aSportDetail) {

		ContentValues values = new ContentValues(23);
		// An unsaved record leaves _id out so the provider assigns one on insert.
		if (aSportDetail.rowId != -1) {
			values.put("_id", aSportDetail.rowId);
		}
		values.put("usr_id", aSportDetail.usrId);
		values.put("sport_type", aSportDetail.sportType);
		values.put("Calories", aSportDetail.getCalories());
		values.put("speed_average", aSportDetail.speedAverage);
		values.put("strength", aSportDetail.getIntensity());
		values.put("timestamp", aSportDetail.timestamp);
		values.put("time_end", aSportDetail.timeEnd);
		values.put("timezone", aSportDetail.timezone);
		values.put("daylight_saving_time", aSportDetail.daylightSavingTime);
		values.put("steps", aSportDetail.getSteps());
		values.put("distance", aSportDetail.getDistance());
		values.put("durations", aSportDetail.getDurations());
		values.put("workout_flag", aSportDetail.workoutFlag);
		values.put("dirty", aSportDetail.dirty);
		values.put("request_id", aSportDetail.requestId);
		values.put("data_type", aSportDetail.dataType);
		values.put("watch_type", aSportDetail.watchType);
		values.put("xinfo1", aSportDetail.xinfo1);
		values.put("xinfo2", aSportDetail.xinfo2);
		values.put("xinfo3", aSportDetail.xinfo3);
		values.put("xinfo4", aSportDetail.xinfo4);

		return values;
	}

	// Helper methods
	public static Uri buildUriForId(long rowId) {
		// contentUri is the constant inherited through the implemented column interface; a rowId
		// of 5 gives that URI with /5 appended.
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	public static long idFromUri(Uri aSportUri) {
		return ContentUris.parseId(aSportUri);
	}

	/**
	 * Runs the caller's clause limited to the current user and returns a new list of details in
	 * cursor order; a null cursor gives an empty list, never null.
	 */
	public static List<CloudSportDetail> queryDetails(ContentResolver resolver, String where, String[] selectionArgs, String sortOrder) {
		// 加入userId条件限制
		StringBuffer buffer = new StringBuffer();
		// If the clause already ends in a parenthesis, the user test goes inside it:
		// "(timestamp>=?)" becomes "(timestamp>=? AND usr_id='u1')". Otherwise the clause is
		// wrapped: "timestamp>=?" becomes the same result.
		if (where.endsWith(")")) {
			buffer.append(where.toCharArray(), 0, where.length() - 1);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		} else {
			buffer.append("(");
			buffer.append(where);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		}
		where = buffer.toString();
		Logger.log(CloudSportDetail.class.getSimpleName(), "getCloudSportDetails where =" + where);
		buffer.setLength(0);
		// 查询到的列队
		Cursor cursor = resolver.query(contentUri, DETAIL_PROJECTION, where, selectionArgs, sortOrder);
		List<CloudSportDetail> sportDetails = new LinkedList<CloudSportDetail>();
		if (cursor == null) {
			return sportDetails;
		}

		// The finally closes the cursor even if a row fails to convert.
		try {
			if (cursor.moveToFirst()) {
				do {
					CloudSportDetail detail = new CloudSportDetail(cursor);
					sportDetails.add(detail);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return sportDetails;
	}

	/**
	 * Reads one aggregate row through SUM_PROJECTION, so the returned detail carries the summed
	 * calories, steps, distance and durations of all the current user's matching rows; the
	 * remaining columns are read bare, not aggregated.
	 */
	public static CloudSportDetail queryFirstDetail(ContentResolver resolver, String where, String[] selectionArgs, String sortOrder) {
		StringBuffer buffer = new StringBuffer();
		if (where.endsWith(")")) {
			buffer.append(where.toCharArray(), 0, where.length() - 1);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		} else {
			buffer.append("(");
			buffer.append(where);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		}
		where = buffer.toString();
		buffer.setLength(0);
		Cursor cursor = resolver.query(contentUri, SUM_PROJECTION, where, selectionArgs, sortOrder);
		if (cursor == null) {
			return null;
		}
		try {
			// An aggregate with no matching rows still yields one row with null in _id, so the
			// isNull(0) test returns null rather than a zero-filled detail.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return new CloudSportDetail(cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Deletes only the current user's matching rows, using the same clause rewrite as
	 * queryDetails, and returns the deleted count.
	 */
	public static long deleteDetails(ContentResolver resolver, String where, String[] selectionArgs) {
		StringBuffer buffer = new StringBuffer();
		if (where.endsWith(")")) {
			buffer.append(where.toCharArray(), 0, where.length() - 1);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		} else {
			buffer.append("(");
			buffer.append(where);
			buffer.append(" AND usr_id='" + CloudRequest.getUserId() + "')");
		}
		where = buffer.toString();
		buffer.setLength(0);
		return resolver.delete(CloudSportDetail.contentUri, where, selectionArgs);
	}

	/**
	 * Converts each detail with toContentValues in list order and returns the count reported by
	 * bulkInsert; unlike insertDetail, the passed objects keep their old rowId.
	 */
	public static long bulkInsertDetails(ContentResolver resolver, List<CloudSportDetail> sportDetails) {

		ContentValues[] allValues = new ContentValues[sportDetails.size()];
		int index = 0;
		for (CloudSportDetail sportDetail : sportDetails) {
			allValues[index++] = toContentValues(sportDetail);
		}
		return resolver.bulkInsert(CloudSportDetail.contentUri, allValues);
	}

	/**
	 * Inserts one row and writes the new id from the returned URI back into the same object, which
	 * is then returned so later updateDetail calls can address it.
	 */
	public static CloudSportDetail insertDetail(ContentResolver resolver, CloudSportDetail sportDetail) {
		Logger.log("SensorDataTask2", "addCloudSportDetail -->sDetail :" + sportDetail);
		ContentValues values = toContentValues(sportDetail);
		Uri newUri = resolver.insert(CloudSportDetail.contentUri, values);
		long id = CloudSportDetail.idFromUri(newUri);
		sportDetail.setRowId(id);
		return sportDetail;
	}

	/**
	 * Updates the row at buildUriForId(rowId) and returns that id only when exactly one row
	 * changed, -1 otherwise.
	 */
	public static long updateDetail(ContentResolver resolver, CloudSportDetail sportDetail) {
		if (sportDetail.getRowId() == -1) {
			return -1;
		}

		ContentValues values = CloudSportDetail.toContentValues(sportDetail);
		int result = resolver.update(CloudSportDetail.buildUriForId(sportDetail.rowId), values, null, null);

		if (result == 1) {
			return sportDetail.rowId;
		} else {
			return -1;
		}
	}

	/**
	 * Guards sPool and sPoolSize; obtain and releaseToPool touch them only while holding it.
	 */
	private static final Object sPoolLock = new Object();

	static int sPoolSize = 0;
	/**
	 * Head of a singly linked free list chained through nextInPool.
	 */
	static CloudSportDetail sPool;

	CloudSportDetail nextInPool;
	/**
	 * Pool state bits, separate from workoutFlag; only FLAG_IN_USE is tested.
	 */
	int flags;

	/**
	 * Sets the same defaults that resetFields restores; watchType keeps Java's zero default.
	 */
	CloudSportDetail() {
		rowId = -1;
		usrId = "";
		sportType = "walking";
		timestamp = (long) 0;
		timeEnd = (long) 0;
		timezone = (float) 8.0;
		daylightSavingTime = false;
		speedAverage = (float) 0;
		workoutFlag = false;
		dirty = false;
		requestId = null;
		dataType = 0;
		xinfo1 = (long) 0;
		xinfo2 = (long) 0;
		xinfo3 = "";
		xinfo4 = "";
	}

	/**
	 * Reads by fixed index in DETAIL_PROJECTION order, so it also fits the SUM_PROJECTION row; for
	 * the three boolean columns only integer 1 gives true.
	 */
	public CloudSportDetail(Cursor cursor) {
		this.rowId = cursor.getLong(0);
		this.usrId = cursor.getString(1);
		this.setSportTypeText(cursor.getString(2));
		this.setSteps(cursor.getLong(10));
		this.setCalories(cursor.getFloat(3));
		this.setDistance(cursor.getFloat(11));
		this.setDurations(cursor.getLong(12));
		this.setIntensity(cursor.getString(5));
		this.timestamp = cursor.getLong(6);
		this.timeEnd = cursor.getLong(7);
		this.timezone = cursor.getFloat(8);
		this.daylightSavingTime = (cursor.getInt(9) == 1) ? true : false;
		this.speedAverage = cursor.getFloat(4);
		this.workoutFlag = (cursor.getInt(13) == 1) ? true : false;
		this.dirty = (cursor.getInt(14) == 1) ? true : false;
		this.requestId = cursor.getString(15);
		this.dataType = cursor.getInt(16);
		this.watchType = cursor.getInt(17);
		this.xinfo1 = cursor.getLong(18);
		this.xinfo2 = cursor.getLong(19);
		this.xinfo3 = cursor.getString(20);
		this.xinfo4 = cursor.getString(21);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a new field must go at the same position in
	 * both.
	 */
	CloudSportDetail(Parcel in) {
		this.rowId = in.readLong();
		this.usrId = in.readString();
		this.sportType = in.readString();
		this.setSteps(in.readLong());
		this.setCalories(in.readFloat());
		this.setDistance(in.readFloat());
		this.setDurations(in.readLong());
		this.setIntensity(in.readString());
		this.timestamp = in.readLong();
		this.timeEnd = in.readLong();
		this.timezone = in.readFloat();
		this.daylightSavingTime = (in.readInt() == 1) ? true : false;
		this.speedAverage = in.readFloat();
		this.workoutFlag = (in.readInt() == 1) ? true : false;
		this.dirty = (in.readInt() == 1) ? true : false;
		this.requestId = in.readString();
		this.dataType = in.readInt();
		this.watchType = in.readInt();
		this.xinfo1 = in.readLong();
		this.xinfo2 = in.readLong();
		this.xinfo3 = in.readString();
		this.xinfo4 = in.readString();
	}

	/**
	 * flags is ignored; every field is written in a fixed order that the Parcel constructor reads
	 * back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(this.rowId);
		dest.writeString(this.usrId);
		dest.writeString(this.sportType);
		dest.writeLong(this.getSteps());
		dest.writeFloat(this.getCalories());
		dest.writeFloat(this.getDistance());
		dest.writeLong(this.getDurations());
		dest.writeString(this.getIntensity());
		dest.writeLong(this.timestamp);
		dest.writeLong(this.timeEnd);
		dest.writeFloat(this.timezone);
		dest.writeInt(daylightSavingTime ? 1 : 0);
		dest.writeFloat(this.speedAverage);
		dest.writeInt(workoutFlag ? 1 : 0);
		dest.writeInt(dirty ? 1 : 0);
		dest.writeString(this.requestId);
		dest.writeInt(dataType);
		dest.writeInt(watchType);
		dest.writeLong(this.xinfo1);
		dest.writeLong(this.xinfo2);
		dest.writeString(xinfo3);
		dest.writeString(xinfo4);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Joins selected fields, each after a space, for logging; rowId, user id and timezone are
		// left out.
		String returnString = " " + this.getSportType();
		returnString += " " + String.valueOf(this.getTimestamp());
		returnString += " " + String.valueOf(this.getTimeEnd());
		returnString += " " + String.valueOf(this.getSteps());
		returnString += " " + String.valueOf(this.getCalories());
		returnString += " " + String.valueOf(this.getDistance());
		returnString += " " + String.valueOf(this.getDurations());
		returnString += " " + String.valueOf(this.getDataType());
		returnString += " " + String.valueOf(this.isWorkoutFlag());
		returnString += " " + String.valueOf(this.isDirty());
		returnString += " " + String.valueOf(this.xinfo2);
		return returnString;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getSportType() {
		return sportType;
	}

	public void setSportType(String sportType) {
		this.sportType = sportType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}

	public void setTimezone(float timezone) {
		this.timezone = timezone;
	}

	public boolean isWorkoutFlag() {
		return workoutFlag;
	}

	public void setWorkoutFlag(boolean workoutFlag) {
		this.workoutFlag = workoutFlag;
	}

	/**
	 * The detail's flags: a non-zero value marks it as a workout (workout_flag).
	 */
	public void setFlags(long flags) {
		// Only workoutFlag changes; the pool's flags field is not touched.
		this.workoutFlag = flags != 0;
	}

	public void setSpeedAverage(float speedAverage) {
		this.speedAverage = speedAverage;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int getWatchType() {
		return watchType;
	}

	public void setWatchType(int watchType) {
		this.watchType = watchType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setXinfo1(long xinfo1) {
		this.xinfo1 = xinfo1;
	}

	public long getXinfo2() {
		return xinfo2;
	}

	public void setXinfo2(long xinfo2) {
		this.xinfo2 = xinfo2;
	}

	public void setSportTypeText(String sportType) {
		this.sportType = sportType;
	}
	
	// Returns a pooled instance if one is available, otherwise a new one.
	public static CloudSportDetail obtain() {
		// Pops the list head under the lock; when the pool is empty it falls through and allocates
		// outside the lock.
		synchronized (sPoolLock) {
			if (sPool != null) {
				CloudSportDetail m = sPool;
				sPool = m.nextInPool;
				m.nextInPool = null;
				m.flags = 0; // clear in-use flag
				sPoolSize--;
				return m;
			}
		}
		return new CloudSportDetail();
	}

	/**
	 * Return true if this object is in use.
	 */
	boolean isInUse() {
		// releaseToPool sets this bit, so an instance already handed back reports in use until
		// obtain clears it.
		return ((flags & FLAG_IN_USE) == FLAG_IN_USE);
	}

	// Return this object to the pool.
	public void recycle() {
		// A second recycle of the same instance lands here because releaseToPool marked it; with
		// sCheckRecycle true that throws, so the instance is not linked into the pool twice.
		if (isInUse()) {
			if (sCheckRecycle) {
				throw new IllegalStateException("This message cannot be recycled because it "
						+ "is still in use.");
			} else {
				return;
			}
		}
		releaseToPool();
	}

	void releaseToPool() {
		// The flag is set and the fields reset before taking the lock; when the pool already holds
		// 50 instances this one is not linked in.
		flags = FLAG_IN_USE;
		resetFields();
		synchronized (sPoolLock) {
			if (sPoolSize < 50) {
				nextInPool = sPool;
				sPool = this;
				sPoolSize++;
			}
		}
	}

	// A fresh instance that is never changed, read for the SportStats defaults.
	private static final CloudSportDetail DEFAULTS = new CloudSportDetail();

	private void resetFields() {
		rowId = -1;
		// Stats defaults are copied from DEFAULTS rather than written out, so they follow the
		// SportStats constructor: zero totals and intensity "moderate".
		setSteps(DEFAULTS.getSteps());
		setCalories(DEFAULTS.getCalories());
		setDistance(DEFAULTS.getDistance());
		setDurations(DEFAULTS.getDurations());
		setIntensity(DEFAULTS.getIntensity());
		watchType = 0;
		usrId = "";
		sportType = "walking";
		timestamp = (long) 0;
		timeEnd = (long) 0;
		timezone = (float) 8.0;
		daylightSavingTime = false;
		speedAverage = (float) 0;
		workoutFlag = false;
		dirty = false;
		requestId = null;
		dataType = 0;
		xinfo1 = (long) 0;
		xinfo2 = (long) 0;
		xinfo3 = "";
		xinfo4 = "";
	}

	static final int FLAG_IN_USE = 1 << 0;
}
