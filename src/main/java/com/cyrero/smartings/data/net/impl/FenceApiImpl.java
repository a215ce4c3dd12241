package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ConfigService;

/**
 * Declares no members; everything it offers is inherited from RestApiImpl.
 */
public class FenceApiImpl extends RestApiImpl<FenceEntity> implements ConfigService<FenceEntity> {


    public FenceApiImpl(Context context, EntityJsonMapper<FenceEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }
}
