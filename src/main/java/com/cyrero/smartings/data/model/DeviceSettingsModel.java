/*
 * Loads, reads back and saves per-device settings, and attaches fetched settings to the matching
 * devices in DeviceModel's list. Requests run on an io thread and deliver on the main thread.
 * DeviceModel's refresh chains share settingsUpdater, so a settings fetch through either class
 * updates the listed devices the same way. init must run before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.entity.TimeZoneEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.impl.DeviceSettingsApiImpl;
import com.cyrero.smartings.data.repository2.DeviceSettingsRepository;
import com.cyrero.smartings.data.proxy.DeviceSettingsRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceSettingsModel extends BaseModel {
    private static DeviceSettingsModel instance;
    DeviceSettingsRepository repository;
    /**
     * Kept only for loadTimeZones, which builds its API client on each call instead of going
     * through the repository.
     */
    private Context appContext;

    private DeviceSettingsModel(Context context) {
        appContext = context;
        repository = new DeviceSettingsRepositoryImpl(context);
    }

    public static DeviceSettingsModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the DeviceSettingsModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DeviceSettingsModel(context);
        }
    }

    /**
     * A null id returns without notifying the subscriber; otherwise settingsUpdater runs on the io
     * thread before delivery.
     */
    public void loadDeviceSettings(String deviceId, DefaultSubscriber<DeviceSettings> subscriber) {
        if (deviceId == null) {
            return;
        }
        DeviceSettingsEntity entity = new DeviceSettingsEntity();
        entity.setDevice_id(deviceId);
        repository.fetchItem(entity, DeviceSettingsEntity.class, DeviceSettings.class, entity.getDevice_id())
                .subscribeOn(Schedulers.io())
                .doOnNext(settingsUpdater)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Has no null check and no settingsUpdater step, so this read does not update the listed
     * devices.
     */
    public void loadCachedDeviceSettings(String deviceId, DefaultSubscriber<DeviceSettings> subscriber) {

        repository.getDeviceSettings(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void saveDeviceSettings(DeviceSettings deviceSettings, DefaultSubscriber<NetStatus> subscriber) {
        if (deviceSettings == null) {
            return;
        }
        DeviceSettingsEntity entity = new DeviceSettingsEntity();
        ApiHelper.copyMatchingFields(deviceSettings, entity);

        // Keyed by the settings' own device id, not by the selected device.
        repository.addItem(entity, DeviceSettingsEntity.class, deviceSettings.getDevice_id())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<NetStatus>() {
                    @Override
                    public void call(final NetStatus payload) {
                        // Only a zero error_id applies the change. The caller's own settings
                        // object is then set on every listed device whose id matches, ignoring
                        // case.
                        if (payload.getError_id() == 0) {
                            for (Device device : DeviceModel.getInstance().getAllDevices()) {
                                if (deviceSettings.getDevice_id().equalsIgnoreCase(device.getDevice_id())) {
                                    device.setDeviceSettings(deviceSettings);
                                }
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void loadTimeZones(final DefaultSubscriber<List<TimeZoneEntity>> subscriber){
        final EntityJsonMapper<DeviceSettingsEntity> mapper=new EntityJsonMapper<DeviceSettingsEntity>();

        // A new API client is created on each call, using the stored context.
        new DeviceSettingsApiImpl(appContext, mapper).getTimeZone()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    Action1<DeviceSettings> settingsUpdater = new Action1<DeviceSettings>() {
        @Override
        public void call(DeviceSettings deviceSettings) {
            updateDeviceSettings(deviceSettings);
        }

        public void updateDeviceSettings(DeviceSettings deviceSettings) {
            // Ignores null and any result with a non-zero error_id, so a failed fetch never clears
            // a device's settings. It runs on whichever thread emits, which is the io thread in
            // this class's and DeviceModel's chains.
            if (!(deviceSettings == null) && deviceSettings.getError_id() == 0) {
                for (Device device : DeviceModel.getInstance().getAllDevices()) {
                    if (deviceSettings.getDevice_id().equalsIgnoreCase(device.getDevice_id())) {
                        device.setDeviceSettings(deviceSettings);
                    }
                }
            }
        }
    };
}
