/*
 * Follows a bound watch that has gone out of reach to its device-information dialog. The watch
 * first reports its reference through the linked stub, and the test waits until WatchSettings
 * holds it. After the watch leaves reach, the app is walked from the main menu through the hub to
 * the pairing screen. There the paired-watch list offers a settings button, and its dialog must
 * show the stored reference.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    /**
     * The linked watch reported its reference, then went out of reach; on the pairing screen the
     * phone's paired watch has a settings button, which shows the device information with it.
     */
    @Test
    public void pairedWatchSettingsShowTheDeviceInformation() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.watch.reply(0x57, 0x72, "MTW1CUREF@-@-@-@-@-@-@-".getBytes());
            linked.pump(() -> WatchSettings.getInstance(linked.app).getRomCurefData().equals("MTW1CUREF"));
            linked.watch.setInReach(false);
            // The pairing screen is opened only after the tracked address is gone, so the screen
            // is built in the out-of-reach state.
            linked.pump(() -> !Tracker.hasAddress(linked.app));

            Activity move = linked.openApp();
            move.findViewById(R.id.menu_list_watch_layout).performClick();
            Activity hub = linked.next(move, WatchActivity.class);
            hub.findViewById(R.id.add_watch_layout).performClick();
            Activity pairing = linked.next(hub, AddDeviceGuidActivity_connect.class);

            ListView paired = pairing.findViewById(R.id.pair_device_list_view);
            // Row 0 is built straight from the adapter with no view to recycle, so the list does
            // not need to be laid out first.
            View row = paired.getAdapter().getView(0, null, paired);
            assertEquals(LinkedApp.ADDRESS, ((TextView) row.findViewById(R.id.add_device_address)).getText().toString());
            row.findViewById(R.id.device_setting_layout).performClick();
            // The latest dialog may be an earlier one without the information views, so the wait
            // also requires the software-revision field to be present.
            linked.pump(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.device_info_sw_revision) != null);

            Dialog information = ShadowDialog.getLatestDialog();
            assertTrue(information.isShowing());
            String shown = ((TextView) information.findViewById(R.id.device_info_sw_revision)).getText().toString();
            assertTrue(shown, shown.contains("curef:MTW1CUREF"));
        }
    }
}
