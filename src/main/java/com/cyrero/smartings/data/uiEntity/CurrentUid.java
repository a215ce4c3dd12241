package com.cyrero.smartings.data.uiEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user (uid and token) and the uids of every account signed in on this phone.
 */
public class CurrentUid extends BaseUiEntity {

	private String uid;
	private String token;
	private List<String> uid_list;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Never null: a missing list is replaced by an empty one kept here, so additions persist.
	 */
	public List<String> getUid_list() {
		if (uid_list == null) {
			uid_list = new ArrayList<>();
		}
		return uid_list;
	}

	public void setUid_list(List<String> uid_list) {
		this.uid_list = uid_list;
	}
}
