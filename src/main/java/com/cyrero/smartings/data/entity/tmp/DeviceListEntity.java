/*
 * With no SerializedName, the key is the field name devices; getListT returns that list directly,
 * null when absent.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;

import java.util.List;

/**
 * List of devices
 */
public class DeviceListEntity implements BaseListEntity<DeviceEntity> {

    private List<DeviceEntity> devices;

    @Override
    public List<DeviceEntity> getListT() {
        return devices;
    }
}
