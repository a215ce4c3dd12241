/*
 * Fetches HealthInfo from the remote store only, with no offline fallback. It subscribes on
 * Schedulers.io() so the request runs off the caller's thread.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.repository2.HealthInfoRepository;
import com.cyrero.smartings.data.store.HealthInfoStore;
import com.cyrero.smartings.data.uiEntity.HealthInfo;

import rx.schedulers.Schedulers;

public class HealthInfoRepositoryImpl extends BaseRepositoryImpl<HealthInfoEntity> implements HealthInfoRepository {

    public HealthInfoRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<HealthInfo> getHealthInfo(HealthInfoEntity entity) {
        HealthInfoStore healthInfoDataStore = (HealthInfoStore) dataStoreFactory.createRemoteDataStore(entity);
        return healthInfoDataStore.getHealthInfo(entity).subscribeOn(Schedulers.io());
    }
}
