/*
 * Specializes RestApiImpl for TodayInfoEntity behind GenericNetApi and adds nothing, so every
 * request, URL and error path is the inherited one.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.GenericNetApi;

public class TodayInfoApiImpl extends RestApiImpl<TodayInfoEntity> implements GenericNetApi<TodayInfoEntity> {

    public TodayInfoApiImpl(Context context, EntityJsonMapper<TodayInfoEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }

}
