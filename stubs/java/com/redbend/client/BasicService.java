package com.redbend.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the client service of the Red Bend device-management client library (not to be
 * had), which receives the event intents; this one takes them and does nothing.
 */
public class BasicService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
