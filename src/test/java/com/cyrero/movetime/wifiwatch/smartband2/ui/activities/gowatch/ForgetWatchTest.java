/*
 * Runs the whole forget-watch path through a linked stub watch and a local cloud. The test seeds
 * one heart-rate record on the watch and a matching record in the cloud. It signs up, logs in
 * through the login screen, and binds the watch through the pairing screens, then waits until the
 * record reaches the phone's health_heart_rate table. Next it confirms unpairing on the watch
 * settings and waits until the watch has no bound user and no bind address is kept. Finally it
 * checks that the record is gone from both the phone table and the cloud.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device.AddDeviceGuidActivity_bind;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.smartings.data.model.AccountModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ForgetWatchTest {

    /**
     * A user who has just signed in and added the watch forgets it on the watch settings: today's
     * records go from the cloud and from the phone, the watch gets the unbind, and the paired-watch
     * store is cleared.
     */
    @Test
    public void forgetWatchRemovesItEverywhere() throws Exception {
        LinkedApp.afternoon();
        try (LinkedApp linked = LinkedApp.signedOut()) {
            long hourAgo = System.currentTimeMillis() - 3600 * 1000;
            // The watch answers 0x57/0x05 with a single zero byte and queues one record at 72 bpm.
            // The record time is in seconds from DateTimeUtil's epoch base, while the cloud copy
            // below uses milliseconds.
            linked.watch.reply(0x57, 0x05, new byte[]{0}).record(heart((hourAgo - DateTimeUtil.getEpochBaseMillis()) / 1000, 72));
            JsonObject ann = linked.signUp();
            String uid = ann.get("uid").getAsString(), token = ann.get("access_token").getAsString();
            // The cloud record uses the same instant and value, so both sides hold the same
            // reading before the watch is forgotten.
            linked.cloud("POST", "health/" + uid, token, "{\"heartInfos\":[{\"check_time\":" + hourAgo + ",\"type\":\"heartbeat\",\"value\":72}]}");

            Activity move = linked.openApp();
            move.findViewById(R.id.user_nickname_text).performClick();
            LoginActivity login = linked.next(move, LoginActivity.class);
            CloudUser.logIn(CloudUser.form(login), "ann.walker", "Walk1234");
            linked.pump(() -> AccountModel.getInstance().isLoggedIn());

            move.findViewById(R.id.menu_list_watch_layout).performClick();
            Activity hub = linked.next(move, WatchActivity.class);
            hub.findViewById(R.id.add_watch_layout).performClick();
            Activity pairing = linked.next(hub, AddDeviceGuidActivity_connect.class);
            ListView found = pairing.findViewById(R.id.device_info_list_view);
            linked.pump(() -> found.getAdapter().getCount() == 1);
            found.getAdapter().getView(0, null, found).findViewById(R.id.device_info_layout).performClick();
            linked.next(pairing, AddDeviceGuidActivity_bind.class);
            linked.watch.confirmBind();
            // Both conditions are awaited because a live link alone does not show that the watch's
            // record reached the phone database, and the count of 1 is the baseline for the later
            // 0.
            linked.pump(() -> BtStateManager.getInstance().isBleConnected() && linked.query("health_heart_rate", "count(*)", null) == 1);

            hub.findViewById(R.id.watch_settings_layout).performClick();
            Activity settings = linked.next(hub, GoWatchSettingsActivity.class);
            settings.findViewById(R.id.watch_unpaired_layout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The unbind counts as finished only when the watch reports no user and the bind
            // address is cleared; the deletions are checked after that.
            linked.pump(() -> linked.watch.boundUser() == null && !Tracker.hasBindAddress(linked.app));

            assertEquals(0, linked.query("health_heart_rate", "count(*)", null));
            assertEquals(0, linked.cloud("GET", "health/" + uid, token, null).getAsJsonArray("heartInfos").size());
        }
    }

    /**
     * Packs one heart record as a little-endian short 2, a 32-bit time, then the bpm byte. That
     * fills 7 bytes, so the last 3 of the 10 stay zero. For example, time 100 and bpm 72 give 02
     * 00 64 00 00 00 48 00 00 00.
     */
    private static byte[] heart(long time, int bpm) {
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2).putInt((int) time).put((byte) bpm).array();
    }
}
