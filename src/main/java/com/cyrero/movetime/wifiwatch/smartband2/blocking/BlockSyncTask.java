/*
 * Turns the stored do-not-disturb state into a six-byte block-mode command and sends it to the
 * band whenever a sync broadcast or a connect starts a cycle. Replies arrive through
 * SyncBlockCallback, registered in onCreate. It marks the store as synced on success, or resends
 * once per cycle on failure. The retried flag is reset at the start of each cycle and shared with
 * the callback. syncLock keeps the store reads apart from the callback's flag write.
 */
package com.cyrero.movetime.wifiwatch.smartband2.blocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.util.TextUtil;

/**
 * Keeps the band's block mode in step with BlockTimeStore. It sends on each "Sync_block_time"
 * broadcast and on connect.
 */
public class BlockSyncTask extends Task {
    /**
     * Keeps reading the three stored values apart from the callback's write of the sync flag.
     */
    private Object syncLock = new Object();
    /**
     * Volatile because it is reset by the receiver and by onConnected but read and set by the
     * reply callback.
     */
    private volatile boolean retried = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Sync_block_time".equals(intent.getAction())) {
                Logger.info("BlockTask", "onReceive");
                retried = false;
                notifyChanged();
                sendBlockSettings();
            }
        }
    };


    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // The reply listener is registered once when the task is created, and every answer to
        // SYNC_SETTINGS_BLOCK_MODE goes to it.
        BandProtocol.BandCommand.SYNC_SETTINGS_BLOCK_MODE.registerCallback(new SyncBlockCallback());
        IntentFilter intentFileter = new IntentFilter("Sync_block_time");
        ReceiverUtil.registerAppReceiver(context, receiver, intentFileter);
    }

    @Override
    public void onConnected() {
        Logger.info("BlockTask", "onConnect");
        retried = false;
        super.onConnected();
        notifyChanged();
        sendBlockSettings();
    }

    @Override
    public void onDestroy() {
        Logger.info("BlockTask", "onDestroy");
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void run() {
        Logger.info("BlockTask", "run");
        update();
    }

    /**
     * Sends without a per-send callback; the band's answer reaches SyncBlockCallback instead. If
     * either stored time is blank, the fallback {1, 0, 0, 0, 0, 0} is sent, with a zero second
     * byte and all times zero.
     */
    private void sendBlockSettings() {
        BleCmdManager.getInstance();
        byte[] setValue = buildSyncPayload();
        if (setValue == null) {
            Logger.info("BlockTask","setValue is null");
            byte[] defaultPayload = {1, 0, 0, 0, 0, 0};
            Logger.hexDump("BlockTask", defaultPayload, defaultPayload.length);
            CommandManager.getInstance().sendCommandNoCallback(
                    BandProtocol.BandCommand.SYNC_SETTINGS_BLOCK_MODE, defaultPayload);
        } else {
            Logger.hexDump("BlockTask", setValue, setValue.length);
            CommandManager.getInstance().sendCommandNoCallback(
                    BandProtocol.BandCommand.SYNC_SETTINGS_BLOCK_MODE, setValue);
        }
    }

    /**
     * Builds {1, enabled bit, start hour, start minute, end hour, end minute} by splitting each
     * "H:m" string at its colon. Example: enabled with "23:00" and "7:5" gives {1, 1, 23, 0, 7,
     * 5}. Returns null when TextUtil.isBlank reports either time blank.
     */
    private byte[] buildSyncPayload() {
        String startTimeStr;
        String endTimeStr;
        BlockTimeStore blockTimeStore = BlockTimeStore.getInstance(context);
        byte block = 0;
        boolean enabled;
        // All three values are read under the lock, so they form one snapshot with respect to the
        // callback's flag write.
        synchronized (syncLock) {
            startTimeStr = blockTimeStore.getStartTime();
            endTimeStr = blockTimeStore.getEndTime();
            enabled = blockTimeStore.getEnabled();
        }
        if (TextUtil.isBlank(startTimeStr) || TextUtil.isBlank(endTimeStr)) {
            return null;
        }
        String startHourStr = startTimeStr.substring(0,startTimeStr.indexOf(":"));
        String startMinStr = startTimeStr.substring(startTimeStr.indexOf(":")+1);
        String endHourStr = endTimeStr.substring(0,endTimeStr.indexOf(":"));
        String endMinStr = endTimeStr.substring(endTimeStr.indexOf(":")+1);
        block |= (enabled ? 1 : 0);
        byte[] payload = {1, block, (byte)Integer.valueOf(startHourStr).intValue(), (byte)Integer.valueOf(startMinStr).intValue(),
                (byte)Integer.valueOf(endHourStr).intValue(), (byte)Integer.valueOf(endMinStr).intValue()};

        return payload;
    }

    /**
     * Handles the band's reply to the block-mode command and returns true for every reply.
     */
    class SyncBlockCallback implements BandProtocol.DataListener {

        @Override
        public boolean onReceive(long mac, int command, byte[] value) {
            Logger.info("BlockTask", "SyncBlockTimeCallback");
            // Only a first byte of 1 counts as success. Any other reply triggers one more full
            // send per sync request.
            if (1 == value[0]) {
                Logger.info("BlockTask", "Send Success");
                BlockTimeStore blockTimeStore = BlockTimeStore.getInstance(context);
                synchronized (syncLock) {
                    Logger.info("BlockTask", "Save Success");
                    // A true sync flag lets BlockActivity skip the resend when the user picks the
                    // same time again.
                    blockTimeStore.setSyncFlag(true);
                }
            } else if (!retried) {
                retried = true;
                Logger.info("BlockTask", "Send failed, Try again");
                sendBlockSettings();
            } else {
                Logger.info("BlockTask", "Send failed");
            }
            return true;
        }

    }
}
