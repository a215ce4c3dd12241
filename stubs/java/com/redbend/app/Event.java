package com.redbend.app;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event of the Red Bend device-management client library (not to be had): a named
 * event carrying integer and byte-string variables, turned into an Intent for the client service
 * (the action its name, the extras its variables) and back.
 */
public class Event {
    private final String name;
    private final Map<String, Object> vars = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    /** The event an Intent carries: its action and extras. */
    public Event(Intent intent) {
        this(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String var : extras.keySet()) {
                vars.put(var, extras.get(var));
            }
        }
    }

    public String getName() {
        return name;
    }

    public Event addVar(String var, int value) {
        vars.put(var, value);
        return this;
    }

    public Event addVar(String var, byte[] value) {
        vars.put(var, value);
        return this;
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

    /** The event as an Intent whose action is the event name and whose extras are its variables. */
    public Intent toIntent() {
        Intent intent = new Intent(name);
        for (Map.Entry<String, Object> var : vars.entrySet()) {
            if (var.getValue() instanceof Integer) {
                intent.putExtra(var.getKey(), (Integer) var.getValue());
            } else {
                intent.putExtra(var.getKey(), (byte[]) var.getValue());
            }
        }
        return intent;
    }
}
