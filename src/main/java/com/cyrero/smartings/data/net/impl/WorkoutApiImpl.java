/*
 * Fetches a device's workout records over HTTP. getWorkoutinfo wraps a GET, built by
 * getWorkoutApi, in an Observable; it parses the JSON reply into a WorkoutEntity with the
 * inherited mapper and copies same-named fields into a WorkoutInfo. The request runs only when the
 * Observable is subscribed, on the subscribing thread, and each subscription sends its own
 * request. The caller drives paging through the entity's page_size and page_token.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.WorkoutNetApi;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;
import com.cyrero.smartings.util.TextUtil;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

/**
 * Network-backed workout records of a device, a page at a time.
 */
public class WorkoutApiImpl extends RestApiImpl<WorkoutEntity> implements WorkoutNetApi {

    /**
     * The mapper passed here is the entityJsonMapper that getWorkoutinfo later uses to parse
     * replies.
     */
    public WorkoutApiImpl(Context context, EntityJsonMapper<WorkoutEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    /**
     * Emits one WorkoutInfo copied from the response, or a single error, as getHeartInfo does.
     */
    @Override
    public Observable<WorkoutInfo> getWorkoutinfo(WorkoutEntity workoutEntity) {
        // Observable.create runs call once per subscriber, so two subscriptions issue two separate
        // GETs.
        return Observable.create(new Observable.OnSubscribe<WorkoutInfo>() {
            @Override
            public void call(Subscriber<? super WorkoutInfo> subscriber) {
                // Without a connection, the Observable errors at once with MessageException and no
                // request is sent.
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = getWorkoutApi(workoutEntity);
                        // A blank body is treated as a failure rather than as an empty result;
                        // only a non-blank body is parsed.
                        if (!TextUtil.isBlank(jsonResp)) {
                            WorkoutEntity responseEntity = entityJsonMapper.transformEntity(jsonResp, WorkoutEntity.class);
                            WorkoutInfo workoutInfo = new WorkoutInfo();
                            ApiHelper.copyMatchingFields(responseEntity, workoutInfo);
                            subscriber.onNext(workoutInfo);
                            // On success the subscriber sees exactly one onNext followed by
                            // onCompleted.
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("getWorkoutinfo: Response is empty!"));
                        }
                    } catch (Exception e) {
                        // Failures from building the URL, from the request or from parsing all
                        // reach the subscriber wrapped in WrappedException.
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * "workout/{device}?start_time=&end_time=&page_size=&page_token=", filled in two passes like
     * the timeline and health queries.
     */
    private String getWorkoutApi(WorkoutEntity workoutEntity) throws MalformedURLException {
        // The device id fills the path placeholder in a first pass, so the query placeholders in
        // the second pass can be numbered again from 1.
        String url = ApiHelper.formatUrl("workout/{$1}", workoutEntity.getDevice_id());
        // Numbers become strings by concatenation. For example, start 0, end 100 and size 20 give
        // start_time=0&end_time=100&page_size=20, followed by the token.
        url = ApiHelper.formatUrl(url + "?start_time={$1}&end_time={$2}&page_size={$3}&page_token={$4}",
                workoutEntity.getStart_time() + "", workoutEntity.getEnd_time() + "",
                workoutEntity.getPage_size() + "", workoutEntity.getPage_token());
        // A blocking GET on the calling thread. Anything it throws propagates to the catch in
        // call.
        return ApiClient.getInstance(url).get();
    }
}
