/*
 * Keeps "WORKOUT" timeline rows in step with workout records: mergeWorkouts folds stored workout
 * durations into rows, and recordWorkout writes totals reported for one workout start time. Both
 * public methods run under the same lock, so the query, then decide, then insert or update
 * sequence on a row never interleaves between threads. A newly inserted row, or a row whose
 * duration or end time grows, leads to an ACHIEVEMENT_WORKOUT_ACTION broadcast carrying the
 * duration in seconds as a string.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations.WorkoutDuration;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records and merges workout timeline data.
 * <p>
 * All inserts and updates are serialized by a lock.
 * 
 */
public class WorkoutMerger {
  /**
   * Log tag built from the class's simple name.
   */
  private static final String logTag = "Workout/" + WorkoutMerger.class.getSimpleName();
  /**
   * Supplies the content resolver for every query and write, and sends the broadcasts.
   */
  private Context context;
  /**
   * Instance lock, so only calls on the same WorkoutMerger instance are serialized.
   */
  private Object lock = new Object();

  public WorkoutMerger(Context context) {
    super();
    this.context = context;
  }

  /**
   * Merge the workout durations from one day before start up to end into
   * workout timeline data.
   * 
   * @param start start time
   * @param end end time
   */
  public void mergeWorkouts(long start, long end) {
    synchronized (lock) {

      // One day in milliseconds (86,400,000), subtracted from start so workouts that began up to a
      // day earlier are also merged; start 90,000,000 queries from 3,600,000.
      int durationOffset = 24 * 60 * 60 * 1000;
      HashMap<Long, WorkoutDuration> durations = WorkoutDataOperations.selectWorkoutDurations(
          context.getContentResolver(), start - durationOffset, end);
      // With no durations in range nothing is written and no broadcast is sent.
      if (durations == null || durations.size() == 0) {
        Logger.debug(logTag, "MergeWorkout onSyncSportDataEnd null " + start + "," + end);
        return;
      }

      // Reset after each broadcast, so each entry sends at most one broadcast.
      boolean needNotify = false;
      for (Map.Entry<Long, WorkoutDuration> entry : durations.entrySet()) {

        long timestamp = 0;
        // The try sits inside the loop, so a failing entry is logged and the remaining entries are
        // still merged.
        try {
          timestamp = entry.getKey().longValue();
          WorkoutDuration workoutDuration = entry.getValue();
          // The workout's start time is both query bounds, looking up the row that shares this
          // start time.
          List<CloudTimelineData> cloudTimelineDatas = TimelineDataOperation.queryByStateAndTime(
              context.getContentResolver(), "WORKOUT", workoutDuration.startTime,
              workoutDuration.startTime);
          CloudTimelineData cloudTimelineData;
          if (cloudTimelineDatas != null && cloudTimelineDatas.size() > 0) {
            cloudTimelineData = cloudTimelineDatas.get(0);
            Logger.debug(logTag, "cloudTimelineData.getTime_end() =" + cloudTimelineData.getTimeEnd()
                + " workoutDuration.end=" + workoutDuration.endTime);
            // Only a longer end time changes the dirty flag, which takes the workout's complete
            // flag; it also clears the request id and triggers a broadcast.
            if (cloudTimelineData.getTimeEnd() < workoutDuration.endTime) {
              cloudTimelineData.setDirty(workoutDuration.complete);
              cloudTimelineData.setRequestId(null);
              needNotify = true;
            }

            // Start and end times are overwritten whether or not the row grew.
            cloudTimelineData.setStartTime(workoutDuration.startTime);
            cloudTimelineData.setTimeEnd(workoutDuration.endTime);

            // Duration is stored in seconds; 95,500 ms becomes 95 by truncation.
            int newDuration = (int) (workoutDuration.duration / 1000);
            cloudTimelineData.setXinfo3(workoutDuration.sportName);
            // Totals are recomputed only when the duration grows; otherwise, or when getWorkoutSum
            // returns null, the stored calories, steps and distance are kept.
            if (newDuration > cloudTimelineData.getDurations()) {
              cloudTimelineData.setDurations(newDuration);
              CloudSportDetail detail = SportDataInterface.getWorkoutSum(context.getContentResolver(),
                  workoutDuration.startTime, workoutDuration.endTime);
              if (detail != null) {
                cloudTimelineData.setCalories((int) detail.getCalories());
                cloudTimelineData.setSteps((int) (detail.getSteps()));
                cloudTimelineData.setDistance(((int) detail.getDistance()));
              }
            } else {
              Logger.debug(logTag, "Not need update data " + cloudTimelineData.toString() + " ;" + newDuration);
            }
            TimelineDataOperation.updateTimelineData(context.getContentResolver(), cloudTimelineData);
          } else {
            // No row at this start time yet, so a new one is built from the workout duration.
            cloudTimelineData = new CloudTimelineData();
            cloudTimelineData.setWatchType(workoutDuration.sportType);
            cloudTimelineData.setXinfo3(workoutDuration.sportName);
            cloudTimelineData.setUsrId(CloudRequest.getUserId());
            cloudTimelineData.setStartTime(workoutDuration.startTime);
            cloudTimelineData.setTimeEnd(workoutDuration.endTime);
            cloudTimelineData.setDurations((int) (workoutDuration.duration / 1000));
            cloudTimelineData.setState("WORKOUT");

            CloudSportDetail detail = SportDataInterface.getWorkoutSum(context.getContentResolver(),
                workoutDuration.startTime, workoutDuration.endTime);
            if (detail != null) {
              cloudTimelineData.setCalories((int) detail.getCalories());
              cloudTimelineData.setSteps((int) (detail.getSteps()));
              cloudTimelineData.setDistance(((int) detail.getDistance()));
              // The sport name falls back to the detail's sport type only when the workout has
              // none and the detail's watch type is above 1.
              if (workoutDuration.sportName == null && detail.getWatchType() > 1) {
                // no sport name on the workout, take it from the sport detail
                cloudTimelineData.setXinfo3(detail.getSportType());
              }
            }

            // The new row's dirty flag comes from the workout's complete flag.
            TimelineDataOperation.insertTimelineData(context.getContentResolver(), cloudTimelineData,
                workoutDuration.complete);
            needNotify = true;
          }

          // Set either by a longer end time on an existing row or by an insert; a row updated
          // without a longer end sends nothing.
          if (needNotify == true) {
            Intent workIntent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
            workIntent.putExtra("workout_duration", Integer.toString(cloudTimelineData.getDurations()));
            Logger.debug(logTag, "send workout broadcast! " + Integer.toString(cloudTimelineData.getDurations()));
            context.sendBroadcast(workIntent);
            needNotify = false;
          }

          Logger.debug(logTag, "MergeWorkout timestamp =" + timestamp + " duration=" + workoutDuration.duration
              + " " + cloudTimelineData.toString());

        } catch (Exception e) {
          Logger.error(logTag, "Workout Exception " + e.toString(), e);
        }
      }
    }
  }

