/*
 * Gson-mapped holder of a uid, a token and a list of uids, with a fixed entity id and no URL
 * templates.
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户类实体
 */
public class CurrentUidEntity extends BaseEntity {

    @SerializedName("uid")
    private String uid;
    @SerializedName("token")
    private String token;
    @SerializedName("uid_list")
    private List<String> uid_list;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public List<String> getUid_list() {
        // Creates and stores an empty list on first read, so callers never get null and items they
        // add stay in this entity.
        if(uid_list == null){uid_list = new ArrayList<>();}
        return uid_list;
    }

    public void setUid_list(List<String> uid_list) {
        this.uid_list = uid_list;
    }

    @Override public String getEntityId() {
        // A constant rather than the uid field, so every instance shares the id "uid".
        return "uid";
    }

    @Override public String getEntityDefaultFileName() {
        return CurrentUidEntity.class.getSimpleName();
    }

    @Override
    public String GetListTURL() {
        return null;
    }

    @Override
    public String GetTURL() {
        return null;
    }

}
