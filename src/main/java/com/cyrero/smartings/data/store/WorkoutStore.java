/*
 * Extends the WorkoutEntity DataStore with one lookup that emits the UI-level WorkoutInfo as an
 * Observable.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

import rx.Observable;

public interface WorkoutStore extends DataStore<WorkoutEntity> {
    Observable<WorkoutInfo> getWorkout(WorkoutEntity workoutEntity);
}
