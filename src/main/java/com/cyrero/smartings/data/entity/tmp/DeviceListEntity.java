package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;

import java.util.List;

/**
 * List of devices
 */
public class DeviceListEntity implements BaseListEntity<DeviceEntity> {

    private List<DeviceEntity> devices;

    public List<DeviceEntity> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceEntity> devices) {
        this.devices = devices;
    }

    @Override
    public List<DeviceEntity> getListT() {
        return devices;
    }
}
