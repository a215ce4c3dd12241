/*
 * Fetches one page of dashboard activity data for a device and emits it as an ActInfo.
 * getDashboardData wraps the blocking GET in an Observable that checks connectivity and rejects a
 * blank reply. getDashboardApi builds the path and query from the entity's fields with two
 * formatUrl passes.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ActInfoService;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.ActInfo;
import com.cyrero.smartings.util.TextUtil;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class ActInfoApiImpl extends RestApiImpl<ActInfoEntity> implements ActInfoService {

    public ActInfoApiImpl(Context context, EntityJsonMapper<ActInfoEntity> jsonMapper) {
        super(context, jsonMapper);
    }

    @Override
    public Observable<ActInfo> getDashboardData(final ActInfoEntity actInfoM) {
        return Observable.create(new Observable.OnSubscribe<ActInfo>() {
            @Override
            public void call(Subscriber<? super ActInfo> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String result = getDashboardApi(actInfoM);
                        if(!TextUtil.isBlank(result)){
                            // Unlike the account calls, the reply is parsed straight into the UI
                            // type ActInfo, with no entity copy.
                            subscriber.onNext(entityJsonMapper.transformEntity(result,ActInfo.class));
                            subscriber.onCompleted();
                        }else{
                            subscriber.onError(new ErrorCodeException("getDashboardData: Response is empty!"));
                        }
                    } catch (Exception e) {
                        // Here the exception itself is wrapped, not its cause.
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    private String getDashboardApi(ActInfoEntity actInfoEntity) throws MalformedURLException {
        // The first pass fills only the device id, and the second fills the four query values.
        // Example: device d1, times 100 and 200, size 20 and a null token give
        // "activity/d1?start_time=100&end_time=200&page_size=20&page_token=". A null device id
        // leaves "activity/", which is trimmed to "activity" before the query is added.
        String baseiDashboard = ApiHelper.formatUrl("activity/{$1}", actInfoEntity.getDevice_id());
        String api = ApiHelper.formatUrl(
                baseiDashboard + "?start_time={$1}&end_time={$2}&page_size={$3}&page_token={$4}",
                String.valueOf(actInfoEntity.getStart_time()),
                String.valueOf(actInfoEntity.getEnd_time()),
                String.valueOf(actInfoEntity.getPage_size()),
                actInfoEntity.getPage_token()
        );

        ApiClient apiConnection = ApiClient.getInstance(api);
        return apiConnection.get();
    }
}
