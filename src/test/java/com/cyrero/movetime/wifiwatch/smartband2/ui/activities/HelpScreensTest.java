/*
 * Opens each Help screen from its row on the Help options screen and checks what it shows. setUp
 * builds the options screen fresh for each test. open clicks a row, checks which activity the
 * intent names, then starts it and runs a second of looper time. page reads the asset file a
 * WebView loaded, and the class runs with the ShadowGifMovie shadow for the GIF views. The tests
 * cover the question, phone, contact and about screens, the tips pager's three pages and dots, the
 * how-to walkthrough's text and animation, and the partner screen's database export.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.ShadowGifMovie;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.contactUs1.ContactUsActivity1;
import com.cyrero.movetime.wifiwatch.smartband2.contactUs1.OfficialPhoneListActivity1;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.GifView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The Help menu's screens, each opened from its row as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGifMovie.class)
public class HelpScreensTest {
    private Application app;
    /**
     * Built anew before each test; every row is opened from it.
     */
    private HelpOptionsActivity help;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        help = Robolectric.buildActivity(HelpOptionsActivity.class).setup().get();
    }

    /** Taps the row and starts the screen it asks for, as the system would. */
    private static <T extends Activity> T open(Activity host, int row, Class<T> expected) {
        host.findViewById(row).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        // A second of looper time lets delayed start-up work run. The next assert then requires
        // that the screen did not finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        return screen;
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The bundled page a screen's WebView loaded, read from the app's assets. */
    private String page(Activity screen, int webView) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // Decoded as UTF-8 so the callers' contains checks compare text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpRowsOpenTheQuestionsCompatiblePhonesContactAndAboutScreens() throws Exception {
        assertTrue(page(open(help, R.id.option_help_ask, HelpAskActivity.class), R.id.help_ask_webview)
                .contains("Questions and answers"));
        assertTrue(page(open(help, R.id.option_help_compatible, HelpCompatibleActivity.class), R.id.help_compatible_webview)
                .contains("Compatible phones"));

        // Contact opens from Help, and the official phone list opens from Contact.
        ContactUsActivity1 contact = open(help, R.id.contacnt_us, ContactUsActivity1.class);
        open(contact, R.id.official_phone, OfficialPhoneListActivity1.class);

        AboutOnetouchActivity about = open(help, R.id.option_help_about, AboutOnetouchActivity.class);
        // The supported-phones list must show this model in its first row.
        assertEquals("LG G3", text(open(about, R.id.about_supported_phones, AboutPhoneListActivity.class), R.id.phone_type1));
        assertEquals("https://fitness.example",
                text(open(about, R.id.about_online, OneTouchMoveOnlineActivity.class), R.id.website_url));
    }

    @Test
    public void tipsPagerShowsItsThreePages() {
        HelpTipsActivity tips = open(help, R.id.option_help_tips, HelpTipsActivity.class);
        ViewPager pager = tips.findViewById(R.id.pages);
        // Page 1 shows the unbuckle tip with a "1. " prefix; pages 0 and 2 hold their text in the
        // first child of the page's root view.
        String[] shown = {app.getString(R.string.string_band_tip_unbuckle),
                "1. " + app.getString(R.string.string_band_tip_unbuckle), app.getString(R.string.string_tip_wear_watch)};
        int[] dots = {R.id.indicator_0, R.id.indicator_1, R.id.indicator_2};
        for (int page = 0; page < 3; page++) {
            // With smooth scrolling off the page switches at once, and the idle then runs the
            // pager's pending work.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // the pager's adapter tags each page's fragment with the pager id and the position
            View view = tips.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pages + ":" + page).getView();
            // Page 1 is searched by id; the other pages' text view is the first child of the
            // fragment's root.
            TextView text = page == 1 ? view.findViewById(R.id.text_explain1) : (TextView) ((ViewGroup) view).getChildAt(0);
            assertEquals(shown[page], text.getText().toString());
            // The dot for the shown page must have been created from the dot_choosen drawable.
            assertEquals(R.drawable.dot_choosen, shadowOf(((ImageView) tips.findViewById(dots[page])).getDrawable())
                    .getCreatedFromResId());
            if (page == 1) {
                // the band page plays its clips while it is shown
                assertFalse(((GifView) view.findViewById(R.id.gif1)).isPaused());
            }
        }
    }

    @Test
    public void howToUseWalkthroughPagesThroughItsSteps() {
        HowUseWatchActivity walk = open(help, R.id.option_how_to_use, HowUseWatchActivity.class);
        ViewPager pager = walk.findViewById(R.id.pages);
        GifView gif = walk.findViewById(R.id.gif_view);
        int[] steps = {R.string.how_to_user_des1, R.string.how_to_user_des2, R.string.how_to_user_des3,
                R.string.how_to_user_des4};
        assertEquals(app.getString(steps[0]), text(walk, R.id.text_explain));
        // Paging starts at 1, because step 1's text is checked before any paging.
        for (int page = 1; page < steps.length; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(steps[page]), text(walk, R.id.text_explain));
            // each step's animation plays once, then holds its last frame
            assertFalse(gif.isPaused());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(gif.isPaused());
        }
    }

    @Test
    public void partnerScreenExportsTheAppDatabase() {
        CloudUserHealthInfo reading = new CloudUserHealthInfo();
        reading.setType("heartbeat");
        // Stored as 1,700,000,000,000 ms; the exported row is looked up by that same value as a
        // string.
        reading.setCheckTime(1700000000000L);
        reading.setValue(72);
        // Inserted before the partner screen opens, so the export holds a known row.
        CloudHealthDao.insertHealthInfo(app.getContentResolver(), reading, false);

        CooperatorActivity partner = open(help, R.id.option_help_cooperator, CooperatorActivity.class);
        partner.findViewById(R.id.cooperator_image).performClick();

        // The export is expected in the app's external files directory under the name
        // WearableDataBase.db.
        File export = new File(app.getExternalFilesDir(null), "WearableDataBase.db");
        // Opened read-only, and both the database and the cursor are closed by the try block.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(export.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT value FROM HealthHeartRate WHERE check_time = ?",
                     new String[]{"1700000000000"})) {
            // moveToFirst is false on an empty result, so a missing row fails here before the
            // value is read.
            assertTrue(rows.moveToFirst());
            assertEquals(72, rows.getInt(0));
        }
    }
}
