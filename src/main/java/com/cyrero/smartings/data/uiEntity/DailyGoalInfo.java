/*
 * Carries one device's daily goal values as plain fields with matching getters and setters;
 * nothing is computed, checked or converted, so each value reads back exactly as it was set.
 */
package com.cyrero.smartings.data.uiEntity;

/**
 * The daily goals of one device; the same fields as DailyGoalInfoEntity (the durations in seconds).
 */
public class DailyGoalInfo extends BaseUiEntity {

	/**
	 * device_id is the only reference field, so it alone starts as null; the five numbers start at
	 * zero until set.
	 */
	private String device_id;
	private long steps;
	private int calories;
	private double distance;
	private long active_duration;
	private long sleep_time_length;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getActive_duration() {
		return active_duration;
	}

	public void setActive_duration(long active_duration) {
		this.active_duration = active_duration;
	}

	public long getSleep_time_length() {
		return sleep_time_length;
	}

	public void setSleep_time_length(long sleep_time_length) {
		this.sleep_time_length = sleep_time_length;
	}
}
