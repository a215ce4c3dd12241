package com.cyrero.smartings.util;

/**
 * An event for RxBus; its type is the key its receivers register under.
 */
public class BusWrapEntity {
    private final Object type;

    public BusWrapEntity(Object type) {
        this.type = type;
    }

    public Object getType() {
        return type;
    }
}
