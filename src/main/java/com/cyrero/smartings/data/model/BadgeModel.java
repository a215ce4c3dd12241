/*
 * Singleton that fetches and saves badges for a device id chosen by the caller, not the selected
 * device. Each method builds a BadgeEntity carrying that id and also passes the id as the
 * repository key. The call runs on the io scheduler and the result is delivered on the main
 * thread. init must run before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.entity.tmp.BadgeListEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.BadgeRepositoryImpl;
import com.cyrero.smartings.data.repository2.BadgeRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Badge;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BadgeModel extends BaseModel {
    private static BadgeModel instance;
    BadgeRepository repository;

    public static BadgeModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the BadgeModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the repository.
        if (instance == null)
            instance = new BadgeModel(context);
    }

    private BadgeModel(Context context) {
        repository = new BadgeRepositoryImpl(context);
    }

    public void fetchBadges(String deviceId, DefaultSubscriber<List<Badge>> subscriber) {
        BadgeEntity entity = new BadgeEntity();
        entity.setDevice_id(deviceId);
        // BadgeListEntity and Badge are passed as the response and item types, and the subscriber
        // receives a List of Badge. There is no null check on deviceId.
        repository.fetchList(entity, BadgeListEntity.class,Badge.class, deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void saveBadge(Badge badge, String deviceId, DefaultSubscriber<NetStatus> subscriber) {
        // A null badge returns without notifying the subscriber.
        if (badge == null) return;
        BadgeEntity entity = new BadgeEntity();
        ApiHelper.copyMatchingFields(badge, entity);
        // Set after the copy, so the deviceId argument overrides any device id copied from badge.
        entity.setDevice_id(deviceId);
        repository.updateItem(entity, BadgeEntity.class,deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
