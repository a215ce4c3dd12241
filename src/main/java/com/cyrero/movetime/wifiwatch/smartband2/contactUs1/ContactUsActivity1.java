/*
 * Shows a screen with a back button and two rows. One row opens the official phone list screen;
 * the other hands a fixed website address to whatever app handles ACTION_VIEW.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class ContactUsActivity1 extends BaseActivity {
    private ImageView backButton;
    private RelativeLayout phoneLayout;
    private RelativeLayout websiteLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("contact_us_activity","---onCreate---");
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up the three views and attaches
        // their click listeners.
        setContentView(R.layout.activity_contact_us1);
        initViews();
    }

    private void initViews() {
        backButton=(ImageView)findViewById(R.id.contact_us_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the previous one on the back stack.
                finish();
            }
        });

        phoneLayout=(RelativeLayout)findViewById(R.id.official_phone);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(ContactUsActivity1.this,OfficialPhoneListActivity1.class);
                startActivity(i);
            }
        });

        websiteLayout=(RelativeLayout)findViewById(R.id.official_website);
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed app can handle ACTION_VIEW for this URI, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri  url  =  Uri.parse( "http://www.vendor.example" );
                intent.setData(url);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
