/*
 * Shows the version offered for a watch update and links to an update guide. The version comes
 * from the launching Intent's "key_setting_rom_fota_version" extra.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.HowToUpdateWatchActivity;

public class WatchUpdateInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_update_info);
        Intent myIntent = getIntent();
        String strBandVersion = myIntent.getStringExtra("key_setting_rom_fota_version");
        TextView update_version_number = (TextView) findViewById(R.id.update_version_number);
        // Without that extra, string concatenation prints "null" in place of the version, giving
        // "V null " followed by the subtitle.
        update_version_number.setText("V " + strBandVersion + " " +getResources().getString(R.string.watch_update_title_sub_title));
        TextView how_to_update_watch = (TextView) findViewById(R.id.show_update_watch);
        // The underline flag is added to the existing paint flags, keeping the others.
        how_to_update_watch.getPaint().setFlags(how_to_update_watch.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void updateWatchGuide(View v) {
        // Finishing after starting the guide takes this screen off the back stack, so Back from
        // the guide skips it.
        startActivity(new Intent(WatchUpdateInfoActivity.this, HowToUpdateWatchActivity.class));
        finish();
    }

    /**
     * Closes this screen and returns to whatever launched it.
     */
    public void update_watch_back(View v) {
        finish();
    }
}
