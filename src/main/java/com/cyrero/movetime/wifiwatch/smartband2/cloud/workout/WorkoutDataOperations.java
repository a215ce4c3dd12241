/*
 * Reads and writes workout records through a content resolver, using each record's save time as
 * the key for range queries, dirty-flag bookkeeping and deletion. The insert helpers set the dirty
 * flag as told and skip records whose save time is below 1000. A caller can fetch dirty rows and
 * then clear their flag by matching save times. selectWorkoutDurations replays begin, suspend,
 * resume, lap and finish events in the order the query returns them, and builds one duration entry
 * per workout keyed by its start time. The sport type and name of the workout being replayed live
 * in two static fields.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.workout;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.WorkoutState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkoutDataOperations implements CloudContract.WorkoutColumns {

    /**
     * Sport type and name of the workout that selectWorkoutDurations is replaying. They are set on
     * each begin event and copied into every WorkoutDuration built until the next begin. Being
     * static, they are shared by all callers.
     */
    private static int currentSportType;
    private static String currentSportName;
    /**
     * query WorkoutData by data type and time range
     *
     * @param resolver
     * @param beginTime begin time
     * @param endTime end time
     * @param dataType data type
     * @return the WorkoutData list
     */
    public static synchronized List<CloudWorkoutData> queryWorkoutDataByType(ContentResolver resolver, long beginTime, long endTime, int dataType) {
        // A missing resolver yields null rather than an empty list.
        if (resolver == null) {
            return null;
        }

        Logger.d("WorkoutDataOprationInterface", "workout selectHealthInfo startTime:" + beginTime + ", endTime:" + endTime);
        // Both bounds are inclusive and rows come back oldest first; ?1 to ?3 bind to the three
        // arguments in order.
        return CloudWorkoutData.queryWorkoutData(
                resolver, "(save_time>=?1 AND save_time<=?2 AND data_type=?3)",
                new String[]{String.valueOf(beginTime), String.valueOf(endTime), String.valueOf(dataType)},
                "save_time ASC");
    }

    /**
     * query WorkoutData by time range
     *
     * @param resolver
     * @param beginTime begin time
     * @param endTime end time
     * @return the WorkoutData list
     */
    public static synchronized List<CloudWorkoutData> queryWorkoutData(ContentResolver resolver, long beginTime, long endTime) {
        if (resolver == null) {
            return null;
        }
        Logger.d("WorkoutDataOprationInterface", "workout selectHealthInfo startTime:" + beginTime + ", endTime:" + endTime);
        // Uses the same inclusive range as queryWorkoutDataByType, but across every data type.
        return CloudWorkoutData.queryWorkoutData(
                resolver, "(save_time>=?1 AND save_time<=?2)",
                new String[]{String.valueOf(beginTime), String.valueOf(endTime)},
                "save_time ASC");
    }

    /**
     * insert WorkoutData
     *
     * @param resolver
     * @param workoutData WorkoutData
     * @return WorkoutData id in database
     */
    public static long insertWorkoutData(ContentResolver resolver, CloudWorkoutData workoutData, boolean dirty) {
        // A 0 from this guard or the save-time guard below means insertion was not attempted.
        if (resolver == null || workoutData == null) {
            return 0;
        }

        // Records whose save time is under 1000 are rejected; queryDirtyWorkoutData applies the
        // same threshold in its filter.
        if (workoutData.getSaveTime() < 1000) {
            return 0;
        }

        workoutData.setDirty(dirty);
        CloudWorkoutData.insertWorkoutData(resolver, workoutData);
        // The id is read back from the record object after the insert call, so the result depends
        // on that call storing it there.
        long workoutDataId = workoutData.getId();

        Logger.d("WorkoutDataOprationInterface", "workout insert workout, save_time:" + workoutData.getSaveTime() + ", status:" + workoutData.getStatusEnum() + ", dirty:" + dirty + ", res:" + workoutDataId);

        return workoutDataId;
    }

    /**
     * Inserts each record and returns one entry per inserted record: its id, or -1 when the id
     * read back is not positive. Records with a save time under 1000 are skipped without an entry,
     * so the result can be shorter than the input and its indexes need not line up with it.
     * Returns null for a null resolver or list.
     */
    public static List<Long> insertWorkoutDataList(ContentResolver resolver, List<CloudWorkoutData> workoutDatas, boolean dirty) {
        if (resolver == null || workoutDatas == null) {
            return null;
        }
        List<Long> res = new ArrayList<>();
        for (CloudWorkoutData workoutData : workoutDatas) {
            if (workoutData.getSaveTime() < 1000) {
                continue;
            }
            workoutData.setDirty(dirty);
            // Each record gets the current time in milliseconds as its request id, so records
            // inserted within the same millisecond share one.
            workoutData.setRequestId(String.valueOf(System.currentTimeMillis()));
            CloudWorkoutData.insertWorkoutData(resolver, workoutData);
            if (workoutData.getId() > 0) {
                res.add(workoutData.getId());
            } else {
                res.add(-1L);
            }
        }

        return res;
    }

    /**
     * query dirty WorkoutData
     *
     * @param resolver
     * @param dirty true if dirty
     * @return WorkoutData list
     */
    public static List<CloudWorkoutData> queryDirtyWorkoutData(ContentResolver resolver, boolean dirty) {
        Logger.d("WorkoutDataOprationInterface", "workout selectDirtyWorkoutData");
        // Passing false returns null; clean rows come from queryUndirtyWorkoutData instead.
        if (resolver == null || !dirty) {
            return null;
        }
        // Matches dirty rows (bound as 1) with a save time strictly above 1000, newest first.
        return CloudWorkoutData.queryWorkoutData(
                resolver, "(dirty=? AND save_time>1000)",
                new String[]{String.valueOf(1)}, "save_time DESC ");
    }


    /**
     * bulk update WorkoutData
     *
     * @param resolver
     * @param workoutDatas WorkoutData list
     * @return changed rows
     */
    public static long markWorkoutDataNotDirty(ContentResolver resolver, List<CloudWorkoutData> workoutDatas) {
        if (resolver == null || workoutDatas == null || workoutDatas.isEmpty()) {
            return 0;
        }
        // Builds one (save_time=?) clause per record joined by OR, e.g. two records give
        // "(save_time=?) OR (save_time=?)" with their save times as arguments. Rows are matched by
        // save time alone, so every row sharing a listed save time is cleared, whatever its data
        // type.
        StringBuffer selection = new StringBuffer();
        String[] selectionArgs = new String[workoutDatas.size()];
        for (int i = 0; i < workoutDatas.size(); i++) {
            selection.append("(");
            selection.append("save_time");
            selection.append("=?)");
            if (i != workoutDatas.size() - 1) {
                selection.append(" OR ");
            }
            selectionArgs[i] = String.valueOf(workoutDatas.get(i).getSaveTime());
        }
        ContentValues values = new ContentValues();
        // Only the dirty column changes; the result is the row count reported by
        // updateWorkoutData.
        values.put("dirty", false);
        long res = CloudWorkoutData.updateWorkoutData(resolver, values, selection.toString(), selectionArgs);

        Logger.d("WorkoutDataOprationInterface", "workout bulkUpdateWorkoutDataToNotDirty res:" + res);
        return res;
    }

    /**
     * Returns rows already synced (dirty bound as 0) with a save time in [startTime, endTime).
     * Unlike the query methods above, the end is excluded and no sort order is passed. Returns
     * null for a null resolver.
     */
    public static List<CloudWorkoutData> queryUndirtyWorkoutData(ContentResolver resolver, long startTime, long endTime) {
        Logger.d("WorkoutDataOprationInterface", "workout selectUndirtyWorkoutDatas");
        if (resolver == null) {
            return null;
        }

        return CloudWorkoutData.queryWorkoutData(resolver,
                "(dirty=?1 AND save_time>=?2 AND save_time<?3)",
                new String[]{String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)}, null);
    }



    /**
     * Deletes every row with a save time in [startTime, endTime), end excluded. Returns false only
     * for a null resolver; true means the delete was issued, not that any row matched.
     */
    public static boolean clearWorkoutData(ContentResolver resolver, long startTime, long endTime) {
        Logger.i("WorkoutDataOprationInterface", "workout[DELETE] clearSportDetail [" + startTime + " => " + endTime + "]");
        if (resolver == null) {
            return false;
        }
        CloudWorkoutData.deleteWorkoutData(
                resolver,
                "(save_time>=?1 AND save_time<?2)",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        return true;
    }

    /**
     * One workout as rebuilt by selectWorkoutDurations: its begin time and last event time, its
     * active duration with pauses removed, its sport type and name, and whether a finish event
     * closed it.
     */
    public static class WorkoutDuration {
        public long startTime;
        public long endTime;
        public long duration;
        public int  sportType;
        public String sportName;
        public boolean complete;

        public WorkoutDuration(String sportName,
                               int sportType, long startTime, long endTime, long duration, boolean complete) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            this.sportType = sportType;
            this.sportName = sportName;
            this.complete = complete;
        }
    }

    /**
     * Replays all events with a save time in [startTime, endTime] and returns workouts keyed by
     * their begin time. Returns null when the resolver is null or nothing matched. Any of the four
     * begin types starts a new workout and resets the running totals, so a begin that arrives
     * before a finish drops the unfinished workout. Example: begin 1000, suspend 5000, resume
     * 7000, finish 12000 gives intervalTotal 2000 and duration 12000-1000-2000 = 9000, complete.
     */
    public static synchronized HashMap<Long, WorkoutDuration> selectWorkoutDurations(ContentResolver resolver, long startTime, long endTime) {
        long beginTimeStamp = 0;
        long pausedBeginTimeStamp = 0;
        long intervalTotal = 0;
        long duration = 0;
        boolean isComplete = false;
        HashMap<Long, WorkoutDuration> workoutDataMap = null;

        if (resolver == null) {
            return workoutDataMap;
        }

        // No sort order is passed, so the replay relies on the provider returning events in the
        // order they happened.
        List<CloudWorkoutData> workoutDatas = CloudWorkoutData.queryWorkoutData(
                resolver, "(save_time<=?1  AND save_time>=?2)  ",
                new String[]{String.valueOf(endTime), String.valueOf(startTime)}, null);
        long lastSaveTime = 0;
        if (workoutDatas != null && workoutDatas.size() > 0) {
            workoutDataMap = new HashMap<>();
            for (CloudWorkoutData workoutData : workoutDatas) {
                if (workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING.getCode() ||
                        workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode() ||
                        workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode() ||
                        workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()) {
                    beginTimeStamp = workoutData.getSaveTime();
                    isComplete = false;
                    intervalTotal = 0;
                    duration = 0;
                    pausedBeginTimeStamp = 0;
                    // The sport type comes from the begin record's watch type; a plain
                    // WORKOUT_BEGINNING leaves the name null.
                    currentSportType = workoutData.getWatchType();
                    if (workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()) {
                        currentSportName = ActivityType.RUN.name();
                    } else if (workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()) {
                        currentSportName = ActivityType.WALK.name();
                    } else if (workoutData.getDataType() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()) {
                        currentSportName = ActivityType.CLIMBING.name();
                    } else {
                        currentSportName = null;
                    }
                } else if (beginTimeStamp > 0) {
                    if (workoutData.getDataType() == WorkoutState.WORKOUT_SUSPEND.getCode()) {
                        pausedBeginTimeStamp = workoutData.getSaveTime();
                        // A suspend records when the pause started and freezes duration at the
                        // active time so far.
                        duration =  workoutData.getSaveTime() - beginTimeStamp - intervalTotal;
                    } else if (workoutData.getDataType() == WorkoutState.WORKOUT_RESUME.getCode()) {
                        // A resume adds the pause length to intervalTotal only if a suspend is
                        // open and the resume comes later; otherwise it changes nothing.
                        if (pausedBeginTimeStamp > 0 && workoutData.getSaveTime() > pausedBeginTimeStamp) {
                            intervalTotal += (workoutData.getSaveTime() - pausedBeginTimeStamp);
                            pausedBeginTimeStamp = 0;
                        }
                    } else if (workoutData.getDataType() == WorkoutState.WORKOUT_LAP.getCode()) {
                        duration = workoutData.getSaveTime() - beginTimeStamp - intervalTotal;
                    } else if (workoutData.getDataType() == WorkoutState.WORKOUT_FINISHED.getCode()) {
                        // A finish while still paused closes the pause first, so the paused span
                        // is not counted as active time.
                        if (pausedBeginTimeStamp > 0 && workoutData.getSaveTime() > pausedBeginTimeStamp) {
                            intervalTotal += (workoutData.getSaveTime() - pausedBeginTimeStamp);
                            pausedBeginTimeStamp = 0;
                        }
                        duration = workoutData.getSaveTime() - beginTimeStamp - intervalTotal;
                        isComplete = true;
                    }
                }
                lastSaveTime = workoutData.getSaveTime();
                Logger.i("WorkoutDataOprationInterface", "CloudWorkoutData:" + beginTimeStamp + " " + workoutData.getDataType() + " " + workoutData.getSaveTime() + " duration=" + duration + " isComplete=" + isComplete);

                // A finished workout is stored at once and beginTimeStamp is reset. isComplete
                // stays true until the next begin, which keeps the trailing check below from
                // adding anything.
                if (isComplete && beginTimeStamp > 0) {
                    workoutDataMap.put(beginTimeStamp, new WorkoutDuration(currentSportName, currentSportType, beginTimeStamp, lastSaveTime, duration, isComplete));
                    beginTimeStamp = 0;
                }
            }

            // A workout still open when the events run out is kept as incomplete, with endTime at
            // the last event seen. It is kept only if a suspend or lap gave it a positive
            // duration, so a begin followed only by resumes is dropped.
            if (!isComplete && beginTimeStamp > 0 && duration > 0) {
                workoutDataMap.put(beginTimeStamp, new WorkoutDuration(currentSportName, currentSportType, beginTimeStamp, lastSaveTime, duration, isComplete));
            }
        }

        Logger.d("WorkoutDataOprationInterface", "workout selectWorkoutDurations " +
                startTime + " " + endTime + " " + ((workoutDataMap == null) ? 0 : workoutDataMap.size()) + " duration = " + duration);

        return workoutDataMap;
    }
}
