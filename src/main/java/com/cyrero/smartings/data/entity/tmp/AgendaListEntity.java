package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;

import java.util.List;

/**
 * List of agenda items
 */
public class AgendaListEntity implements BaseListEntity<AgendaEntity> {

    private List<AgendaEntity> agendas;

    public List<AgendaEntity> getAgendas() {
        return agendas;
    }

    public void setAgendas(List<AgendaEntity> agendas) {
        this.agendas = agendas;
    }

    @Override
    public List<AgendaEntity> getListT() {
        return agendas;
    }
}
