/*
 * A lazily created singleton that turns a UI-level HealthSummaryInfo into a
 * HealthSummaryInfoEntity and stamps it with the id of the device selected in DeviceModel. It then
 * passes the entity to a HealthSummaryInfoRepositoryImpl. init(context) must run before
 * getInstance(), or getInstance() throws. Each operation subscribes the repository Observable on
 * Schedulers.io() and delivers results to the caller's DefaultSubscriber on the Android main
 * thread.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository2.HealthSummaryInfoRepository;
import com.cyrero.smartings.data.proxy.HealthSummaryInfoRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

import rx.schedulers.Schedulers;

public class HealthSummaryInfoModel extends BaseModel {
    private static HealthSummaryInfoModel instance;
    HealthSummaryInfoRepository repository;

    public static HealthSummaryInfoModel getInstance() {
        // getInstance() throws instead of creating the instance, because building the repository
        // needs a Context that only init can supply.
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the HealthInfoModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        // Only the first init call creates the instance, so later calls with another Context are
        // ignored and the first Context stays bound to the repository.
        if (instance == null) {
            instance = new HealthSummaryInfoModel(context);
        }
    }

    private HealthSummaryInfoModel(Context context) {
        repository = new HealthSummaryInfoRepositoryImpl(context);
    }

    /**
     * query health summary info.
     */
    public void queryHealthSummary(HealthSummaryInfo model, DefaultSubscriber<HealthSummaryInfo> observer) {
        // A null model returns without subscribing, so the observer receives none of onNext,
        // onError or onCompleted.
        if (model == null) {
            return;
        }
        // The device id is written onto the caller's model before the copy so that
        // copyMatchingFields can carry it into the entity. The model therefore keeps the id after
        // the call.
        model.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        HealthSummaryInfoEntity entity = new HealthSummaryInfoEntity();
        ApiHelper.copyMatchingFields(model, entity);
        repository.getHealthSummaryInfo(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * delete health summary info.
     */
    public void deleteHealthSummary(HealthSummaryInfo model, DefaultSubscriber<NetStatus> observer) {
        if (model == null) {
            return;
        }
        HealthSummaryInfoEntity entity = new HealthSummaryInfoEntity();
        ApiHelper.copyMatchingFields(model, entity);
        // The id is set on the entity after the copy, so it overrides any device_id copied from
        // the model. Here the caller's model is left unchanged, unlike in queryHealthSummary.
        entity.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        // The same entity is passed both as the request entity and as the body instance, with
        // HealthSummaryInfoEntity.class as the body type. The selected device id is the only path
        // segment.
        repository.deleteItemWithBody(entity, HealthSummaryInfoEntity.class, entity, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * upload health summary info.
     */
    public void uploadHealthSummary(HealthSummaryInfo model, DefaultSubscriber<NetStatus> observer) {
        HealthSummaryInfoEntity entity = new HealthSummaryInfoEntity();
        ApiHelper.copyMatchingFields(model, entity);
        entity.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        // The entity's own device_id, set just above, becomes the only path segment, and the class
        // argument tells the store what type is being added.
        repository.addItem(entity, HealthSummaryInfoEntity.class, entity.getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
