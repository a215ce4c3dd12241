/*
 * Downloads the list of time zones as a JSON array and emits it as TimeZoneEntity objects.
 * getTimeZone calls getTimezoneListApi for the reply text, then decodes it through the shared
 * mapper using a generic list type.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.entity.TimeZoneEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.SportService;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Fetches the time zone list from an absolute URL whose host is a setting of its own.
 */
public class DeviceSettingsApiImpl extends RestApiImpl<DeviceSettingsEntity> implements SportService<DeviceSettingsEntity> {


    public DeviceSettingsApiImpl(Context context, EntityJsonMapper<DeviceSettingsEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

    public Observable<List<TimeZoneEntity>> getTimeZone() {
        return Observable.create(new Observable.OnSubscribe<List<TimeZoneEntity>>() {
            @Override
            public void call(Subscriber<? super List<TimeZoneEntity>> subscriber) {
                // No connectivity check comes first, unlike the other request methods here. Any
                // exception from the request or the parsing is wrapped as a WrappedException.
                try {
                    final String responseTimeZones = getTimezoneListApi();

                    if (!TextUtil.isBlank(responseTimeZones)) {
                        // The anonymous TypeToken subclass keeps the List<TimeZoneEntity> element
                        // type that erasure would otherwise lose, so the mapper can build typed
                        // elements.
                        Type collectionType = new TypeToken<List<TimeZoneEntity>>() {
                        }.getType();
                        // The cast through List<?> is unchecked, so a wrong element type would
                        // only surface where the list is read.
                        subscriber.onNext((List<TimeZoneEntity>) (List<?>) entityJsonMapper.transformEntityCollection(responseTimeZones, collectionType));

                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new ErrorCodeException("getAccountById: Response is empty!"));
                    }
                } catch (Exception e) {
                    subscriber.onError(new WrappedException(e));
                }
            }
        });
    }

    /**
     * Reads the host through MultProcessPrefrecenSharedUtil under PREFERENCE_TIMEZONE_DOMAIN,
     * falling back to a built-in default, and sends a GET with a null body. formatUrl gets an
     * empty argument because the URL has no placeholders.
     */
    public String getTimezoneListApi() throws MalformedURLException {
        final String apiUrl = ApiHelper.formatUrl("https://" + MultProcessPrefrecenSharedUtil.read(context,
                ConstantsCommon.PREFERENCE_TIMEZONE_DOMAIN, "www.tracker-service.example") + "/v1.1/timezones", "");
        return ApiClient.getInstanceWithBody(apiUrl, null).get();
    }

}
