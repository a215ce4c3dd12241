package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class WallpaperCameraTest {

    /**
     * The first row of More wallpapers hands the camera app a file to write, through the app's file
     * provider; the picture the camera writes there is what the crop screen gets.
     */
    @Test
    public void cameraRowHandsTheCameraAFileThenCropsItsPicture() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            WatchFaceApplyActivityNew apply = PresetWatchFaceTest.secondTypeScreen(linked);
            apply.findViewById(R.id.more_button).performClick();
            MoreWallpaperActivity more = linked.next(apply, MoreWallpaperActivity.class);
            GridView rows = more.findViewById(R.id.more_wallpaper_layout);
            linked.pump(() -> rows.getAdapter() != null);
            // the permission requests the screens made on resume are left unanswered
            while (shadowOf(more).getNextStartedActivity() != null) {
                continue;
            }

            rows.performItemClick(null, 0, 0);
            Intent capture = shadowOf(more).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
            try (OutputStream out = more.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo);
            }
            shadowOf(more).receiveResult(capture, Activity.RESULT_OK, null);

            Intent crop = shadowOf(more).getNextStartedActivity();
            assertEquals(CropActivity5.class.getName(), crop.getComponent().getClassName());
            assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
        }
    }
}
