/*
 * Adds no methods of its own; SyncService for BadgeEntity is served by what RestApiImpl provides,
 * given the context and JSON mapper.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.SyncService;

public class BadgeApiImpl extends RestApiImpl<BadgeEntity> implements SyncService<BadgeEntity> {

    public BadgeApiImpl(Context context, EntityJsonMapper<BadgeEntity> jsonMapper) {
        super(context, jsonMapper);
    }

}
