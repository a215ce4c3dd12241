/*
 * Moves activity timelines between the local content provider and the cloud. An upload converts
 * CloudTimelineData into TimeLineInfoEntity records and sends them in one request; on success the
 * caller's handler is told and the rows are marked not dirty, on failure their request ids are
 * unbound. A download queries a time range in pages of 100, maps each known action type back to a
 * local state, drops entries whose start time already exists locally, and bulk-inserts the rest.
 * It then requests the next page or posts completion and saves the last sync time. Static fields
 * hold the last submitted list, handler and context, which messageHandler reads to bind a request
 * id and upload again.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.entity.tmp.TimeLineInfoEntity;
import com.cyrero.smartings.data.model.TimeLineModel;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.uiEntity.TimeLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.schedulers.Schedulers;

public class CloudTimelineRequest {

    /**
     * Set only by submitTimelines and only for a non-empty list, so it stays null until the first
     * such submission and is replaced by each later one.
     */
    private static List<CloudTimelineData> timelineDataList;

    /**
     * Both this and appContext are overwritten on every submitTimelines call, even when the list
     * is null or empty.
     */
    private static Handler handler;
    private static Context appContext;

    /**
     * Maps a cloud action type to the local state name, ignoring case: "walking" or "WALK" becomes
     * WALK, "running" becomes RUN, "climbing" becomes CLIMBING, and "emotion" or "EMOTIONALPULSE"
     * becomes "EMOTIONALPULSE". Any other value returns null, which makes dealWithTimelineResult
     * skip that entry.
     */
    private static String normalizeActionType(String actionType) {
        actionType = actionType.toLowerCase();
        if ("walking".equalsIgnoreCase(actionType) || ActivityType.WALK.name().equalsIgnoreCase(actionType))
            return ActivityType.WALK.name();
        if ("running".equalsIgnoreCase(actionType) || ActivityType.RUN.name().equalsIgnoreCase(actionType))
            return ActivityType.RUN.name();
        if ("climbing".equalsIgnoreCase(actionType) || ActivityType.CLIMBING.name().equalsIgnoreCase(actionType))
            return ActivityType.CLIMBING.name();

        if ("workout".equalsIgnoreCase(actionType) || "WORKOUT".equalsIgnoreCase(actionType))
            return "WORKOUT";
        if ("sleep".equalsIgnoreCase(actionType) || "SLEEP".equalsIgnoreCase(actionType))
            return "SLEEP";
        if ("achievement".equalsIgnoreCase(actionType) || "ACHIEVEMENT".equalsIgnoreCase(actionType))
            return "ACHIEVEMENT";
        if ("emotion".equalsIgnoreCase(actionType) || "EMOTIONALPULSE".equalsIgnoreCase(actionType))
            return "EMOTIONALPULSE";

        return null;
    }

    /**
     * Moves the provider update onto the io scheduler and returns at once; the caller does not
     * wait for the binding to finish.
     */
    private static void bindRequestIds(final Context context, List<CloudTimelineData> timelines) {
        rx.Observable.just(timelines).observeOn(Schedulers.io()).subscribe(cloudTimelines -> {
            TimelineDataOperation.bindTimelineDataRequestId(context.getContentResolver(), cloudTimelines);
        });
    }

    /**
     * Counterpart of bindRequestIds, run the same fire-and-forget way on the io scheduler.
     */
    private static void unbindRequestIds(final Context context, List<CloudTimelineData> timelines) {
        rx.Observable.just(timelines).observeOn(Schedulers.io()).subscribe(cloudTimelines -> {
            TimelineDataOperation.unbindTimelineDataRequestId(context.getContentResolver(), cloudTimelines);
        });
    }

    /**
     * Stores the handler, the context and a non-empty list in the static fields before uploading,
     * so messageHandler can later upload the same list again.
     */
    public static void submitTimelines(Handler mHandler, Context context, List<CloudTimelineData> timelines) {

        Logger.info("CloudTimelineRequest", "insertCloudTimelineInfoId");

        appContext = context;
        handler = mHandler;

        if (timelines != null && !timelines.isEmpty()) {
            timelineDataList = timelines;
            uploadTimelines(handler, appContext, timelineDataList);
        }
    }

    /**
     * Copies every field one to one in list order. The sleep fields pair deep with fall_asleep and
     * light with restless, the same pairing dealWithTimelineResult reverses. The timezone is
     * narrowed with an int cast, so a fractional value is truncated toward zero.
     */
    private static List<TimeLineInfoEntity> toTimelineEntities(List<CloudTimelineData> timelines) {
        List<TimeLineInfoEntity> entities = new ArrayList<TimeLineInfoEntity>();
        for (int i = 0; i < timelines.size(); i++) {
            TimeLineInfoEntity timeLineInfoEntity = new TimeLineInfoEntity();
            timeLineInfoEntity.setStart_time(timelines.get(i).getStartTime());
            timeLineInfoEntity.setEnd_time(timelines.get(i).getTimeEnd());
            timeLineInfoEntity.setAction_type(timelines.get(i).getState());
            timeLineInfoEntity.setAwake(timelines.get(i).getSleepAwake());
            timeLineInfoEntity.setDaylight_saving_time(timelines.get(i).isDaylightSavingTime());
            timeLineInfoEntity.setFall_asleep(timelines.get(i).getSleepDeep());
            timeLineInfoEntity.setRestless(timelines.get(i).getSleepLight());
            timeLineInfoEntity.setTimezone((int) timelines.get(i).getTimezone());
            timeLineInfoEntity.setTotal_calories(timelines.get(i).getCalories());
            timeLineInfoEntity.setTotal_steps(timelines.get(i).getSteps());
            timeLineInfoEntity.setTotal_distance(timelines.get(i).getDistance());
            timeLineInfoEntity.setTotal_duration(timelines.get(i).getDurations());
            timeLineInfoEntity.setValue_max(timelines.get(i).getValueMax());
            timeLineInfoEntity.setValue_min(timelines.get(i).getValueMin());
            timeLineInfoEntity.setXinfo_1(timelines.get(i).getXinfo1());
            timeLineInfoEntity.setXinfo_2(timelines.get(i).getXinfo2());
            timeLineInfoEntity.setXinfo_3(timelines.get(i).getXinfo3());
            timeLineInfoEntity.setXinfo_4(timelines.get(i).getXinfo4());

            entities.add(timeLineInfoEntity);
        }
        return entities;
    }

    /**
     * Sends the whole list in one request. The list must be non-empty, because the success path
     * reads its first element; submitTimelines guarantees this, but direct callers must ensure it
     * themselves.
     */
    public static void uploadTimelines(final Handler handler, final Context context, final List<CloudTimelineData> timelines) {

        TimeLineModel timeLineModel = TimeLineModel.getInstance();
        TimeLine timeLineInfo = new TimeLine();

        List<TimeLineInfoEntity> timeLineEntity = toTimelineEntities(timelines);
        timeLineInfo.setTimeline(timeLineEntity);

        timeLineModel.uploadTimeLine(timeLineInfo, new DefaultSubscriber<NetStatus>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Both outcomes send message 63744 with arg1 0 and arg2 the list size; only the
                // success message carries the first start time in its bundle.
                if (handler != null) {
                    Logger.info("CloudTimelineRequest", "insertCloudTimelineInfo send msg");
                    handler.sendMessage(handler.obtainMessage(63744, 0, timelines.size()));
                }

                // With no handler, a failure only undoes the request-id binding for these rows.
                unbindRequestIds(context, timelines);
            }

            @Override
            public void onNext(NetStatus netStatus) {

                Logger.info("CloudTimelineRequest", "insertCloudTimelineInfo return success");
                if (handler != null) {
                    Logger.info("CloudTimelineRequest", "insertCloudTimelineInfo send msg");
                    Message message = handler.obtainMessage(63744, 0, timelines.size());
                    Bundle bundle = new Bundle();
                    bundle.putLong("timeline", timelines.get(0).getStartTime());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }

                // The rows are marked not dirty on the io scheduler after the handler message is
                // sent, so the handler can run before the provider is updated.
                rx.Observable.just(netStatus).observeOn(Schedulers.io()).subscribe(_netStatus -> {
                    TimelineDataOperation.markTimelineDataNotDirty(context.getContentResolver(), timelines);
                });
            }
        });
    }

    /**
     * Fetches one page of up to 100 entries for the range and follows page tokens by calling
     * itself. A failure on any page sends 61621 and stops the remaining pages.
     */
    public static void checkTimelineByStartEnd(final Context context, final Handler handler, final ContentResolver resolver, final long startTime, final long endTime,
        String pageId) {
        final String pageToken = pageId;
        Logger.info("CloudTimelineRequest", "checkCloudTimelineInfoByStartEnd pageId = " + pageToken + " startTime:" + startTime + " endTime:" + endTime);
        TimeLineModel timeLineModel = TimeLineModel.getInstance();
        TimeLine timeLineInfo = new TimeLine();
        timeLineInfo.setStart_time(startTime);
        timeLineInfo.setEnd_time(endTime);
        timeLineInfo.setPage_token(pageToken);
        timeLineInfo.setPage_size(100); // Page size is 100
        timeLineModel.queryTimeLine(timeLineInfo, new DefaultSubscriber<TimeLine>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    Logger.debug("CloudTimelineRequest", "send msg complete msg:" + e.getMessage());
                    handler.sendEmptyMessage(61621);
                }
                Logger.info("CloudTimelineRequest", "checkCloudTimelineInfoByStartEnd return ");
            }

            @Override
            public void onNext(TimeLine timeLineResponse) {
                // Each page is stored on the io scheduler before the next page is requested or
                // completion is reported.
                rx.Observable.just(timeLineResponse).observeOn(Schedulers.io()).subscribe(_timeLineResponse -> {
                    if (timeLineResponse != null) {
                        dealWithTimelineResult(context, resolver, _timeLineResponse.getTimeline(), startTime, endTime);
                    }

                // Storing the page, choosing the next step and posting the message all run inside
                // this io callback, so pages are handled strictly one after another.
                Logger.info("CloudTimelineRequest", "total = " + timeLineResponse.getTotal());
                // more than one page: request the next one
                if (100 < timeLineResponse.getTotal()) {
                    // The same range and callbacks are reused; only the token changes, and the
                    // next response's total decides again whether paging continues.
                    checkTimelineByStartEnd(context, handler, resolver, startTime, endTime, timeLineResponse.getNew_page_token());
                } else {
                    if (handler != null) {
                        Logger.debug("CloudTimelineRequest", "send msg complete");
                        handler.sendEmptyMessage(61605);

                        // The last sync time is saved only when a handler was given. A zero
                        // timelineTimestamp leaves the stored value unchanged.
                        SyncPreferences preferences = SyncPreferences.getInstance(WifiWatchApp.getApplication());
                        if (0 != CloudRequest.timelineTimestamp)
                            preferences.setTimelineLastTime(CloudRequest.timelineTimestamp);
                    }
                    Logger.debug("CloudTimelineRequest", "return ok");
                }
                });
            }

        });
    }

    /**
     * Converts one page of cloud entries into local rows and inserts the ones not already stored.
     * A null or empty page inserts nothing; the local query still runs.
     */
    private static void dealWithTimelineResult(Context context, ContentResolver resolver, List<TimeLineInfoEntity> timeLineInfoEntity, long startTime, long endTime) {
        List<CloudTimelineData> timelines = new ArrayList<CloudTimelineData>();
        // The start times of the local rows in the same range form the duplicate key used below.
        List<CloudTimelineData> localTimelineDatas = TimelineDataOperation.queryAllTimelineData(
            resolver,
            startTime,
            endTime);
        List<Long> timeLineDataTimeList = new ArrayList<Long>();
        for (CloudTimelineData timeLineData : localTimelineDatas) {
            timeLineDataTimeList.add(timeLineData.getStartTime());
        }

        if (null != timeLineInfoEntity && !timeLineInfoEntity.isEmpty()) {
            for (int i = 0; i < timeLineInfoEntity.size(); i++) {
                if (null != normalizeActionType(timeLineInfoEntity.get(i).getAction_type())) {
                    Logger.debug("CloudTimelineRequest", "timeLineInfoEntity.get(i).getAction_type() :" + timeLineInfoEntity.get(i).getAction_type());
                    CloudTimelineData data = new CloudTimelineData();
                    data.setState(normalizeActionType(timeLineInfoEntity.get(i).getAction_type()));
                    String endTimeStr = Long.toString(timeLineInfoEntity.get(i).getEnd_time());
                    String startTimeStr = Long.toString(timeLineInfoEntity.get(i).getStart_time());
                    // times shorter than 11 digits are in seconds
                    if (endTimeStr.length() < 11) {
                        data.setTimeEnd(timeLineInfoEntity.get(i).getEnd_time() * 1000L);
                    } else {
                        data.setTimeEnd(timeLineInfoEntity.get(i).getEnd_time());
                    }
                    if (startTimeStr.length() < 11) {
                        data.setStartTime(timeLineInfoEntity.get(i).getStart_time() * 1000L);
                    } else {
                        data.setStartTime(timeLineInfoEntity.get(i).getStart_time());
                    }
                    // The distance is truncated to an int before being stored as a float, e.g.
                    // 1234.7 becomes 1234.0.
                    int totalDistanceInt = (int)timeLineInfoEntity.get(i).getTotal_distance(); 
                    // Downloaded rows start as not dirty, the same state uploadTimelines leaves
                    // rows in after a successful upload.
                    data.setDirty(false);
                    data.setTimezone((float) timeLineInfoEntity.get(i).getTimezone());
                    data.setDaylightSavingTime(timeLineInfoEntity.get(i).isDaylight_saving_time());
                    data.setSteps(timeLineInfoEntity.get(i).getTotal_steps());
                    data.setCalories(timeLineInfoEntity.get(i).getTotal_calories());
                    data.setDistance((float) totalDistanceInt);
                    data.setDurations(timeLineInfoEntity.get(i).getTotal_duration());
                    data.setSleepAwake(timeLineInfoEntity.get(i).getAwake());
                    data.setSleepLight(timeLineInfoEntity.get(i).getRestless());
                    data.setSleepDeep(timeLineInfoEntity.get(i).getFall_asleep());
                    data.setValueMin(timeLineInfoEntity.get(i).getValue_min());
                    data.setValueMax(timeLineInfoEntity.get(i).getValue_max());
                    data.setXinfo1(timeLineInfoEntity.get(i).getXinfo_1());
                    data.setXinfo2(timeLineInfoEntity.get(i).getXinfo_2());
                    data.setXinfo3(timeLineInfoEntity.get(i).getXinfo_3());
                    data.setXinfo4(timeLineInfoEntity.get(i).getXinfo_4());
                    data.setUsrId(CloudRequest.getUserId());
                    // Duplicates inside one page are dropped as far as CloudTimelineData equality
                    // decides.
                    if (!timelines.contains(data))
                        timelines.add(data);
                }
            }

            Logger.info("CloudTimelineRequest", "dealWithTimelineJsonResult timelines size is  = " + timelines.size());

            // skip timelines whose start time is already stored locally
            List<CloudTimelineData> tempTimeLineDatas = new ArrayList<CloudTimelineData>();
            for (CloudTimelineData timeLineData : timelines) {
                if (timeLineDataTimeList.contains(timeLineData.getStartTime())) {
                    tempTimeLineDatas.add(timeLineData);
                }
            }
            timelines.removeAll(tempTimeLineDatas);

            Logger.info("CloudTimelineRequest", "InsertToLocal_db timelines resize is  = " + timelines.size());

            List<Long> idList = new ArrayList<Long>();
            idList = TimelineDataOperation.bulkInsertTimelineData(resolver, timelines, false);

            Iterator<Long> iter = idList.iterator();

            // Walks the ids returned by the bulk insert, logging each one and checking it against
            // the provider.
            while (iter.hasNext()) {
                long timeLineDataId = iter.next();
                Logger.info("CloudTimelineRequest", "InsertToLocal_db timelines id is  = " + timeLineDataId);
                if (-1 == timeLineDataId || null != TimelineDataOperation.queryTimelineDataById(resolver, timeLineDataId)) {
                    continue;
                } else {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * initialises the class. It handles only message 62481, whose obj is taken as a request id.
     */
    private static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.info("CloudTimelineRequest", "handleMessage what : " + msg.what);
            try {
                switch (msg.what) {
                    case 62481:
                        // Needs a context from an earlier submitTimelines and a non-empty id;
                        // otherwise nothing is uploaded.
                        if (null != appContext && null != msg.obj && !msg.obj.toString().isEmpty()) {
                            // insert to database
                            if (null == timelineDataList.get(0).getRequestId()) {
                                bindRequestIds(appContext, timelineDataList);
                                // fresh request value
                                for (CloudTimelineData timeLineData : timelineDataList) {
                                    timeLineData.setRequestId(msg.obj.toString());
                                }
                            }
                            // Uses the handler from the last submitTimelines call, so its
                            // completion message goes to that caller.
                            uploadTimelines(handler, appContext, timelineDataList);
                        }

                        Logger.info("CloudTimelineRequest", "handleMessage request_id : " + msg.obj.toString());

                        break;

                }
            } catch (Exception ex) {
                // Any exception raised while handling is logged here and does not propagate out of
                // handleMessage.
                Logger.info("CloudTimelineRequest", ex.getMessage());
                ex.printStackTrace();
            }

        }

    };
}
