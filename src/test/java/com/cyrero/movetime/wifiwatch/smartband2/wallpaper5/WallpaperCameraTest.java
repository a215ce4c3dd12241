/*
 * Drives the camera row of More wallpapers end to end under Robolectric. It reaches the apply
 * screen through PresetWatchFaceTest.secondTypeScreen and plays the camera app itself, writing a
 * JPEG to the output URI the capture intent carries. It then hands the crop screen's result and
 * the More screen's result back by hand before applying. Last, it empties the kept file and
 * rebuilds the hub, so the faces screen reads its history afresh.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "stubserver.watch")
public class WallpaperCameraTest {

    /**
     * The first row of More wallpapers hands the camera app a file to write, through the app's file
     * provider; the picture the camera writes there is what the crop screen gets. Cropped, it goes
     * to the watch and is kept for the history; when the kept file is left empty (as a full storage
     * leaves it), the faces screen still opens, its history entry on the placeholder.
     */
    @Test
    public void cameraRowHandsTheCameraAFileThenCropsItsPicture() throws Exception {
        // try-with-resources closes the linked stub watch even when an assertion fails.
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            WatchFaceApplyActivityNew apply = PresetWatchFaceTest.secondTypeScreen(linked);
            apply.findViewById(R.id.more_button).performClick();
            MoreWallpaperActivity more = linked.next(apply, MoreWallpaperActivity.class);
            GridView rows = more.findViewById(R.id.more_wallpaper_layout);
            // Row clicks need the grid's adapter, which is only in place after the screen's
            // loading has been pumped.
            linked.pump(() -> rows.getAdapter() != null);
            // the permission requests the screens made on resume are left unanswered
            while (shadowOf(more).getNextStartedActivity() != null) {
                continue;
            }

            // With the queue drained, the next activity started for a result is the one the camera
            // row launched.
            rows.performItemClick(null, 0, 0);
            Intent capture = shadowOf(more).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // Without the write grant, the camera app could not write to the provider URI.
            assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            // A solid 600 by 300 picture compressed to JPEG stands for the camera's photo; its
            // bytes are kept to compare with the crop input.
            Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 40, 90));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] photo = jpeg.toByteArray();
            // Writing through the content resolver to EXTRA_OUTPUT goes through the app's file
            // provider, as the camera app would.
            try (OutputStream out = more.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo);
            }
            // Robolectric does not pass results between activities, so the capture result is
            // delivered by hand; no data intent is needed because the picture is already in the
            // file.
            shadowOf(more).receiveResult(capture, Activity.RESULT_OK, null);

            Intent crop = shadowOf(more).getNextStartedActivity();
            assertEquals(CropActivity5.class.getName(), crop.getComponent().getClassName());
            // The crop screen's data URI is a plain file path holding exactly the camera's bytes.
            assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));

            CropActivity5 cropping = Robolectric.buildActivity(CropActivity5.class, crop).setup().get();
            cropping.findViewById(R.id.crop_save).performClick();
            // The crop result goes to More first, then More's result to the apply screen, in the
            // order Android would deliver them.
            shadowOf(more).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
            shadowOf(apply).receiveResult(more.getIntent(), shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
            apply.findViewById(R.id.apply_button).performClick();
            linked.pump(apply::isFinishing);
            File kept = new File(Environment.getExternalStorageDirectory(), WatchFaceSender.currentPath(1, apply) + ".jpg");
            assertTrue(kept.length() > 0);
            // Opening the stream without append and closing it at once truncates the kept file to
            // zero bytes.
            new FileOutputStream(kept).close();

            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_face_layout).performClick();
            WatchFaceActivity faces = linked.next(hub, WatchFaceActivity.class);
            ImageView entry = faces.findViewById(R.id.linearLayout_HistoryWatchFace).findViewById(R.id.paper_other_image);
            assertEquals(View.VISIBLE, entry.getVisibility());
            // getCreatedFromResId shows that the entry holds the placeholder drawable, not a
            // decoded picture.
            assertEquals(R.drawable.scr_placeholder, shadowOf(entry.getDrawable()).getCreatedFromResId());
        }
    }
}
