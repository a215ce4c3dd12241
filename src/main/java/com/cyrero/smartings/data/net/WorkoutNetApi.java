/*
 * Extends the generic WorkoutEntity operations with getWorkoutinfo, which returns an Observable of
 * WorkoutInfo for a given entity.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

public interface WorkoutNetApi extends BaseEntityNetApi<WorkoutEntity> {
    rx.Observable<WorkoutInfo> getWorkoutinfo(WorkoutEntity workoutEntity);
}
