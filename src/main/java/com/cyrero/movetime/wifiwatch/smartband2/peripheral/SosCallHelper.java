/*
 * Logs the start of an emergency-contact call and takes no further action.
 */
package com.cyrero.movetime.wifiwatch.smartband2.peripheral;

import android.content.Context;
import android.util.Log;

public class SosCallHelper {

    public static void callEmergencyContact(Context context) {
        Log.d("SosCallTag", "callEmergencyContact start");
    }
}
