package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.repository2.HealthSummaryInfoRepository;
import com.cyrero.smartings.data.store.HealthSummaryInfoStore;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

import rx.schedulers.Schedulers;

public class HealthSummaryInfoRepositoryImpl extends BaseRepositoryImpl<HealthSummaryInfoEntity> implements HealthSummaryInfoRepository {

    public HealthSummaryInfoRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<HealthSummaryInfo> getHealthSummaryInfo(HealthSummaryInfoEntity entity) {
        // The store is chosen from the entity by the factory's default rule, independent of
        // network state. HealthSummaryInfoModel queries through here.
        HealthSummaryInfoStore healthSummaryDataStore = (HealthSummaryInfoStore) dataStoreFactory.createDataStore(entity);
        return healthSummaryDataStore.getHealthSummaryInfo(entity).subscribeOn(Schedulers.io());
    }
}
