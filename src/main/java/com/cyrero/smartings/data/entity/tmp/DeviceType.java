/*
 * Maps the integer codes 0, 1 and 2 to three watch kinds; lookup(1) gives CONNECT_WATCH, and any
 * other code, or null, gives null.
 */
package com.cyrero.smartings.data.entity.tmp;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    KID_WATCH(0),
    CONNECT_WATCH(1),
    WIFI_WATCH(2);

    private static final Map<Integer, DeviceType> lookup = new HashMap<>();

    static {
        for (DeviceType type : EnumSet.allOf(DeviceType.class)) {
            lookup.put(type.getValue(), type);
        }
    }

    private Integer value;

    DeviceType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static DeviceType lookup(Integer value) {
        return lookup.get(value);
    }
}
