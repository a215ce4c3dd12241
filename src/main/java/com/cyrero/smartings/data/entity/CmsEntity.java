/*
 * Gson-mapped CMS record holding a value from the JSON "from" key, recipient fields, a nested
 * notification, message and custom data, a message id and a time. The extra cmsType field, which
 * has no @SerializedName, drives the URL templates: GetTURL and GetListTURL branch on it to pick a
 * message path, a notification path or the bare "cms" path.
 */
package com.cyrero.smartings.data.entity;

import com.cyrero.smartings.data.entity.tmp.MessageEntity;
import com.cyrero.smartings.data.entity.tmp.NotificationEntity;
import com.google.gson.annotations.SerializedName;

public class CmsEntity extends BaseEntity {

    /**
     * The JSON key is "from" but the field is uid; getEntityId returns it, so this value doubles
     * as the entity id.
     */
    @SerializedName("from")
    private String uid;


    @SerializedName("notification")
    private NotificationEntity notification;
    @SerializedName("to")
    private String to;
    @SerializedName("to_ids")
    private String[] to_ids;
    @SerializedName("message")
    private MessageEntity message;
    @SerializedName("msg_id")
    private String msg_id;
    @SerializedName("time")
    private long time;

    @SerializedName("data")
    private CustomData data;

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

    public MessageEntity getMessage() {
        return message;
    }

    public void setMessage(MessageEntity message) {
        this.message = message;
    }

    public CustomData getData() {
        return data;
    }

    public void setData(CustomData data) {
        this.data = data;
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

    /**
     * Defaults to 0, which selects the bare "cms" path, until setCmsType is called.
     */
    private int cmsType;// 0:every;1:message;2:notify

    public int getCmsType() {
        return cmsType;
    }

    public void setCmsType(int cmsType) {
        this.cmsType = cmsType;
    }


    @Override public String getEntityId() {
        return uid;
    }

    @Override public String getEntityDefaultFileName() {
        return CmsEntity.class.getSimpleName();
    }

    /**
     * Example: cmsType 1 gives "cms/{$1}/messages/{$2}", 2 gives the notifications path, and 0 or
     * any unlisted value such as 7 gives "cms".
     */
    @Override
    public String GetTURL() {
        if(cmsType == 0){
            return "cms";
        }else if(cmsType == 1){
            return "cms/{$1}/messages/{$2}";
        }else if(cmsType == 2){
            return "cms/{$1}/notifications/{$2}";
        }else{
            return "cms";
        }
    }

    /**
     * Same choice as GetTURL but without the trailing {$2} segment, e.g. 2 gives
     * "cms/{$1}/notifications".
     */
    @Override
    public String GetListTURL() {
        if(cmsType == 0){
            return "cms";
        }else if(cmsType == 1){
            return "cms/{$1}/messages";
        }else if(cmsType == 2){
            return "cms/{$1}/notifications";
        }else{
            return "cms";
        }
    }

}
