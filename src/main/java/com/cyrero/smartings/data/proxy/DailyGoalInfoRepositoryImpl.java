/*
 * Saves a daily goal through the remote store on Schedulers.io() and emits the DailyGoalInfo that
 * the store returns. The repository keeps its own Context copy, which the code here does not read.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.repository2.DailyGoalInfoRepository;
import com.cyrero.smartings.data.store.DailyGoalStore;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

import rx.schedulers.Schedulers;

public class DailyGoalInfoRepositoryImpl extends BaseRepositoryImpl<DailyGoalInfoEntity> implements DailyGoalInfoRepository {
    private Context context;

    public DailyGoalInfoRepositoryImpl(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public rx.Observable<DailyGoalInfo> saveDailyGoalInfo(DailyGoalInfoEntity entity) {
        DailyGoalStore dataStore = (DailyGoalStore) dataStoreFactory.createRemoteDataStore(entity);
        return dataStore.saveDailyGoal(entity).subscribeOn(Schedulers.io());
    }
}
