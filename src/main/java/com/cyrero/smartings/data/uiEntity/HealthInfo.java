/*
 * Holds, as plain fields, one device's time range, two page tokens, a page size, a total, the
 * delete parameters and a list of heart records. Each getter returns exactly what its setter
 * stored, with no check or conversion.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.tmp.HeartMEntity;

import java.util.List;

/**
 * Heart rate records of one device with the paging and delete parameters (HealthInfoEntity).
 */
public class HealthInfo extends BaseUiEntity {

	private String device_id;
	/**
	 * start_time and end_time start at zero and are stored without any check of their order, so an
	 * end before the start is kept as given.
	 */
	private long start_time;
	private long end_time;
	/**
	 * page_token and new_page_token are separate fields; no method here copies one into the other.
	 */
	private String page_token;
	private int page_size;
	private String new_page_token;
	private int total;
	private int delete_type;
	/**
	 * The two lists start as null, and the getters return the stored lists themselves, so adding
	 * to a returned list changes this object.
	 */
	private List<Long> delete_check_times;
	private List<HeartMEntity> heartInfos;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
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

	public String getNew_page_token() {
		return new_page_token;
	}

	public void setNew_page_token(String new_page_token) {
		this.new_page_token = new_page_token;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getDelete_type() {
		return delete_type;
	}

	public void setDelete_type(int delete_type) {
		this.delete_type = delete_type;
	}

	public List<Long> getDelete_check_times() {
		return delete_check_times;
	}

	public void setDelete_check_times(List<Long> delete_check_times) {
		this.delete_check_times = delete_check_times;
	}

	public List<HeartMEntity> getHeartInfos() {
		return heartInfos;
	}

	public void setHeartInfos(List<HeartMEntity> heartInfos) {
		this.heartInfos = heartInfos;
	}
}
