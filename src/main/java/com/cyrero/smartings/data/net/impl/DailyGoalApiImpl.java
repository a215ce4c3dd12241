/*
 * Saves a device's daily goal with an HTTP PUT and emits the result as a DailyGoalInfo UI object.
 * SetDailyGoal serializes the request entity and sends it to a path keyed by the entity's device
 * id. On a non-blank reply it parses the reply back into an entity and carries it through to the
 * UI type. Offline, a blank reply and any thrown exception each map to their own exception type,
 * as in the sibling services.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.DailyGoalService;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class DailyGoalApiImpl extends RestApiImpl<DailyGoalInfoEntity> implements DailyGoalService {

    private static final String TAG = "DailyGoalApiImpl";

    public DailyGoalApiImpl(Context context, EntityJsonMapper<DailyGoalInfoEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    @Override
    public Observable<DailyGoalInfo> SetDailyGoal(DailyGoalInfoEntity goalEntity) {
        return Observable.create(new Observable.OnSubscribe<DailyGoalInfo>() {
            @Override
            public void call(Subscriber<? super DailyGoalInfo> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final String json = new Gson().toJson(goalEntity);
                        final String responseDialyGoal = setDialyGoalApi(json, goalEntity.getDevice_id());
                        if (!TextUtil.isBlank(responseDialyGoal)) {
                            final DailyGoalInfoEntity dailyGoalInfoEntity = entityJsonMapper.transformEntity(responseDialyGoal, DailyGoalInfoEntity.class);
                            ApiHelper.copyMatchingFields(dailyGoalInfoEntity, goalEntity);
                            final DailyGoalInfo dailyGoalInfo = new DailyGoalInfo();
                            ApiHelper.copyMatchingFields(goalEntity, dailyGoalInfo);
                            subscriber.onNext(dailyGoalInfo);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("SetDailyGoal: Response is empty!"));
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

    /**
     * deviceId fills {$1} of dailyrecord/{$1}. The JSON goes out as the PUT body, and the reply
     * text is returned unparsed.
     */
    private String setDialyGoalApi(String json, String deviceId) throws MalformedURLException {
        String apiUrl = ApiHelper.formatUrl("dailyrecord/{$1}", deviceId);
        Log.d(TAG, "setDialyGoalApi url: " + apiUrl);
        return ApiClient.getInstanceWithBody(apiUrl, json).put();
    }
}
