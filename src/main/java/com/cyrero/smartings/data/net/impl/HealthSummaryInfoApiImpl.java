/*
 * Wraps the health-summary REST endpoints in RxJava 1 Observables that run one blocking HTTP call
 * per subscription. Each Observable checks connectivity first and then calls a private helper that
 * builds the URL with ApiHelper.formatUrl and sends it through ApiClient. The reply is parsed with
 * the inherited entityJsonMapper. Failures are reported through onError as MessageException when
 * offline, ErrorCodeException for a blank reply, or WrappedException around anything thrown.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.HealthSummaryService;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class HealthSummaryInfoApiImpl extends RestApiImpl<HealthSummaryInfoEntity> implements HealthSummaryService {


    public HealthSummaryInfoApiImpl(Context context, EntityJsonMapper<HealthSummaryInfoEntity> EntityJsonMapper) {
        super(context, EntityJsonMapper);
    }

    @Override
    public Observable<HealthSummaryInfo> getHealthSummary(HealthSummaryInfoEntity healthSummaryEntity) {
        // The request is made inside call, so nothing is sent until subscription and each
        // subscription sends it again.
        return Observable.create(new Observable.OnSubscribe<HealthSummaryInfo>() {
            @Override public void call(Subscriber<? super HealthSummaryInfo> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        String jsonResp = getHealthSummaryApi(healthSummaryEntity);
                        if (!TextUtil.isBlank(jsonResp)) {
                            // The parsed entity's values are copied into a new HealthSummaryInfo,
                            // and only that UI object is emitted.
                            HealthSummaryInfoEntity responseEntity = entityJsonMapper.transformEntity(jsonResp, HealthSummaryInfoEntity.class);
                            HealthSummaryInfo HealthSummaryInfo = new HealthSummaryInfo();
                            ApiHelper.copyMatchingFields(responseEntity, HealthSummaryInfo);
                            subscriber.onNext(HealthSummaryInfo);
                            subscriber.onCompleted();
                        } else {
                            // A blank body ends the stream with an error instead of an empty
                            // summary.
                            subscriber.onError(new ErrorCodeException("getHealthSummary: Response is empty!"));
                        }
                    } catch (Exception e) {
                        // A MalformedURLException from URL building is caught here as well.
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * The entity is serialized whole as the DELETE body, and the params fill the URL template.
     */
    public Observable<NetStatus> deleteHealthSummaryInfos(HealthSummaryInfoEntity HealthSummaryInfoEntity, String... params) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        // A String first argument selects this class's private deleteHealthSummaryInfos,
                        // which targets the HealthSummaryInfoEntity URL template.
                        String jsonResp = deleteHealthSummaryInfos(new Gson().toJson(HealthSummaryInfoEntity, HealthSummaryInfoEntity.class), params);
                        if (!TextUtil.isBlank(jsonResp)) {
                            // Success emits a single NetStatus and then completes.
                            NetStatus entity = entityJsonMapper.transformEntity(jsonResp, NetStatus.class);
                            subscriber.onNext(entity);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("deleteHealthSummaryInfos: Response is empty!"));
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

    private String getHealthSummaryApi(HealthSummaryInfoEntity healthSummaryEntity) throws MalformedURLException {

        // The device id fills the path first; the query pattern is appended only afterwards
        // because it reuses {$1}.
        String url=ApiHelper.formatUrl("healthsummary/{$1}",new String[]{healthSummaryEntity.getDevice_id()});
        // Example: device "d1", start 10, end 20, page size 50 and token "p2" yield
        // "healthsummary/d1?start_time=10&end_time=20&page_size=50&page_token=p2".
        url =ApiHelper.formatUrl(url+"?start_time={$1}&end_time={$2}&page_size={$3}&page_token={$4}",
                healthSummaryEntity.getStart_time()+"",healthSummaryEntity.getEnd_time()+"",healthSummaryEntity.getPage_size()+"",
                healthSummaryEntity.getPage_token());
        // A plain GET is sent, with all filters carried in the query string.
        return ApiClient.getInstance(url).get();
    }

    private String uploadHealthSummaryInfos(String json, String... params) throws MalformedURLException {
        // The JSON body is sent with postJson to the entity's filled URL template.
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthSummaryInfoEntity().GetTURL(), params), json).postJson();
    }

    private String deleteHealthSummaryInfos(String json, String... params) throws MalformedURLException {
        return ApiClient.getInstanceWithBody(ApiHelper.formatUrl(new HealthSummaryInfoEntity().GetTURL(), params), json).delete();
    }


}
