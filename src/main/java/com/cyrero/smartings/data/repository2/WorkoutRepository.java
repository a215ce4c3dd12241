package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

/**
 * Workout repository; fetchWorkout adds a single-item query to the base operations.
 */
public interface WorkoutRepository extends BaseRepository<WorkoutEntity> {
    rx.Observable<WorkoutInfo> fetchWorkout(WorkoutEntity entity);
}
