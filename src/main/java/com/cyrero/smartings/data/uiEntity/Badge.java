/*
 * Plain holder of one device's badge with no @SerializedName annotations. Any JSON mapping or
 * name-based copy therefore uses these field names as written, and renaming a field breaks the
 * match. The accessors only read and write the fields.
 */
package com.cyrero.smartings.data.uiEntity;

/**
 * An achievement badge of one device; the same fields as BadgeEntity.
 */
public class Badge extends BaseUiEntity {

	private String device_id;
	private int badgeId;
	/**
	 * Both timestamps are longs stored as given; nothing here keeps createdTimestamp before
	 * updatedTimestamp.
	 */
	private long createdTimestamp;
	private long updatedTimestamp;
	/**
	 * badgeStatus and trackerValue are raw ints with no range check.
	 */
	private int badgeStatus;
	private int trackerValue;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public int getBadgeId() {
		return badgeId;
	}

	public void setBadgeId(int badgeId) {
		this.badgeId = badgeId;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public long getUpdatedTimestamp() {
		return updatedTimestamp;
	}

	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

	public int getBadgeStatus() {
		return badgeStatus;
	}

	public void setBadgeStatus(int badgeStatus) {
		this.badgeStatus = badgeStatus;
	}

	public int getTrackerValue() {
		return trackerValue;
	}

	public void setTrackerValue(int trackerValue) {
		this.trackerValue = trackerValue;
	}
}
