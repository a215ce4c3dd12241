/*
 * Presents the help menu: each option row and three more views share one HelpOptionsClickListener,
 * which picks the next screen by view id. Local screens start directly, while web pages open in
 * AboutWebActivity with a "url" extra. The user manual and terms links end in the phone language
 * code read once in onCreate, and the privacy link comes from PrivacyLinks. Back leaves through
 * WifiWatchApp.startMoveActivity instead of the default back behavior, and a DrawerMenu is set up
 * on the screen.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.contactUs1.ContactUsActivity1;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.menu.DrawerMenu;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.example.commondataprivacy.util.PrivacyLinks;

public class HelpOptionsActivity extends BaseActivity {

    private RelativeLayout howToUseOption;
    private RelativeLayout aboutOption;
    private RelativeLayout userManualOption;
    private RelativeLayout termsOption;
    private RelativeLayout privacyOption;
    private RelativeLayout cooperatorOption;
    private RelativeLayout videoOption;
    private RelativeLayout contactUsOption;
    private WatchSettings appPreference;
    /**
     * Phone language abbreviation from WatchSettings, read once in onCreate, so links built later
     * use the value from when the screen was created.
     */
    private String languageCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreference = WatchSettings.getInstance(this);
        languageCode = appPreference.getAbbPhoneLanguage();
        setContentView(R.layout.activity_help_options);
        initViews();
    }

    private String getLanguageCode() {
        return languageCode;
    }

    private void initViews() {
        howToUseOption = (RelativeLayout) findViewById(R.id.option_how_to_use);
        aboutOption = (RelativeLayout) findViewById(R.id.option_help_about);
        userManualOption = (RelativeLayout) findViewById(R.id.option_help_user_manual);
        termsOption = (RelativeLayout) findViewById(R.id.option_help_terms_of_use);
        privacyOption = (RelativeLayout) findViewById(R.id.option_help_privacy);
        cooperatorOption = (RelativeLayout) findViewById(R.id.option_help_cooperator);
        videoOption = (RelativeLayout) findViewById(R.id.option_help_video);
        contactUsOption = (RelativeLayout)findViewById(R.id.contacnt_us);

        // One listener instance serves all eleven clickable views.
        HelpOptionsClickListener helpOptionsClickListener = new HelpOptionsClickListener();

        howToUseOption.setOnClickListener(helpOptionsClickListener);
        aboutOption.setOnClickListener(helpOptionsClickListener);
        userManualOption.setOnClickListener(helpOptionsClickListener);
        termsOption.setOnClickListener(helpOptionsClickListener);
        privacyOption.setOnClickListener(helpOptionsClickListener);
        cooperatorOption.setOnClickListener(helpOptionsClickListener);
        videoOption.setOnClickListener(helpOptionsClickListener);
        contactUsOption.setOnClickListener(helpOptionsClickListener);
        findViewById(R.id.option_help_ask).setOnClickListener(helpOptionsClickListener);
        findViewById(R.id.option_help_compatible).setOnClickListener(helpOptionsClickListener);
        findViewById(R.id.option_help_tips).setOnClickListener(helpOptionsClickListener);


        // set up the drawer menu
        DrawerMenu dm = new DrawerMenu(this);
        dm.setupViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * super is not called, so the default back handling does not run; the app moves to the move
     * screen through WifiWatchApp instead.
     */
    @Override
    public void onBackPressed() {
        WifiWatchApp.startMoveActivity(HelpOptionsActivity.this);
    }

    /**
     * Compares the clicked view id in an if/else chain, and an id not listed does nothing. intent
     * is only assigned in branches that add an extra or reuse it.
     */
    private class HelpOptionsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = null;
            int i = v.getId();
            if (i == R.id.option_how_to_use) {
                //How to use the watch
                intent = new Intent(HelpOptionsActivity.this, HowUseWatchActivity.class);
                // Passes this screen's name under previous_tag.
                intent.putExtra("previous_tag", "HelpOptionsActivity");
                startActivity(intent);

            } else if (i == R.id.option_help_about) {
                intent = new Intent(HelpOptionsActivity.this, AboutOnetouchActivity.class);
                startActivity(intent);

            } else if (i == R.id.option_help_user_manual) {
                // The user manual link uses one path when WatchSettings reports that the MCU has
                // BT call and another when it does not; both end in the language code.
                String mWebActivityUrl = "http://www.watch-help.example/help/#/wifi_watch/faqs/" + getLanguageCode();
                if (!WatchSettings.getInstance(HelpOptionsActivity.this).isMcuHasBtCall()) {
                    mWebActivityUrl = "http://www.watch-help.example/help/#/europe_wifi_watch/faqs/" + getLanguageCode();
                }
                intent = new Intent(HelpOptionsActivity.this, AboutWebActivity.class);
                intent.putExtra("url", mWebActivityUrl);
                startActivity(intent);

            } else if (i == R.id.option_help_terms_of_use) {
                intent = new Intent(HelpOptionsActivity.this, AboutWebActivity.class);
                // Terms link with the language code appended; it is logged before launch.
                String url = "http://www.watch-help.example/help/#/terms_and_conditions/" + getLanguageCode();
                Logger.info("HelpOptionsActivity", "url :" + url);
                intent.putExtra("url", url);
                startActivity(intent);

            } else if (i == R.id.option_help_cooperator) {
                intent = new Intent(HelpOptionsActivity.this, CooperatorActivity.class);
                startActivity(intent);
            } else if (i == R.id.option_help_video) {
                startActivity(new Intent(HelpOptionsActivity.this, VideoActivity.class));
                //clicked Help Video
            } else if (i == R.id.contacnt_us) {
                //clicked contact us
                startActivity(new Intent(HelpOptionsActivity.this, ContactUsActivity1.class));
            } else if (i == R.id.option_help_privacy) {
                //Privacy
                intent = new Intent(HelpOptionsActivity.this, AboutWebActivity.class);
                // The privacy URL comes from the PrivacyLinks library for this context rather than
                // a fixed string, and it is logged before launch.
                String url = PrivacyLinks.getPrivacyUrl(HelpOptionsActivity.this);
                Logger.info("HelpOptionsActivity", "url :" + url);
                intent.putExtra("url", url);
                startActivity(intent);

            } else if (i == R.id.option_help_ask) {
                // The ask and compatibility options open the asset-page screens, and tips opens
                // HelpTipsActivity.
                startActivity(new Intent(HelpOptionsActivity.this, HelpAskActivity.class));
            } else if (i == R.id.option_help_compatible) {
                startActivity(new Intent(HelpOptionsActivity.this, HelpCompatibleActivity.class));
            } else if (i == R.id.option_help_tips) {
                startActivity(new Intent(HelpOptionsActivity.this, HelpTipsActivity.class));
            }
        }
    }

}
