/*
 * Shows a static page with a back icon and an underlined website link. Tapping the link opens the
 * address with an ACTION_VIEW intent, which the system passes to an app that handles the URI.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class OneTouchMoveOnlineActivity extends BaseActivity {
    private TextView websiteUrlView;
    private ImageView backIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("OneTouchMoveActivity", "---onCreate---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onetouch_move_online);

        initViews();
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen, as the system back key does.
                finish();
            }
        });

        websiteUrlView = (TextView) findViewById(R.id.website_url);
        // The shown text and the URI opened at the click are separate literals, so changing one
        // leaves the other as it is.
        websiteUrlView.setText("https://fitness.example");

        // The underline flag is added to the existing paint flags instead of replacing them.
        websiteUrlView.setPaintFlags(websiteUrlView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        websiteUrlView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://fitness.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
