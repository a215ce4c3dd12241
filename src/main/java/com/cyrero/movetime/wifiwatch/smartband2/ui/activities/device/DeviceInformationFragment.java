/*
 * Builds a dialog listing device details: the tracker name with the watch type, its address, the
 * stored curef data as printable text plus a hex dump, and ROM versions. When updates are
 * possible, the version of each updatable component is followed by a marker and the OTA version;
 * otherwise a combined version string is shown. One shared instance is handed out by getInstance
 * and released when OK is pressed, and the dialog cannot be cancelled.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

public class DeviceInformationFragment extends DialogFragment {

    /**
     * Shared instance reused by getInstance until the OK button clears it.
     */
    private static DeviceInformationFragment instance;

    public static final DeviceInformationFragment getInstance() {
        if (instance == null) {
            instance = new DeviceInformationFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WatchSettings watchSettings = WatchSettings.getInstance(getActivity());
        View root = View.inflate(getActivity(), R.layout.dialog_device_info, null);
        TextView revisionsText = (TextView) root.findViewById(R.id.device_info_sw_revision);
        if (watchSettings != null) {
            Context context = getActivity().getBaseContext();
            String hexText = "";
            // The curef string is trimmed and converted to bytes with the platform's default
            // charset.
            byte[] curefBytes = WatchSettings.getInstance(context).getRomCurefData().trim().getBytes();
            String curefText = "curef:";
            // The dump runs only when more than one byte remains, so empty or single-byte data
            // leaves just the "curef:" label and an empty hex part.
            if (curefBytes != null && curefBytes.length > 1) {
                int count = 0;
                for (byte b : curefBytes) {
                    hexText += String.format("%02X ", b);
                    // Only bytes 33 to 127 are copied as text, which drops spaces and control
                    // codes; Java bytes are signed, so values from 0x80 up are negative and also
                    // skipped. For "A B" the hex is "41 20 42 " and the text "curef:AB".
                    if (b <= 127 && b >= 33) {
                        curefText += String.format("%c", b);
                    }
                    count++;
                    // 16 bytes per line in the hex dump
                    if (count % 16 == 0) {
                        hexText += "\n";
                    }
                }
            }
            String t = "";
            t += Tracker.getName(context) + " [" +  BtStateManager.getInstance().getWatchType() + "]\n";
            t += Tracker.getAddress(context) + "\n";
            t += curefText + "\n" + hexText;
            t += "\n";
            if (VersionUtil.canUpdate()) {
                // Index 0 pairs with the main code version, 1 with Rs1 and 2 with Rs2; " - > "
                // appears when VersionUtil reports an update is needed for that index, " ! > "
                // otherwise.
                t += watchSettings.getRomMainCodeVersion() + (VersionUtil.isNeedUpdate(0) ? " - > " : " ! > ") + VersionUtil.getOtaVersion(getActivity(), 0)+"\n";
                t += watchSettings.getRomUbootVersion()+"\n";
                t += watchSettings.getRomBootloaderVersion()+"\n";
                t += watchSettings.getRomCsrVersion()+"\n";
                t += watchSettings.getRomRs0Version()+"\n";
                t += watchSettings.getRomRs1Version() + (VersionUtil.isNeedUpdate(1) ? " - > " : " ! > ") + VersionUtil.getOtaVersion(getActivity(), 1)+"\n";
                t += watchSettings.getRomRs2Version() + (VersionUtil.isNeedUpdate(2) ? " - > " : " ! > ") + VersionUtil.getOtaVersion(getActivity(), 2)+"\n";
            } else {
                t += watchSettings.getRomVersions();
            }
            revisionsText.setText(t);
        } else {
            revisionsText.setText(R.string.device_informtion_wait_read);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.device_informtion_title).setView(root)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the shared instance makes the next getInstance build a new
                        // fragment.
                        instance = null;
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Intentionally does nothing
    }

}
