/*
 * Singleton holding an AgendaRepository and a callback. The callback stamps each agenda in a list
 * with deviceId and attaches that list to every matching Device in DeviceModel. init must run
 * before getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.proxy.AgendaRepositoryImpl;
import com.cyrero.smartings.data.repository2.AgendaRepository;
import com.cyrero.smartings.data.uiEntity.Agenda;
import com.cyrero.smartings.data.uiEntity.Device;

import java.util.List;

import rx.functions.Action1;

public class AgendaModel extends BaseModel {
    private static AgendaModel instance;

    AgendaRepository repository;
    /**
     * Read by agendaCallback. It must be set before the callback runs, because
     * deviceId.equalsIgnoreCase throws on null as soon as DeviceModel has any device.
     */
    String deviceId;

    Action1<List<Agenda>> agendaCallback = new Action1<List<Agenda>>() {
        @Override
        public void call(List<Agenda> acgendaList) {
            handleAgendaList(acgendaList);
        }

        public void handleAgendaList(List<Agenda> agendaList) {
            // A null list is ignored. Otherwise each matching device gets the same list instance,
            // so a later change to one device's agendas shows on all of them.
            if (agendaList == null) return;
            for (Agenda ad : agendaList) {
                ad.setDevice_id(deviceId);
            }
            for (Device d : DeviceModel.getInstance().getAllDevices()) {
                if (deviceId.equalsIgnoreCase(d.getDevice_id())) {
                    d.setAgendaList(agendaList);
                }
            }
        }
    };

    public static AgendaModel getInstance() {
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the AgendaModel initialization");

        return instance;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new AgendaModel(context);
    }

    private AgendaModel(Context context) {
        repository = new AgendaRepositoryImpl(context);
    }

}
