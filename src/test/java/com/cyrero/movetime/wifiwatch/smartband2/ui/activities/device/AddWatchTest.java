package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddWatchTest {

    /**
     * A signed-in user adds a watch from the watch hub: the pairing list shows the watch in reach,
     * named with a supported name longer than eight characters; a tap connects, the watch is not
     * bound to this user, so the bind screen opens with its address;
     * once the user confirms on the watch, the link is logged in and the paired-watch store holds it.
     */
    @Test
    public void newWatchIsBoundOnConfirmationAndStored() throws Exception {
        try (LinkedApp linked = LinkedApp.signedIn()) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LinkedApp.ADDRESS)).setName("SMARTBAND2");
            Activity move = linked.openApp();
            move.findViewById(R.id.menu_list_watch_layout).performClick();
            Activity hub = linked.next(move, WatchActivity.class);
            hub.findViewById(R.id.add_watch_layout).performClick();
            Activity pairing = linked.next(hub, AddDeviceGuidActivity_connect.class);

            ListView found = pairing.findViewById(R.id.device_info_list_view);
            linked.pump(() -> found.getAdapter().getCount() == 1);
            View row = found.getAdapter().getView(0, null, found);
            assertEquals("SMARTBAND2", ((TextView) row.findViewById(R.id.add_device_name)).getText().toString());
            row.findViewById(R.id.device_info_layout).performClick();

            Activity bind = linked.next(pairing, AddDeviceGuidActivity_bind.class);
            assertEquals(LinkedApp.ADDRESS, bind.getIntent()
                    .getStringExtra("extra.jrdcom.wearable.activity.device.add.device.guide.bind.device.address"));

            linked.watch.confirmBind();
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            assertEquals(LinkedApp.ADDRESS, Tracker.getBindAddress(linked.app));
            assertEquals(linked.user, Tracker.getBindUserId(linked.app));
            assertEquals(linked.user, linked.watch.boundUser());
        }
    }
}
