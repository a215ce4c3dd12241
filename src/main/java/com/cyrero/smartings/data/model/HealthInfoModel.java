/*
 * Queries, deletes and uploads health records for the currently selected device through its
 * repository, on an io thread with delivery on the main thread. Each method returns without
 * notifying the subscriber when given null. The three methods set the device id in different ways,
 * so check each one before relying on it. init must run before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository2.HealthInfoRepository;
import com.cyrero.smartings.data.proxy.HealthInfoRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HealthInfoModel extends BaseModel {
    private static HealthInfoModel instance;
    HealthInfoRepository repository;

    public static HealthInfoModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the HealthInfoModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new HealthInfoModel(context);
        }
    }

    private HealthInfoModel(Context context) {
        repository = new HealthInfoRepositoryImpl(context);
    }

    public void queryHealthInfo(HealthInfo healthInfo, DefaultSubscriber<HealthInfo> subscriber) {
        if (healthInfo == null) {
            return;
        }
        // Writes the selected device id into the caller's object before the copy, so the query
        // carries it and the caller's object is changed too.
        healthInfo.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        HealthInfoEntity entity = new HealthInfoEntity();
        ApiHelper.copyMatchingFields(healthInfo, entity);

        repository.getHealthInfo(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    public void deleteHealthInfo(HealthInfo healthInfo, DefaultSubscriber<NetStatus> subscriber) {
        if (healthInfo == null) {
            return;
        }

        HealthInfoEntity entity = new HealthInfoEntity();
        ApiHelper.copyMatchingFields(healthInfo, entity);
        // Set on the entity after the copy, so the caller's object keeps its own id. The entity is
        // sent as the body and the selected device id as the key.
        entity.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        repository.deleteItemWithBody(entity, HealthInfoEntity.class, entity, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void uploadHealthInfo(HealthInfo healthInfo, DefaultSubscriber<NetStatus> subscriber) {
        if (healthInfo == null) {
            return;
        }
        HealthInfoEntity entity = new HealthInfoEntity();
        ApiHelper.copyMatchingFields(healthInfo, entity);
        // No device id is written into the entity here. Only the key uses the selected device, so
        // the body carries whatever id the caller set.
        repository.addItem(entity, HealthInfoEntity.class, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
