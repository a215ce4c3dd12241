/*
 * Moves heart-rate health records and their summaries between the local content provider and the
 * cloud, using the HealthInfoModel and HealthSummaryInfoModel singletons, and reports outcomes to
 * a caller-supplied Handler as message codes. Uploads convert local CloudUserHealthInfo or
 * CloudUserHealthSummaryInfo rows into wire entities and post them. On success they mark the rows
 * not dirty through CloudHealthDao on an io thread. Queries fetch pages of 100 and store only rows
 * whose check time is not already held locally. They call themselves again with the server's next
 * page token until the reported total is 100 or less, then send a completion code.
 * requestInsertHealthInfos also keeps its context, handler and batch in static fields, so the
 * internal message handler can upload that same batch again.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.HealthSummaryEntity;
import com.cyrero.smartings.data.entity.tmp.HeartMEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.HealthInfoModel;
import com.cyrero.smartings.data.model.HealthSummaryInfoModel;
import com.cyrero.smartings.data.uiEntity.HealthInfo;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Every member is static, so callers share the three static fields below, and the latest
 * requestInsertHealthInfos call overwrites what an earlier one stored.
 */
public class CloudUserHealthRequest {
    /**
     * Set by requestInsertHealthInfos and read by messageHandler; while it is still null, a 62498
     * message uploads nothing.
     */
    private static Context appContext;
    /**
     * Receives the upload results when messageHandler re-sends a batch; it is the handler passed
     * to the latest requestInsertHealthInfos call.
     */
    private static Handler syncHandler;
    /**
     * Holds the batch from the latest non-empty requestInsertHealthInfos call; a null or empty
     * batch leaves the earlier one in place.
     */
    private static List<CloudUserHealthInfo> pendingHealthInfos;

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that initialises this class. It acts only on what 62498; any other code is logged and
     * otherwise ignored.
     */
    private static Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Logger.debug("CloudUserHealthRequest", "handleMessage what : " + msg.what);
            // Any exception raised while handling is logged and swallowed, so it does not
            // propagate out of handleMessage.
            try {
                // A message whose obj has non-empty text re-sends pendingHealthInfos. Request ids
                // are bound first only when the first row has none, so a batch that is already
                // bound is sent as it is.
                if (62498 == msg.what) {
                    if (appContext != null) {
                        if (msg.obj != null && !msg.obj.toString().isEmpty()) {
                            if(pendingHealthInfos.get(0).getRequestId() == null){
                                // The DAO write is queued on the io scheduler and returns at once.
                                // The loop below then stamps CloudRequest.requestId on the same
                                // row objects that were handed to the DAO.
                                bindRequestIds(appContext, pendingHealthInfos);
                                for (CloudUserHealthInfo cloudUserHealthInfo : pendingHealthInfos) {
                                    cloudUserHealthInfo.setRequestId(CloudRequest.requestId);
                                }
                            }
                            // Results of this re-upload go to syncHandler as 63744 messages, not
                            // back to this handler.
                            uploadHealthInfos(syncHandler, appContext, pendingHealthInfos);
                        }
                    }
                    Logger.debug("CloudUserHealthRequest", "handleMessage : " + msg.obj.toString());
                }
            } catch (Exception e) {
                Logger.debug("CloudUserHealthRequest", e.getMessage());
                e.printStackTrace();
            }
        }
    };

    public CloudUserHealthRequest() {
    }

    /**
     * Takes a raw List and forwards it unchecked to the typed private method, so its elements must
     * be CloudUserHealthInfo rows.
     */
    static void bindRequestIds(Context context, List cloudUserHealthInfos) {
        bindRequestIdsInBackground(context, cloudUserHealthInfos);
    }

    /**
     * Runs CloudHealthDao.bulkUpdateHealthInfoUnbindRequestId for the batch; uploadHealthInfos
     * calls it when an upload fails.
     */
    static void unbindRequestIds(Context context, List cloudUserHealthInfos) {
        unbindRequestIdsInBackground(context, cloudUserHealthInfos);
    }

    /**
     * Observable.just emits the list once, and observeOn moves delivery to Schedulers.io. The
     * database write therefore runs off the calling thread, and the caller returns before it
     * finishes.
     */
    private static void bindRequestIdsInBackground(Context context, List<CloudUserHealthInfo> cloudUserHealthInfos) {
        Observable.just(cloudUserHealthInfos).observeOn(Schedulers.io())
                .subscribe(x -> {
                    CloudHealthDao.bulkUpdateHealthInfoBindWithRequestId(context.getContentResolver(), cloudUserHealthInfos);
                });
    }

    /**
     * Uses the same single-emission io pattern as the bind method but calls the unbind update
     * instead.
     */
    private static void unbindRequestIdsInBackground(Context context, List<CloudUserHealthInfo> cloudUserHealthInfos) {
        Observable.just(cloudUserHealthInfos).observeOn(Schedulers.io())
                .subscribe(x -> {
                    CloudHealthDao.bulkUpdateHealthInfoUnbindRequestId(context.getContentResolver(), cloudUserHealthInfos);
                });
    }

    /**
     * Stores the context and handler even for a null or empty list. Only a non-empty list replaces
     * pendingHealthInfos and starts an upload, and unlike the message-handler path it binds no
     * request ids before sending.
     */
    public static void requestInsertHealthInfos(Handler handler, Context context, List<CloudUserHealthInfo> cloudUserHealthInfos) {
        Logger.debug("CloudUserHealthRequest", "insertCloudUserHealthInfoId");
        appContext = context;
        syncHandler = handler;
        if(cloudUserHealthInfos != null && !cloudUserHealthInfos.isEmpty()){
            pendingHealthInfos = cloudUserHealthInfos;
            uploadHealthInfos(syncHandler, appContext, pendingHealthInfos);
        }
    }

    /**
     * Copies check time, type, value and the two extra info fields of each row, in list order,
     * into a new HeartMEntity. It returns null rather than an empty list for null or empty input,
     * which uploadHealthInfos never passes.
     */
    private static List<HeartMEntity> toHeartMEntities(List<CloudUserHealthInfo> cloudUserHealthInfos){
        List<HeartMEntity> heartMEntities = new ArrayList<HeartMEntity>();
        if(cloudUserHealthInfos != null && !cloudUserHealthInfos.isEmpty()){
            for (int i = 0; i < cloudUserHealthInfos.size(); i++) {
                HeartMEntity heartMEntity = new HeartMEntity();
                heartMEntity.setCheck_time(cloudUserHealthInfos.get(i).getCheckTime());
                heartMEntity.setType(cloudUserHealthInfos.get(i).getType());
                heartMEntity.setValue(cloudUserHealthInfos.get(i).getValue());
                heartMEntity.setInfo_1(cloudUserHealthInfos.get(i).getXinfo1());
                heartMEntity.setInfo_2(cloudUserHealthInfos.get(i).getXinfo2());
                heartMEntities.add(heartMEntity);
            }

            return heartMEntities;
        }
        return null;
    }

    /**
     * Posts one HealthInfo carrying the whole batch. On failure it unbinds request ids and sends
     * what 63744 with arg1 0, arg2 the batch size and no data. On success the same message carries
     * the first row's check time under "health", and the rows are marked not dirty. A batch of 40
     * rows sends arg2 = 40 either way, so only the Bundle tells success from failure.
     */
    private static void uploadHealthInfos(Handler handler, Context context, List<CloudUserHealthInfo> cloudUserHealthInfos) {
        if (cloudUserHealthInfos != null && !cloudUserHealthInfos.isEmpty()) {
            HealthInfoModel healthInfoModel = HealthInfoModel.getInstance();
            HealthInfo healthInfo = new HealthInfo();
            healthInfo.setHeartInfos(toHeartMEntities(cloudUserHealthInfos));
            healthInfoModel.uploadHealthInfo(healthInfo, new DefaultSubscriber<NetStatus>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Unbinding runs even when handler is null, so the database is updated
                    // whatever the caller passed.
                    unbindRequestIds(context, cloudUserHealthInfos);
                    if (handler != null) {
                        Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo send msg");
                        Message message = handler.obtainMessage(63744, 0, cloudUserHealthInfos.size());
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onNext(NetStatus healthInfoEntity) {
                    Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo return success");

                    if (handler != null) {
                        Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo send msg");

                        Message message = handler.obtainMessage(63744, 0, cloudUserHealthInfos.size());
                        Bundle bundle = new Bundle();
                        // Index 0 is the first row in list order, which is the earliest check time
                        // only if the caller sorted the batch.
                        bundle.putLong("health", cloudUserHealthInfos.get(0).getCheckTime());
                        message.setData(bundle);

                        handler.sendMessage(message);
                    }
                    // The dirty-flag update is scheduled after the message is sent, so the handler
                    // can receive the success message before the rows are marked not dirty.
                    Observable.just(healthInfoEntity).observeOn(Schedulers.io())
                            .subscribe(x -> {
                                CloudHealthDao.bulkUpdateHealthInfoToNotDirty(context.getContentResolver(), cloudUserHealthInfos);
                            });
                }
            });
        } else {
            // Null or empty input sends no message at all, so a caller waiting on the handler
            // hears nothing.
            Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo return nothing");
        }
    }

    /**
     * Fetches one page of up to 100 raw records between the two check times, using lastCheckTime
     * as the page token. The first caller supplies the starting token, and each later page uses
     * the token the server returned.
     */
    public static void queryHealthInfos(Handler handler, ContentResolver resolver, long startCheckTime, long endCheckTime, String lastCheckTime){
        HealthInfoModel healthInfoModel = HealthInfoModel.getInstance();
        HealthInfo healthInfo = new HealthInfo();
        healthInfo.setEnd_time(endCheckTime);
        healthInfo.setStart_time(startCheckTime);
        healthInfo.setPage_token(lastCheckTime);
        healthInfo.setPage_size(100);
        healthInfoModel.queryHealthInfo(healthInfo, new DefaultSubscriber<HealthInfo>(){
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failure on any page ends the chain with what 61619. Pages already stored
                // remain in the database.
                if (handler != null) {
                    Logger.info("CloudUserHealthRequest", "send msg complete");
                    Message message = handler.obtainMessage();
                    message.what = 61619;
                    handler.sendMessage(message);
                }
                Logger.debug("CloudUserHealthRequest", "checkCloudTimelineInfoByStartEnd return ");
            }

            @Override
            public void onNext(HealthInfo healthInfoEntity) {
                // Storing and the follow-up request both run inside this io-thread action, so the
                // next page is requested only after the current one has been written.
                Observable.just(healthInfoEntity).observeOn(Schedulers.io()).subscribe(x->{
                    if(healthInfoEntity != null){
                        storeHealthInfos(resolver, healthInfoEntity.getHeartInfos(), startCheckTime, endCheckTime);
                    }

                Logger.debug("CloudUserHealthRequest", "total = " + healthInfoEntity.getTotal());
                // More than one page: request the next page
                if (100 < healthInfoEntity.getTotal()) {
                    // The recursion keeps the original start and end and changes only the token.
                    // For example, a reported total of 250 requests another page, while a total of
                    // 100 or less ends the chain.
                    CloudUserHealthRequest.queryHealthInfos(handler, resolver, startCheckTime, endCheckTime, healthInfoEntity.getNew_page_token());
                } else {
                    // what 61603 is sent once, after the last page is stored, and only when a
                    // handler was given.
                    if (handler != null) {
                        Logger.info("CloudUserHealthRequest", "send msg complete");
                        Message message = handler.obtainMessage();
                        message.what = 61603;
                        handler.sendMessage(message);
                    }
                    Logger.info("CloudUserHealthRequest", "return ok");
                }
                });

            }
        });
    }

    /**
     * Turns one page of server records into local rows and inserts only those whose normalised
     * check time is not already in the database for this range. The local lookup runs before the
     * page is converted, so rows inserted by this call are not in localCheckTimes.
     */
    private static void storeHealthInfos(ContentResolver resolver, List<HeartMEntity> heartMEntity, long startCheckTime, long endCheckTime){
        List<CloudUserHealthInfo> cloudUserHealthInfos = new ArrayList<CloudUserHealthInfo>();

        // Local times are read for the query's own range only, so a server row whose time falls
        // outside that range finds no match and is inserted.
        List<CloudUserHealthInfo> localCloudUserHealthInfos = CloudHealthDao.selectHealthInfo(resolver, startCheckTime, endCheckTime);
        List<Long> localCheckTimes = new ArrayList<Long>();
        for (CloudUserHealthInfo cloudUserHealthInfo : localCloudUserHealthInfos) {
            localCheckTimes.add(cloudUserHealthInfo.getCheckTime());
        }

        Logger.debug("CloudUserHealthRequest", "dealWithHealthJsonResult success");
        if (heartMEntity != null && !heartMEntity.isEmpty()) {
            for (int i = 0; i < heartMEntity.size(); i++) {
                CloudUserHealthInfo cloudUserHealthInfo = new CloudUserHealthInfo();
                // Check times with fewer than 11 digits are in seconds
                if(Long.toString(heartMEntity.get(i).getCheck_time()).length() < 11){
                    cloudUserHealthInfo.setCheckTime(heartMEntity.get(i).getCheck_time()*1000);
                }else{
                    cloudUserHealthInfo.setCheckTime(heartMEntity.get(i).getCheck_time());
                }
                // Rows from the server are stored not dirty, and each gets the current
                // CloudRequest user id rather than a value from the server.
                cloudUserHealthInfo.setDirty(false);
                cloudUserHealthInfo.setType(heartMEntity.get(i).getType());
                cloudUserHealthInfo.setValue(heartMEntity.get(i).getValue());
                cloudUserHealthInfo.setXinfo1(heartMEntity.get(i).getInfo_1());
                cloudUserHealthInfo.setXinfo2(heartMEntity.get(i).getInfo_2());
                cloudUserHealthInfo.setUsrId(CloudRequest.getUserId());

                cloudUserHealthInfos.add(cloudUserHealthInfo);
            }

            Logger.debug("CloudUserHealthRequest", "dealWithHealthJsonResult healthInfos size is  = " + cloudUserHealthInfos.size());

            // Skip entries already stored locally
            List<CloudUserHealthInfo> sameInfos = new ArrayList<CloudUserHealthInfo>();
            // Matching is by check time alone. A local row with the same time but a different type
            // or value still causes the server row to be dropped, and two server rows sharing a
            // time not held locally are both inserted.
            for (CloudUserHealthInfo cloudUserHealthInfo : cloudUserHealthInfos) {
                if (localCheckTimes.contains(cloudUserHealthInfo.getCheckTime())) {
                    sameInfos.add(cloudUserHealthInfo);
                }
            }

            // removeAll matches using equals on the row objects, and sameInfos holds the very
            // instances found above, so every matched row is taken out.
            cloudUserHealthInfos.removeAll(sameInfos);
            Logger.debug("CloudUserHealthRequest", "InsertToLocal_db healthInfos resize is  = " + cloudUserHealthInfos.size());
            // The filtered list is passed to the DAO even when filtering has left it empty.
            CloudHealthDao.insertHealthInfos(resolver, cloudUserHealthInfos, false);
        }
    }

    /**
     * Copies each summary row field by field into a HealthSummaryEntity, casting timezone to int
     * for the entity's setter. It returns null for null or empty input, which
     * uploadHealthSummaries never passes.
     */
    private static List<HealthSummaryEntity> toHealthSummaryEntities(List<CloudUserHealthSummaryInfo> cloudUserHealthSummaryInfos){
        List<HealthSummaryEntity> healthSummaryEntities = new ArrayList<HealthSummaryEntity>();
        if(cloudUserHealthSummaryInfos != null && !cloudUserHealthSummaryInfos.isEmpty()){
            for (int i = 0; i < cloudUserHealthSummaryInfos.size(); i++) {
                HealthSummaryEntity healthSummaryEntity = new HealthSummaryEntity();
                healthSummaryEntity.setCheck_time(cloudUserHealthSummaryInfos.get(i).getCheckTime());
                healthSummaryEntity.setEnd_time(cloudUserHealthSummaryInfos.get(i).getEndTime());
                healthSummaryEntity.setMaxvalue(cloudUserHealthSummaryInfos.get(i).getMaxValue());
                healthSummaryEntity.setMinvalue(cloudUserHealthSummaryInfos.get(i).getMinValue());
                healthSummaryEntity.setAverage(cloudUserHealthSummaryInfos.get(i).getAverage());
                healthSummaryEntity.setTimezone((int)cloudUserHealthSummaryInfos.get(i).getTimezone());
                healthSummaryEntity.setDaylight_saving_time(cloudUserHealthSummaryInfos.get(i).isDaylightSavingTime());
                healthSummaryEntity.setInfo1(cloudUserHealthSummaryInfos.get(i).getXinfo1());
                healthSummaryEntity.setInfo2(cloudUserHealthSummaryInfos.get(i).getXinfo2());
                healthSummaryEntity.setType(cloudUserHealthSummaryInfos.get(i).getType());
                healthSummaryEntities.add(healthSummaryEntity);
            }

            return healthSummaryEntities;
        }
        return null;
    }

    /**
     * Mirrors uploadHealthInfos for summary rows, with two differences. A failed upload leaves
     * request ids untouched, and a successful one puts the first row's check time under
     * "healthSummary" and marks the summary rows, not raw rows, as not dirty.
     */
    public static void uploadHealthSummaries(Handler handler, Context context, List<CloudUserHealthSummaryInfo> cloudUserHealthSummaryInfos){
        if (cloudUserHealthSummaryInfos != null && !cloudUserHealthSummaryInfos.isEmpty()) {
            HealthSummaryInfoModel healthSummaryModel = HealthSummaryInfoModel.getInstance();
            HealthSummaryInfo healthSummaryInfo = new HealthSummaryInfo();
            healthSummaryInfo.setHealthsummary(toHealthSummaryEntities(cloudUserHealthSummaryInfos));
            healthSummaryModel.uploadHealthSummary(healthSummaryInfo, new DefaultSubscriber<NetStatus>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (handler != null) {
                        Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo send msg");
                        // Failure and success both use what 63744 with arg2 set to the batch size,
                        // so a receiver tells summary results from raw ones only by the Bundle key
                        // on success.
                        Message message = handler.obtainMessage(63744, 0, cloudUserHealthSummaryInfos.size());
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onNext(NetStatus healthSummaryInfo) {
                    Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo return success");

                    if (handler != null) {
                        Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo send msg");

                        Message message = handler.obtainMessage(63744, 0, cloudUserHealthSummaryInfos.size());
                        Bundle bundle = new Bundle();
                        bundle.putLong("healthSummary", cloudUserHealthSummaryInfos.get(0).getCheckTime());
                        message.setData(bundle);

                        handler.sendMessage(message);
                    }
                    Observable.just(healthSummaryInfo).observeOn(Schedulers.io())
                            .subscribe(x -> {
                                CloudHealthDao.bulkUpdateHealthSummaryInfoToNotDirty(context.getContentResolver(), cloudUserHealthSummaryInfos);
                            });
                }
            });
        } else {
            // Null or empty input returns without sending any message.
            Logger.debug("CloudUserHealthRequest", "insertCloudDashboardInfo return nothing");
        }
    }

    /**
     * Pages like queryHealthInfos, with the same page size of 100 and the same token handling, but
     * reports what 61624 on error and 61608 once the last page is stored.
     */
    public static void queryHealthSummaries(Handler handler, ContentResolver resolver, long startCheckTime, long endCheckTime, String lastCheckTime){
        Logger.debug("CloudUserHealthRequest","checkCloudUserHealthSummaryInfoByStartEnd lastCheckTime = " + lastCheckTime);
        HealthSummaryInfoModel healthSummaryModel = HealthSummaryInfoModel.getInstance();
        HealthSummaryInfo healthSummaryInfo = new HealthSummaryInfo();
        healthSummaryInfo.setEnd_time(endCheckTime);
        healthSummaryInfo.setStart_time(startCheckTime);
        healthSummaryInfo.setPage_token(lastCheckTime);
        healthSummaryInfo.setPage_size(100);
        healthSummaryModel.queryHealthSummary(healthSummaryInfo, new DefaultSubscriber<HealthSummaryInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    Logger.info("CloudUserHealthRequest", "send msg complete onError");
                    // sendEmptyMessage sets only what, so no count or time accompanies the
                    // failure.
                    handler.sendEmptyMessage(61624);
                }
            }

            @Override
            public void onNext(HealthSummaryInfo healthSummaryInfo) {
                Logger.info("CloudUserHealthRequest", "send msg complete onNext");
                // Storing, the next-page request and the final message all run in this io-thread
                // action, so pages are written one after another and the heart-rate time is saved
                // only after the last page.
                Observable.just(healthSummaryInfo).observeOn(Schedulers.io()).subscribe(x->{
                    CloudUserHealthRequest.storeHealthSummaries(resolver, healthSummaryInfo, startCheckTime, endCheckTime);

                // More than one page: request the next page
                if (100 < healthSummaryInfo.getTotal()) {
                    // For example, a reported total of 101 asks for another page with the new
                    // token, while a total from 0 to 100 ends the chain here.
                    CloudUserHealthRequest.queryHealthSummaries(handler, resolver, startCheckTime, endCheckTime, healthSummaryInfo.getNew_page_token());
                }else{
                    if (handler != null) {
                        Logger.info("CloudUserHealthRequest", "send msg complete");
                        handler.sendEmptyMessage(61608);
                        // The preference is written only when a handler is present and
                        // CloudRequest.healthTimestamp is non-zero, and the value stored is healthTimestamp itself.
                        SyncPreferences syncPreferences = SyncPreferences.getInstance(WifiWatchApp.getApplication());
                        if(CloudRequest.healthTimestamp != 0L){
                            syncPreferences.setHeartRateLastTime(CloudRequest.healthTimestamp);
                        }
                    }
                    Logger.info("CloudUserHealthRequest", "return ok");
                }
                });
            }
        });
    }

    /**
     * Works like storeHealthInfos but also normalises end time and copies min, max, average,
     * timezone and the daylight flag, and it sets no user id. A null HealthSummaryInfo, or a null
     * or empty summary list, inserts nothing.
     */
    private static void storeHealthSummaries(ContentResolver resolver, HealthSummaryInfo healthSummaryInfo, long startCheckTime, long endCheckTime){
        List<CloudUserHealthSummaryInfo> cloudUserHealthSummaryInfos = new ArrayList<CloudUserHealthSummaryInfo>();

        List<CloudUserHealthSummaryInfo> localCloudUserHealthSummaryInfos = CloudHealthDao.selectHealthSummaryInfo(resolver, startCheckTime, endCheckTime);
        List<Long> localCheckTimes = new ArrayList<Long>();
        for (CloudUserHealthSummaryInfo cloudUserHealthSummaryInfo : localCloudUserHealthSummaryInfos
                ) {
            localCheckTimes.add(cloudUserHealthSummaryInfo.getCheckTime());
        }
        Logger.debug("CloudUserHealthRequest", "dealWithHealthSummaryJsonResult success");
        if(healthSummaryInfo != null && healthSummaryInfo.getHealthsummary() != null && !healthSummaryInfo.getHealthsummary().isEmpty()) {
            for (int i = 0; i < healthSummaryInfo.getHealthsummary().size(); i++) {
                CloudUserHealthSummaryInfo cloudUserHealthSummaryInfo = new CloudUserHealthSummaryInfo();
                cloudUserHealthSummaryInfo.setType(healthSummaryInfo.getHealthsummary().get(i).getType());
                cloudUserHealthSummaryInfo.setDirty(false);

                // Times with fewer than 11 digits are in seconds
                int check_time_length = Long.toString(healthSummaryInfo.getHealthsummary().get(i).getCheck_time()).length();
                int end_time_length = Long.toString(healthSummaryInfo.getHealthsummary().get(i).getEnd_time()).length();
                // Each time is judged separately: a check time of 1600000000 with an end time of
                // 1600003600000 gives 1600000000000 and 1600003600000.
                if(check_time_length < 11){
                    cloudUserHealthSummaryInfo.setCheckTime(healthSummaryInfo.getHealthsummary().get(i).getCheck_time()*1000);
                }else{
                    cloudUserHealthSummaryInfo.setCheckTime(healthSummaryInfo.getHealthsummary().get(i).getCheck_time());
                }
                if(end_time_length < 11){
                    cloudUserHealthSummaryInfo.setEndTime(healthSummaryInfo.getHealthsummary().get(i).getEnd_time()*1000);
                }else{
                    cloudUserHealthSummaryInfo.setEndTime(healthSummaryInfo.getHealthsummary().get(i).getEnd_time());
                }
                cloudUserHealthSummaryInfo.setMaxValue(healthSummaryInfo.getHealthsummary().get(i).getMaxvalue());
                cloudUserHealthSummaryInfo.setMinValue(healthSummaryInfo.getHealthsummary().get(i).getMinvalue());
                cloudUserHealthSummaryInfo.setAverage(healthSummaryInfo.getHealthsummary().get(i).getAverage());
                // The timezone is cast to float for the local row; an int value such as 8 is
                // stored as 8.0.
                cloudUserHealthSummaryInfo.setTimezone((float) healthSummaryInfo.getHealthsummary().get(i).getTimezone());
                cloudUserHealthSummaryInfo.setDaylightSavingTime(healthSummaryInfo.getHealthsummary().get(i).isDaylight_saving_time());
                cloudUserHealthSummaryInfo.setXinfo1(healthSummaryInfo.getHealthsummary().get(i).getInfo1());
                cloudUserHealthSummaryInfo.setXinfo2(healthSummaryInfo.getHealthsummary().get(i).getInfo2());

                cloudUserHealthSummaryInfos.add(cloudUserHealthSummaryInfo);
            }

            Logger.debug("CloudUserHealthRequest", "dealWithHealthSummaryJsonResult healthSummaryInfos size is  = " + cloudUserHealthSummaryInfos.size());

            // Skip entries already stored locally
            List<CloudUserHealthSummaryInfo> sameInfos = new ArrayList<CloudUserHealthSummaryInfo>();
            for (CloudUserHealthSummaryInfo cloudUserHealthSummaryInfo : cloudUserHealthSummaryInfos) {
                // As in storeHealthInfos, a summary counts as already stored when its normalised
                // check time matches, regardless of its other fields.
                if (localCheckTimes.contains(cloudUserHealthSummaryInfo.getCheckTime())) {
                    sameInfos.add(cloudUserHealthSummaryInfo);
                }
            }

            cloudUserHealthSummaryInfos.removeAll(sameInfos);
            Logger.debug("CloudUserHealthRequest", "InsertToLocal_db healthSummaryInfos resize is  = " + cloudUserHealthSummaryInfos.size());
            // The filtered list goes to the DAO with false as the last argument, the same value
            // used for raw rows, even when it is empty.
            CloudHealthDao.insertHealthSummaryInfos(resolver, cloudUserHealthSummaryInfos, false);
        }
    }

    /**
     * Asks the cloud to delete raw health records of the given type at each listed check time
     * through HealthInfoModel. The outcome is only logged, and nothing is sent to the handler.
     */
    public static void deleteHeartBeatInfosByCheckTimes(Handler handler, Context context, List<Long> checkTimes, int type){
        Logger.debug("CloudUserHealthRequest","deleteSectionHeartBeatInfoRequest startCheckTime  endCheckTime");
        HealthInfoModel healthInfoModel = HealthInfoModel.getInstance();
        HealthInfo info = new HealthInfo();
        info.setDelete_check_times(checkTimes);
        info.setDelete_type(type);
        healthInfoModel.deleteHealthInfo(info, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send msg is failed");
            }

            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // error_id 0 is logged as finished; any other value, like a transport error
                // reaching onError, is only logged as a failure.
                if (netStatus.getError_id() == 0) {
                    Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send finish");
                }else{
                    Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send msg failed");
                }
            }
        });
    }

    /**
     * Same as deleteHeartBeatInfosByCheckTimes, but selects by time range through
     * HealthSummaryInfoModel. The result is only logged, and nothing is sent to the handler.
     */
    public static void deleteHeartBeatInfosByRange(Handler handler, Context context, long startCheckTime, long endCheckTime, int type){
        Logger.debug("CloudUserHealthRequest","deleteSectionHeartBeatInfoRequest startCheckTime = " + startCheckTime + " endCheckTime = " + endCheckTime);
        HealthSummaryInfoModel healthSummaryModel = HealthSummaryInfoModel.getInstance();
        HealthSummaryInfo healthSummaryInfo = new HealthSummaryInfo();
        healthSummaryInfo.setEnd_time(endCheckTime);
        healthSummaryInfo.setStart_time(startCheckTime);
        // Unlike the check-time delete, this request carries a start and an end instead of a list
        // of times, and it sets no page size or token.
        healthSummaryInfo.setDelete_type(type);
        healthSummaryModel.deleteHealthSummary(healthSummaryInfo, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send msg is failed");
            }

            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // Uses the same error_id test as the check-time delete: 0 logs completion, and any
                // other value logs failure.
                if (netStatus.getError_id() == 0) {
                    Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send finish");
                }else{
                    Logger.debug("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send msg failed");
                }

            }
        });
    }
}