  /**
   * Record a workout timeline data.
   * <p>
   * If data is not exist in database,insert one;else update.
   * 
   * @param timestamp start time of the workout.
   * @param duration sports duration in seconds.
   * @param step step count
   * @param calories calories
   * @param distance distance
   * @param speed speed, used to compute the duration when it is 0
   * @param synced whether the data is already synced
   */
  public void recordWorkout(long timestamp, int duration, int step, int calories, float distance, float speed,
      boolean synced) {
    // Query runs before the duration fallback, but inside the lock, so no other call on this
    // instance can add a row in between.
    synchronized (lock) {
      List<CloudTimelineData> cloudTimelineDatas = TimelineDataOperation.queryByStateAndTime(
          context.getContentResolver(), "WORKOUT", timestamp, timestamp);
      // A zero duration is derived as distance divided by speed, truncated; distance 1200 and
      // speed 4 give 300.
      if (duration == 0 && speed > 0) {
        duration = (int) (distance / speed);
      }
      // A duration that is still zero or negative, such as zero duration with zero speed, stores
      // nothing and sends no broadcast.
      if (duration <= 0) {
        return;
      }
      if (cloudTimelineDatas != null && cloudTimelineDatas.size() > 0) {
        CloudTimelineData cloudTimelineData = cloudTimelineDatas.get(0);
        // Totals are replaced only when the new duration is at least the stored one; a shorter
        // report leaves the row untouched.
        if (duration >= cloudTimelineData.getDurations()) {
          // Captured before the overwrite so the broadcast check below can compare against it.
          int oldDuration = cloudTimelineData.getDurations();
          cloudTimelineData.setDurations(duration);
          cloudTimelineData.setCalories(calories);
          cloudTimelineData.setSteps(step);
          cloudTimelineData.setDistance(((int) distance));

          // derive walking or running mode when xinfo3 is not set
          if (cloudTimelineData.getXinfo3() == null) {

            // The sport name is derived only when it is still unset, so an existing name is never
            // replaced.
            List<CloudWorkoutData> sensors = WorkoutDataOperations.queryWorkoutData(context.getContentResolver(),
                timestamp, timestamp);
            if (sensors.size() > 0) {
              // the data type of the last record tells walking or running
              CloudWorkoutData sensor = sensors.get(sensors.size() - 1);
              int last = sensor.getDataType();

              // Any other last data type leaves the sport name unset.
              if (last == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()) {
                cloudTimelineData.setXinfo3(ActivityType.RUN.name());
              } else if (last == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()) {
                cloudTimelineData.setXinfo3(ActivityType.WALK.name());
              }
            }
          }

          // Start and end times are not changed on this path, only the duration and totals.
          TimelineDataOperation.updateTimelineData(context.getContentResolver(), cloudTimelineData);
          // An equal duration still rewrites the totals but sends no broadcast.
          if (duration > oldDuration) {
            Intent intent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
            intent.putExtra("workout_duration", Integer.toString(cloudTimelineData.getDurations()));
            Logger.debug(logTag, "send workout broadcast! " + Integer.toString(cloudTimelineData.getDurations()));
            context.sendBroadcast(intent);
          }

        } else {
          Logger.debug(logTag, "Not need update " + cloudTimelineData.toString() + " ;" + duration);
        }

      } else {
        CloudTimelineData cloudTimelineData = new CloudTimelineData();
        cloudTimelineData.setUsrId(CloudRequest.getUserId());
        cloudTimelineData.setState("WORKOUT");
        cloudTimelineData.setStartTime(timestamp);
        // End time is the start plus the duration in milliseconds; 300 seconds puts it 300,000 ms
        // after the start.
        cloudTimelineData.setTimeEnd(timestamp + duration * 1000);
        cloudTimelineData.setDurations(duration);
        cloudTimelineData.setCalories(calories);
        cloudTimelineData.setSteps(step);
        cloudTimelineData.setDistance(((int) distance));

        // Unlike the update path, the sport name is derived here without first checking it,
        // because the new row has none.
        List<CloudWorkoutData> sensors = WorkoutDataOperations.queryWorkoutData(context.getContentResolver(),
            timestamp, timestamp);
        if (sensors.size() > 0) {
          // the data type of the last record tells walking or running
          CloudWorkoutData sensor = sensors.get(sensors.size() - 1);
          int last = sensor.getDataType();

          if (last == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()) {
            cloudTimelineData.setXinfo3(ActivityType.RUN.name());
          } else if (last == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()) {
            cloudTimelineData.setXinfo3(ActivityType.WALK.name());
          }
        }

        // The dirty flag is the inverse of synced, so data reported as already synced is inserted
        // as not dirty.
        TimelineDataOperation.insertTimelineData(context.getContentResolver(), cloudTimelineData, !synced);
        // Every inserted row sends a broadcast.
        Intent intent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
        intent.putExtra("workout_duration", Integer.toString(cloudTimelineData.getDurations()));
        Logger.debug(logTag, "send workout broadcast! " + Integer.toString(cloudTimelineData.getDurations()));
        context.sendBroadcast(intent);
      }
    }
  }

}
