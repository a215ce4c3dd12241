/*
 * Bound Android service that offers no interface, because onBind returns a null binder.
 */
package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GoProBasicService extends Service {
    public GoProBasicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
