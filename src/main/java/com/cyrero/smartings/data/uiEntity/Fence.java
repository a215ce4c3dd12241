package com.cyrero.smartings.data.uiEntity;

/**
 * A geo fence of one watch.
 */
public class Fence extends BaseUiEntity {

	private String device_id;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
