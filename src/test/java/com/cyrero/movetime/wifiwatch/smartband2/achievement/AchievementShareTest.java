package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.SyncedDay;
import com.cyrero.movetime.wifiwatch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AchievementShareTest {
    private final ComponentName photos = new ComponentName("com.example.photos", "com.example.photos.Post");
    private SyncedDay day;

    @Before
    public void sync() throws Exception {
        // The phone's storage is mounted when the app starts, so the app makes its data folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // an app on the phone that takes pictures
        IntentFilter takesPictures = new IntentFilter(Intent.ACTION_SEND);
        takesPictures.addCategory(Intent.CATEGORY_DEFAULT);
        takesPictures.addDataType("image/*");
        LinkedApp linked = LinkedApp.signedOut().withWatchBoundTo("");
        shadowOf(linked.app.getPackageManager()).addActivityIfNotPresent(photos);
        shadowOf(linked.app.getPackageManager()).addIntentFilterForActivity(photos, takesPictures);
        day = new SyncedDay(linked);
    }

    @After
    public void tearDown() {
        day.close();
    }

    /**
     * Today's walk earns the one-day medal while the app is in front: its popup's share opens the
     * share screen, and a tap on the photo app hands that app the medal's snapshot.
     */
    @Test
    public void earnedMedalIsSharedToTheChosenApp() throws Exception {
        AchievementPopupActivity popup = started(day.move, AchievementPopupActivity.class);
        popup.findViewById(R.id.achievement_share).performClick();
        AchievementShareActivity share = started(popup, AchievementShareActivity.class);
        // the share targets pop up once the screen is shown
        day.linked.pump(() -> shadowOf(day.linked.app).getLatestPopupWindow() != null);
        GridView apps = (GridView) ((ViewGroup) shadowOf(day.linked.app).getLatestPopupWindow().getContentView()).getChildAt(0);
        apps.getAdapter().getView(0, null, apps).performClick();

        Intent sent = started(share, Intent.ACTION_SEND);
        assertEquals(photos, sent.getComponent());
        try (InputStream picture = share.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(share.findViewById(R.id.achievement_share_layout).getWidth(), BitmapFactory.decodeStream(picture).getWidth());
        }
    }

    /** Pumps until the app asks for that screen, then starts it as the system starts it. */
    private <T extends Activity> T started(Activity host, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(host, screen.getName())).setup().get();
    }

    /** Pumps until the app asks for an activity of that class or action: the intent it started. */
    private Intent started(Activity host, String name) throws Exception {
        Intent[] asked = {null};
        day.linked.pump(() -> {
            for (Intent intent; asked[0] == null && (intent = shadowOf(host).getNextStartedActivity()) != null; ) {
                if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                    asked[0] = intent;
                }
            }
            return asked[0] != null;
        });
        return asked[0];
    }
}
