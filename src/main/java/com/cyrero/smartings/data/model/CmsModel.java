/*
 * Singleton that forwards Cms messages to CmsRepository. The message is copied into a CmsEntity,
 * sent on the io scheduler, and the reply is delivered on the main thread. init must run before
 * getInstance, which throws UnsupportedOperationException until then.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.proxy.CmsRepositoryImpl;
import com.cyrero.smartings.data.repository2.CmsRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Cms;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CmsModel extends BaseModel {
    private static CmsModel instance;
    /**
     * Package-private, so other models in this package can reach it directly.
     */
    CmsRepository repository;


    public static CmsModel getInstance() {
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the VcsModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the repository.
        if (instance == null)
            instance = new CmsModel(context);
    }

    private CmsModel(Context context) {
        repository = new CmsRepositoryImpl(context);
    }

    /**
     * A null cms returns without notifying the subscriber. Otherwise the copied entity goes
     * through sendCms, and the subscriber receives a Cms.
     */
    public void sendCms(Cms cms, DefaultSubscriber<Cms> subscriber) {
        if (cms == null) return;
        CmsEntity cmsEntity = new CmsEntity();
        // Only fields whose names match between Cms and CmsEntity are carried over.
        ApiHelper.copyMatchingFields(cms, cmsEntity);
        repository.sendCms(cmsEntity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
