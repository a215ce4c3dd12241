package com.redbend.app;

import android.content.Context;

/**
 * Stand-in for the event handler base class of the Red Bend device-management client library (not
 * to be had): keeps the context and receives the events the client dispatches to it.
 */
public class EventHandler {
    protected Context ctx;

    public EventHandler(Context ctx) {
        this.ctx = ctx;
    }

    /** Called with each event the client dispatches; the base ignores it. */
    protected void genericHandler(Event event) {
    }

    /** The client's dispatch of one event to this handler. */
    public final void handle(Event event) {
        genericHandler(event);
    }
}
