/*
 * Shows the static activity_how_to_update_watch layout; showUpdateWatchBack, which takes a View as
 * a click handler does, only finishes the activity.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui;

import android.os.Bundle;
import android.view.View;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class HowToUpdateWatchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_update_watch);
    }

    public void showUpdateWatchBack(View view) {
        finish();
    }
}
