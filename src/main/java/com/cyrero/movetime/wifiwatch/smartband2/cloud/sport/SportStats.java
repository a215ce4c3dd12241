/*
 * Holds the calories, steps, distance, durations and intensity totals that CloudSportDetail
 * inherits and reads and writes only through these accessors.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sport;

public class SportStats {
	private float calories;
	private long steps;
	private float distance;
	private long durations;
	private String intensity;

	/**
	 * These values, zero totals and intensity "moderate", are what CloudSportDetail.resetFields
	 * copies back into recycled instances.
	 */
	public SportStats() {
		calories = 0.0f;
		steps = 0l;
		distance = 0.0f;
		durations = 0l;
		intensity = "moderate";
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public float getCalories() {
		return calories;
	}

	public void setCalories(float calories) {
		this.calories = calories;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public long getDurations() {
		return durations;
	}

	public void setDurations(long durations) {
		this.durations = durations;
	}

	public String getIntensity() {
		return intensity;
	}

	public void setIntensity(String intensity) {
		this.intensity = intensity;
	}

}
