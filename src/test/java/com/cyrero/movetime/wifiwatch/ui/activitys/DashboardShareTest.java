package com.cyrero.movetime.wifiwatch.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.ShadowFileImageDecoder;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The dashboard's share icon, on its own: the app keeps the dashboard's picture in the data folder
 * it makes once a process, at its first start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DashboardShareTest {
    private LocalHosts hosts;
    private MoveActivity activity;

    @Before
    public void setUp() throws Exception {
        // The phone's storage is mounted when the app starts, so the app makes its data folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The version check and the cloud calls at start go to servers on this machine.
        hosts = LocalHosts.start(RuntimeEnvironment.getApplication(), "1.0");
        activity = Robolectric.buildActivity(MoveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    /** Runs the main thread until the condition holds (the dashboard loads on its own thread). */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void shareIconOpensTheShareScreenWhichHandsThePictureToTheChosenApp() throws Exception {
        // an app on the phone that takes pictures
        ComponentName target = new ComponentName("com.example.photos", "com.example.photos.Post");
        IntentFilter takesPictures = new IntentFilter(Intent.ACTION_SEND);
        takesPictures.addCategory(Intent.CATEGORY_DEFAULT);
        takesPictures.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, takesPictures);

        TextView value = activity.findViewById(R.id.dashboard_value_text);
        assertTrue(idleUntil(() -> value.getText().length() > 0));
        activity.findViewById(R.id.icon_set_share1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), opened.getComponent().getClassName());
        Bitmap dashboard = BitmapFactory.decodeFile(opened.getStringExtra("pic_path"));
        assertEquals(5, opened.getIntExtra("summary_type", 0));
        assertEquals(value.getText() + " " + ((TextView) activity.findViewById(R.id.dashboard_unit_text)).getText(),
                opened.getStringExtra("text_value"));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_pic)).getDrawable()).getBitmap();
        assertEquals(dashboard.getWidth(), shown.getWidth());
        assertEquals(dashboard.getHeight(), shown.getHeight());

        // the chooser pops up after 50 ms; its first cell is the app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView apps = (GridView) ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        // the permission requests the screens made on resume are left unanswered
        while (shadowOf(share).getNextStartedActivity() != null) {
            continue;
        }
        apps.getAdapter().getView(0, null, apps).performClick();
        assertTrue(idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null));
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        try (InputStream picture = share.getContentResolver().openInputStream(
                (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(share.findViewById(R.id.share_pic_layout).getWidth(),
                    BitmapFactory.decodeStream(picture).getWidth());
        }
    }
}
