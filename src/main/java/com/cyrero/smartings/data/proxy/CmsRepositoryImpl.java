/*
 * Sends a Cms through the store the factory's default rule picks for a blank CmsEntity, so the
 * store choice does not depend on the fields of the entity being sent. No scheduler is added.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.repository2.CmsRepository;
import com.cyrero.smartings.data.store.CmsStore;
import com.cyrero.smartings.data.uiEntity.Cms;

public class CmsRepositoryImpl extends BaseRepositoryImpl<CmsEntity> implements CmsRepository {

    public CmsRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<Cms> sendCms(CmsEntity entity) {
        CmsStore dataStore = (CmsStore) dataStoreFactory.createDataStore(new CmsEntity());
        return dataStore.sendCms(entity);
    }
}
