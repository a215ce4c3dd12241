package com.cyrero.smartings.data.uiEntity;

/**
 * An agenda item of one watch.
 */
public class Agenda extends BaseUiEntity {

	private String device_id;

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
