/*
 * Carries six upload timestamps, one for each kind of uploaded data (health summary, workout,
 * activity, heart rate, sleep and timeline stages), each with a plain getter and setter. The
 * fields are also public, so a caller can read or write them directly and skip the accessors; both
 * paths touch the same field. No accessor checks or converts its value, and each field stays 0
 * until something assigns it.
 */
package com.cyrero.smartings.data.uiEntity;

public class SportDataTimeStamp extends BaseUiEntity {
	
	private static final String TAG = "SportDataTimeStamp";
	
	/**
	 * Stored as a bare long with no unit or range check; the getter returns exactly what the
	 * setter or a direct write stored.
	 */
	public long healthsummary_data_latest_upload_timestamp;//健康报告
	
	public long workout_data_latest_upload_timestamp;//锻炼
	
	public long activity_latest_upload_timestamp;//活动
	
	/**
	 * Separate from healthsummary_data_latest_upload_timestamp above despite the similar name;
	 * calling the wrong setter would silently file one kind's time under the other.
	 */
	public long health_latest_upload_timestamp;//心率
	
	public long sleep_latest_upload_timestamp;//睡眠
	
	public long timeline_data_latest_upload_timestamp;//阶段数据
	
	
	

	public long getHealthsummary_data_latest_upload_timestamp() {
		return healthsummary_data_latest_upload_timestamp;
	}


	public void setHealthsummary_data_latest_upload_timestamp(
			long healthsummary_data_latest_upload_timestamp) {
		this.healthsummary_data_latest_upload_timestamp = healthsummary_data_latest_upload_timestamp;
	}


	public long getWorkout_data_latest_upload_timestamp() {
		return workout_data_latest_upload_timestamp;
	}


	public void setWorkout_data_latest_upload_timestamp(
			long workout_data_latest_upload_timestamp) {
		this.workout_data_latest_upload_timestamp = workout_data_latest_upload_timestamp;
	}


	public long getActivity_latest_upload_timestamp() {
		return activity_latest_upload_timestamp;
	}


	public void setActivity_latest_upload_timestamp(
			long activity_latest_upload_timestamp) {
		this.activity_latest_upload_timestamp = activity_latest_upload_timestamp;
	}


	public long getHealth_latest_upload_timestamp() {
		return health_latest_upload_timestamp;
	}


	public void setHealth_latest_upload_timestamp(
			long health_latest_upload_timestamp) {
		this.health_latest_upload_timestamp = health_latest_upload_timestamp;
	}


	public long getSleep_latest_upload_timestamp() {
		return sleep_latest_upload_timestamp;
	}


	public void setSleep_latest_upload_timestamp(long sleep_latest_upload_timestamp) {
		this.sleep_latest_upload_timestamp = sleep_latest_upload_timestamp;
	}


	public long getTimeline_data_latest_upload_timestamp() {
		return timeline_data_latest_upload_timestamp;
	}


	public void setTimeline_data_latest_upload_timestamp(
			long timeline_data_latest_upload_timestamp) {
		this.timeline_data_latest_upload_timestamp = timeline_data_latest_upload_timestamp;
	}



}
