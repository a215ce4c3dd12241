package com.cyrero.smartings.data.uiEntity;

/**
 * Base of the ui objects. It holds the error fields of the reply they were copied from, under the
 * same names as in BaseEntity, so ApiHelper.copyMatchingFields carries them over.
 */
public class BaseUiEntity {

	private int error_id;

	private String error_msg;

	private String error_field;

	public int getError_id() {
		return error_id;
	}

	public void setError_id(int error_id) {
		this.error_id = error_id;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public String getError_field() {
		return error_field;
	}

	public void setError_field(String error_field) {
		this.error_field = error_field;
	}
}
