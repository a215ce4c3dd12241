/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;

public class UseWatchActivity extends Activity  {

}
