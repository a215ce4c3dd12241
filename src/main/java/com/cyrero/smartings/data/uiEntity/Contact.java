package com.cyrero.smartings.data.uiEntity;

/**
 * A contact of one watch; uid is the contact's account.
 */
public class Contact extends BaseUiEntity {

	private String uid;
	private String device_id;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
}
