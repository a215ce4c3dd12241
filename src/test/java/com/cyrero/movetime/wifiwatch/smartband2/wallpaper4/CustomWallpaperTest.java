/*
 * Checks the custom-image path of the three-face wallpaper screen, from album listing to the image
 * the watch receives. A 64x64 JPEG is inserted into MediaStore under Pictures, so the album grid
 * holds one album after the camera tile. The test clicks the camera tile, writes the photo file
 * itself and returns RESULT_OK. It then runs CropActivity4 from the crop intent, feeds the crop's
 * result back, applies, and reads the transferred image through PresetWatchFaceTest. GraphicsMode
 * NATIVE gives the bitmaps real pixels, which the final colour check needs.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity4;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.PresetWatchFaceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "stubserver.watch")
public class CustomWallpaperTest {

    /**
     * The 3-face screen's custom mode: the phone's album is listed after the camera tile (a row
     * the grid recycles from the tile still shows the album's count), the photo taken is cropped,
     * and "apply" sends the cropped image to the watch.
     */
    @Test
    public void customImageOfTheThreeFaceScreenReachesTheWatch() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            // a picture kept in the phone's Pictures folder
            ContentValues taken = new ContentValues();
            taken.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
            taken.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures");
            // The relative path Pictures gives the album the name asserted on the grid row.
            Uri beach = linked.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, taken);
            try (OutputStream out = linked.app.getContentResolver().openOutputStream(beach)) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_wallpaper_layout).performClick();
            WallpaperActivity wallpapers = linked.next(hub, WallpaperActivity.class);
            wallpapers.findViewById(R.id.choose_new_wallpaper).performClick();
            AlcatelWallpaperApplyActivity apply = linked.next(wallpapers, AlcatelWallpaperApplyActivity.class);
            apply.findViewById(R.id.customButton).performClick();
            GridView albums = apply.findViewById(R.id.custom_wallpaper_layout);
            // The grid may have no adapter right after the click, so the test pumps until one
            // exists.
            linked.pump(() -> albums.getAdapter() != null);
            ListAdapter rows = albums.getAdapter();
            // There are two rows: the camera tile at position 0 and the single Pictures album at
            // position 1.
            assertEquals(2, rows.getCount());
            // Row 0's view is passed in as the view to recycle for row 1, so the adapter takes its
            // reuse path, and the album count must still be visible there.
            View row = rows.getView(1, rows.getView(0, null, albums), albums);
            assertEquals("Pictures", ((TextView) row.findViewById(R.id.album_dir_name)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.album_dir_item_num).getVisibility());
            // Position 0 is the camera tile, and clicking it starts the camera for a result.
            albums.performItemClick(null, 0, 0);

            // The camera writes its photo where it was asked to.
            ShadowActivity screen = shadowOf(apply);
            ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
            Bitmap photo = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 40, 90));
            // The photo is a uniform 600x300 colour, so whatever part the crop keeps, the colour
            // checked at the end is the same.
            File shot = new File(Environment.getExternalStorageDirectory(), ".temp.jpg");
            try (OutputStream out = new FileOutputStream(shot)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result data is null, so the screen can only read the photo from the file on
            // disk.
            screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
            ShadowActivity.IntentForResult cropping = screen.getNextStartedActivityForResult();
            CropActivity4 crop = Robolectric.buildActivity(CropActivity4.class, cropping.intent).setup().get();
            crop.findViewById(R.id.crop_save).performClick();
            // The crop's own result code and intent are passed back, as the system would deliver
            // them.
            screen.receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

            apply.findViewById(R.id.alcatel_apply_to_watch).performClick();
            // The screen finishing marks the apply as done, which ends the wait before the image
            // is read.
            linked.pump(apply::isFinishing);
            byte[] image = PresetWatchFaceTest.image(linked);
            Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
            // The image sent to the watch must be 400 pixels wide, whatever the 600x300 source.
            assertEquals(400, sent.getWidth());
            int pixel = sent.getPixel(200, 200);
            // Each channel must lie within 7 of the photo's colour (200, 40, 90); the pixel at
            // (200, 200) lies inside the 400-wide image.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 200) < 8
                    && Math.abs(Color.green(pixel) - 40) < 8 && Math.abs(Color.blue(pixel) - 90) < 8);
        }
    }
}
