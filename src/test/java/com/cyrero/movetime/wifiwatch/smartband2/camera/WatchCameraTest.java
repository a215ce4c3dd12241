/*
 * Plays the watch's side of a remote-camera session on a phone whose front camera another app
 * holds. The test waits for the app to start RemoteCamera, builds it, and has the watch shoot
 * twice, re-creating the preview surface before the second shot. After each shot it waits for a
 * report frame and a new media-store row. It then checks the saved files and the stored pictures.
 * Last, it taps the switch, which finishes the screen, and sends the close event.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.ShadowFileImageDecoder;
import com.cyrero.movetime.ShadowPhoneCamera;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.CameraHelper;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.RemoteCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;

/**
 * The two app-side shadows stand in for the phone camera and for decoding images from files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch", shadows = {ShadowPhoneCamera.class, ShadowFileImageDecoder.class})
public class WatchCameraTest {

    /**
     * The watch opens the phone's camera, shoots twice, the second time after the screen went off
     * and on, and closes it: each picture is saved to DCIM/Camera, added to the media store and
     * reported to the watch. Switching to the front camera while another app holds it closes the
     * screen.
     */
    @Test
    public void watchOpensTheCameraShootsTwiceAndExits() throws Exception {
        // a phone with a back camera and a front one that another app holds, its storage mounted with room
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Camera 1 is marked as in use by another app; the switch at the end runs into this.
        ShadowPhoneCamera.inUse.add(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered for the external storage directory, so the app finds free space there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());

            linked.watch.send(0x4A, 0x01, new byte[]{0});
            Intent[] asked = {null};
            linked.pump(() -> {
                // Each started intent is resolved through the package manager, and it is taken
                // only if it resolves to RemoteCamera.
                for (Intent intent; asked[0] == null && (intent = shadowOf(linked.app).getNextStartedActivity()) != null; ) {
                    ComponentName target = intent.resolveActivity(linked.app.getPackageManager());
                    if (target != null && target.getClassName().equals(RemoteCamera.class.getName())) {
                        asked[0] = intent;
                    }
                }
                // The wait also needs the app's 0x64 reply to have reached the watch.
                return asked[0] != null && !linked.received(0x4A, 0x64).isEmpty();
            });
            RemoteCamera camera = Robolectric.buildActivity(RemoteCamera.class, asked[0]).setup().get();

            for (int shot = 1; shot <= 2; shot++) {
                // A final copy of shot for the lambda below.
                int taken = shot;
                if (shot == 2) {
                    // the screen goes off and on again: the preview's surface is destroyed and made anew
                    camera.surfaceDestroyed(null);
                    // This runs what happens when the screen goes off and on, before the second
                    // shot.
                    camera.surfaceCreated(null);
                }
                linked.watch.send(0x4A, 0x02, new byte[]{0});
                // Each shot must add one report frame and one media-store row, so the counts step
                // from 1 to 2.
                linked.pump(() -> linked.received(0x4A, 0x66).size() == taken && images(linked) == taken);
            }
            File[] saved = new File(CameraHelper.getSaveDirectory()).listFiles();
            // Exactly two files are in the save folder, one per shot.
            assertEquals(2, saved.length);
            try (Cursor rows = linked.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
                while (rows.moveToNext()) {
                    try (InputStream picture = linked.app.getContentResolver().openInputStream(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(rows.getString(0)).build())) {
                        // Every stored row must open and decode to a picture 64 pixels wide.
                        assertEquals(64, BitmapFactory.decodeStream(picture).getWidth());
                    }
                }
            }

            ((ViewGroup) camera.findViewById(R.id.view_layer_setting)).getChildAt(0).performClick();
            // The switch hits the held front camera, and the screen finishes.
            assertTrue(camera.isFinishing());

            linked.watch.send(0x4A, 0x03, new byte[]{0});
            linked.pump(() -> camera.isFinishing() && !linked.received(0x4A, 0x65).isEmpty());
            // The close is answered with 0x65, while 0x67 must never have been sent.
            assertTrue(linked.received(0x4A, 0x67).isEmpty());
        }
    }

    // Counts every row in the external images table.
    private static int images(LinkedApp linked) {
        try (Cursor rows = linked.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            return rows.getCount();
        }
    }
}
