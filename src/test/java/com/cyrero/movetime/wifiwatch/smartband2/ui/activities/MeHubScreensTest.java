package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity4;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.VcsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** Screens of the Me hub, each opened from its row as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class MeHubScreensTest {
    private LocalHosts hosts;
    private Application app;
    private MeActivity me;

    @Before
    public void setUp() throws Exception {
        // The version check and the cloud calls at start go to servers on this machine.
        app = RuntimeEnvironment.getApplication();
        hosts = LocalHosts.start(app, "1.0");
        me = Robolectric.buildActivity(MeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    /** Taps the view and starts the screen it asks for, as the system would. */
    private static <T extends Activity> T open(Activity host, int view, Class<T> expected) {
        host.findViewById(view).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysGoalsRowShowsTodayAgainstTheGoals() {
        GoalsPreferences.getInstance(app).setDailySteps(6000);
        CloudDashboardData walk = CloudDashboardData.obtain();
        walk.setUserId(CloudRequest.getUserId());
        walk.setActionType("WALK");
        long today = DateTimeUtil.getCurrentDayStartMillis() / 1000;
        walk.setStartTime(today);
        walk.setEndTime(today + 600);
        walk.setSteps(1500);
        CloudDashboardData.addDashboardData(app.getContentResolver(), walk);

        GoalsActivity goals = open(me, R.id.today_goals_layout, GoalsActivity.class);
        // the bars fill in 20 steps of 40 ms after a 500 ms pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1500", text(goals, R.id.steps_count_text));
        assertEquals("6000", text(goals, R.id.steps_goal_text));
        ProgressBar bar = goals.findViewById(R.id.steps_progressbar);
        assertEquals(4 * bar.getProgress(), bar.getMax());
    }

    /**
     * Signs a new account up on the cloud server, logs it in on the login screen and, once the
     * sign-in has completed, opens Me again.
     */
    private void signUp() throws Exception {
        InlineSchedulers.install();
        CloudUser.initModels(app, AccountModel.class, CurrentUidModel.class, VcsModel.class);
        CloudUser.register(hosts, CloudUser.account("ann.walker", "ann@mail.example", "Walk1234"));
        CloudUser.signIn("ann.walker", "Walk1234");
        assertTrue(AccountModel.getInstance().isLoggedIn());
        me = Robolectric.buildActivity(MeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profilePhotoFromTheCameraIsCroppedSavedAndShown() throws Exception {
        signUp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PersonalInfoActivity profile = open(me, R.id.me_user_icon_image, PersonalInfoActivity.class);
        profile.findViewById(R.id.profile_userphoto).performClick();
        ShadowActivity.IntentForResult change = shadowOf(profile).getNextStartedActivityForResult();
        ActivityController<PersonalAvatarChangeActivity> avatarScreen = Robolectric.buildActivity(
                PersonalAvatarChangeActivity.class, change.intent).setup();
        PersonalAvatarChangeActivity avatar = avatarScreen.get();
        // the albums load on a thread, then the grid shows the camera cell first
        GridView grid = avatar.findViewById(R.id.custom_wallpaper_layout);
        for (int i = 0; i < 1000 && grid.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        grid.performItemClick(null, 0, 0);

        // The camera app writes its shot where the app asked and answers OK.
        Intent camera = shadowOf(avatar).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        try (OutputStream out = app.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app's process ends while the camera is in front (its statics are gone), and the
        // screen comes back from its saved state to take the camera's answer.
        File shotFile = PersonalAvatarChangeActivity.fileFor("_avator_temp.png");
        Bundle state = new Bundle();
        avatarScreen.pause().saveInstanceState(state).stop();
        Field tempFile = PersonalAvatarChangeActivity.class.getDeclaredField("avatarTempFile");
        tempFile.setAccessible(true);
        tempFile.set(null, null);
        avatar = Robolectric.buildActivity(PersonalAvatarChangeActivity.class, change.intent).setup(state).get();
        shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);

        Intent cropRequest = shadowOf(avatar).getNextStartedActivity();
        assertEquals(Uri.fromFile(shotFile), cropRequest.getData());
        CropActivity4 crop = Robolectric.buildActivity(CropActivity4.class, cropRequest).setup().get();
        crop.findViewById(R.id.crop_save).performClick();
        shadowOf(avatar).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(avatar.isFinishing());
        Bitmap cropped = BitmapFactory.decodeFile(PersonalAvatarChangeActivity.fileFor("crop_temp.png").getPath());
        assertEquals(456, cropped.getWidth());
        assertEquals(456, cropped.getHeight());
        assertEquals(0xff3366cc, cropped.getPixel(228, 228));

        // Saved as the account's icon and uploaded; the upload's local copy is made on a thread
        // of its own, which the screen's refresh does not wait for, so the main looper idles only
        // once the copy is whole.
        shadowOf(profile).receiveResult(change.intent, shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
        String fid = AccountModel.getInstance().getAccount().getProfile();
        File icon = CloudLoginState.getIconFile(app);
        for (int i = 0; i < 1000 && ImageUtil.getCacheFile(fid).length() != icon.length(); i++) {
            Thread.sleep(20);
        }
        UserPreferences profilePrefs = UserPreferences.getInstance(app);
        for (int i = 0; i < 1000 && !fid.equals(profilePrefs.getIconId()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(fid, profilePrefs.getIconId());
        // Robolectric's MediaStore hands back a stand-in bitmap for the crop, so what is shown is
        // checked against the saved icon rather than against the crop's pixels.
        Bitmap saved = BitmapFactory.decodeFile(CloudLoginState.getIconFile(app).getPath());
        ImageView photo = profile.findViewById(R.id.profile_userphoto);
        // the screen shows the saved icon once its refresh has run
        for (int i = 0; i < 1000 && !(photo.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(saved.getWidth(), shown.getWidth());
        assertEquals(saved.getHeight(), shown.getHeight());
    }
}
