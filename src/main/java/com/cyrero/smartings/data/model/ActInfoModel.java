/*
 * Singleton front for ActInfoRepository, tied to whatever device DeviceModel currently has
 * selected. Both methods copy an ActInfo into an ActInfoEntity with ApiHelper.copyMatchingFields.
 * The repository call then runs on the io scheduler, and the result is delivered on the main
 * thread. init must run before getInstance, and DeviceModel must already be initialised.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.ActInfoRepositoryImpl;
import com.cyrero.smartings.data.repository2.ActInfoRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActInfoModel extends BaseModel {
    private static ActInfoModel instance;
    ActInfoRepository repository;

    public static ActInfoModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the ActInfoModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the repository.
        if (instance == null)
            instance = new ActInfoModel(context);
    }

    private ActInfoModel(Context context) {
        repository = new ActInfoRepositoryImpl(context);
    }


    /**
     * Unlike queryActInfo, this does not set actInfo's device id. The selected device id is used
     * only as the upload key.
     */
    public void uploadActInfo(ActInfo actInfo, DefaultSubscriber<NetStatus> subscriber) {
        if (actInfo == null) return;
        ActInfoEntity entity = new ActInfoEntity();
        ApiHelper.copyMatchingFields(actInfo, entity);
        // The selected device is read while the call is being built, so a null selected device
        // throws on the caller's thread before anything is sent.
        repository.addItem(entity, ActInfoEntity.class, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void queryActInfo(ActInfo actInfo, DefaultSubscriber<ActInfo> subscriber) {
        if (actInfo == null) return;
        // This changes the caller's ActInfo as a side effect. It is set before the copy so that
        // the entity carries the selected device id.
        actInfo.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        ActInfoEntity entity = new ActInfoEntity();
        ApiHelper.copyMatchingFields(actInfo, entity);
        repository.getActInfo(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
