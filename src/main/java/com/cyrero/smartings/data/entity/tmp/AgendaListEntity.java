/*
 * Without SerializedName the JSON key is the field name, agendas; getListT returns that list, null
 * if absent.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;

import java.util.List;

/**
 * List of agenda items
 */
public class AgendaListEntity implements BaseListEntity<AgendaEntity> {

    private List<AgendaEntity> agendas;

    @Override
    public List<AgendaEntity> getListT() {
        return agendas;
    }
}
