/*
 * Rebuilds the activity timeline for a time window from raw rows read through a content provider,
 * then derives climbing and sleep timeline rows from it. merge runs a fixed sequence under one
 * lock, which reviewSleep and clear also take. loadLastMotion fetches the newest RUN or WALK
 * timeline row. buildSportSegments turns the window's raw rows into segments seeded with that row,
 * mergeSegments folds neighbours together, and updateTimeline writes the result back. Climbing
 * rows are then built between consecutive stored RUN, WALK or WORKOUT rows, and sleep summaries
 * come from stored sleep details. reviewSleep separately inserts start and end marker details into
 * the sleep detail data, and lastSourceItem carries state from one merge to the next.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDuration;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MergeTimelineData {
    private final Context context;
    /**
     * Merged segments produced by buildSportSegments and consumed by updateTimeline within the
     * same merge call; replaced on every merge.
     */
    private List<TimelineSegment> segments;
    /**
     * Guards merge, reviewSleep and clear, so their use of the shared fields and of the stored
     * rows never interleaves.
     */
    private Object lock = new Object();

    /**
     * Window bounds of the merge in progress, read by buildSportSegments instead of parameters;
     * merge sets them first and resets both to 0 when done.
     */
    private long startTime;
    private long endTime;

    private int pendingCount = 0;
    private int pendingSleepCount = 0;

    /**
     * Newest raw row accepted by buildSportSegments. It outlives a merge call so the next call can
     * tell repeated or grown rows from new ones; clear resets it to null.
     */
    private TimelineSegment lastSourceItem = null;
    /**
     * Newest RUN or WALK timeline row, loaded by loadLastMotion. When it is set, not dirty and has
     * a non-zero start, buildSportSegments seeds the segment list with it and updateTimeline
     * writes back into it, then sets it to null.
     */
    private CloudTimelineData lastItem = null;

    public MergeTimelineData(Context context) {
        this.context = context;
    }

    /**
     * The order matters: loadLastMotion must fill lastItem before buildSportSegments reads it, and
     * segments must be built before updateTimeline writes them. The climbing and sleep steps come
     * last, so their queries of stored timeline rows see the rows just written.
     */
    public void merge(long start, long end) {
        synchronized (lock) {
            long mergeStartMillis = System.currentTimeMillis();
            startTime = start;
            endTime = end;

            loadLastMotion();

            buildSportSegments();
            updateTimeline();

            // Climbing rows are derived only when the watch settings enable climbing; sleep is
            // merged either way.
            if (WatchSettings.getInstance(context).isClimbingEnabled()) {
                mergeClimbing(start, end);
            }

            mergeSleep(start, end);

            startTime = 0;
            endTime = 0;
            Logger.info("MergeTimelineData", "onSyncSportDataEnd complete with: " + (System.currentTimeMillis() - mergeStartMillis) + " ms");

        }
    }

    /**
     * 合并相邻两段运动记录之间的攀爬数据
     *
     * @param startTime 时间参数
     * @param endTime   时间参数
     */
    private void mergeClimbing(long startTime, long endTime) {
        // For each pair of consecutive RUN, WALK or WORKOUT timeline rows, this sums the raw
        // CLIMBING rows between their start times and inserts one CLIMBING timeline row for that
        // gap. The search window starts at the newest stored CLIMBING row's start.
        long mergeClimbTime = System.currentTimeMillis();

        CloudTimelineData lastClimbing = findLastClimbing();


        long startTime2 = 0;
        // With no CLIMBING row yet, or one without a start time, the window opens one day
        // (86400000 ms) before endTime.
        if (lastClimbing == null || lastClimbing.getStartTime() <= 0) {
            startTime2 = endTime - 86400000;
        } else {
            startTime2 = lastClimbing.getStartTime();
        }

        // The window never reaches back more than one day. With endTime 200,000,000 and the newest
        // climb starting at 50,000,000, the start becomes max(113,600,000, 50,000,000) =
        // 113,600,000; a climb starting at 150,000,000 is kept as the start.
        startTime2 = Math.max(endTime - 86400000, startTime2);
        int calories = 0;
        int durations = 0;
        float distance = 0f;
        int steps = 0;

        // Rows come back ordered by start time ascending, so indexes i and i+1 are neighbours in
        // time.
        List<CloudTimelineData> climbings = CloudTimelineData.getCloudTimelineDatas(context.getContentResolver(), "((( (state = 'RUN' or  state = 'WALK' or  state = 'WORKOUT' ) )) and ((start_time >= ? and start_time <= ?)))", new String[]{String.valueOf(startTime2), String.valueOf(endTime)}, "start_time asc");
        // Zero or one row leaves no gap between neighbours to fill.
        if (climbings == null || climbings.size() < 2) {
            return;
        }
        long climbingStart = 0, climbingEnd = 0;


        Cursor cursor = null;
        // Each iteration handles the gap between row i and row i+1, so n rows give n-1 gaps. The
        // totals and bounds are reset at the top of every iteration so gaps do not share sums.
        for (int i = 0; i < climbings.size() - 1; i++) {
            try {
                CloudTimelineData sourceTimelineData = climbings.get(0 + i);
                CloudTimelineData targetTimelineData = climbings.get(0 + i + 1);
                long sourceStartTime = sourceTimelineData.getStartTime();
                long targetStartTime = targetTimelineData.getStartTime();
                climbingStart = 0;
                climbingEnd = 0;
                steps = 0;
                durations = 0;
                distance = 0;
                calories = 0;

                String[] selectionArgs = new String[]{String.valueOf(sourceStartTime), String.valueOf(targetStartTime)};
                // Passes the two start times as selection arguments with no selection string, the
                // same call shape buildSportSegments uses with its window bounds.
                cursor = context.getContentResolver().query(CloudContract.RecentColumns.contentUri, null, null, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    do {
                        // A failure while reading one row is logged, and only that row is skipped.
                        try {

                            String actionName = cursor.getString(cursor.getColumnIndex("action"));


                            // Only CLIMBING rows without the workout flag are summed. The earliest
                            // start and the latest end across them bound the new row, and a bound
                            // of 0 means not yet set.
                            if (actionName.equals("CLIMBING") && cursor.getInt(cursor.getColumnIndex("workout_flag")) != 1) {
                                int watchType = cursor.getInt(cursor.getColumnIndex("WATCH_TYPE"));

                                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                long timeEnd = cursor.getLong(cursor.getColumnIndex("time_end"));
                                int _durations = cursor.getInt(cursor.getColumnIndex("durations"));
                                float _distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                                int _steps = cursor.getInt(cursor.getColumnIndex("steps"));
                                int _calories = cursor.getInt(cursor.getColumnIndex("Calories"));

                                steps += _steps;
                                durations += _durations;
                                distance += _distance;
                                calories += _calories;

                                if (climbingStart == 0 || timestamp < climbingStart) {
                                    climbingStart = timestamp;
                                }

                                if (climbingEnd == 0 || timeEnd > climbingEnd) {
                                    climbingEnd = timeEnd;
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("MergeTimelineData", "", e);
                        }
                    } while (cursor.moveToNext());
                }

                // A gap with no climbing steps produces no row; the finally block still closes the
                // cursor on this continue.
                if (steps == 0) {
                    continue;
                }

                // The new row is marked dirty and carries the current cloud user id.
                CloudTimelineData cloudTimelineData = new CloudTimelineData();
                cloudTimelineData.setUsrId(CloudRequest.getUserId());
                cloudTimelineData.setDirty(true);
                cloudTimelineData.setState("CLIMBING");
                // The row is clamped to start no earlier than the source row ends and to end at
                // least 1 ms after it starts. A source ending at 1000 with climbs spanning 900 to
                // 950 gives start 1000 and end 1001.
                climbingStart = climbingStart < sourceTimelineData.getTimeEnd() ? sourceTimelineData.getTimeEnd() : climbingStart;
                cloudTimelineData.setStartTime(climbingStart);
                climbingEnd = climbingEnd <= cloudTimelineData.getStartTime() ? cloudTimelineData.getStartTime() + 1 : climbingEnd;
                cloudTimelineData.setTimeEnd(climbingEnd);
                cloudTimelineData.setCalories(calories);
                // Distance is summed as a float and truncated to int when stored.
                cloudTimelineData.setDistance((int) distance);
                cloudTimelineData.setSteps(steps);
                cloudTimelineData.setDurations(durations);
                Logger.info("MergeTimelineData", "mergeClimbing: wtData= " + cloudTimelineData.getState() + " " + cloudTimelineData.getStartTime() + " " + cloudTimelineData.getTimeEnd() + " " + cloudTimelineData.getSteps());
                TimelineDataOperation.insertTimelineData(getResolver(), cloudTimelineData, true);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Logger.info("MergeTimelineData", "mergeClimbing  end " + (System.currentTimeMillis() - mergeClimbTime));
    }

    /**
     * 合并睡眠详细信息
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private void mergeSleep(long startTime, long endTime) {
        // Turns stored sleep details in the window into SLEEP timeline rows. A detail with state 4
        // opens a summary; states 1, 2 and 3 add their length in seconds to deep, light and awake
        // time. State 5 adds awake time, sets the end and closes the summary. Closed summaries
        // whose start matches a stored timeline row are dropped before insertion.
        Logger.info("MergeTimelineData", "mergeTimeLineSleepData2  " + endTime);


        long mergeSleepTime = System.currentTimeMillis();

        CloudSleepDuration sleepDurationTime = new CloudSleepDuration();

        // The window opens 5 seconds before startTime, so details stamped just before it are read
        // as well; an empty or reversed window returns at once.
        sleepDurationTime.setStartTime(startTime - 5000);
        sleepDurationTime.setEndTime(endTime);
        if (sleepDurationTime.getEndTime() <= sleepDurationTime.getStartTime()) {
            return;
        }
        List<CloudSleepDetail> cloudSleepDetails = SleepDataInterface.selectSleepDetailsByTimestamp(getResolver(), sleepDurationTime);
        if (cloudSleepDetails == null || cloudSleepDetails.size() == 0) {
            return;
        }

        int cloudSleepDetailCount = cloudSleepDetails.size();
        Logger.info("MergeTimelineData", "mergeTimeLineSleepData2 sleepDurationTime = [" + sleepDurationTime.getStartTime() + " => " + sleepDurationTime.getEndTime() + "] \n" + " cloudSleepDetails.size() =" + cloudSleepDetailCount);
        List<CloudTimelineData> cloudTimelineDatas = new ArrayList<CloudTimelineData>();
        // Holds the summary currently open, or null between sessions.
        CloudTimelineData sportSummary = null;
        // Start times of the timeline rows stored within 1 second on either side of the window; a
        // summary starting at one of them counts as already stored.
        List<CloudTimelineData> storedTimelines = TimelineDataOperation.queryAllTimelineData(getResolver(), startTime - 1000, endTime + 1000);
        List<Long> list = new ArrayList<Long>();
        for (int j = 0; j < storedTimelines.size(); j++) {
            list.add(storedTimelines.get(j).getStartTime());
        }
        for (int i = 0; i < cloudSleepDetailCount; i++) {
            CloudSleepDetail detail = cloudSleepDetails.get(i);

            // Length in whole seconds, truncated: a detail from 1,000,000 to 1,059,999 ms counts
            // as 59.
            int durationTime = (int) ((detail.getTimeEnd() - detail.getTimestamp()) / 1000);

            // Details of states 1 to 3 that arrive while no summary is open are ignored, and so
            // are zero or negative lengths.
            switch (detail.getState()) {

                case 1: // 深睡

                    if (sportSummary != null && durationTime > 0) {
                        sportSummary.setSleepDeep(sportSummary.getSleepDeep() + durationTime);
                    }
                    break;

                case 2: // 浅睡

                    if (sportSummary != null && durationTime > 0) {
                        sportSummary.setSleepLight(sportSummary.getSleepLight() + durationTime);
                    }
                    break;

                case 3: // 清醒

                    if (sportSummary != null && durationTime > 0) {
                        sportSummary.setSleepAwake(sportSummary.getSleepAwake() + durationTime);
                    }
                    break;

                case 4: { // 入睡
                    // A new state 4 detail replaces any summary still open, and that earlier
                    // summary is never stored. The detail's own length is counted as awake time.
                    sportSummary = new CloudTimelineData();
                    sportSummary.setUsrId(CloudRequest.getUserId());
                    sportSummary.setState("SLEEP");
                    sportSummary.setStartTime(detail.getTimestamp());
                    int awake = sportSummary.getSleepAwake() + durationTime;
                    sportSummary.setSleepAwake(awake);
                    break;
                }
                case 5: // 睡眠结束

                    // Only a summary closed by a state 5 detail reaches the list; one still open
                    // when the details run out is not stored.
                    if (sportSummary != null) {
                        if (durationTime > 0) {
                            sportSummary.setSleepAwake(sportSummary.getSleepAwake() + durationTime);
                        }
                        sportSummary.setTimeEnd(detail.getTimeEnd());
                        if (sportSummary != null) {
                            cloudTimelineDatas.add(sportSummary);
                            sportSummary = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Matches are gathered in a second list and removed afterwards, because removing from
        // cloudTimelineDatas inside its own for-each loop would throw
        // ConcurrentModificationException. contains compares the boxed Long start times by value.
        List<CloudTimelineData> cloudTimelineDatas2 = new ArrayList<CloudTimelineData>();
        for (CloudTimelineData sleepData : cloudTimelineDatas) {
            if (list.contains(sleepData.getStartTime())) {
                cloudTimelineDatas2.add(sleepData);
            }
        }
        cloudTimelineDatas.removeAll(cloudTimelineDatas2);

        // The remaining summaries are inserted as dirty in one call; nothing is written when all
        // of them were already stored.
        if (cloudTimelineDatas.size() > 0) {
            TimelineDataOperation.insertTimelineDataList(getResolver(), cloudTimelineDatas, true);
        }
        Logger.info("MergeTimelineData", "mergeTimeLineSleepData2 end cloudTimelineDatas.size= " + cloudTimelineDatas.size());
    }

    /**
     * Scans the stored sleep details from one day before startTime to endTime and inserts
     * START_SLEEP and END_SLEEP marker details around runs of sleeping details. A run is split at
     * gaps of more than 30 minutes and closed at an awake detail, or when enough activity follows
     * the last detail.
     */
    public void reviewSleep(long startTime, long endTime) {
        synchronized (lock) {
            findLastSleep();
            CloudSleepDuration sleepDurationTime = new CloudSleepDuration();
            sleepDurationTime.setStartTime(startTime - 86400 * 1000);
            sleepDurationTime.setEndTime(endTime);
            if (sleepDurationTime.getEndTime() <= sleepDurationTime.getStartTime()) {
                return;
            }
            List<CloudSleepDetail> cloudSleepDetails = SleepDataInterface.selectSleepDetailsByTimestamp(getResolver(), sleepDurationTime);
            if (cloudSleepDetails == null || cloudSleepDetails.size() == 0) {
                return;
            } else {
                // If the newest detail is still sleeping, an AWAKE detail is placed 3 to 4 ms
                // after its end. It is stored unless the list already holds an equal detail, and
                // it is appended so the scan below sees it as the last detail and closes the run
                // before it.
                if (cloudSleepDetails.get(cloudSleepDetails.size() - 1).isSleeping()) {
                    long sleepingEnd = cloudSleepDetails.get(cloudSleepDetails.size() - 1).getTimeEnd();
                    CloudSleepDetail detail = new CloudSleepDetail();
                    detail.setUserId(CloudRequest.getUserId());
                    detail.setState(SleepState.AWAKE.getCode());
                    detail.setTimestamp(sleepingEnd + 3);
                    detail.setTimeEnd(sleepingEnd + 4);
                    if (!cloudSleepDetails.contains(detail)) {
                        cloudSleepDetails.add(detail);
                        List<CloudSleepDetail> cloudSleepDetails2 = new ArrayList<CloudSleepDetail>();
                        cloudSleepDetails2.add(detail);
                        SleepDataInterface.bulkInsertSleepDetails(getResolver(), cloudSleepDetails2);
                    }
                }

            }

            long sportDuration = 0;
            long sportSteps = 0;
            int cloudSleepDetailCount = cloudSleepDetails.size();
            Logger.info("MergeTimelineData", "reviewSleepData sleepDurationTime = [" + sleepDurationTime.getStartTime() + " => " + sleepDurationTime.getEndTime() + "] \n" + " cloudSleepDetails.size() =" + cloudSleepDetailCount);

            List<CloudSleepDetail> newCloudSleepDetails = new ArrayList<CloudSleepDetail>();
            // lastSleepTime tracks the end of the latest sleeping detail seen and starts at the
            // window start. State 0 means outside a sleep run and state 1 means inside one.
            long lastSleepTime = sleepDurationTime.getStartTime();
            int state = 0;
            Logger.verbose("MergeTimelineData", "MergeTimelineData reviewSleepData lastSleepTime=" + lastSleepTime + " index=0" + " state=" + state);
            if (0 == cloudSleepDetailCount) {
                return;
            }
            for (int i = 0; i < cloudSleepDetailCount; i++) {
                CloudSleepDetail sleepDetail = cloudSleepDetails.get(i);
                Logger.verbose("MergeTimelineData", "reviewSleepData endtime = " + sleepDetail.getTimestamp() + " state = " + sleepDetail.getState() + " durationtime = [" + (sleepDetail.getTimestamp() - lastSleepTime) + "]");
                // Non-sleeping details before a run are skipped. The first sleeping one opens a
                // run with a START_SLEEP marker stamped 2 ms to 1 ms before the detail's start.
                if (state == 0) {
                    if (sleepDetail.isSleeping()) {
                        CloudSleepDetail detail = new CloudSleepDetail();
                        detail.setUserId(CloudRequest.getUserId());
                        detail.setState(SleepState.START_SLEEP.getCode());
                        detail.setTimestamp(sleepDetail.getTimestamp() - 2);
                        detail.setTimeEnd(sleepDetail.getTimestamp() - 1);
                        newCloudSleepDetails.add(detail);
                        Logger.info("MergeTimelineData", "MergeTimelineData reviewSleepData newCloudSleepDetails begintime = [" + detail.getTimestamp() + "] begin.state = " + detail.getState());
                        state = 1;
                    } else {
                        continue;
                    }
                } else if (state == 1) {

                    // Activity is measured only at the last detail, so sportDuration and
                    // sportSteps stay 0 for every earlier detail and the activity tests below can
                    // only pass there. Measuring starts at that detail's end if it is sleeping,
                    // otherwise at the end of the last sleeping detail, and runs to endTime.
                    if ((i == (cloudSleepDetailCount - 1))) {
                        long sportStartTime = 0;
                        try {
                            // 从最后一段睡眠结束后开始检查有没有运动
                            sportStartTime = sleepDetail.isSleeping() ? sleepDetail.getTimeEnd() : lastSleepTime;
                            SportSummary sportSummary = SportSummary.getInstanceForIndex(context, 100);
                            sportDuration = (long) sportSummary.getDuration(sportStartTime, endTime);
                            sportSteps = (long) sportSummary.getSteps(sportStartTime, endTime);
                        } catch (SportSummary.SportDataException e) {
                            e.printStackTrace();
                        }
                        Logger.verbose("MergeTimelineData", "MergeTimelineData reviewSleepData last item start =" + sportStartTime + " endTime = " + endTime + " sportDuration = " + sportDuration);
                    }

                    if (sleepDetail.isSleeping()) {
                        // 如果上次睡眠时间到这次睡眠开始时间间隔大于半小时就拆分睡眠
                        if ((sleepDetail.getTimestamp() - lastSleepTime) > 1800000) {
                            // With the previous sleeping detail ending at 1,000,000 and this one
                            // starting at 3,000,000, the 2,000,000 ms gap exceeds 1,800,000. The
                            // run is ended at 1,000,001 to 1,000,002 and reopened at 2,999,998 to
                            // 2,999,999.
                            CloudSleepDetail endDetail = new CloudSleepDetail();
                            endDetail.setUserId(CloudRequest.getUserId());
                            endDetail.setState(SleepState.END_SLEEP.getCode());
                            endDetail.setTimestamp(lastSleepTime + 1);
                            endDetail.setTimeEnd(lastSleepTime + 2);

                            CloudSleepDetail beginDetail = new CloudSleepDetail();
                            beginDetail.setUserId(CloudRequest.getUserId());
                            beginDetail.setState(SleepState.START_SLEEP.getCode());
                            beginDetail.setTimestamp(sleepDetail.getTimestamp() - 2);
                            beginDetail.setTimeEnd(sleepDetail.getTimestamp() - 1);

                            newCloudSleepDetails.add(endDetail);
                            newCloudSleepDetails.add(beginDetail);
                            Logger.info("MergeTimelineData", "MergeTimelineData reviewSleepData newCloudSleepDetails end.Timestamp = " + endDetail.getTimestamp() + " end.state = " + endDetail.getState());
                            Logger.info("MergeTimelineData", "MergeTimelineData reviewSleepData newCloudSleepDetails begin.timestamp = " + beginDetail.getTimestamp() + " begin.state" + beginDetail.getState());
                        }
                        // 有同期间运动数据插入睡眠结束详情
                        if (sportDuration > 300 && sportSteps > 100) {
                            // Both values must strictly exceed their thresholds. The run is then
                            // closed 1 ms after this detail ends, and the state returns to 0.
                            CloudSleepDetail endDetail = new CloudSleepDetail();
                            endDetail.setUserId(CloudRequest.getUserId());
                            endDetail.setState(SleepState.END_SLEEP.getCode());
                            endDetail.setTimestamp(sleepDetail.getTimeEnd() + 1);
                            endDetail.setTimeEnd(sleepDetail.getTimeEnd() + 2);
                            newCloudSleepDetails.add(endDetail);
                            Logger.info("MergeTimelineData", "MergeTimelineData reviewSleepData newCloudSleepDetails end.Timestamp = " + endDetail.getTimestamp() + " end.state = " + endDetail.getState());
                            state = 0;
                        }
                    }
                    // 出现清醒状态或有明显运动时插入睡眠结束详情
                    else if ((sleepDetail.isAwake() && (sleepDetail.getTimeEnd() - lastSleepTime) > 0) || (sportDuration > 300 && sportSteps > 100)) {
                        // Any other non-sleeping detail leaves the run open.
                        CloudSleepDetail endDetail = new CloudSleepDetail();
                        endDetail.setUserId(CloudRequest.getUserId());
                        endDetail.setState(SleepState.END_SLEEP.getCode());

                        // An awake detail gets the marker just before it. When only the activity
                        // test passed, the marker goes 1 to 2 ms after the last sleeping detail's
                        // end.
                        if (sleepDetail.isAwake()) {
                            endDetail.setTimestamp(sleepDetail.getTimestamp() - 2);
                            endDetail.setTimeEnd(sleepDetail.getTimestamp() - 1);
                        } else {
                            endDetail.setTimestamp(lastSleepTime + 1);
                            endDetail.setTimeEnd(lastSleepTime + 2);
                        }
                        Logger.info("MergeTimelineData", "MergeTimelineData reviewSleepData newCloudSleepDetails end.Timestamp = " + endDetail.getTimestamp() + " end.state = " + endDetail.getState());
                        newCloudSleepDetails.add(endDetail);
                        state = 0;
                    }
                }

                // Updated after the state checks, so the gap test above compares against the
                // previous sleeping detail and not the current one.
                if (sleepDetail.isSleeping()) {
                    lastSleepTime = sleepDetail.getTimeEnd();
                }
            }
            // Markers that CloudSleepDetail's equals matches against a detail already in the list
            // are dropped, so they are not inserted a second time.
            List<CloudSleepDetail> newCloudSleepDetails2 = new ArrayList<CloudSleepDetail>();
            for (CloudSleepDetail sleepDetail : newCloudSleepDetails) {
                if (cloudSleepDetails.contains(sleepDetail)) {
                    newCloudSleepDetails2.add(sleepDetail);
                }
            }
            newCloudSleepDetails.removeAll(newCloudSleepDetails2);
            if (newCloudSleepDetails.size() > 0) {
                SleepDataInterface.bulkInsertSleepDetails(getResolver(), newCloudSleepDetails);
            }
        }
    }

    /**
     * Newest CLIMBING timeline row by start time; a SQLiteException is logged and null is
     * returned.
     */
    private CloudTimelineData findLastClimbing() {
        CloudTimelineData lastClimbing = null;

        try {
            lastClimbing = CloudTimelineData.getFirstCloudTimelineData(context.getContentResolver(), "( (state = 'CLIMBING') )", null, "start_time DESC");
        } catch (SQLiteException e) {
            Logger.error("MergeTimelineData", "MergeTimelineData updateTimelineTable " + e.toString(), e);
        }
        return lastClimbing;
    }

    /**
     * Newest SLEEP timeline row by start time; a SQLiteException is logged and null is returned.
     */
    private CloudTimelineData findLastSleep() {
        CloudTimelineData lastSleep = null;

        try {
            lastSleep = CloudTimelineData.getFirstCloudTimelineData(context.getContentResolver(), "( (state = 'SLEEP') )", null, "start_time DESC");
        } catch (SQLiteException e) {
            Logger.error("MergeTimelineData", "MergeTimelineData updateTimelineTable " + e.toString(), e);
        }
        return lastSleep;
    }


    /**
     * WORKOUT and other states are not considered here. A SQLiteException sets lastItem to null,
     * so the merge goes on without a seed.
     */
    private void loadLastMotion() {
        try {
            lastItem = CloudTimelineData.getFirstCloudTimelineData(context.getContentResolver(), "( (state = 'RUN' or  state = 'WALK' ) )", null, "start_time DESC");
        } catch (SQLiteException e) {
            lastItem = null;
            Logger.error("MergeTimelineData", "updateTimelineTable " + e.toString(), e);
        }
    }

    /**
     * Reads the raw rows for the merge window, then filters and deduplicates them into source
     * segments, seeded with lastItem when it is usable. mergeSegments folds these into segments.
     */
    private void buildSportSegments() {
        Logger.debug("MergeTimelineData", "MergeTimelinetData start " + DateTimeUtil.formatLogTimestamp(startTime) + " - > " + DateTimeUtil.formatLogTimestamp(endTime));
        long mergeMotionTime = System.currentTimeMillis();
        long startTime2 = startTime;
        long endTime2 = endTime;
        TimelineSegment sourceSegment = null;
        // All zeros. It is passed to every segment, and each segment copies it into its own array.
        long[] stateDurations = new long[3];
        List<TimelineSegment> sourceArray = new ArrayList<TimelineSegment>();

        if (lastItem != null) {
            Logger.verbose("MergeTimelineData", "dev add(mergeData), lastItem, (isDirty = " + lastItem.isDirty() + "start_time = " + lastItem.getStartTime() + "steps = " + lastItem.getSteps() + ")" + "lastItem.State() == " + lastItem.getState());

            // Only a clean row with a start time seeds the list. It becomes the first segment, and
            // updateTimeline writes back into it; a dirty row is left as stored.
            if ((lastItem != null) && (!lastItem.isDirty()) && (lastItem.getStartTime() != 0)) {
                Logger.info("MergeTimelineData", "dev sourceArray add v_last_item!");
                TimelineSegment lastItemSrc = new TimelineSegment(lastItem.getState(), lastItem.getStartTime(), lastItem.getTimeEnd(), lastItem.getDurations(), (int)lastItem.getDistance(), lastItem.getSteps(), lastItem.getCalories(), lastItem.getValueMin(), lastItem.getValueMax(), stateDurations, lastItem.getXinfo1(), lastItem.getXinfo2(), lastItem.getWatchType(),lastItem.getUsrId());
                sourceArray.add(lastItemSrc);
            }
        } else {
            Logger.info("MergeTimelineData", "dev lastItem is not walk and run!");
        }
        long timestamp = 0;
        long timeEnd = 0;
        Cursor cursor = null;
        try {
            // The cursor is closed in finally; a failure on one row is caught inside the loop.
            cursor = context.getContentResolver().query(CloudContract.RecentColumns.contentUri, null, null, new String[]{String.valueOf(startTime2), String.valueOf(endTime2)}, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int watchType = cursor.getInt(cursor.getColumnIndex("WATCH_TYPE"));
                        String actionName = cursor.getString(cursor.getColumnIndex("action"));
                        // Climbing rows are left to mergeClimbing. A continue inside the do-while
                        // jumps to the moveToNext test, so the loop carries on with the next row.
                        if (actionName.equals("CLIMBING")) {
                            Logger.verbose("MergeTimelineData", "dev timeline action name is ACTION_CLIMB so continue merge actionName=" + actionName);
                            continue;
                        }


                        timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                        timeEnd = cursor.getLong(cursor.getColumnIndex("time_end"));
                        int _durations = cursor.getInt(cursor.getColumnIndex("durations"));
                        float _distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                        int _steps = cursor.getInt(cursor.getColumnIndex("steps"));
                        int _calories = cursor.getInt(cursor.getColumnIndex("Calories"));
                        int _min = cursor.getInt(cursor.getColumnIndex("min"));
                        int _max = cursor.getInt(cursor.getColumnIndex("max"));
                        int _heart_rate = cursor.getInt(cursor.getColumnIndex("value"));
                        String usrId = cursor.getString(cursor.getColumnIndex("usr_id"));
                        Logger.verbose("MergeTimelineData", "dev timeline select from RecentColumns table ------ steps = " + _steps + " time = " + timestamp + " actionName=" + actionName);
                        // Rows without a start time are skipped.
                        if (timestamp == 0) {
                            continue;
                        }

                        // A workout flag of 1 overrides the action name, so the row becomes a
                        // WORKOUT segment.
                        if (cursor.getInt(cursor.getColumnIndex("workout_flag")) == 1) {
                            actionName = "WORKOUT";
                        }

                        // Rows that start or end more than 3 seconds past the current clock are
                        // skipped.
                        if (timestamp > System.currentTimeMillis() + 3000 || timeEnd > (System.currentTimeMillis() + 3000)) {
                            Logger.info("MergeTimelineData", "dev timestamp > System.currentTimeMillis() + 3000 so to do continue");
                        } else {
                            if (lastItem != null) {
                                Logger.verbose("MergeTimelineData", "dev timestamp=" + timestamp + " timeEnd=" + timeEnd + " lastItem.getStart_time()=" + lastItem.getStartTime() + " lastItem.getTime_end()=" + lastItem.getTimeEnd());
                                Logger.verbose("MergeTimelineData", "dev (timestamp >= lastItem.getTime_end())=" + (timestamp >= lastItem.getTimeEnd()) + " timeEnd > lastItem.getTime_end()=" + (timeEnd >= lastItem.getTimeEnd()));
                            }
                            // 心率数据跳过；与上一条时间线重叠的记录只在其开始之前且非步行/跑步时才加入
                            if (!actionName.equals("heart_rate") && (lastItem == null || (timestamp >= lastItem.getTimeEnd() && timeEnd >= lastItem.getTimeEnd()) || (timestamp < lastItem.getStartTime() && endTime2 < lastItem.getTimeEnd() && !actionName.equals("WALK") && !actionName.equals("RUN")))) {
                                {                              //源数据
                                    // For the filter above, with lastItem spanning 5,000 to 8,000:
                                    // a WALK row from 8,000 to 9,500 passes, a WALK row from 4,000
                                    // to 7,000 is rejected, and a heart_rate row never passes.
                                    sourceSegment = new TimelineSegment(actionName, timestamp, timeEnd, _durations, _distance, _steps, _calories, _min, _max, stateDurations, 0L, 0L, watchType,usrId);
                                    if (lastSourceItem != null) {
                                        Logger.verbose("MergeTimelineData", "dev sourceItem.steps=" + sourceSegment.steps + " lastsourceItem.steps=" + lastSourceItem.steps);
                                        Logger.verbose("MergeTimelineData", "dev sourceItem.timestamp=" + sourceSegment.startTime + " lastsourceItem.timestamp=" + lastSourceItem.startTime);
                                        Logger.verbose("MergeTimelineData", "dev sourceItem.timeEnd=" + sourceSegment.endTime + " lastsourceItem.timeEnd=" + lastSourceItem.endTime);
                                        // A row with the same start as the previous accepted one
                                        // and an end at least as late is treated as a grown copy
                                        // of it. A changed state starts a new segment.
                                        if ((lastSourceItem.startTime == sourceSegment.startTime) && (sourceSegment.endTime >= lastSourceItem.endTime) ) {
                                            if (!(sourceSegment.state.equals(lastSourceItem.state))) {//state 不相等 所以开始一个新的
                                                lastSourceItem = sourceSegment;
                                                Logger.info("MergeTimelineData", "dev lastsourceItem !=null , sourceArray add sourceItem ( just add new the lastsourceitem )");
                                                sourceArray.add(lastSourceItem);
                                            } else {//state相等 只是更新上一个
                                                // For an unchanged state only the growth is added,
                                                // as a segment from the previous end to the new end
                                                // carrying the differences in durations, distance,
                                                // steps and calories. WALK 1,000 to 2,000 with 50
                                                // steps, followed by WALK 1,000 to 3,000 with 80
                                                // steps, adds 2,000 to 3,000 with 30 steps.
                                                TimelineSegment sourceNewItem = new TimelineSegment(actionName, lastSourceItem.endTime, sourceSegment.endTime, sourceSegment.durations - lastSourceItem.durations, sourceSegment.distance - lastSourceItem.distance, sourceSegment.steps - lastSourceItem.steps, sourceSegment.calories - lastSourceItem.calories, _min, _max, stateDurations, 0, 0, watchType,usrId);
                                                lastSourceItem = sourceSegment;
                                                Logger.info("MergeTimelineData", "dev lastsourceItem !=null , sourceArray add sourceNewItem ( just update the lastsourceitem )");
                                                sourceArray.add(sourceNewItem);
                                            }

                                        } else if (sourceSegment.startTime > lastSourceItem.startTime) {
                                            // A later start is a new row. A row that starts before
                                            // the previous accepted one, or shares its start but
                                            // ends sooner, fails both tests and is dropped.
                                            lastSourceItem = sourceSegment;
                                            Logger.info("MergeTimelineData", "dev lastsourceItem !=null , ( just add new the lastsourceitem ) ");
                                            sourceArray.add(lastSourceItem);
                                        }

                                    } else {
                                        // With no earlier accepted row, as after construction or
                                        // clear, the first passing row is taken as it is.
                                        lastSourceItem = sourceSegment;
                                        Logger.info("MergeTimelineData", "dev lastsourceItem == null >>>> lastsourceItem = sourceItem >>>> sourceArray.add(lastsourceItem) ");
                                        sourceArray.add(lastSourceItem);
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        Logger.error("MergeTimelineData", "", exception);
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // segments is replaced only after the whole cursor has been read.
        List<TimelineSegment> lists = mergeSegments(sourceArray);
        segments = lists;
        Logger.info("MergeTimelineData", "MergeTimelineData sport data End with: " + segments.size() + (System.currentTimeMillis() - mergeMotionTime) + " ms");
    }

    private ContentResolver getResolver() {
        return context.getContentResolver();
    }

    /**
     * Writes segments to the timeline table. IDLE segments are skipped and WORKOUT segments are
     * not inserted. The first segment updates lastItem's stored row when lastItem is usable, and
     * the others are inserted. A row is written only when its steps are above 0.
     */
    private void updateTimeline() {
        Logger.info("MergeTimelineData", "MergeTimelineData updateTimelineTable start");
        long mergeTimestamp = System.currentTimeMillis();
        if ((segments != null) && (segments.size() > 0)) {
            if (lastItem != null) {
                Logger.info("MergeTimelineData", "dev add(updateTimelineTable), lastItem, (isDirty = " + lastItem.isDirty() + "  start_time = " + lastItem.getStartTime() + " getRequest_id = " + lastItem.getRequestId() + "    action_name = " + lastItem.getState() + "  step_data = " + lastItem.getSteps() + ")");
            }
            else {
                Logger.info("MergeTimelineData", "lastItem is null!");
            }
            for (int i = 0; i < segments.size(); i++) {
                TimelineSegment sourceItem = segments.get(i);
                if (sourceItem.state.equals("IDLE")) {
                    continue;
                }
                CloudTimelineData mergeData = new CloudTimelineData();
                mergeData.setWatchType(sourceItem.watchType);
                // When lastItem is usable it was seeded as the first source. mergeSegments only
                // ever removes an IDLE last item, and this WALK or RUN seed stays WALK or RUN
                // under absorb, so index 0 holds that row grown by what it absorbed. The update
                // keeps lastItem's start time.
                if (lastItem != null && (lastItem.getStartTime() != 0) && !lastItem.isDirty()) {
                    mergeData = lastItem;
                    if (i == 0) {
                        // The stored row becomes dirty once more segments follow it, so later
                        // merges no longer reseed from it. As the only segment it stays clean and
                        // open for extension.
                        if (segments.size() > 1 || sourceItem.state.equals("WORKOUT")) {
                            if (sourceItem.state.equals("WALK") || sourceItem.state.equals("RUN")) {
                                mergeData.setDirty(true);
                            } else {
                                mergeData.setDirty(true);
                            }
                        }

                        if (!sourceItem.state.equals("WORKOUT")) {
                            mergeData.setState(sourceItem.state);
                            mergeData.setSteps(sourceItem.steps);
                            mergeData.setTimeEnd(sourceItem.endTime);
                            mergeData.setCalories(sourceItem.calories);
                            mergeData.setDistance(sourceItem.distance);
                            mergeData.setDurations(sourceItem.durations);
                            mergeData.setValueMin(sourceItem.minHeartRate);
                            mergeData.setValueMax(sourceItem.maxHeartRate);
                            mergeData.setXinfo1(sourceItem.walkSteps);
                            mergeData.setXinfo2(sourceItem.runSteps);
                            mergeData.setSleepDeep((int)(sourceItem.stateDurations[0] / 1000));
                            mergeData.setSleepLight((int)(sourceItem.stateDurations[1] / 1000));
                            mergeData.setSleepAwake((int)(sourceItem.stateDurations[2] / 1000));
                        }

                        Logger.debug("MergeTimelineData", "CloudTimelinedata.toString() :" + mergeData.toString());
                        // Stored only when the segment has steps. lastItem is cleared either way,
                        // so later indexes take the insert path.
                        if (mergeData.getSteps() > 0) {
                            TimelineDataOperation.updateTimelineData(context.getContentResolver(), mergeData);
                        }
                        lastItem = null;
                        continue;
                    }
                }

                if (sourceItem.state.equals("WORKOUT")) {
                    // WORKOUT数据不写入时间线表
                    continue;
                }
                // Every inserted segment is dirty except the last one, unless that one is SLEEP. A
                // clean last WALK or RUN row can become the next merge's seed through
                // loadLastMotion.
                boolean dirty = true;
                if (i == (segments.size() - 1) && !sourceItem.state.equals("SLEEP")) {
                    dirty = false;
                } else if (sourceItem.state.equals("WALK") || sourceItem.state.equals("RUN")) {
                    dirty = true;
                }
                mergeData.setDirty(dirty);

                mergeData.setSteps(sourceItem.steps);
                mergeData.setCalories(sourceItem.calories);
                mergeData.setDistance(sourceItem.distance);
                mergeData.setDurations(sourceItem.durations);
                mergeData.setValueMin(sourceItem.minHeartRate);
                mergeData.setValueMax(sourceItem.maxHeartRate);
                mergeData.setXinfo1(sourceItem.walkSteps);
                mergeData.setXinfo2(sourceItem.runSteps);
                mergeData.setSleepDeep((int) (sourceItem.stateDurations[0] / 1000));
                mergeData.setSleepLight((int) (sourceItem.stateDurations[1] / 1000));
                mergeData.setSleepAwake((int) (sourceItem.stateDurations[2] / 1000));
                // The user id comes from the raw row the segment was built from.
                mergeData.setUsrId(sourceItem.userId);

                mergeData.setState(sourceItem.state);
                mergeData.setStartTime(sourceItem.startTime);
                mergeData.setTimeEnd(sourceItem.endTime);
                if (mergeData.getSteps() > 0) {
                    TimelineDataOperation.insertTimelineData(context.getContentResolver(), mergeData, dirty);
                }

                Logger.info("MergeTimelineData", "updateTimelineTable End with :" + (System.currentTimeMillis() - mergeTimestamp) + " ms" + " *********** " + "Timeline Steps == " + mergeData.getSteps());
            }
        }
    }

    /**
     * Folds the source segments in order into a new list, comparing each with the last kept item
     * by getType. Type 4 is SLEEP, 3 is heart_rate, 2 is IDLE, 5 is WORKOUT, and every other state
     * is type 1. An absorbed segment grows the last kept item and is not added itself; the first
     * source item starts the list.
     */
    private List<TimelineSegment> mergeSegments(List<TimelineSegment> sourceItems) {
        List<TimelineSegment> items = new ArrayList<TimelineSegment>();
        for (int i = 0; i < sourceItems.size(); i++) {
            TimelineSegment sourceItem = sourceItems.get(i);
            if (items.size() <= 0) {
                items.add(sourceItem);
                continue;
            }
            TimelineSegment lastItem = items.get(items.size() - 1);

            switch (sourceItem.getType()) {
                case 1:
                    switch (lastItem.getType()) {
                        case 1:
                            if (sourceItem.state.toString().equals(lastItem.state.toString())) {
                                Logger.verbose("MergeTimelineData", "dev timeline merge item.steps=" + sourceItem.steps + " lastItem.steps=" + lastItem.steps + " item.timestamp=" + sourceItem.startTime + " lastItem.timestamp=" + lastItem.startTime);
                                // A same-state motion segment stays separate when it has more than
                                // 10 steps and durations above 500, or starts at least 10 minutes
                                // (600000 ms) after the last item ends. For example, 8 steps
                                // starting 2 minutes later are absorbed, while 8 steps starting 12
                                // minutes later are kept.
                                if (((sourceItem.steps > 10) && (sourceItem.durations > 500)) ||
                                        (sourceItem.startTime - lastItem.endTime) >= 600000
                                        ) {
                                    // A kept segment records its steps as walk steps if it is WALK
                                    // and as run steps otherwise, so later absorb calls can weigh
                                    // WALK against RUN.
                                    if (sourceItem.state.equals("WALK")) {
                                        sourceItem.walkSteps = sourceItem.steps;
                                    } else {
                                        sourceItem.runSteps = sourceItem.steps;
                                    }
                                    items.add(sourceItem);
                                } else {
                                    lastItem.absorb(sourceItem);
                                }
                            } else {
                                Logger.verbose("MergeTimelineData", "dev timeline merge item.steps=" + sourceItem.steps + " lastItem.steps=" + lastItem.steps + " item.timestamp=" + sourceItem.startTime + " lastItem.timestamp=" + lastItem.startTime);
                                // A motion segment of a different state needs only more than 10
                                // steps and durations above 200 to stay separate, or the same
                                // 10-minute gap.
                                if (((sourceItem.steps > 10) && (sourceItem.durations > 200)) ||
                                        (sourceItem.startTime - lastItem.endTime) >= 600000
                                        ) {
                                    if (sourceItem.state.equals("WALK")) {
                                        sourceItem.walkSteps = sourceItem.steps;
                                    } else {
                                        sourceItem.runSteps = sourceItem.steps;
                                    }
                                    items.add(sourceItem);
                                } else {
                                    lastItem.absorb(sourceItem);
                                }
                            }
                            break;
                        case 2:
                            // A short IDLE item, with durations under 120, is taken off the list
                            // and absorbed into the new motion segment; absorb moves the segment's
                            // start back to the idle start.
                            if (lastItem.durations < 120) {
                                lastItem = items.remove(items.size() - 1);
                                sourceItem.absorb(lastItem);
                            }
                            items.add(sourceItem);
                            break;
                        // Motion that follows a heart_rate item is dropped.
                        case 3:
                            break;
                        case 4:
                            items.add(sourceItem);
                            break;
                        case 5:
                            items.add(sourceItem);
                            break;
                    }
                    break;
                case 2:  //idle状态
                    switch (lastItem.getType()) {
                        case 1:
                            // IDLE up to 120 after motion is absorbed into it; longer IDLE is kept
                            // separate.
                            if (sourceItem.durations <= 120) {
                                lastItem.absorb(sourceItem);                                                      //合并
                            } else {
                                items.add(sourceItem);
                            }
                            break;
                        case 2:
                            lastItem.absorb(sourceItem);
                            break;
                        case 3:
                            items.add(sourceItem);
                            break;
                        case 4:
                            if (sourceItem.durations <= 1200) {   //合并sleep
                                lastItem.absorb(sourceItem);
                            } else {
                                items.add(sourceItem);
                            }
                            break;
                        case 5:
                            lastItem.absorb(sourceItem);
                            break;
                    }
                    break;
                case 3: //心率
                    // After motion or a workout, a heart_rate item is absorbed into it; after
                    // another heart_rate item it is dropped.
                    switch (lastItem.getType()) {
                        case 1: //motion
                            lastItem.absorb(sourceItem);
                            break;
                        case 2:  //idle
                            items.add(sourceItem);
                            break;
                        case 3:
                            break;
                        case 4:   //sleep
                            items.add(sourceItem);
                            break;
                        case 5:  //workout
                            lastItem.absorb(sourceItem);
                            break;
                    }
                    break;
                case 5:  //workout
                    items.add(sourceItem);
                    break;
                case 4: //sleep：列表非空时不加入
                    break;
            }
        }
        Logger.info("MergeTimelineData", "sourcelist.size(): " + items.size());
        return items;
    }

    /**
     * A mutable span of one activity state with its totals. absorb merges another span into it in
     * place, so items already in the merged list keep changing.
     */
    private class TimelineSegment {
        private String state;
        private String userId;
        private long startTime;
        private long endTime;
        private int durations;
        private long[] stateDurations = new long[3];
        private int steps;
        private float distance;
        private int calories;
        private int minHeartRate;
        private int maxHeartRate;
        private int watchType;
        /**
         * Steps credited to WALK and to RUN; absorb compares them to choose the segment's state.
         */
        private long walkSteps;
        private long runSteps;

        public TimelineSegment(String state, long startTime, long endTime,
                               int durations, float distance, int steps,
                               int calories, int min, int max, long[] stateDurations,
                               long walkSteps, long runSteps, int watchType, String userId) {
            this.state = state;
            this.startTime = startTime;
            this.endTime = endTime;
            this.durations = durations;
            this.distance = distance;
            this.steps = steps;
            this.calories = calories;
            // Negative heart rates are stored as 0.
            this.minHeartRate = Math.max(0, min);
            this.maxHeartRate = Math.max(0, max);
            this.walkSteps = walkSteps;
            this.runSteps = runSteps;
            this.watchType = watchType;
            this.userId = userId;

            // Copied element by element, so segments built from one shared array do not change
            // each other through absorb.
            for (int i = 0; i < this.stateDurations.length; i++) {
                this.stateDurations[i] = stateDurations[i];
            }
        }

        public int getType() {
            // Any state not named here, including WALK and RUN, is type 1.
            return state.equals("SLEEP") ? 4 : (state.equals("heart_rate") ? 3 : (state.equals("IDLE") ? 2 : (state.equals("WORKOUT") ? 5 : 1)));
        }

        /**
         * Widens the span to cover both segments and adds up the totals. For WALK or RUN input it
         * picks the state from the larger of walkSteps and runSteps, with ties going to WALK. Walk
         * 300 and run 0 absorbing a RUN of 400 steps gives run 400, so the state becomes RUN;
         * input of other states leaves the state unchanged.
         */
        public void absorb(TimelineSegment other) {
            startTime = Math.min(startTime, other.startTime);
            endTime = Math.max(endTime, other.endTime);
            durations += other.durations;
            distance += other.distance;
            steps += other.steps;

            if (other.state.equals("WALK") || other.state.equals("RUN")) {
                if (other.state.equals("WALK")) {
                    walkSteps += other.steps;
                } else {
                    runSteps += other.steps;
                }

                if (walkSteps >= runSteps) {
                    state = "WALK";
                } else {
                    state = "RUN";
                }
            }

            calories += other.calories;

            // A zero counts as no reading, so the smaller non-zero minimum wins: 0 and 62 give 62,
            // 58 and 62 give 58, and 0 and 0 stay 0.
            minHeartRate = Math.min(minHeartRate, other.minHeartRate) == 0 ? Math.max(minHeartRate, other.minHeartRate) : Math.min(minHeartRate, other.minHeartRate);
            maxHeartRate = Math.max(maxHeartRate, other.maxHeartRate);

            for (int i = 0; i < stateDurations.length; i++) {
                stateDurations[i] += other.stateDurations[i];
            }
        }
    }

    /**
     * Deletes the timeline rows that start in [start, end), so that the range can be merged again.
     * The last accepted source row is forgotten too, or the next merge would drop the range's rows
     * as older than it.
     */
    public void clear(long start, long end) {
        // Takes the merge lock, so a clear never runs in the middle of a merge or a review.
        synchronized (lock) {
            TimelineDataOperation.deleteTimelineDataByTime(getResolver(), start, end);
            lastSourceItem = null;
        }
    }
}
