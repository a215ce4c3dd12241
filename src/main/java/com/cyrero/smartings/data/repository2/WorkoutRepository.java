package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

/**
 * Workout repository; getWorkoutInfo adds a single-item query to the base operations.
 */
public interface WorkoutRepository extends BaseRepository<WorkoutEntity> {
    rx.a_2<WorkoutInfo> getWorkoutInfo(WorkoutEntity entity);
}
