/*
 * Reads the CurrentUid through the factory's default store for the given entity. No scheduler is
 * added, so the read runs on whatever thread subscribes. Other operations are inherited.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.repository2.CurrentUidRepository;
import com.cyrero.smartings.data.store.CurrentUidStore;
import com.cyrero.smartings.data.uiEntity.CurrentUid;

public class CurrentUidRepositoryImpl extends BaseRepositoryImpl<CurrentUidEntity> implements CurrentUidRepository {

    public CurrentUidRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<CurrentUid> getCurrentUid(CurrentUidEntity entity) {
        CurrentUidStore dataStore = (CurrentUidStore) dataStoreFactory.createDataStore(entity);
        return dataStore.getCurrentUid(entity);
    }
}
