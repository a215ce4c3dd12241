/*
 * Singleton whose one action deletes a TodayInfo record for DeviceModel's selected device through
 * TodayInfoProxy. The record is copied into an entity and stamped with the selected device id. The
 * delete runs on the io scheduler and the result is delivered on the main thread. init must run
 * before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.TodayInfoProxy;
import com.cyrero.smartings.data.repository2.TodayInfoRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.TodayInfo;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TodayInfoModel extends BaseModel {

    private static TodayInfoModel instance;
    TodayInfoRepository repository;

    public static TodayInfoModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the ActInfoModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the proxy.
        if (instance == null)
            instance = new TodayInfoModel(context);
    }

    private TodayInfoModel(Context context) {
        repository = new TodayInfoProxy(context);
    }

    public void deleteTodayInfo(final TodayInfo todayInfo, DefaultSubscriber<NetStatus> subscriber) {
        if (todayInfo == null ) return;
        TodayInfoEntity entity = new TodayInfoEntity();
        ApiHelper.copyMatchingFields(todayInfo, entity);
        // Set after the copy, so the selected device id overrides any device id carried by
        // todayInfo; the caller's object itself is not changed.
        entity.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        // The same entity is passed both as the item and as the request body, and the selected
        // device is read a second time for the key.
        repository.deleteItemWithBody(entity, TodayInfoEntity.class, entity, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(subscriber);
    }

}
