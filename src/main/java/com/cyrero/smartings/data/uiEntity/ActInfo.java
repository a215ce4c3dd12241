/*
 * Gson-bound holder for one device's activity query. The request side carries device_id, the time
 * range, the paging values and the delete parameters; the reply side fills the totals,
 * new_page_token and the list of ActEntity records. Each key matches its field name, so renaming a
 * field keeps the wire key only through its annotation. The lists stay null until they are set or
 * parsed.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.tmp.ActEntity;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Activity data of one device with the paging and delete parameters. The activity reply is
 * parsed straight into this class, so its keys are those of ActInfoEntity.
 */
public class ActInfo extends BaseUiEntity {

	/**
	 * Timestamps sent together with delete_type. The list is null until set, and Gson leaves it
	 * null when the key is absent.
	 */
	@SerializedName("delete_check_times")
	private List<Long> delete_check_times;
	@SerializedName("delete_type")
	private int delete_type;
	@SerializedName("device_id")
	private String device_id;
	@SerializedName("page")
	private int page;
	/**
	 * page_token and new_page_token are separate fields, so a token received in a reply is not
	 * reused unless the caller copies it into page_token.
	 */
	@SerializedName("page_token")
	private String page_token;
	@SerializedName("page_size")
	private int page_size;
	/**
	 * total, step, calorie and mileage are ints, so a fractional value under any of these keys
	 * fails to parse.
	 */
	@SerializedName("total")
	private int total;
	@SerializedName("step")
	private int step;
	@SerializedName("calorie")
	private int calorie;
	@SerializedName("mileage")
	private int mileage;
	@SerializedName("time")
	private long time;
	@SerializedName("new_page_token")
	private String new_page_token;
	/**
	 * The start_time to end_time range is stored as given, with no check that end_time follows
	 * start_time.
	 */
	@SerializedName("start_time")
	private long start_time;
	@SerializedName("end_time")
	private long end_time;
	/**
	 * Reply records are parsed straight into ActEntity objects. The list is null when the reply
	 * has no activity key.
	 */
	@SerializedName("activity")
	private List<ActEntity> activity;

	public List<Long> getDelete_check_times() {
		return delete_check_times;
	}

	public void setDelete_check_times(List<Long> delete_check_times) {
		this.delete_check_times = delete_check_times;
	}

	public int getDelete_type() {
		return delete_type;
	}

	public void setDelete_type(int delete_type) {
		this.delete_type = delete_type;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPage_token() {
		return page_token;
	}

	public void setPage_token(String page_token) {
		this.page_token = page_token;
	}

	public int getPage_size() {
		return page_size;
	}

	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getMileage() {
		return mileage;
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getNew_page_token() {
		return new_page_token;
	}

	public void setNew_page_token(String new_page_token) {
		this.new_page_token = new_page_token;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	/**
	 * Returns the held list itself, so changes the caller makes to it show up in this object.
	 */
	public List<ActEntity> getActivity() {
		return activity;
	}

	public void setActivity(List<ActEntity> activity) {
		this.activity = activity;
	}
}
