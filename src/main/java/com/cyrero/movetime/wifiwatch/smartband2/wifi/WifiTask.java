/*
 * Relays the watch's Wi-Fi set-up between the band protocol and app broadcasts, in two directions.
 * An SsidListener registered on OPEN_WIFI_RECEIVE_SSID turns the bytes the watch sends into a
 * UTF-8, trimmed network name and broadcasts it. A receiver registered in onCreate catches
 * password broadcasts, and sendPassword hands the password bytes to CommandManager. The command's
 * callback then reports success or failure back through sendResult. Both directions read the
 * context inherited from Task, and each skips its broadcast when that context is null.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi set-up of the watch. When the watch opens its Wi-Fi set-up it sends the network name
 * (OPEN_WIFI_RECEIVE_SSID); this is passed on as REMOTE_WIFI_CONFIG_ACTION with WIFI_SSID_EXTRA.
 * A SEND_WIFI_PASSWORD_ACTION broadcast with WIFI_PASSWORD_EXTRA sends the password to the watch
 * (SEND_WIFI_PASSWORD) and the result comes back as SEND_WIFI_PASSWORD_SUCCESS_ACTION or
 * SEND_WIFI_PASSWORD_FAILED_ACTION.
 */
public class WifiTask extends Task {
    private static final String TAG = "WifiTask";

    /**
     * Only SEND_WIFI_PASSWORD_ACTION is acted on; the filter set up in onCreate also names just
     * that action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (IntentActions.SEND_WIFI_PASSWORD_ACTION.equals(intent.getAction())) {
                sendPassword(intent.getStringExtra(IntentActions.WIFI_PASSWORD_EXTRA));
            }
        }
    };

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // The listener is registered before the password receiver, so a network name arriving
        // right after creation is relayed even before any password request.
        BandProtocol.BandCommand.OPEN_WIFI_RECEIVE_SSID.registerCallback(new SsidListener());
        IntentFilter filter = new IntentFilter(IntentActions.SEND_WIFI_PASSWORD_ACTION);
        ReceiverUtil.registerAppReceiver(context, receiver, filter);
    }

    @Override
    protected void onDestroy() {
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void run() {
        update();
    }

    private void sendPassword(String password) {
        // A missing extra sends an empty byte array rather than failing. The length in the log is
        // the UTF-8 byte count, which differs from the character count for non-ASCII passwords.
        byte[] data = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
        Logger.info(TAG, "send wifi password, length " + data.length);
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WIFI_PASSWORD, data,
                new CommandManager.CommandCallback() {
                    @Override
                    public void onSuccess(long requestId) {
                        sendResult(IntentActions.SEND_WIFI_PASSWORD_SUCCESS_ACTION);
                    }

                    @Override
                    public void onFailure(long requestId, int errorCode) {
                        Logger.warn(TAG, "send wifi password failed: " + errorCode);
                        sendResult(IntentActions.SEND_WIFI_PASSWORD_FAILED_ACTION);
                    }
                });
    }

    private void sendResult(String action) {
        // The context is read once into a local, so the null check and the broadcast use the same
        // value even if it changes meanwhile.
        Context current = context;
        if (current != null) {
            current.sendBroadcast(new Intent(action));
        }
    }

    class SsidListener implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long uuid, int result, byte[] data) {
            Context current = context;
            if (current == null) {
                // Returns true even without a context, so the data is dropped rather than left
                // unanswered.
                return true;
            }
            // A null payload becomes an empty name, and trim strips padding or spaces around the
            // received bytes.
            String ssid = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
            Intent intent = new Intent(IntentActions.REMOTE_WIFI_CONFIG_ACTION);
            intent.putExtra(IntentActions.WIFI_SSID_EXTRA, ssid);
            current.sendBroadcast(intent);
            return true;
        }
    }
}
