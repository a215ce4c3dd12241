/*
 * Fetches device location history from a REST endpoint and exposes it as RxJava 1 Observables,
 * with one blocking GET per device per subscription. getHistoryLocation queries one device over an
 * explicit start/end window. syncDeviceLocation queries every given device over the window from
 * the last successful sync up to now, emitting one Lbs per device. The window start is held in
 * mLastSyncTimestamp, which is shared by every sync Observable this instance creates. It moves
 * forward only after a sync in which no device failed.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.LbsService;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.Lbs;
import com.cyrero.smartings.util.TextUtil;

import java.net.MalformedURLException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class LbsApiImpl extends RestApiImpl<LbsEntity> implements LbsService {

    private final String TAG = LbsApiImpl.class.getSimpleName();

    /**
     * This is the start of the next sync window, in the same milliseconds as
     * System.currentTimeMillis.
     */
    private long mLastSyncTimestamp;

    public LbsApiImpl(Context context, EntityJsonMapper<LbsEntity> EntityJsonMapper) {
        super(context, EntityJsonMapper);
        // The first sync covers locations from construction onward, not the device's full history.
        mLastSyncTimestamp = System.currentTimeMillis();
    }

    public Observable<Lbs> getHistoryLocation(LbsEntity lbsEntity) {

        return Observable.create(new Observable.OnSubscribe<Lbs>() {
            @Override
            public void call(Subscriber<? super Lbs> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        // The device id, start and end fill the three placeholders of the URL
                        // pattern in that order.
                        String resp = getLbsHistoryFromApi(lbsEntity.getDevice_id(), lbsEntity.getStart() + "", lbsEntity.getEnd() + "");
                        if (!TextUtil.isBlank(resp)) {
                            LbsEntity responseEntity = entityJsonMapper.transformEntity(resp, LbsEntity.class);
                            Lbs Lbs = new Lbs();
                            // The parsed entity is copied into a new Lbs, which is the value
                            // emitted.
                            ApiHelper.copyMatchingFields(responseEntity, Lbs);
                            subscriber.onNext(Lbs);
                            subscriber.onCompleted();
                        } else {
                            // A blank reply is an error, so the stream never completes without a
                            // value.
                            subscriber.onError(new ErrorCodeException("getHistoryLocation: Response is empty!"));
                        }
                    } catch (Exception e) {
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }


    public Observable<Lbs> syncDeviceLocation(List<Device> devices) {
        return Observable.create(new Observable.OnSubscribe<Lbs>() {
            @Override
            public void call(Subscriber<? super Lbs> subscriber) {
                if (!isThereInternetConnection()) {
                    subscriber.onError(new MessageException());
                    return;
                }

                // The end of the window is fixed once, so every device is queried over the same
                // range and that same value becomes the next start.
                long end_time = System.currentTimeMillis();
                // Only the first failure is kept; later ones are dropped, but the remaining
                // devices are still queried.
                Throwable error = null;
                // With an empty device list, the stream completes at once and the timestamp still
                // advances.
                for (Device d : devices) {
                    try {
                        // Example: built at 1000 and synced at 5000, every device is queried for
                        // 1000 to 5000. If all succeed, the next sync starts at 5000; otherwise it
                        // starts at 1000 again.
                        String resp = getLbsHistoryFromApi(d.getDevice_id(), String.valueOf(mLastSyncTimestamp), String.valueOf(end_time));
                        if (!TextUtil.isBlank(resp)) {
                            LbsEntity responseEntity = entityJsonMapper.transformEntity(resp, LbsEntity.class);
                            Lbs Lbs = new Lbs();
                            ApiHelper.copyMatchingFields(responseEntity, Lbs);
                            // Successful devices are emitted as they arrive, even if a later
                            // device fails.
                            subscriber.onNext(Lbs);
                        } else if (error == null) {
                            error = new ErrorCodeException("syncDeviceLocation: Response is empty!");
                        }
                    } catch (Exception e) {
                        // An exception from one device does not stop the loop.
                        if (error == null) {
                            error = new WrappedException(e);
                        }
                    }
                }

                if (error != null) {
                    subscriber.onError(error);  // the window is kept so it is fetched again next sync.
                    return;
                }

                subscriber.onCompleted();  //complete after all the device location info returned.

                mLastSyncTimestamp = end_time; //advance the timestamp only when every device succeeded.
            }
        });
    }

    private String getLbsHistoryFromApi(String... params) throws MalformedURLException {
        // For example, "dev", "1000" and "5000" give "fs/dev/locations?start=1000&end=5000".
        final String urlPattern = "fs/{$1}/locations?start={$2}&end={$3}";
        String url = ApiHelper.formatUrl(urlPattern, params);

        // The full URL is written to the debug log on each request.
        Log.d(TAG, "lbs  url: " + url);
        return ApiClient.getInstance(url).get();
    }


}
