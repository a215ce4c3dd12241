package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.repository2.WorkoutRepository;
import com.cyrero.smartings.data.store.WorkoutStore;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

import rx.Observable;
import rx.schedulers.Schedulers;

public class WorkoutProxy extends BaseRepositoryImpl<WorkoutEntity> implements WorkoutRepository {

    public WorkoutProxy(Context context) {
        super(context);

    }

    @Override
    public Observable<WorkoutInfo> fetchWorkout(WorkoutEntity t) {
        // the factory must return a WorkoutStore for this entity, or the cast throws
        // ClassCastException.
        final  WorkoutStore workoutStore= (WorkoutStore) dataStoreFactory.createDataStore(t);
        // Same chain as TimeLineProxy: the store's result goes through .subscribeOn(Schedulers.io()) before
        // it is returned.
        return workoutStore.getWorkout(t).subscribeOn(Schedulers.io());
    }
}
