/*
 * Singleton that reads and writes SportDataTimeStamp records through SportDataTimeStampProxy.
 * fetchSportDataTimeStamp uses a device id supplied by the caller, while saveSportDataTimeStamp
 * uses DeviceModel's selected device. Both run the repository call on the io scheduler and deliver
 * the result on the main thread. init must run before getInstance, and saving also needs
 * DeviceModel initialised with a selected device.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.SportDataTimeStampProxy;
import com.cyrero.smartings.data.repository2.SportDataTimeStampRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.SportDataTimeStamp;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SportDataTimeStampModel extends BaseModel {
    private static SportDataTimeStampModel instance;
    SportDataTimeStampRepository repository;

    public static SportDataTimeStampModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the DeviceSettingsModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the proxy.
        if (instance == null)
            instance = new SportDataTimeStampModel(context);
    }

    private SportDataTimeStampModel(Context context) {
        repository = new SportDataTimeStampProxy(context);
    }

    public void fetchSportDataTimeStamp(String device_id, DefaultSubscriber<SportDataTimeStamp> subscriber) {
        // A null device id returns without notifying the subscriber.
        if (device_id == null) return;
        SportDataTimeStampEntity entity = new SportDataTimeStampEntity();
        entity.setDevice_id(device_id);
        // The key is the entity's getEntityId(), read after the device id is set, so any id
        // derived from the device id already sees it.
        repository.fetchItem(entity, SportDataTimeStampEntity.class,SportDataTimeStamp.class, entity.getEntityId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void saveSportDataTimeStamp(final SportDataTimeStamp tss, final DefaultSubscriber<NetStatus> subscriber) {
        if (tss == null) return;
        String device_id = DeviceModel.getInstance().getSelectedDevice().getDevice_id();
        // A null selected device id also returns silently, with no callback to the subscriber.
        if (device_id == null) return;
        SportDataTimeStampEntity entity = new SportDataTimeStampEntity();
        // The selected device id is used only as the update key; the entity's own fields come only
        // from tss.
        ApiHelper.copyMatchingFields(tss, entity);
        repository.updateItem(entity, SportDataTimeStampEntity.class, device_id)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<NetStatus>() {
                    @Override
                    public void call(NetStatus status) {
                        status.getError_id();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


}
