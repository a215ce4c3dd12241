/*
 * Subclass of GoProBasicService whose onBind likewise returns null, offering clients no binder.
 */
package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import android.content.Intent;
import android.os.IBinder;

public class GoProServiceMock extends GoProBasicService {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
