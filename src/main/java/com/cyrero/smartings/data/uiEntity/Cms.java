/*
 * Holds one cms item, with fields named like the entity it mirrors so that name-based copying
 * fills it. The accessors only store and return. The nested notification, message and data objects
 * are shared by reference, not copied.
 */
package com.cyrero.smartings.data.uiEntity;

import com.cyrero.smartings.data.entity.CustomData;
import com.cyrero.smartings.data.entity.tmp.MessageEntity;
import com.cyrero.smartings.data.entity.tmp.NotificationEntity;

/**
 * A cms item (message or notification); the same fields as CmsEntity.
 */
public class Cms extends BaseUiEntity {

	private String uid;
	private NotificationEntity notification;
	private String to;
	/**
	 * to_ids is an array held by reference, and the getter returns that same array, so writing
	 * into it changes this item.
	 */
	private String[] to_ids;
	private MessageEntity message;
	private String msg_id;
	private long time;
	private CustomData data;
	/**
	 * cmsType is a raw int, and this class does not check it against which of notification and
	 * message is set.
	 */
	private int cmsType;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public NotificationEntity getNotification() {
		return notification;
	}

	public void setNotification(NotificationEntity notification) {
		this.notification = notification;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String[] getTo_ids() {
		return to_ids;
	}

	public void setTo_ids(String[] to_ids) {
		this.to_ids = to_ids;
	}

	public MessageEntity getMessage() {
		return message;
	}

	public void setMessage(MessageEntity message) {
		this.message = message;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public CustomData getData() {
		return data;
	}

	public void setData(CustomData data) {
		this.data = data;
	}

	public int getCmsType() {
		return cmsType;
	}

	public void setCmsType(int cmsType) {
		this.cmsType = cmsType;
	}
}
