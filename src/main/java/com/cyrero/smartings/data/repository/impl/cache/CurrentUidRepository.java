/*
 * Cache-only store for the current uid record: getCurrentUid passes the request entity and both
 * class types to the inherited fetchItem.
 */
package com.cyrero.smartings.data.repository.impl.cache;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.repository.CacheOnlyRepository;
import com.cyrero.smartings.data.store.CurrentUidStore;
import com.cyrero.smartings.data.uiEntity.CurrentUid;

import rx.Observable;

public class CurrentUidRepository extends CacheOnlyRepository<CurrentUidEntity> implements CurrentUidStore {

    public CurrentUidRepository(DataSource<CurrentUidEntity> cache) {
        super(cache);
    }

    @Override
    public Observable<CurrentUid> getCurrentUid(CurrentUidEntity data) {
        // The entity class and the CurrentUid class go to fetchItem along with the request entity.
        return fetchItem(data, CurrentUidEntity.class, CurrentUid.class);
    }
}
