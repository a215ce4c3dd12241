/*
 * Adds no methods of its own; ReportService for AgendaEntity is served by what RestApiImpl
 * provides, given the context and JSON mapper.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ReportService;

public class AgendaApiImpl extends RestApiImpl<AgendaEntity> implements ReportService<AgendaEntity> {

    public AgendaApiImpl(Context context, EntityJsonMapper<AgendaEntity> jsonMapper) {
        super(context, jsonMapper);
    }
}
