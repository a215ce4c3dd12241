package com.cyrero.smartings.data.mapper;

import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Device;

public class DeviceMapper {

    /**
     * Copies every field of one device into another; null values are skipped.
     */
    public static void copy(Device from, Device to) {
        ApiHelper.copyMatchingFields(from, to);
    }

    /**
     * The fresh entry of a reloaded list takes over the details fetched for the old one (agendas,
     * fences, location, settings) where it has none of its own.
     */
    public static void copyDetails(Device old, Device fresh) {
        if (fresh.getAgendaList() == null) fresh.setAgendaList(old.getAgendaList());
        if (fresh.getFenceList() == null) fresh.setFenceList(old.getFenceList());
        if (fresh.getLbs() == null) fresh.setLbs(old.getLbs());
        if (fresh.getDeviceSettings() == null) fresh.setDeviceSettings(old.getDeviceSettings());
    }
}
