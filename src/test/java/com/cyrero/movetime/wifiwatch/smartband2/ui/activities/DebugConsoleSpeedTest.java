/*
 * Opens the debug console through its hidden entry and checks its speed-mode buttons against the
 * mode label. With a bound stub watch connected, the test taps a row on the Me screen ten times
 * and confirms the dialog that appears. It then finds the console's buttons by their text and
 * pumps until the label reads High, then Normal.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugConsoleSpeedTest {

    /**
     * On the debug console (ten quick taps on the Me screen) the high and normal speed buttons switch
     * the link's speed mode, and the console shows each mode the link reports.
     */
    @Test
    public void speedButtonsSwitchTheLinkAndShowItsMode() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            Activity move = linked.openApp();
            move.findViewById(R.id.menu_list_me_layout).performClick();
            Activity me = linked.next(move, MeActivity.class);
            // Ten taps on this row raise the dialog whose positive button leads to the console.
            for (int i = 0; i < 10; i++) {
                me.findViewById(R.id.onetouch_fit_layout).performClick();
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity console = linked.next(me, DebugLogActivity.class);
            TextView mode = console.findViewById(R.id.speedModeTextView);

            button(console, "speedHighTestClick").performClick();
            // Pumped rather than read at once, because the label waits on the link's report.
            linked.pump(() -> mode.getText().toString().equals("High"));
            button(console, "speedNormalTestClick").performClick();
            linked.pump(() -> mode.getText().toString().equals("Normal"));
        }
    }

    private static View button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by visible text. The assert below demands exactly one match,
        // so an ambiguous label fails instead of clicking the wrong view.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
