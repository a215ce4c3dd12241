/*
 * Holds the fence repository, which DeviceModel.fetchDeviceDetails uses directly. It also holds
 * fencesUpdater, which files a device's fence list onto the matching devices in DeviceModel's
 * list. init must run before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.repository2.FenceRepository;
import com.cyrero.smartings.data.proxy.FenceRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.Fence;

import java.util.List;

import rx.functions.Action1;

public class FencesModel extends BaseModel {
    private static FencesModel instance;
    FenceRepository repository;

    private FencesModel(Context context) {
        repository = new FenceRepositoryImpl(context);
    }

    public static FencesModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the FencesModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new FencesModel(context);
        }
    }

    /**
     * Id of the device whose fences have arrived; fetchDeviceDetails sets it as each device's list
     * arrives. fencesUpdater reads it, so it must be non-null when a list arrives.
     */
    String deviceId = null;
    /**
     * In fetchDeviceDetails this is called under a lock on this model, so deviceId cannot change
     * between being set and being read.
     */
    Action1<List<Fence>> fencesUpdater = new Action1<List<Fence>>() {
        @Override
        public void call(List<Fence> list) {
            updateFences(list);

        }

        public void updateFences(List<Fence> list) {

            // A null list changes nothing, but an empty list still replaces the matching devices'
            // fences with an empty list.
            if (!(list == null)) {
                for (Fence fence : list) {
                    fence.setDevice_id(deviceId);
                }

                for (Device device : DeviceModel.getInstance().getAllDevices()) {
                    if (deviceId.equalsIgnoreCase(device.getDevice_id())) {
                        // The same list instance is shared by every device whose id matches,
                        // ignoring case.
                        device.setFenceList(list);
                    }
                }
            }
        }
    };
}
