package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.repository2.TimeLineRepository;
import com.cyrero.smartings.data.store.TimeLineStore;
import com.cyrero.smartings.data.uiEntity.TimeLine;

import rx.Observable;
import rx.schedulers.Schedulers;

public class TimeLineProxy extends BaseRepositoryImpl<TimeLineEntity> implements TimeLineRepository {

    public TimeLineProxy(Context context) {
        super(context);

    }

    @Override
    public Observable<TimeLine> fetchTimeLine(TimeLineEntity t) {
        // the factory must return a TimeLineStore for this entity, or the cast throws
        // ClassCastException.
        final  TimeLineStore timeLineStore= (TimeLineStore) dataStoreFactory.createDataStore(t);
        // Same chain as WorkoutProxy: the store's result goes through .subscribeOn(Schedulers.io()) before
        // it is returned.
        return timeLineStore.getTimeLine(t).subscribeOn(Schedulers.io());
    }
}
