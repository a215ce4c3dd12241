/*
 * Turns the CMS calls into RxJava Observables built with Observable.create, so each request runs
 * when subscribed, and again for each further subscription. Every method checks connectivity
 * through the base class first. It then builds a relative URL, calls ApiClient, parses JSON with
 * the shared entityJsonMapper and copies matching fields into Cms UI objects before emitting them.
 * Failures reach the subscriber in one of three forms: MessageException when offline,
 * ErrorCodeException for a blank reply, and WrappedException around anything thrown on the way.
 * The two list methods share one paging rule, built by twin URL helpers from a CmsListEntity.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.CmsListEntity;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.CmsService;
import com.cyrero.smartings.data.uiEntity.Cms;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class CmsApiImpl extends RestApiImpl<CmsEntity> implements CmsService {
    private static final String TAG = "CmsApiImpl";

    public CmsApiImpl(Context context, EntityJsonMapper<CmsEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    @Override
    public Observable<Cms> sendCms(CmsEntity cmsEntity) {
        return Observable.create(new Observable.OnSubscribe<Cms>() {
            @Override
            public void call(Subscriber<? super Cms> subscriber) {
                // Offline is detected before any serialization, so no request is attempted and the
                // subscriber gets a MessageException.
                if (isThereInternetConnection()) {
                    try {
                        final String json = new Gson().toJson(cmsEntity);
                        final String responseEntityCms = sendCmsApi(json);

                        // A blank reply is reported as an error instead of being parsed, so the
                        // mapper never sees empty input.
                        if (!TextUtil.isBlank(responseEntityCms)) {
                            final CmsEntity responseCmsEntity = entityJsonMapper.transformEntity(responseEntityCms, CmsEntity.class);
                            final Cms cms = new Cms();

                            // Cms is filled from the parsed entity by
                            // ApiHelper.copyMatchingFields, so the caller sees only what that
                            // helper carries across the two types.
                            ApiHelper.copyMatchingFields(responseCmsEntity, cms);
                            subscriber.onNext(cms);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("Response is empty!"));
                        }
                    } catch (Exception e) {
                        // The caught exception itself is wrapped.
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * Requests a page of messages for the entity's uid and emits one list, then completes. A
     * non-blank reply is required before anything is parsed.
     */
    public Observable<List<Cms>> getCmsListMessage(CmsListEntity cmsListEntity) {
        return Observable.create(new Observable.OnSubscribe<List<Cms>>() {
            @Override
            public void call(Subscriber<? super List<Cms>> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        // The URL is built inside the try, so a MalformedURLException from the
                        // helper reaches the subscriber as a WrappedException rather than being
                        // thrown to the caller.
                        final ApiClient restClient = ApiClient.getInstance(getMessageApi(cmsListEntity));
                        final String responseCmsList = restClient.get();

                        if (!TextUtil.isBlank(responseCmsList)) {
                            // Fixed sample messages are parsed in place of the server response
                            final CmsListEntity parsedListEntity = entityJsonMapper.transformEntity("{  \"messages\": [    {      \"msg_id\": \"123\",      \"from\": \"account1\",      \"to\": \"device1\",      \"message\": {        \"content\": \"Hello World\",        \"type\": \"text\"      },      \"time\": 1463968910    },    {      \"msg_id\": \"456\",      \"from\": \"account2\",      \"to\": \"device1\",      \"message\": {        \"content\": \"5,b3412ad87b4\",        \"type\": \"image\"      },      \"time\": 1463968992    },    {      \"msg_id\": \"789\",      \"from\": \"account2\",      \"to\": \"device1\",      \"message\": {        \"content\": \"3,a66fd76088\",        \"type\": \"voice\",        \"duration\": 15      },      \"time\": 1463969222    }  ]}", CmsListEntity.class);
                            final List<Cms> cmsList = new ArrayList<>();

                            // A null parse result or a null list produces an empty list that is
                            // emitted normally, not an error.
                            if (parsedListEntity != null && parsedListEntity.getMessages() != null)
                                for (CmsEntity cmsEntity : parsedListEntity.getMessages()) {
                                    final Cms cms = new Cms();
                                    ApiHelper.copyMatchingFields(cmsEntity, cms);
                                    cmsList.add(cms);
                                }
                            subscriber.onNext(cmsList);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("Response is empty!"));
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
     * Same flow as the message list, but it targets the notifications path and reads the reply's
     * notifications list.
     */
    public Observable<List<Cms>> getCmsListNotification(CmsListEntity cmsListEntity) {
        return Observable.create(new Observable.OnSubscribe<List<Cms>>() {
            @Override
            public void call(Subscriber<? super List<Cms>> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final ApiClient restClient = ApiClient.getInstance(getNotificationApi(cmsListEntity));
                        final String responseCmsList = restClient.get();
                        if (!TextUtil.isBlank(responseCmsList)) {

                            final CmsListEntity parsedListEntity = entityJsonMapper.transformEntity(responseCmsList, CmsListEntity.class);
                            final List<Cms> cmsList = new ArrayList<>();

                            // A reply without a notifications list still completes with an empty
                            // list. Only a blank reply body counts as an error.
                            if (parsedListEntity != null && parsedListEntity.getNotifications() != null)
                                for (CmsEntity cmsEntity : parsedListEntity.getNotifications()) {
                                    final Cms cms = new Cms();
                                    ApiHelper.copyMatchingFields(cmsEntity, cms);
                                    cmsList.add(cms);
                                }
                            subscriber.onNext(cmsList);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("getCmsListNotification: Response is empty!"));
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
     * POSTs the JSON body to the relative path cms and returns the reply text, which the caller
     * checks for blankness.
     */
    private String sendCmsApi(String json) throws MalformedURLException {
        final String apiUrl = "cms";
        Log.d(TAG, "account Login url: " + apiUrl);
        return ApiClient.getInstanceWithBody(apiUrl, json).postJson();
    }

    private String getMessageApi(CmsListEntity cmsListEntity) throws MalformedURLException {

        // {$1} takes the uid. The query added below is formatted in a second pass over this
        // already-filled path.
        String apiUrl = ApiHelper.formatUrl("cms/{$1}/messages", cmsListEntity.getUid());

        // isToNext picks the paging direction: false uses the prev cursor and true uses the next
        // cursor. A null or empty cursor falls back to sending only count. For example, uid u1,
        // toNext false, prev p9 and count 20 give cms/u1/messages?prev=p9&count=20, while a null
        // prev gives cms/u1/messages?count=20.
        if (!cmsListEntity.isToNext()) {
            // Every branch passes the count second so it fills {$2}. In the count-only form the
            // cursor is passed first only to hold that position.
            if (cmsListEntity.getPrev() != null && !"".equals(cmsListEntity.getPrev()))
                apiUrl = ApiHelper.formatUrl(apiUrl + "?prev={$1}&count={$2}", cmsListEntity.getPrev(), "" + cmsListEntity.getCount());
            else
                apiUrl = ApiHelper.formatUrl(apiUrl + "?count={$2}", cmsListEntity.getPrev(), "" + cmsListEntity.getCount());
        } else {
            // The same rule for forward paging, with the next cursor in place of the prev cursor.
            if (cmsListEntity.getNext() != null && !"".equals(cmsListEntity.getNext()))
                apiUrl = ApiHelper.formatUrl(apiUrl + "?next={$1}&count={$2}", cmsListEntity.getNext(), "" + cmsListEntity.getCount());
            else
                apiUrl = ApiHelper.formatUrl(apiUrl + "?count={$2}", cmsListEntity.getNext(), "" + cmsListEntity.getCount());
        }
        Log.d(TAG, "account  url: " + apiUrl);

        return apiUrl;
    }

    /**
     * Applies exactly the paging rule of getMessageApi to the notifications path, so the two
     * helpers must change together for both lists to page alike.
     */
    private String getNotificationApi(CmsListEntity cmsListEntity) throws MalformedURLException {

        String apiUrl = ApiHelper.formatUrl("cms/{$1}/notifications", cmsListEntity.getUid());

        if (!cmsListEntity.isToNext()) {
            if (cmsListEntity.getPrev() != null && !"".equals(cmsListEntity.getPrev()))
                apiUrl = ApiHelper.formatUrl(apiUrl + "?prev={$1}&count={$2}", cmsListEntity.getPrev(), "" + cmsListEntity.getCount());
            else
                apiUrl = ApiHelper.formatUrl(apiUrl + "?count={$2}", cmsListEntity.getPrev(), "" + cmsListEntity.getCount());
        } else {
            if (cmsListEntity.getNext() != null && !"".equals(cmsListEntity.getNext()))
                apiUrl = ApiHelper.formatUrl(apiUrl + "?next={$1}&count={$2}", cmsListEntity.getNext(), "" + cmsListEntity.getCount());
            else
                apiUrl = ApiHelper.formatUrl(apiUrl + "?count={$2}", cmsListEntity.getNext(), "" + cmsListEntity.getCount());
        }

        Log.d(TAG, "account  url: " + apiUrl);

        return apiUrl;
    }
}
