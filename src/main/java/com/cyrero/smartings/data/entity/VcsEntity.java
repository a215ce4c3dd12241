package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A verification code request: the code goes to 'to' (a phone with + or an e-mail address);
 * the reply carries the session id (sid) that the code is checked against.
 */
public class VcsEntity extends BaseEntity {

    @SerializedName("sid")
    private String sid;
    @SerializedName("vcode")
    private String vcode;
    @SerializedName("to")
    private String to;
    @SerializedName("from")
    private String from;
    @SerializedName("language")
    private String language;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getVcode() {
        return vcode;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getEntityId() {
        return sid;
    }

    @Override
    public String getEntityDefaultFileName() {
        return VcsEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return "vcs/{$1}";
    }

    @Override
    public String GetTURL() {
        return "vcs/{$1}";
    }
}
