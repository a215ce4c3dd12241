package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.repository2.VcsRepository;
import com.cyrero.smartings.data.store.VcsStore;
import com.cyrero.smartings.data.uiEntity.Vcs;

import rx.Observable;

public class VcsProxy extends BaseRepositoryImpl<VcsEntity> implements VcsRepository {

    public VcsProxy(Context context) {
        super(context);

    }

    @Override
    public Observable<Vcs> sendVcode(VcsEntity t,Class<?> c,String... params) {
        // The cast throws ClassCastException unless the factory gives a VcsStore for this
        // entity.
        final  VcsStore vcsStore= (VcsStore) dataStoreFactory.createDataStore(t);
        // Unlike TimeLineProxy and WorkoutProxy, the store's result is returned without the
        // .subscribeOn(Schedulers.io()) call.
        return vcsStore.sendVcode(t,c,params);
    }
}
