/*
 * Wraps the heart-rate REST endpoints in RxJava 1 Observables that do nothing until subscribed. On
 * subscription each public method checks connectivity, makes one blocking HTTP call through a
 * private helper that builds the URL with ApiHelper.formatUrl and sends it via ApiClient, then
 * parses the reply with the inherited entityJsonMapper. The fetch path copies the parsed entity
 * into a HealthInfo UI object. The upload and delete paths send the request entity as a Gson JSON
 * body and emit the parsed NetStatus. No scheduler is chosen here, so the request runs on
 * whichever thread subscribes.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.HeartRateService;
import com.cyrero.smartings.data.uiEntity.HealthInfo;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class HealthInfoApiImpl extends RestApiImpl<HealthInfoEntity> implements HeartRateService {


    public HealthInfoApiImpl(Context context, EntityJsonMapper<HealthInfoEntity> EntityJsonMapper) {
        // The parameter named EntityJsonMapper is just the mapper instance, despite sharing the
        // type's name.
        super(context, EntityJsonMapper);
    }

    @Override
    public Observable<HealthInfo> getHeartInfo(HealthInfoEntity healthInfoEntity) {
        // Because the request is made inside call, every new subscription repeats the HTTP call.
        return Observable.create(new Observable.OnSubscribe<HealthInfo>() {
            @Override public void call(Subscriber<? super HealthInfo> subscriber) {
                // When offline, the subscriber gets a MessageException with no onNext.
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = getHealthApi(healthInfoEntity);
                        if (!TextUtil.isBlank(jsonResp)) {
                            // The reply is parsed as a HealthInfoEntity first, and
                            // copyMatchingFields then fills the new HealthInfo from it.
                            HealthInfoEntity responseEntity = entityJsonMapper.transformEntity(jsonResp, HealthInfoEntity.class);
                            HealthInfo HealthInfo = new HealthInfo();
                            ApiHelper.copyMatchingFields(responseEntity, HealthInfo);
                            // On success there is exactly one onNext followed by onCompleted.
                            subscriber.onNext(HealthInfo);
                            subscriber.onCompleted();
                        } else {
                            // A blank reply is reported as an error rather than emitted as an
                            // empty HealthInfo.
                            subscriber.onError(new ErrorCodeException("getHeartInfo: Response is empty!"));
                        }
                    } catch (Exception e) {
                        // Exceptions from URL building, the request or parsing all reach the
                        // subscriber wrapped in a WrappedException.
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * The whole entity becomes the JSON body, and the params fill the placeholders of the URL
     * template from GetTURL.
     */
    public Observable<NetStatus> uploadHeartInfo(HealthInfoEntity healthInfoEntity, String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = uploadHeartInfos(new Gson().toJson(healthInfoEntity,HealthInfoEntity.class), params);
                        if (!TextUtil.isBlank(jsonResp)) {
                            NetStatus uiEntity = entityJsonMapper.transformEntity(jsonResp, NetStatus.class);
                            subscriber.onNext(uiEntity);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("uploadHeartInfo: Response is empty!"));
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
     * The inner call passes a String first argument, so it resolves to the private
     * deleteHeartInfos helper rather than back to this method.
     */
    public Observable<NetStatus> deleteHeartInfos(HealthInfoEntity healthInfoEntity, String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = deleteHeartInfos(new Gson().toJson(healthInfoEntity,HealthInfoEntity.class), params);
                        if (!TextUtil.isBlank(jsonResp)) {
                            NetStatus entity = entityJsonMapper.transformEntity(jsonResp, NetStatus.class);
                            subscriber.onNext(entity);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("deleteHeartInfos: Response is empty!"));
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
     * This issues the same request as deleteHeartInfos, because both private helpers DELETE the
     * same body to the same template.
     */
    public Observable<NetStatus> deleteMulHeartInfos(HealthInfoEntity healthInfoEntity, String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = deleteMulHeartInfos(new Gson().toJson(healthInfoEntity,HealthInfoEntity.class),params);
                        if (!TextUtil.isBlank(jsonResp)) {
                            NetStatus entity = entityJsonMapper.transformEntity(jsonResp, NetStatus.class);
                            subscriber.onNext(entity);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("deleteMulHeartInfos: Response is empty!"));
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
    private String getHeartInfos(String json, String... params) throws MalformedURLException {
        // The JSON body is sent with a GET to the entity's URL template, filled from params.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthInfoEntity().GetTURL(), params), json).get();
    }
    private String getHealthApi(HealthInfoEntity healthInfoEntity) throws MalformedURLException {

        // Formatting happens in two passes because both patterns use {$1}. The device id has to be
        // filled into the path before the query pattern is appended, or it would collide with
        // start_time.
        String url=ApiHelper.formatUrl("health/{$1}",new String[]{healthInfoEntity.getDevice_id()});
         // Example: with device "abc", start 1000, end 2000, page size 20 and token "t", the URL
         // becomes "health/abc?start_time=1000&end_time=2000&page_size=20&page_token=t". The +""
         // turns the numeric getters into strings.
         url =ApiHelper.formatUrl(url+"?start_time={$1}&end_time={$2}&page_size={$3}&page_token={$4}",
                 healthInfoEntity.getStart_time()+"",healthInfoEntity.getEnd_time()+"",healthInfoEntity.getPage_size()+"",
                 healthInfoEntity.getPage_token());
        // The fetch sends a plain GET with no body, since every filter travels in the query
        // string.
        return ApiClient.getInstance(url).get();
    }

    private String uploadHeartInfos(String json, String... params) throws MalformedURLException {
        // Upload sends its body through postJson, while both delete helpers below use delete.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthInfoEntity().GetTURL(), params), json).postJson();
    }

    private String deleteHeartInfos(String json, String... params) throws MalformedURLException {
        // The entity JSON is sent as the body of a DELETE to the filled template.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthInfoEntity().GetTURL(), params), json).delete();
    }

    private String deleteMulHeartInfos(String json, String... params) throws MalformedURLException {
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthInfoEntity().GetTURL(), params), json).delete();
    }


}
