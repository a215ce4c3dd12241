/*
 * Sends a verification-code request for a VcsEntity. The entity is serialized with Gson and POSTed
 * to the vcs endpoint. The reply is parsed back into a VcsEntity and merged into the caller's
 * entity. That merged entity is then copied into a UI Vcs object, which is emitted once.
 * Connectivity and failure handling follow RestApiImpl: MessageException when offline,
 * ErrorCodeException on a blank reply, WrappedException on any exception.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.VcsNetApi;
import com.cyrero.smartings.data.uiEntity.Vcs;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

/**
 * Api implementation. its feature : vcode
 */
public class VcsApiImpl extends RestApiImpl<VcsEntity>  implements VcsNetApi {
    /**
     * Log tag taken from the entity's simple class name; it shadows the private TAG of
     * RestApiImpl.
     */
    private final String TAG = VcsEntity.class.getSimpleName();
    public VcsApiImpl(Context context, EntityJsonMapper<VcsEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    @Override
    public Observable<Vcs> sendVcode(VcsEntity vcsEntity, Class<?> clazz, final String... params) {
        return Observable.create(new Observable.OnSubscribe<Vcs>() {
            @Override
            public void call(Subscriber<? super Vcs> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        Gson gson = new Gson();
                        // clazz is Gson's declared type and decides which fields of vcsEntity are
                        // written.
                        String jsonEntities = gson.toJson(vcsEntity, clazz);

                        String strEntity = getSendVcodeFromApi(jsonEntities);

                        Log.d(TAG,"response :"+strEntity);

                        if(!TextUtil.isBlank(strEntity)){
                            VcsEntity vcsEntityResult = entityJsonMapper.transformEntity(strEntity,VcsEntity.class);
                            // Server fields are copied into the caller's vcsEntity, so the caller
                            // sees the reply even without subscribing to the result.
                            ApiHelper.copyMatchingFields(vcsEntityResult, vcsEntity);
                            Vcs vcs = new Vcs();
                            // The emitted Vcs is built from the merged request entity, so values
                            // the reply lacks come from the original request.
                            ApiHelper.copyMatchingFields(vcsEntity, vcs);
                            subscriber.onNext(vcs);
                            subscriber.onCompleted();
                        }else {
                            subscriber.onError(new ErrorCodeException("sendVcode: Response is empty!"));
                        }
                    } catch (Exception ex) {
                        subscriber.onError(new WrappedException(ex));
                    }
                }else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    private String getSendVcodeFromApi(String jsonParams) throws MalformedURLException {
        String url = "vcs/{$1}";
        // Single-element array that fills the one placeholder in the template; the data itself
        // travels in the POST body.
        String[] urlParams = {""};

        url = ApiHelper.formatUrl(url, urlParams);
        Log.d(TAG, "getSendVcodeFromApi  url: " + url);
        Log.d(TAG, "getSendVcodeFromApi  jsonParams: " + jsonParams);

        return ApiClient.getInstanceWithBody(url, jsonParams).postJson();
    }
}
