/*
 * A repository for AgendaEntity that adds nothing. All list, item, add, update, patch and delete
 * calls use the inherited store factory.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.repository2.AgendaRepository;

public class AgendaRepositoryImpl extends BaseRepositoryImpl<AgendaEntity> implements AgendaRepository {

    public AgendaRepositoryImpl(Context context) {
        super(context);
    }
}
