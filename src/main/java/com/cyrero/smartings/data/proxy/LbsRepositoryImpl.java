package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.repository2.LbsRepository;
import com.cyrero.smartings.data.store.LbsStore;

public class LbsRepositoryImpl extends BaseRepositoryImpl<LbsEntity> implements LbsRepository {
    /**
     * Field initialisers run after super(context) returns, so dataStoreFactory is already set when this
     * store is created.
     */
    LbsStore lbsStore = (LbsStore) dataStoreFactory.createDataStore(new LbsEntity());

    public LbsRepositoryImpl(Context context) {
        super(context);
    }
}
