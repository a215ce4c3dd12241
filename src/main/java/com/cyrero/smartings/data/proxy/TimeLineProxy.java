package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.repository2.TimeLineRepository;
import com.cyrero.smartings.data.store.TimeLineStore;
import com.cyrero.smartings.data.uiEntity.TimeLine;

import rx.a_2;
import rx.schedulers.Schedulers;

public class TimeLineProxy extends BaseRepositoryImpl<TimeLineEntity> implements TimeLineRepository {

    public TimeLineProxy(Context context) {
        super(context);

    }

    @Override
    public a_2<TimeLine> fetchTimeLine(TimeLineEntity t) {
        // dataStoreFactory must return a TimeLineStore for this entity, or the cast throws
        // ClassCastException.
        final  TimeLineStore timeLineStore= (TimeLineStore) dataStoreFactory.create(t);
        // Same chain as WorkoutProxy: the store's result goes through .b(Schedulers.io()) before
        // it is returned.
        return timeLineStore.getTimeLine(t).b(Schedulers.io());
    }
}
