/*
 * Extends the generic REST layer for TimeLineEntity with one extra read: a device's timeline. The
 * request is a GET whose path holds the device id and whose query string carries the time range
 * and paging fields taken from the given entity. The reply is parsed as a TimeLineEntity, copied
 * into a UI TimeLine object, and emitted once through an Observable. That Observable follows the
 * inherited pattern: MessageException when offline, ErrorCodeException on a blank reply,
 * WrappedException on any thrown exception.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.TimeLineNetApi;
import com.cyrero.smartings.data.uiEntity.TimeLine;
import com.cyrero.smartings.util.TextUtil;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

/**
 *  {@link com.cyrero.smartings.data.entity.TimeLineEntity} timeline Api implementation
 */
public class TimeLineApiImpl extends RestApiImpl<TimeLineEntity> implements TimeLineNetApi {

    public TimeLineApiImpl(Context context, EntityJsonMapper<TimeLineEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    /**
     * Unlike RestApiImpl's operations, there is no argument check here; everything the request
     * needs comes from timeLineEntity.
     */
    @Override
    public Observable<TimeLine> getDeviceTimeLine(TimeLineEntity timeLineEntity ){
        return Observable.create(new Observable.OnSubscribe<TimeLine>() {
            @Override
            public void call(Subscriber<? super TimeLine> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String timeLineResponse = getTimeLineApi(timeLineEntity);
                        if (!TextUtil.isBlank(timeLineResponse)) {
                            // This local shadows the parameter, so the caller's request entity is
                            // left unchanged; unlike findTById, the reply does not flow back into
                            // it.
                            TimeLineEntity timeLineEntity= entityJsonMapper.transformEntity(timeLineResponse, TimeLineEntity.class);
                            TimeLine timeLineUi = new TimeLine();
                            // The UI object is filled from the parsed reply, and that object is
                            // what subscribers receive.
                            ApiHelper.copyMatchingFields(timeLineEntity,timeLineUi );
                            subscriber.onNext(timeLineUi);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("getDeviceTimeLine: Response is empty!"));
                        }
                    } catch (Exception ex) {
                        subscriber.onError(new WrappedException(ex));
                    }
                }else{
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    // RESTful API implementation

    private String logoutApi(String jsonParams) throws MalformedURLException {
        String url = "account/logout";
        return ApiClient.getInstanceWithBody(url,jsonParams).postJson();

    }
    private String getTimeLineApi( TimeLineEntity timeLineEntity) throws MalformedURLException {
        // Path template whose placeholder is filled with the device id.
        String url = "timeline/{$1}";
        String urlParams=timeLineEntity.getDevice_id();
        // The path is formatted before the query template is appended, because the query reuses
        // the placeholders from {$1} onward for its own four values.
        String url0= ApiHelper.formatUrl(url, urlParams);

        url0 += "?start_time={$1}&end_time={$2}&page_size={$3}&page_token={$4}";

        // A null value is sent as an empty query value rather than omitting the parameter.
        String startTime=toQueryValue(timeLineEntity.getStart_time());
        String endTime=toQueryValue(timeLineEntity.getEnd_time());
        String pageSize=toQueryValue(timeLineEntity.getPage_size());
        String pageToken=toQueryValue(timeLineEntity.getPage_token());

        // The order here must match the {$1}..{$4} order in the query template: start time, end
        // time, page size, page token.
        String[] params={startTime,endTime,pageSize,pageToken};
        url = ApiHelper.formatUrl(url0, params);

        // Plain GET; the entity's fields travel only in the URL.
        return ApiClient.getInstance(url).get();
    }

    /**
     * Turns a field into its query text: 20 becomes "20", and null becomes "", so the key stays in
     * the URL.
     */
    private static String toQueryValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
