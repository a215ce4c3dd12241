/*
 * Binds the generic REST operations of RestApiImpl to SportDataTimeStampEntity and exposes them
 * through SportDataTimeStampNetApi. It adds no behaviour, so every URL comes from the entity's
 * GetTURL or GetListTURL.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.SportDataTimeStampNetApi;

/**
 * {@link com.cyrero.smartings.data.entity.SportDataTimeStampEntity} Api implementation. its features: deleteTList deleteT addTList addT updateTList updateT/Patch findT
 */
public class SportDataTimeStampApiImpl extends RestApiImpl<SportDataTimeStampEntity> implements SportDataTimeStampNetApi {

    /**
     * Both arguments must be non-null; the superclass constructor throws IllegalArgumentException
     * otherwise.
     */
    public SportDataTimeStampApiImpl(Context context, EntityJsonMapper<SportDataTimeStampEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }
}
