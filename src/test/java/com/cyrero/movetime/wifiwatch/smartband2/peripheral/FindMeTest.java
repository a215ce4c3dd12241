/*
 * Checks the ring-my-phone flow. A media-info provider lets the shadow player load the ring tone,
 * and the watch sends its ring request. The test drains started activities until one resolves to
 * the notice, builds that notice by hand and sets the alarm volume before the notice starts. A tap
 * on its image must finish the notice, send the answer frame to the watch and leave the volume at
 * 1.
 */
package com.cyrero.movetime.wifiwatch.smartband2.peripheral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.PopFindMeNoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class FindMeTest {

    /**
     * The watch rings the phone (SEND_FINE_ME_START): the notice opens and rings; a tap on it tells
     * the watch (SEND_FINE_ME_RESULT), closes it and leaves the alarm volume as it was.
     */
    @Test
    public void watchRingsThePhoneAndATapStopsIt() throws Exception {
        // the phone plays the ring tone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());

            linked.watch.send(0x52, 0x01, new byte[]{0});
            // A one-element array, because the lambda can only capture effectively final locals
            // but must hand the found intent back.
            Intent[] asked = {null};
            linked.pump(() -> {
                // Draws recorded start intents one by one; any that do not resolve to the notice
                // are consumed and dropped, and the loop stops at the first match.
                for (Intent intent; asked[0] == null && (intent = shadowOf(linked.app).getNextStartedActivity()) != null; ) {
                    // Resolving through the package manager finds the target whether the intent
                    // names its component or not.
                    ComponentName target = intent.resolveActivity(linked.app.getPackageManager());
                    if (target != null && target.getClassName().equals(PopFindMeNoticeActivity.class.getName())) {
                        asked[0] = intent;
                    }
                }
                return asked[0] != null;
            });
            // Only create() runs at first, so the alarm volume is set to a known value before
            // start and resume, the steps where the notice can ring.
            ActivityController<PopFindMeNoticeActivity> opened = Robolectric.buildActivity(PopFindMeNoticeActivity.class, asked[0]).create();
            PopFindMeNoticeActivity notice = opened.get();
            AudioManager audio = notice.getSystemService(AudioManager.class);
            audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
            opened.start().postCreate(null).resume().visible();

            notice.findViewById(R.id.find_my_phone_img).performClick();
            // Both conditions are needed: the notice finishing alone would not show that the
            // answer frame reached the watch.
            linked.pump(() -> notice.isFinishing() && !linked.received(0x52, 0x02).isEmpty());
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        }
    }
}
