/*
 * Bundles the parameters and paging state of a query over today's action records. It holds a time
 * window, a list of action types to filter by, token-based and number-based paging fields,
 * deletion parameters and a separate sleep time window. Every field is private, with a getter and
 * setter that store or return it unchanged. The class therefore enforces no relation between
 * fields, such as start before end or page within total.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.TodayActionTypeEntity;

import java.util.List;

public class TodayInfo {

	/**
	 * Held by reference: setFiltrate keeps the caller's list itself, so later changes to that list
	 * show through getFiltrate, and the field is null until set.
	 */
	private List<TodayActionTypeEntity> filtrate;
	private long start_time;
	private long end_time;
	/**
	 * page_token and new_page_token are independent fields; no setter here copies one into the
	 * other.
	 */
	private String page_token;
	private String new_page_token;
	private int page_size;
	private String device_id;//腕带ID
	private int page;//请求的页码
	private int total;//总页数
	private int delete_type;
	/**
	 * Null until set, and like filtrate kept by reference rather than copied.
	 */
	private List<Long> delete_check_times;
	/**
	 * Kept apart from start_time and end_time, so the sleep window can differ from the main query
	 * window.
	 */
	private long start_sleep_time;//睡眠数据开始时间
	private long end_sleep_time;//睡眠数据结束时间
	
	

	public List<TodayActionTypeEntity> getFiltrate() {
		return filtrate;
	}

	public void setFiltrate(List<TodayActionTypeEntity> filtrate) {
		this.filtrate = filtrate;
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

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getNew_page_token() {
		return new_page_token;
	}

	public void setNew_page_token(String new_page_token) {
		this.new_page_token = new_page_token;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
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

	public long getStart_sleep_time() {
		return start_sleep_time;
	}

	public void setStart_sleep_time(long start_sleep_time) {
		this.start_sleep_time = start_sleep_time;
	}

	public long getEnd_sleep_time() {
		return end_sleep_time;
	}

	public void setEnd_sleep_time(long end_sleep_time) {
		this.end_sleep_time = end_sleep_time;
	}
	
	
}
