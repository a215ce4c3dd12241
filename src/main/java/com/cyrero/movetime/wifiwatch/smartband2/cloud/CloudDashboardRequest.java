/*
 * Uploads locally stored dashboard activity records to the cloud and pulls cloud records back into
 * the local store. insertCloudDashboardInfoId saves the caller's handler, context and list in
 * static fields, then uploads the list. messageHandler reacts to message 62464 by binding the
 * record list to a request id and uploading it again. Upload outcomes go back to the caller's
 * handler as message 63744, and the records are then marked not dirty or have their request ids
 * cleared. queryDashboardPages fetches cloud records in pages of 100, drops those already stored
 * locally, inserts the rest and asks for further pages.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.ActEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.ActInfoModel;
import com.cyrero.smartings.data.uiEntity.ActInfo;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * cloud dashboard interaction
 */
public class CloudDashboardRequest {

    /**
     * Shared between insertCloudDashboardInfoId and messageHandler. It is null until
     * insertCloudDashboardInfoId receives a non-empty list, and messageHandler reads it on every
     * message.
     */
    private static List<CloudDashboardData> dashboards;
    private static Handler callerHandler;
    private static Context appContext;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * first initializes this class.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Logger.debug("CloudDashboardRequest", "handleMessage what : " + message.what);
            Logger.debug("CloudDashboardRequest", "mDashboards size : " + dashboards.size());
            try {
                // Only code 62464 is acted on. Its obj, as a string, is used as the request id,
                // and an empty string is ignored.
                if (62464 == message.what) {
                    if (appContext != null && message.obj != null && !message.obj.toString().isEmpty()) {
                        // Only the first record decides for the whole list. If it has no request
                        // id, every record is bound in the store and then given the id in memory
                        // before being uploaded again.
                        if (null == dashboards.get(0).getRequestId()) {//no request id
                            bindRequestIds(appContext, dashboards);
                            for (CloudDashboardData dashboard: dashboards) {
                                dashboard.setRequestId(message.obj.toString());
                            }
                        }
                        insertCloudDashboardInfo(callerHandler, appContext, dashboards);
                    }
                    Logger.debug("CloudDashboardRequest", "handleMessage : " + message.obj.toString());
                }
            } catch (Exception e) {
                Logger.debug("CloudDashboardRequest", e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * bind dashboards to the upload request id
     *
     * @param context    context
     * @param dashboards dashboards
     */
    static void bindRequestIds(Context context, List dashboards) {
        // Returns at once, because the actual binding runs on an RxJava io thread.
        bindRequestIdsAsync(context, dashboards);
    }

    /**
     * to action type
     *
     * @param action
     * @return action type
     */
    private static String toActionType(String action) {
        // Normalizes an action name to the matching enum name. The lowercase names "running",
        // "walking" and "climbing" are accepted for three types, and exact enum names are accepted
        // for all eight. The comparison is case-sensitive, so "running" gives "RUN" while
        // "Running" gives null. insertToLocalDb skips any record that maps to null.
        if ("running".equals(action) || ActivityType.RUN.name().equals(action)) {
            return ActivityType.RUN.name();
        } else if ("walking".equals(action) || ActivityType.WALK.name().equals(action)) {
            return ActivityType.WALK.name();
        } else if ("climbing".equals(action) || ActivityType.CLIMBING.name().equals(action)) {
            return ActivityType.CLIMBING.name();
        } else if (ActivityType.CLIMBING_RUN.name().equals(action)) {
            return ActivityType.CLIMBING_RUN.name();
        } else if (ActivityType.CLIMBING_WALK.name().equals(action)) {
            return ActivityType.CLIMBING_WALK.name();
        } else if (SleepState.AWAKE.name().equals(action)) {
            return SleepState.AWAKE.name();
        } else if (SleepState.LIGHT.name().equals(action)) {
            return SleepState.LIGHT.name();
        } else if (SleepState.DEEP.name().equals(action)) {
            return SleepState.DEEP.name();
        }
        return null;
    }

    /**
     * bind the request id asynchronously
     *
     * @param context    context object
     * @param dashboards dashboard data
     */
    private static void bindRequestIdsAsync(final Context context, final List<CloudDashboardData> dashboards) {
        // observeOn(Schedulers.io()) moves the bulk bind off the calling thread, which matters
        // when it is called from messageHandler's looper.
        rx.Observable.just(dashboards)
                .observeOn(Schedulers.io())
                .subscribe(s -> {
                    final List<CloudDashboardData> cloudDashboardData = s;
                    DashboardDataOperations.bulkBindRequestId(context.getContentResolver(), cloudDashboardData);
                });
    }


    /**
     * clear the request id asynchronously
     *
     * @param context    context object
     * @param dashboards dashboard data
     */
    private static void clearRequestIdsAsync(final Context context, final List<CloudDashboardData> dashboards) {
        // Runs the bulk clear on a new plain thread, and the caller does not wait for it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DashboardDataOperations.bulkClearRequestId(context.getContentResolver(), dashboards);
            }
        });
        t.start();
    }


    /**
     * upload timeline information to cloud
     */
    public static void insertCloudDashboardInfoId(Handler handler, Context context, List<CloudDashboardData> dashboards) {
        Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfoId");
        // The context and handler are stored even when the list is empty or null. In that case the
        // previously stored list is left in place for messageHandler.
        appContext = context;
        callerHandler = handler;
        if (dashboards != null && !dashboards.isEmpty()) {
            CloudDashboardRequest.dashboards = dashboards;
            Logger.debug("CloudDashboardRequest", "mDashboards.get(0).getRequest_id()" + CloudDashboardRequest.dashboards.get(0).getRequestId());
            insertCloudDashboardInfo(callerHandler, appContext, CloudDashboardRequest.dashboards);
        }
    }

    /**
     * to ActEntities
     *
     * @param dashboards mDashboards
     * @return list
     */
    private static List<ActEntity> toActEntities(List<CloudDashboardData> dashboards) {
        // Builds one ActEntity per record, in list order. A null or empty input gives an empty
        // list, not null.
        List<ActEntity> entities = new ArrayList<>();
        if (dashboards != null && !dashboards.isEmpty()) {
            for (int i = 0; i < dashboards.size(); i++) {
                ActEntity entity = new ActEntity();
                entity.setStart_time(dashboards.get(i).getStartTime());
                entity.setEnd_time(dashboards.get(i).getEndTime());
                entity.setAction_type(dashboards.get(i).getActionType());
                entity.setDaylight_saving_time(dashboards.get(i).isDaylightSavingTime());
                // The value is cast with (int) because the entity's timezone field is an int.
                entity.setTimezone((int) dashboards.get(i).getTimezone());
                entity.setTotal_distance(dashboards.get(i).getDistance());
                entity.setTotal_calories(dashboards.get(i).getCalories());
                entity.setTotal_steps(dashboards.get(i).getSteps());
                entity.setTotal_duration(dashboards.get(i).getDurations());
                entity.setXinfo_1(dashboards.get(i).getExtraInfo1());
                entity.setXinfo_2(dashboards.get(i).getExtraInfo2());
                entity.setXinfo_3(dashboards.get(i).getExtraInfo3());
                entity.setXinfo_4(dashboards.get(i).getExtraInfo4());
                entities.add(entity);
            }
            return entities;
        }
        return entities;
    }


    /**
     * upload timeline information to cloud
     */
    public static void insertCloudDashboardInfo(Handler handler, Context context, List<CloudDashboardData> dashboards) {
        Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfo");
        // An empty or null list sends nothing to the handler and changes no records.
        if (dashboards != null && !dashboards.isEmpty()) {
            ActInfoModel actInfoModel = ActInfoModel.getInstance();
            ActInfo reqActInfo = new ActInfo();
            reqActInfo.setActivity(toActEntities(dashboards));
            actInfoModel.uploadActInfo(reqActInfo, new DefaultSubscriber<NetStatus>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // The failure message uses the same code 63744 and arg2 record count as
                    // success, but it carries no data bundle.
                    if (handler != null) {
                        Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfo send msg");
                        handler.sendMessage(handler.obtainMessage(63744,
                                0, dashboards.size()));
                    }
                    // On failure the records' request ids are cleared in the store on a background
                    // thread.
                    clearRequestIdsAsync(context, dashboards);
                }

                @Override
                public void onNext(NetStatus data) {
                    Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfo return success");
                    if (handler != null) {
                        Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfo send msg");
                        // arg2 carries the number of records uploaded, for example 5 for a
                        // five-record list.
                        Message msg = handler.obtainMessage(63744, 0, dashboards.size());
                        Bundle result = new Bundle();
                        // Only the first record's start time is reported, under the key
                        // "dashboard".
                        result.putLong("dashboard", dashboards.get(0).getStartTime());
                        msg.setData(result);
                        handler.sendMessage(msg);
                    }
                    // The records are marked not dirty on an io thread, after the handler has
                    // already been notified.
                    rx.Observable.just(data).observeOn(Schedulers.io()).subscribe(integer -> {
                        DashboardDataOperations.bulkMarkNotDirty(context.getContentResolver(),
                                dashboards);
                    });
                }
            });

        } else {
            Logger.debug("CloudDashboardRequest", "insertCloudDashboardInfo return nothing");
        }
    }

    /**
     * check cloud dashboard information by start time and end time
     */
    public static void queryDashboardPages(final Handler handler, final ContentResolver resolver, final long start, final long end, String pageId) {
        Logger.debug("CloudDashboardRequest", "checkCloudDashboardInfoByStartEnd pageId = " + pageId);

        ActInfoModel actInfoModel = ActInfoModel.getInstance();
        ActInfo actInfo = new ActInfo();
        actInfo.setEnd_time(end);
        actInfo.setStart_time(start);
        actInfo.setPage_token(pageId);
        // Each page asks for at most 100 records, and pageId is sent as the page token.
        actInfo.setPage_size(100);
        actInfoModel.queryActInfo(actInfo, new DefaultSubscriber<ActInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    Logger.info("CloudDashboardRequest", "send msg complete");
                    // On error, 61620 is sent and no further pages are requested.
                    handler.sendEmptyMessage(61620);
                }
            }

            @Override
            public void onNext(ActInfo data) {
                // The insert and the paging decision both run on an io thread, so the store holds
                // each page before the next request is made.
                rx.Observable.just(data).observeOn(Schedulers.io()).subscribe(o -> {
                    insertToLocalDb(resolver, data, start, end);
                // The reported total is compared with the page size. For example, a total of 250
                // requests the next page using the new page token, while a total of 100 or less
                // ends the paging.
                if (100 < data.getTotal()) {
                    queryDashboardPages(handler, resolver, start, end, data.getNew_page_token());
                } else {
                    if (handler != null) {
                        Logger.info("CloudDashboardRequest", "send msg complete");
                        // 61604 marks the end of paging.
                        handler.sendEmptyMessage(61604);
                        SyncPreferences syncPreferences = SyncPreferences.getInstance(WifiWatchApp.getApplication());
                        // The last sync time is saved only when a handler was supplied and
                        // CloudRequest.activityTimestamp is non-zero.
                        if (0 != CloudRequest.activityTimestamp) {
                            syncPreferences.setDashboardLastTime(CloudRequest.activityTimestamp);
                        }
                    }
                    Logger.info("CloudDashboardRequest", "return ok");
                }
                });
            }
        });

    }


    private static void insertToLocalDb(ContentResolver resolver, ActInfo actInfo, long start, long end) {
        // The query bounds are in milliseconds, and local rows use seconds, so both bounds are
        // divided by 1000.
        long startL = start / 1000;
        long endL = end / 1000;
        List<CloudDashboardData> dashboards = new ArrayList<>();
        List<ActEntity> activities = actInfo.getActivity();
        if (null == activities || activities.isEmpty()) return;
        for (int i = 0; i < activities.size(); i++) {
            Logger.debug("CloudDashboardRequest", "sportData" + activities.get(i).toString());
            if (toActionType(activities.get(i).getAction_type()) == null)
                continue;
            CloudDashboardData dashboard = CloudDashboardData.obtain();
            dashboard.setActionType(toActionType(activities.get(i).getAction_type()));
            // Only 13-digit values are treated as milliseconds and converted, for example
            // 1700000000123 becomes 1700000000. Any other length leaves setStartTime uncalled. The
            // same rule applies to the end time below.
            if (String.valueOf(activities.get(i).getStart_time()).length() == 13)
                dashboard.setStartTime(activities.get(i).getStart_time() / 1000);
            dashboard.setDirty(false);
            if (String.valueOf(activities.get(i).getEnd_time()).length() == 13)
                dashboard.setEndTime(activities.get(i).getEnd_time() / 1000);
            dashboard.setTimezone(activities.get(i).getTimezone());
            dashboard.setDaylightSavingTime(activities.get(i).isDaylight_saving_time());
            dashboard.setSteps(activities.get(i).getTotal_steps());
            dashboard.setCalories(activities.get(i).getTotal_calories());
            dashboard.setDistance(activities.get(i).getTotal_distance());
            dashboard.setDurations(activities.get(i).getTotal_duration());

            dashboard.setExtraInfo1(activities.get(i).getXinfo_1());
            dashboard.setExtraInfo2(activities.get(i).getXinfo_2());
            dashboard.setExtraInfo3(activities.get(i).getXinfo_3());
            dashboard.setExtraInfo4(activities.get(i).getXinfo_4());
            dashboard.setUserId(CloudRequest.getUserId());
            dashboards.add(dashboard);
        }

        Logger.debug("CloudDashboardRequest", "dealWithTimelineJsonResult dashboards size is  = " + dashboards.size());
        // Removes duplicates using CloudDashboardData.equals and keeps the first occurrence of
        // each record.
        List<CloudDashboardData> noRepeatList = new ArrayList<>();
        for (final CloudDashboardData dashboardInfo: dashboards) {
            if (!noRepeatList.contains(dashboardInfo)) {
                noRepeatList.add(dashboardInfo);
            }
        }
        dashboards.clear();
        dashboards.addAll(noRepeatList);
        noRepeatList.clear();
        // Widens the window so it covers every fetched record. For example, a window of 1000–2000
        // with a record spanning 900–1100 lowers startL to 900.
        for (CloudDashboardData dashboard: dashboards) {
            if (startL > dashboard.getStartTime()) {
                startL = dashboard.getStartTime();
            }
            if (endL < dashboard.getEndTime()) {
                endL = dashboard.getEndTime();
            }
        }
        // Loads the local rows in the widened window, so that records already stored are found and
        // removed before insertion.
        List<CloudDashboardData> localDashboards = DashboardDataOperations.selectDashboardData(resolver, startL, endL);
        for (final CloudDashboardData dashboardInfo: dashboards) {
            if (localDashboards.contains(dashboardInfo)) {
                noRepeatList.add(dashboardInfo);
            }
        }
        dashboards.removeAll(noRepeatList);
        Logger.debug("CloudDashboardRequest", "InsertToLocal_db dashboards resize is  = " + dashboards.size());
        // Only records not already in the store are inserted here.
        DashboardDataOperations.bulkInsertDashboardData(resolver, dashboards, false);
    }

}
