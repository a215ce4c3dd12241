/*
 * Saves and loads the daily goal of a device through its repository, doing the request on an io
 * thread and delivering the result to the given subscriber on the main thread. init must run
 * before getInstance. Both methods return without subscribing when given null, so the subscriber
 * then never hears back.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository2.DailyGoalInfoRepository;
import com.cyrero.smartings.data.proxy.DailyGoalInfoRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DailyGoalInfoModel extends BaseModel {
    private static DailyGoalInfoModel instance;
    DailyGoalInfoRepository repository;

    public static DailyGoalInfoModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the ActInfoModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DailyGoalInfoModel(context);
        }
    }

    private DailyGoalInfoModel(Context context) {
        repository = new DailyGoalInfoRepositoryImpl(context);
    }

    public void saveDailyGoal(DailyGoalInfo info, DefaultSubscriber<DailyGoalInfo> subscriber) {
        if (info == null) {
            return;
        }

        DailyGoalInfoEntity entity = new DailyGoalInfoEntity();
        ApiHelper.copyMatchingFields(info, entity);
        // Set after the field copy, so the currently selected device's id always replaces any
        // device id the goal carried.
        entity.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        repository.saveDailyGoalInfo(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Only the device id is filled into the query entity, so it is the sole input to the fetch.
     */
    public void loadDailyGoal(String deviceId, DefaultSubscriber<DailyGoalInfo> subscriber) {
        if (deviceId == null) {
            return;
        }
        DailyGoalInfoEntity entity = new DailyGoalInfoEntity();
        entity.setDevice_id(deviceId);
        repository.fetchItem(entity, DailyGoalInfoEntity.class, DailyGoalInfo.class, entity.getEntityId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
