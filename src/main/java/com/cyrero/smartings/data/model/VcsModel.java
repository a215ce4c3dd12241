/*
 * Singleton that sends and manages Vcs records through VcsProxy. Each method copies a Vcs into a
 * VcsEntity with ApiHelper.copyMatchingFields. The call runs on the io scheduler and the result is
 * delivered on the main thread. uploadVcs and deleteVcs use the entity's sid as the key, taken
 * after the copy. init must run before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.VcsProxy;
import com.cyrero.smartings.data.repository2.VcsRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Vcs;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VcsModel extends BaseModel {
    private static VcsModel instance;
    VcsRepository repository;


    public static VcsModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the VcsModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the proxy.
        if (instance == null)
            instance = new VcsModel(context);
    }

    private VcsModel(Context context) {
        repository = new VcsProxy(context);
    }

    /**
     * Calls sendVcode with no sid key, unlike uploadVcs. vcs is not null-checked
     * here.
     */
    public void sendVcode(Vcs vcs, DefaultSubscriber<Vcs> subscriber) {
        VcsEntity entity = new VcsEntity();
        // Only fields whose names match between Vcs and VcsEntity are carried into the request.
        ApiHelper.copyMatchingFields(vcs, entity);
        repository.sendVcode(entity, VcsEntity.class)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(subscriber);
    }

    public void uploadVcs(Vcs vcs, final DefaultSubscriber<NetStatus> subscriber) {
        // A null vcs returns without notifying the subscriber.
        if (vcs == null) return;
        VcsEntity entity = new VcsEntity();
        ApiHelper.copyMatchingFields(vcs, entity);
        // The sid key is read after the copy, so it is whatever sid the caller's Vcs held.
        repository.addItem(entity, VcsEntity.class, entity.getSid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void deleteVcs(Vcs vcs, DefaultSubscriber<NetStatus> subscriber) {
        // A null vcs returns without notifying the subscriber.
        if (vcs == null) return;
        VcsEntity entity = new VcsEntity();
        ApiHelper.copyMatchingFields(vcs, entity);
        // Deletes by the copied sid, with the whole entity passed along as well.
        repository.deleteItem(entity, entity.getSid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
