/*
 * Holds the filtered action list for one device. getEntityId keys it by device_id, and it tells
 * its BaseEntity callers to store it under the file name "TodayInfoEntity" and to use the
 * single-item path "data/{$1}/filtrate".
 */
package com.cyrero.smartings.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TodayInfoEntity extends BaseEntity {

    @SerializedName("device_id")
    private String device_id;
    /** 过滤后的行动数组 **/
    @SerializedName("filtrate")
    private List<TodayActionTypeEntity> filtrate;

    public List<TodayActionTypeEntity> getFiltrate() {
        return filtrate;
    }

    public void setFiltrate(List<TodayActionTypeEntity> filtrate) {
        this.filtrate = filtrate;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    @Override
    public String getEntityId() {
        return device_id;
    }

    @Override
    public String getEntityDefaultFileName() {
        return TodayInfoEntity.class.getSimpleName();
    }

    /**
     * Returns null, so this entity offers no list path, only the single-item one below.
     */
    @Override
    public String GetListTURL() {
        return null;
    }

    @Override
    public String GetTURL() {
        return "data/{$1}/filtrate";
    }
}
