/*
 * Launches the app's background services from a caller code; WifiWatchApp.init passes 2.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;

public class ServiceLauncher {

  static void prepareServices(Context context) {
  }

  /**
   * Starts CoreService with a start reason depending on {@code who}, then CloudService.
   */
  public static void startServices(Context context, int who) {
    Intent serviceIntent = new Intent(context, CoreService.class);
    // Codes 2 and 3 pass reason 0 and code 0 passes reason 1; any other code skips CoreService, so
    // 1 starts only CloudService.
    switch (who) {
      case 2:
      case 3: {
        serviceIntent.putExtra("reason", 0);
        context.startService(serviceIntent);
        break;
      }
      case 0: {
        serviceIntent.putExtra("reason", 1);
        context.startService(serviceIntent);
        break;
      }
    }
    Intent cloudIntent = new Intent(context, CloudService.class);
    context.startService(cloudIntent);

  }


}
