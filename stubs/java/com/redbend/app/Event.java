package com.redbend.app;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event of the Red Bend device-management client library (not to be had): a named
 * event carrying integer and byte-string variables, turned into an Intent for the client service.
 */
public class Event {
    private final String name;
    private final Map<String, Object> vars = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** An integer variable, 0 when the event does not carry it. */
    public int getVarValue(String var) {
        Object value = vars.get(var);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** A byte-string variable, null when the event does not carry it. */
    public byte[] getVarStrValue(String var) {
        Object value = vars.get(var);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /** The event as an Intent whose action is the event name. */
    public Intent toIntent() {
        return new Intent(name);
    }
}
