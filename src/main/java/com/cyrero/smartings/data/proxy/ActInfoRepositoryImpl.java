/*
 * Fetches ActInfo from the remote store chosen for the entity and subscribes on Schedulers.io(),
 * so the request leaves the caller's thread. There is no offline fallback, unlike the inherited
 * fetchItem.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.repository2.ActInfoRepository;
import com.cyrero.smartings.data.store.ActInfoStore;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import rx.schedulers.Schedulers;

public class ActInfoRepositoryImpl extends BaseRepositoryImpl<ActInfoEntity> implements ActInfoRepository {

    public ActInfoRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<ActInfo> getActInfo(ActInfoEntity entity) {
        ActInfoStore actInfoDataStore = (ActInfoStore) dataStoreFactory.createRemoteDataStore(entity);
        return actInfoDataStore.getActInfo(entity)
                .subscribeOn(Schedulers.io());
    }
}
