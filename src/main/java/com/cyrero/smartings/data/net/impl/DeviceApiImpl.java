/*
 * Wraps three device requests as RxJava Observables that run on each subscription: a POST of a
 * contact to a bind URL, a POST of a device to its master path, and a GET of its registered path.
 * Each one checks connectivity, builds its URL by filling placeholders from the urlParam varargs
 * and sends the request through ApiClient. The reply is parsed straight into a status entity, with
 * no copy into a UI type. The checks run in a fixed order: offline gives MessageException, a blank
 * reply gives ErrorCodeException, and any thrown exception gives WrappedException.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.DeviceService;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class DeviceApiImpl extends RestApiImpl<DeviceEntity> implements DeviceService {


    private final String TAG = "DeviceApiImpl";

    public DeviceApiImpl(Context context, EntityJsonMapper entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    /**
     * Serializes the contact and POSTs it to the URL from bindDeviceApi. The reply is parsed as a
     * NetStatus and emitted as is, so reading its contents is left to the caller.
     */
    public Observable<NetStatus> bindDevice(ContactEntity contact, String... urlParam) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        // Passing ContactEntity.class makes Gson serialize by that declared type,
                        // so fields that exist only on a subclass instance are left out.
                        final String json = new Gson().toJson(contact, ContactEntity.class);
                        final String responseContactBind = bindDeviceApi(json, urlParam);

                        // Only a blank reply is an error here; any non-blank reply that parses is
                        // emitted through onNext, whatever status it holds.
                        if (!TextUtil.isBlank(responseContactBind)) {
                            NetStatus netStatus = entityJsonMapper.transformEntity(responseContactBind, NetStatus.class);
                            subscriber.onNext(netStatus);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("bindDevice: Response is empty!"));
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
     * POSTs the device as JSON to device/{$1}/master, with the first urlParam as {$1}, and emits
     * the parsed NetStatus.
     */
    public Observable<NetStatus> transferDeviceAdmin(DeviceEntity deviceEntity, String ... urlParam) {
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber<? super NetStatus> subscriber) {

                if (isThereInternetConnection()) {
                    try {
                        final String json = new Gson().toJson(deviceEntity, DeviceEntity.class);
                        final String responseTransferAdmin = transferDeviceAdminApi(json,urlParam);

                        if (!TextUtil.isBlank(responseTransferAdmin)) {
                            NetStatus netStatus = entityJsonMapper.transformEntity(responseTransferAdmin, NetStatus.class);
                            subscriber.onNext(netStatus);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("transferDeviceAdmin: Response is empty!"));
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
     * Issues a GET to device/{$1}/registered and emits the parsed HaveRegisterEntity. A blank
     * reply becomes an error rather than a negative answer.
     */
    public Observable<HaveRegisterEntity> checkDeviceIsExist(DeviceEntity deviceEntity, String ... urlParam) {

        return Observable.create(new Observable.OnSubscribe<HaveRegisterEntity>() {
            @Override
            public void call(Subscriber<? super HaveRegisterEntity> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final String json = new Gson().toJson(deviceEntity, DeviceEntity.class);
                        final String responseDeviceExists = checkDeviceIsExistApi(json,urlParam);

                        if (!TextUtil.isBlank(responseDeviceExists)) {
                            HaveRegisterEntity haveRegisterEntity = entityJsonMapper.transformEntity(responseDeviceExists, HaveRegisterEntity.class);
                            subscriber.onNext(haveRegisterEntity);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("checkDeviceIsExist: Response is empty!"));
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
     * The URL template comes from a fresh DeviceEntity, so its placeholders, not this method,
     * decide how many urlParams are needed.
     */
    private String bindDeviceApi(String json, String... urlParams) throws MalformedURLException {
        final String apiUrl = ApiHelper.formatUrl(new DeviceEntity().GetTURL(),urlParams);
        return ApiClient.getInstanceWithBody(apiUrl, json).postJson();
    }

    private String transferDeviceAdminApi(String json, String... urlParams) throws MalformedURLException {
        final String apiUrl = ApiHelper.formatUrl("device/{$1}/master",urlParams);
        return ApiClient.getInstanceWithBody(apiUrl, json).postJson();
    }

    private String checkDeviceIsExistApi(String json, String... urlParams) throws MalformedURLException {
        final String apiUrl = ApiHelper.formatUrl("device/{$1}/registered",urlParams);
        return ApiClient.getInstance(apiUrl).get();
    }


}
