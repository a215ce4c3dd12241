/*
 * Maps one dashboard activity row between a content provider, ContentValues and Parcels, and
 * offers static helpers that query, insert, update and delete such rows for the current user. Most
 * helpers build a WHERE string by wrapping the caller's selection and ANDing a usr_id filter taken
 * from CloudRequest. They then read each cursor row into a new instance by column position, in the
 * order the projections share. queryDashboardData and querySportSummary also pass their results
 * through removeDuplicateDashboardData, which deletes the duplicate rows from the provider as
 * well. The setters for times and measured values raise the dirty flag only when the value
 * changes. A linked free list guarded by sPoolLock lets obtain and recycle reuse up to 50
 * instances.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class CloudDashboardData implements Parcelable, CloudContract.DashboardColumns {
	/**
	 * Head of a singly linked free list threaded through nextInPool; sPoolSize counts its entries
	 * and recycleUnchecked stops adding at 50.
	 */
	static CloudDashboardData sPool;
    static int sPoolSize = 0;
    /**
     * While true, recycle throws on an object whose in-use bit is set instead of silently ignoring
     * the call.
     */
    private static boolean debugRecycleCheck = true;
	/**
	 * The Cursor constructor reads by index 0 to 17, so every projection here must keep exactly
	 * this column order.
	 */
	private static final String[] BASIC_PROJECTION = new String[] { "_id", "usr_id", "action_type",
    	"start_time", "time_end", "steps", "Calories",
    	"distance", "durations", "timezone", "daylight_saving_time",
    	"dirty", "request_id", "watch_type", "xinfo1",
    				"xinfo2", "xinfo3", "xinfo4" };
	
	/**
	 * Replaces the four measurement columns with sums at the same indices 5 to 8, so the Cursor
	 * constructor reads totals without change; the other columns are not aggregated.
	 */
	private static final String[] SUM_PROJECTION = new String[] { "_id", "usr_id", "action_type",
    	"start_time", "time_end", "SUM(steps)", "SUM(Calories)",
    	"SUM(distance)", "SUM(durations)", "timezone", "daylight_saving_time",
    	"dirty", "request_id", "watch_type", "xinfo1",
    				"xinfo2", "xinfo3", "xinfo4" };
	
	/**
	 * The alias keeps index 4 named time_end, so the Cursor constructor reads the earliest end
	 * time into endTime; with no GROUP BY the aggregate yields a single row.
	 */
	private static final String[] MIN_TIME_PROJECTION = new String[] { "_id", "usr_id", "action_type",
    	"start_time", "MIN(time_end) AS time_end", "steps", "Calories",
	    "distance", "durations", "timezone", "daylight_saving_time",
	    "dirty", "request_id", "watch_type", "xinfo1",
	    "xinfo2", "xinfo3", "xinfo4" };

	/**
	 * Same layout as MIN_TIME_PROJECTION but picks the latest end time.
	 */
	private static final String[] MAX_TIME_PROJECTION = new String[] { "_id", "usr_id", "action_type",
	    	"start_time", "MAX(time_end) AS time_end", "steps", "Calories",
		    "distance", "durations", "timezone", "daylight_saving_time",
		    "dirty", "request_id", "watch_type", "xinfo1",
		    "xinfo2", "xinfo3", "xinfo4" };

	public static ContentValues toContentValues(CloudDashboardData dashboardData) {
		ContentValues values = new ContentValues(19);
		// A rowId of -1 marks an object that has not yet been stored, so _id is left out and the
		// provider assigns one on insert.
		if (dashboardData.rowId != -1) {
			values.put("_id", dashboardData.rowId);
		}
		values.put("usr_id", dashboardData.userId);
		values.put("action_type", dashboardData.actionType);
		values.put("start_time", dashboardData.startTime);
		values.put("time_end", dashboardData.endTime);
		values.put("steps", dashboardData.steps);
		values.put("Calories", dashboardData.calories);
		values.put("distance", dashboardData.distance);
		values.put("durations", dashboardData.durations);
		values.put("timezone", dashboardData.timezone);
		values.put("daylight_saving_time", dashboardData.daylightSavingTime);
		values.put("dirty", dashboardData.dirty);
		values.put("request_id", dashboardData.requestId);
		values.put("watch_type", dashboardData.watchType);
		values.put("xinfo1", dashboardData.extraInfo1);
		values.put("xinfo2", dashboardData.extraInfo2);
		values.put("xinfo3", dashboardData.extraInfo3);
		values.put("xinfo4", dashboardData.extraInfo4);
		return values;
	}

	/**
	 * For example, id 42 gives contentUri with "/42" appended; updateDashboardData uses this to
	 * target exactly one row.
	 */
	public static Uri getUriForId(long rowId) {
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	/**
	 * Reads the last path segment of the Uri as a long, as ContentUris.parseId does.
	 */
	public static long parseIdFromUri(Uri uri) {
		return ContentUris.parseId(uri);
	}

	
	public static List<CloudDashboardData> queryDashboardData(ContentResolver resolver, final String selection,
	    		final String[] selectionArgs, final String sortOrder) {
		StringBuffer sb = new StringBuffer();
		// The caller's selection is folded into one parenthesised clause that also limits rows to
		// the current user. A selection ending in ")" is wrapped whole before the user filter, so
		// "(a=1)" becomes "((a=1) AND usr_id='u')", and "a=1" becomes "(a=1 AND usr_id='u')". A
		// null selection throws here.
		if(selection.endsWith(")")){
			sb.append("((");
			sb.append(selection);
			sb.append(") AND usr_id='"+CloudRequest.getUserId()+"')");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"')");
		}
		String sql = sb.toString();
		sb.setLength(0);
		// Each row becomes a fresh instance rather than a pooled one, and a null cursor yields an
		// empty list instead of an exception.
		final Cursor cursor = resolver.query(contentUri, BASIC_PROJECTION, sql, selectionArgs, sortOrder);
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
        if (cursor == null){
        	return list;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                	list.add(new CloudDashboardData(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // Equal rows are dropped from the returned list and also deleted from the provider.
        removeDuplicateDashboardData(list, resolver);
        return list;
    }
	
	/**  获取休眠中的最早时间数据 */
	public static List<CloudDashboardData> querySleepBedTimeData(ContentResolver resolver, final String selection,
    		final String[] selectionArgs, final String sortOrder){
		// A selection ending in ")" loses its last character so the sleep filters land inside the
		// caller's own parentheses: "(a=1)" becomes "(a=1 AND usr_id='u' AND (action_type='LIGHT'
		// OR action_type='DEEP'))"; any other selection is wrapped in new parentheses. A null
		// selection throws.
		StringBuffer sb = new StringBuffer();
		if(selection.endsWith(")")){
			sb.append(selection.toCharArray(), 0, selection.length()-1);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"' AND ");
			sb.append("(action_type='LIGHT' OR action_type='DEEP'))");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"' AND ");
			sb.append("(action_type='LIGHT' OR action_type='DEEP'))");
		}
		String sql = sb.toString();
		sb.setLength(0);
		Logger.debug(CloudDashboardData.class.getSimpleName(), ""+" getDashboardSleepDatasBedTime sql :"+sql+"--end");
		// With MIN_TIME_PROJECTION the single result row carries the earliest time_end among the
		// matching light and deep rows; no duplicate pass runs here.
		final Cursor cursor = resolver.query(contentUri, MIN_TIME_PROJECTION, sql, selectionArgs, sortOrder);
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
		if (cursor == null){
	        return list;
	    }
		try {
			if (cursor.moveToFirst()) {
			    do {
			    	list.add(new CloudDashboardData(cursor));
			    } while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	    return list;
	}
	
	/**  获取休眠的最晚时间数据 */
	public static List<CloudDashboardData> querySleepWakeTimeData(ContentResolver resolver, final String selection,
    		final String[] selectionArgs, final String sortOrder){
		StringBuffer sb = new StringBuffer();
		// Builds the same light-or-deep WHERE string as querySleepBedTimeData.
		if(selection.endsWith(")")){
			sb.append(selection.toCharArray(), 0, selection.length()-1);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"' AND ");
			sb.append("(action_type='LIGHT' OR action_type='DEEP'))");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"' AND ");
			sb.append("(action_type='LIGHT' OR action_type='DEEP'))");
		}
		String sql = sb.toString();
		sb.setLength(0);
		Logger.debug(CloudDashboardData.class.getSimpleName(), ""+" getDashboardSleepDatasWakeTime sql :"+sql+"--end");
		// With MAX_TIME_PROJECTION the result row carries the latest time_end among the matching
		// light and deep rows.
		final Cursor cursor = resolver.query(contentUri, MAX_TIME_PROJECTION, sql, selectionArgs, sortOrder);
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
		if (cursor == null){
	        return list;
	    }
		try {
			if (cursor.moveToFirst()) {
			    do {
			    	list.add(new CloudDashboardData(cursor));
			    } while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	    return list;
	}
	
	/**  获取运动按类型的汇总 */
	public static List<CloudDashboardData> querySportSummary(ContentResolver resolver, final String selection,
    		final String[] selectionArgs, final String sortOrder){
		StringBuffer sb = new StringBuffer();
		// Trims a trailing ")" the same way the sleep queries do, so "(a=1)" becomes "(a=1 AND
		// usr_id='u')" before the grouping text is added.
		if(selection.endsWith(")")){
			sb.append(selection.toCharArray(), 0, selection.length()-1);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"')");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"')");
		}
		// Closes the provider's WHERE parenthesis early to append a GROUP BY clause
		sb.append(" ) group by ( action_type  ");
		String sql = sb.toString();
		sb.setLength(0);
		Logger.debug(CloudDashboardData.class.getSimpleName(), ""+" getSportDetailSummary sql :"+sql+"--end");
		// SUM_PROJECTION with the appended grouping gives one row per action_type, holding summed
		// steps, calories, distance and durations.
		final Cursor cursor = resolver.query(contentUri, SUM_PROJECTION, sql, selectionArgs, sortOrder);
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
        if (cursor == null){
        	return list;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new CloudDashboardData(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        removeDuplicateDashboardData(list, resolver);
        return list;
    }
	
	/**
	 * Keeps the first element of each group that is equal under equals, deletes every later one
	 * from the provider by its _id, and refills the caller's list in place. For example, rows with
	 * ids 3 and 7 and identical times and totals leave id 3 in the list and delete row 7. The
	 * contains check makes this quadratic in the list size.
	 */
	private static void removeDuplicateDashboardData(List<CloudDashboardData> alldashboardDatalist, ContentResolver resolver){
		Logger.debug("CloudDashboardData", "deleteSameDashboardData begin ... "+"alldashboardDatalist.size()="
				+alldashboardDatalist.size());
		// An empty list needs no work and causes no provider calls.
		if(alldashboardDatalist.size() < 1){
			return;
		}
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
		for(CloudDashboardData _data : alldashboardDatalist){
			if(list.contains(_data)){
				deleteDashboardDataById(resolver, (int) _data.getId());
			}else{
				list.add(_data);
			}
		}
		alldashboardDatalist.clear();
		alldashboardDatalist.addAll(list);
		list.clear();
		Logger.debug("CloudDashboardData", "deleteSameDashboardData end ... ");
	}
	
	/** 查询某个时间点开始的所有数据组 */
	public static List<CloudDashboardData> queryFirstSessionGroup(ContentResolver resolver, final String selection,
    		final String[] selectionArgs, final String sortOrder){
		StringBuffer sb = new StringBuffer();
		// The caller's selection, if any, is combined with the current user's filter. Which start
		// time comes first depends entirely on sortOrder.
		sb.append("(");
		// An empty or null selection gives "( usr_id='u')", and "a=1" gives "((a=1) AND
		// usr_id='u')".
		if(!TextUtils.isEmpty(selection)){
			sb.append("(" + selection + ") AND");
		}
		sb.append(" usr_id='"+CloudRequest.getUserId()+"')");
		String sql = sb.toString();
		sb.setLength(0);
		final Cursor cursor = resolver.query(contentUri, BASIC_PROJECTION, sql, selectionArgs, sortOrder);
		List<CloudDashboardData> list = new LinkedList<CloudDashboardData>();
		if (cursor == null){
	        return list;
	    }
		try {
			// Keeps the first row plus the rows directly after it that share its startTime, and
			// stops at the first row with a different one. Start times 100, 100, 200 give two
			// rows, so sortOrder must place equal start times next to each other for the whole
			// group to be found.
			if (cursor.moveToFirst()) {
				CloudDashboardData _data = new CloudDashboardData(cursor);
			    list.add(_data);
			    while(cursor.moveToNext()) {
			    	CloudDashboardData _d = new CloudDashboardData(cursor);
			    	if(_data.startTime == _d.startTime){
			    		list.add(_d);
			    	}else{
			    		break;
			    	}
			    }
			}
		} finally {
			cursor.close();
		}
	    return list;
	}
	
	/** 更新多个数据 */
	public static long updateDashboardDatas(ContentResolver resolver, final ContentValues values,
    		final String selection, final String[] selectionArgs){
		Logger.debug("SensorDataTask2", "updateCloudDashboardDatas -->");
		StringBuffer sb = new StringBuffer();
		// Wraps the selection in the same way as queryDashboardData, so only the current user's
		// rows are updated; a null selection throws.
		if(selection.endsWith(")")){
			sb.append("((");
			sb.append(selection);
			sb.append(") AND usr_id='"+CloudRequest.getUserId()+"')");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"')");
		}
		String sql = sb.toString();
		sb.setLength(0);
		// Returns the number of rows the provider reports as updated.
		return resolver.update(contentUri, values, sql, selectionArgs);
	}
	
	/** 删除多个数据 */
	public static long deleteDashboardDatas(ContentResolver resolver, final String selection, final String[] selectionArgs){
		StringBuffer sb = new StringBuffer();
		// Uses the same wrapping as updateDashboardDatas and returns the number of rows deleted.
		if(selection.endsWith(")")){
			sb.append("((");
			sb.append(selection);
			sb.append(") AND usr_id='"+CloudRequest.getUserId()+"')");
		}else{
			sb.append("(");
			sb.append(selection);
			sb.append(" AND usr_id='"+CloudRequest.getUserId()+"')");
		}
		String sql = sb.toString();
		sb.setLength(0);
		return resolver.delete(contentUri, sql, selectionArgs);
	}
	
	/** 删除单个数据by id */
	public static long deleteDashboardDataById(ContentResolver resolver, final int id){
		Logger.debug("CloudDashboardData", "deleteCloudDashboardDataById id="+id);
		StringBuffer sb = new StringBuffer();
		// Builds "( _id=5)" for id 5; unlike the other helpers it adds no usr_id filter, so the id
		// alone selects the row.
		sb.append("(");
		sb.append(" _id="+id+")");
		String sql = sb.toString();
		sb.setLength(0);
		return resolver.delete(contentUri, sql, null);
	}

	/** 批量插入数据 */
	public static long bulkInsertDashboardData(ContentResolver resolver, List<CloudDashboardData> list) {
		Logger.debug("SensorDataTask2", "bulkInsertDashboardData -->");
		ContentValues[] values = new ContentValues[list.size()];
		int i = 0;
		// Values are built in list order; an element whose rowId is not -1 carries its _id into
		// the insert.
		for(CloudDashboardData _data : list){
			values[i] = toContentValues(_data);
			i++;
		}
        // Returns the row count reported by bulkInsert; the rowId of each element stays as it was.
        return resolver.bulkInsert(contentUri, values);
	}
	
	/** 新增单个数据 */
	public static CloudDashboardData addDashboardData(ContentResolver resolver, CloudDashboardData data) {
		Logger.debug("SensorDataTask2", "addCloudDashboardData -->");
		ContentValues values = toContentValues(data);
		// Storing the new id on the object lets a later updateDashboardData target this row
		// through getUriForId.
		data.rowId = parseIdFromUri(resolver.insert(contentUri, values));
		return data;
	}

	/** 更新单个数据 */
	public static long updateDashboardData(ContentResolver resolver, CloudDashboardData data) {
		Logger.debug("SensorDataTask2", "updateCloudDashboardData -->");
		// An object never stored has no row to update, so -1 is returned without calling the
		// provider.
		if (data.rowId == -1) {
			return -1;
		}
		final ContentValues values = toContentValues(data);
		int update = resolver.update(getUriForId(data.rowId), values, null, null);
		// Returns the rowId only when exactly one row changed, and -1 otherwise.
		return update == 1 ? data.rowId : -1;
	}

	/**
	 * -1 while the object is unsaved; set by the Cursor constructor, by addDashboardData and by
	 * Parcel reads.
	 */
	private long rowId;
	private String userId;
	private int watchType;
	private String actionType;
	private long startTime;
	private long endTime;
	private int steps;
	private int calories;
	private float distance;
	private int durations;
	private float timezone;
	private boolean daylightSavingTime;
	/**
	 * Raised by the value setters on change; cleared only by setDirty, by resetFields or by
	 * reading a stored 0.
	 */
	private boolean dirty;
	private String requestId;
	private long extraInfo1;
	private long extraInfo2;
	private String extraInfo3;
	private String extraInfo4;
	
	
	/**
	 * Reads by column position, so the cursor must come from one of the projections above; endTime
	 * is taken from index 4 even though it is read after the measurements. Boolean columns count
	 * as true only when they hold 1.
	 */
	public CloudDashboardData(Cursor cursor) {
		this.rowId = cursor.getLong(0);
		this.userId = cursor.getString(1);
		this.actionType = cursor.getString(2);
		this.startTime = cursor.getLong(3);
		this.steps = cursor.getInt(5);
		this.calories = cursor.getInt(6);
		this.distance = cursor.getFloat(7);
		this.durations = cursor.getInt(8);
		this.endTime = cursor.getLong(4);
		this.timezone = cursor.getFloat(9);
		this.daylightSavingTime = cursor.getInt(10) == 1;
		this.dirty = cursor.getInt(11) == 1;
		this.requestId = cursor.getString(12);
		this.watchType = cursor.getInt(13);
		this.extraInfo1 = cursor.getLong(14);
		this.extraInfo2 = cursor.getLong(15);
		this.extraInfo3 = cursor.getString(16);
		this.extraInfo4 = cursor.getString(17);
	}

	/**
	 * Used by obtain when the pool is empty; its defaults match resetFields, so new and pooled
	 * instances start out the same.
	 */
	CloudDashboardData() {
		rowId = -1;
		userId = "";
		actionType = "activity";
		startTime = 0;
		endTime = 0;
		steps = 0;
		calories = 0;
		distance = 0;
		durations = 0;
		timezone = 8;
		daylightSavingTime = false;
		dirty = false;
		requestId = null;
		extraInfo1 = 0;
		extraInfo2 = 0;
		extraInfo3 = "";
		extraInfo4 = "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	CloudDashboardData(Parcel in) {
		// Must read fields in exactly the order writeToParcel writes them; a new field needs the
		// same position in both methods.
		this.rowId = in.readLong();
		this.userId = in.readString();
		this.actionType = in.readString();
		this.startTime = in.readLong();
		this.endTime = in.readLong();
		this.steps = in.readInt();
		this.calories = in.readInt();
		this.distance = in.readFloat();
		this.durations = in.readInt();
		this.timezone = in.readFloat();
		this.daylightSavingTime = in.readInt() == 1;
		this.dirty = in.readInt() == 1;
		this.requestId = in.readString();
		this.watchType = in.readInt();
		this.extraInfo1 = in.readLong();
		this.extraInfo2 = in.readLong();
		this.extraInfo3 = in.readString();
		this.extraInfo4 = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(userId);
		dest.writeString(actionType);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeInt(steps);
		dest.writeInt(calories);
		dest.writeFloat(distance);
		dest.writeInt(durations);
		dest.writeFloat(timezone);
		// Booleans travel as 1 or 0, matching the == 1 checks in the Parcel constructor.
		dest.writeInt(daylightSavingTime ? 1 : 0);
		dest.writeInt(dirty ? 1 : 0);
		dest.writeString(requestId);
		dest.writeInt(watchType);
		dest.writeLong(extraInfo1);
		dest.writeLong(extraInfo2);
		dest.writeString(extraInfo3);
		dest.writeString(extraInfo4);
	}

	/** Creates instances from a Parcel. */
	public static final Parcelable.Creator<CloudDashboardData> CREATOR = new Parcelable.Creator<CloudDashboardData>() {

		@Override
		public CloudDashboardData createFromParcel(Parcel in) {
			return new CloudDashboardData(in);
		}

		@Override
		public CloudDashboardData[] newArray(int size) {
			// The new array holds only nulls until the caller fills it.
			return new CloudDashboardData[size];
		}
	};

	public long getId() {
		// Returns -1 until the object has been inserted or read from the provider.
		return rowId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		// Unlike the measurement setters, this one and setActionType leave the dirty flag
		// untouched.
		this.userId = userId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		// Marks the object dirty only on a real change: setting the current value leaves dirty as
		// it was, while a new value sets it to true.
		if(startTime != this.startTime){
			dirty = true;
		}
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		if(endTime != this.endTime){
			dirty = true;
		}
		this.endTime = endTime;
	}
	
	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		// For example, 10 to 10 keeps dirty as it was, and 10 to 12 sets it to true.
		if(steps != this.steps){
			dirty = true;
		}
		this.steps = steps;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		if(calories != this.calories){
			dirty = true;
		}
		this.calories = calories;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		// Compares floats with !=, so setting NaN always counts as a change, because NaN never
		// equals itself.
		if(distance != this.distance){
			dirty = true;
		}
		this.distance = distance;
	}

	public int getDurations() {
		return durations;
	}

	public void setDurations(int durations) {
		if(durations != this.durations){
			dirty = true;
		}
		this.durations = durations;
	}

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(float timezone) {
		if(timezone != this.timezone){
			dirty = true;
		}
		this.timezone = timezone;
	}

	public boolean isDaylightSavingTime() {
		return daylightSavingTime;
	}

	public void setDaylightSavingTime(boolean daylightSavingTime) {
		if(daylightSavingTime != this.daylightSavingTime){
			dirty = true;
		}
		this.daylightSavingTime = daylightSavingTime;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		// The only public way to clear the flag after a setter has raised it.
		this.dirty = dirty;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		// requestId, watchType and the four extra fields change without touching dirty.
		this.requestId = requestId;
	}

	public int getWatchType() {
		return watchType;
	}

	public void setWatchType(int watchType) {
		this.watchType = watchType;
	}

	public long getExtraInfo1() {
		return extraInfo1;
	}

	public void setExtraInfo1(long extraInfo1) {
		this.extraInfo1 = extraInfo1;
	}

	public long getExtraInfo2() {
		return extraInfo2;
	}

	public void setExtraInfo2(long extraInfo2) {
		this.extraInfo2 = extraInfo2;
	}

	public String getExtraInfo3() {
		return extraInfo3;
	}

	public void setExtraInfo3(String extraInfo3) {
		this.extraInfo3 = extraInfo3;
	}

	public String getExtraInfo4() {
		return extraInfo4;
	}

	public void setExtraInfo4(String extraInfo4) {
		this.extraInfo4 = extraInfo4;
	}

	@Override
	public String toString() {
		// Brackets the four measurement values; timezone and daylightSavingTime are left out.
		String s = "";
		s += rowId+",";
		s += userId+",";
		s += actionType+",";
		s += startTime+",";
		s += endTime+",";
		s += "["+steps+",";
		s += calories+",";
		s += distance+",";
		s += durations+"],";
		s += dirty+",";
		s += requestId+",";
		s += watchType+",";
		s += extraInfo1+",";
		s += extraInfo2+",";
		s += extraInfo3+",";
		s += extraInfo4+".";
		return s;
	}

	public static CloudDashboardData obtain() {
        // Pops the head of the free list under sPoolLock and clears recycleFlags, so recycle will
        // accept the object again; its fields were already reset when it was recycled.
        synchronized (sPoolLock) {
            if (sPool != null) {
            	CloudDashboardData m = sPool;
                sPool = m.nextInPool;
                m.nextInPool = null;
                m.recycleFlags = 0;
                sPoolSize--;
                return m;
            }
        }
        // An empty pool gives a fresh instance with default values and recycleFlags of 0.
        return new CloudDashboardData();
    }
	
	/**
     * Returns true if the object is in use.
     */
	boolean isInUse() {
        // Bit 1 is set by recycleUnchecked while the object sits in the pool, so a second recycle
        // of a pooled object is caught here.
        return ((recycleFlags & 1) == 1);
    }
	/**
	 * Link to the next free instance while pooled; obtain sets it back to null.
	 */
	CloudDashboardData nextInPool;
	int recycleFlags;
    private static Object sPoolLock = new Object();
    
	/**
     * Return the object to the pool.
     * If the object is currently in use, an {@link IllegalStateException} is thrown
     * when the recycle check is enabled. Otherwise, the call is ignored.
     */
    public void recycle() {
        if (isInUse()) {
            if (debugRecycleCheck) {
                throw new IllegalStateException("This message cannot be recycled because it "
                        + "is still in use.");
            }
            return;
        }
        recycleUnchecked();
    }
    
   /**
     * Recycles an object that may be in use.
     */
   void recycleUnchecked() {
        // Mark the object as in use while it remains in the recycled object pool.
        // Clear out all other details.
        recycleFlags = 1;
        // Fields are reset before the object is linked in, so obtain can hand it out without
        // further clearing.
        resetFields();
        synchronized (sPoolLock) {
            // Past 50 entries the object is not linked in, but it stays reset and flagged.
            if (sPoolSize < 50) {
                nextInPool = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }
   
   /**
    * Restores the same defaults as the no-argument constructor; the two must stay in step.
    */
   private void resetFields(){
	    rowId = -1;
		userId = "";
		actionType = "activity";
		startTime = 0;
		endTime = 0;
		steps = 0;
		calories = 0;
		distance = 0;
		durations = 0;
		timezone = 8;
		daylightSavingTime = false;
		dirty = false;
		requestId = null;
		extraInfo1 = 0;
		extraInfo2 = 0;
		extraInfo3 = "";
		extraInfo4 = "";
   }
   
   @Override
	public boolean equals(Object o){
		if(o instanceof CloudDashboardData){
			CloudDashboardData _data = (CloudDashboardData) o;
			// Equality uses only the times, action type and four measurements, so stored rows with
			// different _id, user or request values count as equal, which
			// removeDuplicateDashboardData relies on; distance is compared with ==.
			if((_data.getStartTime() == this.startTime) && (_data.getEndTime() == this.endTime)
					&& (_data.getActionType().equals(this.actionType))
					&& (_data.getSteps() == this.steps) && (_data.getCalories() == this.calories)
					&& (_data.getDistance() == this.distance) && (_data.getDurations() == this.durations)){
				return true;
			}
		}
		return false;
	}
}
