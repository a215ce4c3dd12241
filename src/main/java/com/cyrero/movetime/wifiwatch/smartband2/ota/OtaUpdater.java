/*
 * Runs a firmware update of the band over BLE in up to three bins, indexed 0 to 2, sent one after
 * another. A start command arrives as a broadcast and sends OTA_CHECK_STATE. OtaCheckCallback
 * reads the band's per-bin report and then does one of three things: it finishes, it resumes a
 * half-sent bin from the offset the band reports, or it opens a bin and sends OTA_START. Each
 * acked packet queues the next one, OTA_END closes a bin, and OtaEndCallback moves on to the next
 * bin or calls finishOta. The open bin's bytes, offset and running flag are shared across BLE
 * callbacks, timer threads and the receiver, and the object's lock guards most of them.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ota;

import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleUtils;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.userinformation.UserInfoReporter;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Task subclass: onCreate registers the band callbacks and the command receiver, run sends the
 * first state check, and onConnected and onDisconnect reset the transfer state.
 */
public class OtaUpdater extends Task {

    private final boolean enabled = false;
    private final long commandDelayMillis = 5000L;
    /**
     * Set to 1 by the start command and to 0 by checkOtaState. Only when it is 1 does a check
     * reply start a fresh transfer for bins the band lacks or failed to download.
     */
    private int needUpdate;
    private BleCmdManager bleClient;
    /**
     * Index of the bin currently open. It goes into the OTA_START and OTA_END payloads and must
     * match the index in every packet ack.
     */
    private int binIndex = 0;
    /**
     * Byte offset in the open bin where the next packet begins. It is also written as the 4-byte
     * prefix of that packet.
     */
    private int sentSize = 0;
    /**
     * Length of the open bin in bytes, or 0 after closeFirmwareFile. Every packet size is clamped
     * against it.
     */
    private int fileSize = 0;
    /**
     * Sum of the three bin sizes, refreshed by computeSentBytes. It is the denominator of the
     * progress percent and sets the 1% reporting step.
     */
    private int totalSize = 0;
    private int bin0Size = 0;
    private int bin1Size = 0;
    private int bin2Size = 0;
    /**
     * Stays open after openFirmwareFile has read it. closeFirmwareFile clears the data only while
     * this is non-null.
     */
    private InputStream firmwareStream;
    /**
     * True from sendOtaStart or sendPacket until finishOta, abortOta, a stop command or a
     * disconnect. While it is true, check replies are ignored.
     */
    private boolean otaRunning = false;
    private int needUpdateMask = 0;    // bit n set: bin n has no package on the band
    private long otaStartTime;    // in ms
    /**
     * Zero makes the next sendNextPacket broadcast progress at once.
     */
    private long lastProgressTime = 0; // in ms
    /**
     * Bytes sent since the last check reply or finish, counted across all bins. It feeds the speed
     * figure and the report throttle.
     */
    private int totalSent = 0;
    /**
     * Value of totalSent at the last progress broadcast, used to measure the 1% step.
     */
    private int lastReportedSent;
    private byte[] firmwareData;      // original bin file, including header
    /**
     * Sent inside OTA_START and compared byte by byte with the version the band reports.
     */
    private byte[] firmwareHeader;    // header bytes

    /**
     * Static, so all instances share the value set by the most recent onCreate. sendPacket
     * prepends a 4-byte offset to this many data bytes.
     */
    private static int maxPacketSize;
    private boolean initialOtaPending = true;
    /**
     * Uptime of the last accepted start or stop. Both commands share it, so a stop within 3
     * seconds of a start is also ignored.
     */
    private long lastCommandTime = 0;

    /**
     * Must run before run() or any command, because it sets maxPacketSize and registers the
     * callbacks that drive the transfer.
     */
    @Override
    public void onCreate(final Context context) {
        super.onCreate(context);
        maxPacketSize = BleUtils.maxPayloadLength() - 4; // remove 4 bytes prefix

        bin0Size = VersionUtil.getOtaFileSize(this.context, 0);
        bin1Size = VersionUtil.getOtaFileSize(this.context, 1);
        bin2Size = VersionUtil.getOtaFileSize(this.context, 2);
        totalSize = 0;

        // Each band reply is routed to one of these inner listeners, and they share this object's
        // fields.
        BandCommand.OTA_CHECK_STATE.registerCallback(new OtaCheckCallback());
        BandCommand.OTA_START.registerCallback(new OtaStartCallback());
        BandCommand.OTA_END.registerCallback(new OtaEndCallback());
        BandCommand.OTA_COMPLETE.registerCallback(new OtaCompleteCallback());
        BandCommand.OTA_SEND_PACKET.registerCallback(new OtaSendPacketCallback());

        // Command broadcasts come in through this filter; onDestroy unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter(BtStateManager.ACTION_OTA_COMMAND);
        ReceiverUtil.registerAppReceiver(context, commandReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    /**
     * A new link starts with no bin in progress. The band's own offset is learned again from the
     * next check reply.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        sentSize = 0;
        fileSize = 0;
        otaRunning = false;
    }

    @Override
    public void onDisconnect() {
        // Drops the loaded bin and stops both timers so nothing keeps sending or re-checking over
        // the lost link, then clears the global running flag.
        closeFirmwareFile();
        otaRunning = false;
        cancelCheckTimer();
        cancelMonitor();
        BtStateManager.getInstance().setOtaRunning(false);
        super.onDisconnect();
    }

    /**
     * Commands come in the int extra "extra.ota.command": 3 starts, 4 stops, 7 reports progress, 5
     * sets VersionUtil's update flags, and 6 sends OTA_START for bin 0 with no state check.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("OtaTag", "BroadcastReceiver:" + intent);
            if (action.equals(BtStateManager.ACTION_OTA_COMMAND)) {
                // A missing extra yields -1, which matches no branch and is ignored.
                int command = intent.getIntExtra("extra.ota.command", -1);
                Logger.verbose("OtaTag", "EXTRA_OTA_COMMAND:" + command);

                if (command == 3) {
                    // start OTA; commands repeated within 3 seconds are ignored
                    if (Math.abs(SystemClock.uptimeMillis() - lastCommandTime) > 3000) {
                        lastCommandTime = SystemClock.uptimeMillis();
                        // All three bins must have a positive size, or the start is refused.
                        boolean result = checkBinSizes();
                        if (result) {
                            // Lets the check reply take the fresh-start path for bins the band
                            // lacks.
                            needUpdate = 1;
                            bleClient = BleCmdManager.getInstance();
                            bleClient.resetSpeedTrace();

                            // Clears the pause flag first, because checkOtaState returns early
                            // while it is set.
                            Tracker.setOtaPaused(OtaUpdater.this.context, false);
                            Tracker.setRomUpdateReminder(context);
                            context.sendBroadcast(new Intent(BtStateManager.ACTION_BLE_HIGH_SPEED));
                            Logger.warn("OtaTag", "onReceive cant ota :" + result);
                            // OtaCheckCallback handles the reply and decides what to send next.
                            CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_CHECK_STATE, null);
                        } else
                            Logger.warn("OtaTag", "cant ota :" + result + "file size is zero");
                    } else {
                        Logger.verbose("OtaTag", "mUpdateCommandTime:" + lastCommandTime + "," + SystemClock.uptimeMillis());
                    }
                } else if (command == 4) {
                    // stop OTA; commands repeated within 3 seconds are ignored
                    if (Math.abs(SystemClock.uptimeMillis() - lastCommandTime) > 3000) {
                        lastCommandTime = SystemClock.uptimeMillis();
                        // Acts only while a transfer is running. Setting the pause flag makes
                        // later monitor or timer checks return early, so the transfer stays
                        // stopped.
                        if (otaRunning) {
                            Tracker.setOtaPaused(OtaUpdater.this.context, true);
                            closeFirmwareFile();
                            cancelCheckTimer();
                            cancelMonitor();
                            Intent resultIntent = new Intent(BtStateManager.ACTION_OTA_RESULT);
                            resultIntent.putExtra("extra.ota.command", 4);
                            OtaUpdater.this.context.sendBroadcast(resultIntent);
                            // Marks the current totalSent as reported, so the next throttle step
                            // counts from here.
                            lastReportedSent = totalSent;
                            otaRunning = false;
                            lastProgressTime = 0;
                        } else {
                            Logger.debug("OtaTag", "mOtaRunning:" + otaRunning);
                        }
                    } else {
                        Logger.verbose("OtaTag", "mUpdateCommandTime:" + lastCommandTime + "," + SystemClock.uptimeMillis());
                    }
                } else if (command == 7) {
                    // getPriority returns the percent done here, not a scheduling priority.
                    reportProgress(getPriority(), getSpeedKbps());
                } else if (command == 5) {
                    VersionUtil.setCanUpdate(true);
                    VersionUtil.setNeedUpdateAll(true);
                    initialOtaPending = false;
                } else if (command == 6) {
                    // Set before the open so the failure log shows bin 0. On success,
                    // openFirmwareFile sets it again.
                    binIndex = 0;
                    if (openFirmwareFile(0)) {
                        sendOtaStart();
                    } else {
                        Logger.warn("OtaTag", "openFile fail " + binIndex);
                    }
                }
            }
        }
    };

    /**
     * Checks all three bins without stopping early, so each size is logged. Returns false if any
     * size is zero or negative.
     */
    boolean checkBinSizes() {
        boolean result = true;

        for (int binIndex = 0; binIndex <= 2; binIndex++) {
            int fileSize = VersionUtil.getOtaFileSize(context, binIndex);
            Logger.verbose("OtaTag", "Bin (" + binIndex + ") getFirmwareBinSize: size=" + fileSize);

            if (fileSize <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Stall watchdog, started by reportProgress and reset by each packet ack.
     */
    private Timer monitorTimer;
    /**
     * One-shot retry of the state check, armed by run and cancelled by any check reply.
     */
    private Timer checkTimer;
    private int monitorCount = 0;

    /**
     * The first tick comes after 10 s, then one every 10 s. Ticks at counts 0 to 3 only increment,
     * and the fifth tick sees 4 > 3. So 50 s with no packet ack aborts the transfer and asks the
     * band for its state. That reply can resume from the band's offset.
     */
    private synchronized void startMonitor() {
        cancelMonitor();

        monitorTimer = new Timer("OtaTagOTA_Monitor_Timer");
        monitorCount = 0;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (monitorCount++ > 3) {
                    abortOta();
                    checkOtaState();
                    monitorCount = 0;
                }
            }
        };
        monitorTimer.schedule(task, 10000, 10000);
    }

    /**
     * Drops the loaded bin and clears otaRunning so the next check reply is not ignored. It sends
     * no result broadcast.
     */
    private void abortOta() {
        closeFirmwareFile();
        otaRunning = false;
    }

    /**
     * Setting the field to null lets reportProgress start a new monitor on the next report.
     */
    private synchronized void cancelMonitor() {
        try {
            if (monitorTimer != null) {
                monitorTimer.cancel();
                monitorTimer.purge();
                monitorTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void cancelCheckTimer() {
        try {
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer.purge();
                checkTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without sending if there is no context or the update is paused. Resetting needUpdate
     * to 0 keeps the reply from taking the fresh-start path at the end of OtaCheckCallback; only
     * resume or restart of a reported bin can follow.
     */
    public synchronized void checkOtaState() {
        Logger.debug("OtaTag", "==>checkOtaCheckState");
        if (null == context) {
            Logger.debug("OtaTag", "mContext is null ");
            return;
        }

        if (Tracker.isOtaPaused(context)) {
            Logger.verbose("OtaTag", "getOtaPause is true");
            return;
        }

        WatchSettings settings = WatchSettings.getInstance(context);
        needUpdate = 0;
        bleClient = BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_CHECK_STATE, null);
        Logger.verbose("OtaTag", "checkOtaCheckState battery level : " + settings.getBatteryProgress());
    }

    /**
     * Sends a check now and arms a single retry after 10 s. The retry cancels its own timer before
     * re-checking. Any check reply cancels it first, so it fires only if the band stays silent.
     */
    @Override
    public void run() {
        update();

        checkOtaState();
        checkTimer = new Timer("OtaTag timer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cancelCheckTimer();
                checkOtaState();
            }
        };
        checkTimer.schedule(task, 10000L);
    }

    /**
     * Report OTA progress change to applications.
     *
     * @param progress Progress percentage (from 0 to 100)
     * @param speed    Transfer speed in KB/s
     */
    public void reportProgress(int progress, float speed) {
        Intent progressIntent = new Intent(BtStateManager.ACTION_OTA_PROGRESS);
        progressIntent.putExtra("extra.ota.command", progress);
        progressIntent.putExtra("extra.ota.speed", speed);
        context.sendBroadcast(progressIntent);

        // Each non-final report starts the stall monitor if none is running. A 100% report never
        // starts one.
        if (progress != 100 && monitorTimer == null) {
            startMonitor();
        }

        // The global flag stays true only for 1 to 99 percent, so reports of 0 and 100 clear it.
        if (progress < 100 && progress > 0) {
            BtStateManager.getInstance().setOtaRunning(true);
        } else {
            BtStateManager.getInstance().setOtaRunning(false);
        }
    }

    @Override
    public synchronized int getPriority() {
        if (otaRunning) {
            int total = computeSentBytes(binIndex - 1);
            float percent;
            // computeSentBytes has just refreshed totalSize, so it is 0 only when no bin has a
            // positive size.
            if (totalSize == 0)
                percent = 0;
            else
                percent = (100 * (sentSize + total)) / totalSize;
            if (percent > 0 && percent < 1)
                percent = 1;
            Logger.verbose("OtaTag", "send : " + (sentSize + total) + " / " + totalSize + " ;" + totalSent + " ," + otaStartTime + " " + percent + "%");
            return (int) percent;
        } else
            return 0;
    }

    private int getBinSize(int binIndex) {
        return VersionUtil.getOtaFileSize(context, binIndex);
    }

    /**
     * Sums the sizes of bins 0 through upToIndex; -1 gives 0. It also recomputes totalSize as a
     * side effect, which getPriority relies on.
     */
    private int computeSentBytes(int upToIndex) {
        int result = 0;
        for (int i = 0; i <= upToIndex; i++) {
            result += VersionUtil.getOtaFileSize(context, i);
        }
        totalSize = 0;
        for (int i = 0; i <= 2; i++) {
            totalSize += VersionUtil.getOtaFileSize(context, i);
        }
        return result;
    }

    /**
     * Parses the band's OTA_CHECK_STATE reply and picks the next step. It does nothing while a
     * transfer is running.
     */
    class OtaCheckCallback implements DataListener {

        @Override
        public boolean onReceive(long sid, int errorCode, byte[] buf) {
            Logger.verbose("OtaTag", "OtaCheckCallback mUpdate = " + needUpdate + ", mOtaRunning = " + otaRunning);
            Logger.verbose("OtaTag", "OtaCheckCallback buf = " + (buf != null ? new String(buf) : null) + ", buf = " + buf);
            Logger.verbose("OtaTag", buf);
            // A reply has arrived, so the retry armed in run() is no longer needed.
            cancelCheckTimer();
            synchronized (OtaUpdater.this) {
                if (!otaRunning) {
                    if ((buf != null) && (buf.length >= 2)) {
                        int index = 0;
                        boolean downloadFailed = false;
                        VersionUtil.resetFileSizes();
                        // Speed is measured from this reply, so time spent here and on the
                        // transfer counts, but earlier sessions do not.
                        otaStartTime = System.currentTimeMillis();
                        totalSent = 0;
                        lastReportedSent = 0;
                        needUpdateMask = 0;

                        /*
                         * Each entry: bin index byte, OTA state byte, then
                         * optionally a 20-byte version and, while downloading,
                         * a 4-byte count of bytes already sent.
                         */
                        while (index < buf.length) {
                            // Bytes are signed, so the state values compared below are negative
                            // numbers.
                            int binIndex = buf[index++];
                            int otaState = buf[index++];
                            Logger.verbose("OtaTag", "check :" + binIndex + " state=" + otaState);
                            // A failed download stops parsing. With needUpdate at 1, the loop
                            // after parsing restarts from the first bin with a positive size.
                            if (otaState == -8) { // DOWNLOAD_FAIL_OTA_PACKAGE
                                Logger.verbose("OtaTag", "DOWNLOAD_FAIL_OTA_PACKAGE @" + binIndex + " , mUpdate = " + needUpdate);
                                VersionUtil.setOtaState(0);
                                VersionUtil.setOtaDownloadedVersion("");
                                downloadFailed = true;
                                break;
                            } else if (otaState == -1) { // NO_OTA_PACKAGE
                                // Records the missing bin in the mask and stops parsing. Later
                                // entries are not read, and the fresh start below begins from the
                                // first bin with a positive size.
                                needUpdateMask |= 1 << binIndex;
                                Logger.verbose("OtaTag", "NO_OTA_PACKAGE :" + binIndex + "  needUpdate:" + true);
                                VersionUtil.setOtaState(0);
                                VersionUtil.setOtaDownloadedVersion("");
                                break;
                            } else if (openFirmwareFile(binIndex)) {
                                boolean needReUpdate = false;

                                // The version is compared only when all 20 bytes are present;
                                // otherwise the bin is taken as matching.
                                if (buf.length >= index + 20) {
                                    Logger.debug("OtaTag", "check version ");
                                    byte[] versionBuff = new byte[20];
                                    System.arraycopy(buf, index, versionBuff, 0, versionBuff.length);
                                    VersionUtil.setOtaDownloadedVersion(VersionUtil.getVersionSegment(new String(versionBuff)));
                                    byte[] firmwareHeaderNew = firmwareHeader;
                                    {
                                        String temp = "";
                                        // Zero bytes in the local header are skipped, so only its
                                        // non-zero bytes must equal the band's. The first
                                        // difference forces the bin to be sent again from offset
                                        // 0.
                                        for (int i = 0; i < firmwareHeaderNew.length && i < versionBuff.length; i++) {
                                            // Collects the band's characters up to the mismatch,
                                            // used only in the warning.
                                            temp += String.format("%c", versionBuff[i]);
                                            if (firmwareHeaderNew[i] != 0) {
                                                if (versionBuff[i] != firmwareHeaderNew[i]) {
                                                    Logger.warn("OtaTag", "binIndex:" + binIndex + " OtaCheckCallback : Version not match " + temp);
                                                    Logger.verbose("OtaTag", firmwareHeaderNew);
                                                    Logger.verbose("OtaTag", versionBuff);
                                                    sentSize = 0;
                                                    needReUpdate = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    index += 20;

                                    // DOWNLOADED_OTA_PACKAGE
                                    if (!needReUpdate && (otaState == -4 || otaState == 0)) {
                                        Logger.verbose("OtaTag", "DOWNLOADED_OTA_PACKAGE otaComplete @" + binIndex);
                                        if (binIndex == 2) {
                                            finishOta(true);
                                            VersionUtil.setOtaState(2);
                                            return true;
                                        }
                                    }
                                }

                                if (otaState == -2) { // DOWNLOADING_OTA_PACKAGE
                                    VersionUtil.setOtaState(1);
                                    // A partial download is resumed only when isSameCuReference
                                    // returns 1. Otherwise the callback returns false without
                                    // sending anything.
                                    if (VersionUtil.isSameCuReference(context) != 1) {
                                        return false;
                                    }

                                    if (buf.length >= index + 4) {
                                        // Little-endian offset of bytes the band already has.
                                        // Example: bytes 0x00, 0x10, 0x00, 0x00 give 4096.
                                        sentSize = (buf[index] & 255) |

                                                ((buf[index + 1] & 255) << 8) |

                                                ((buf[index + 2] & 255) << 16) |

                                                ((buf[index + 3] & 255) << 24);
                                        index += 4;

                                        Logger.verbose("OtaTag", "OtaCheckCallback: get mSendSize = " + sentSize + ", ota state = " + otaState);
                                        // The offset must lie in 0 to fileSize-1. Anything else
                                        // sends the whole bin again from 0.
                                        if (sentSize >= fileSize || sentSize < 0) {
                                            Logger.warn("OtaTag", "OtaCheckCallback: mSendSize err = " + sentSize);
                                            sentSize = 0;
                                            needReUpdate = true;
                                        }
                                    } else {
                                        Logger.warn("OtaTag", "OtaCheckCallback : no SendSize ");
                                    }
                                }

                                // resume the interrupted download
                                if (!needReUpdate && (otaState == -2)) {
                                    Logger.verbose("OtaTag", "DOWNLOADING_OTA_PACKAGE : " + sentSize + " / " + fileSize);
                                    int packetSize = maxPacketSize;
                                    // The last packet is clamped to what remains. Example:
                                    // fileSize 1000, maxPacketSize 240, sentSize 960 gives 40.
                                    if (sentSize + maxPacketSize > fileSize) {
                                        packetSize = fileSize - sentSize;
                                    }
                                    if (packetSize > 0) {
                                        sendPacket(packetSize);
                                        sendNextPacket();
                                    } else if (fileSize > 0) {
                                        sendOtaEnd();
                                    }
                                    return true;
                                }
                                Logger.verbose("OtaTag", "OtaCheckCallback: needReUpdate " + needReUpdate);
                                // A version mismatch or a bad offset restarts this bin with
                                // OTA_START from offset 0.
                                if (needReUpdate) {
                                    VersionUtil.setOtaState(1);
                                    int size = getBinSize(binIndex);
                                    if (size > 0) {
                                        Logger.verbose("OtaTag", "OtaCheckCallback: OTA_START " + OtaUpdater.this.binIndex);
                                        sentSize = 0;
                                        sendOtaStart();
                                        return true;
                                    } else {
                                        Logger.warn("OtaTag", "OtaCheckCallback: do OTA_START fail size=" + size);
                                    }
                                }
                                if (otaState == -2 ||
                                        (needReUpdate && (otaState == -4 || otaState == 0))) {
                                    VersionUtil.setOtaState(1);
                                    int size = getBinSize(binIndex);
                                    if (size > 0) {
                                        Logger.verbose("OtaTag", "OtaCheckCallback: OTA_START " + OtaUpdater.this.binIndex);
                                        sentSize = 0;
                                        sendOtaStart();
                                        return true;
                                    } else {
                                        Logger.warn("OtaTag", "OtaCheckCallback: do OTA_START fail size=" + size);
                                    }
                                } else if (otaState == -4 || otaState == 0) {
                                    VersionUtil.setOtaState(2);
                                }
                            } else {
                                // The band reported a bin that could not be loaded locally. Its
                                // state and version are still recorded, and parsing goes on only
                                // for state -4.
                                Logger.warn("OtaTag", "openFile fail " + binIndex);
                                if (otaState == -4 || otaState == 0) {
                                    VersionUtil.setOtaState(2);
                                } else if (otaState == -2) {
                                    VersionUtil.setOtaState(1);
                                } else if (otaState == -2) {
                                    VersionUtil.setOtaState(1);
                                }

                                if (buf.length >= index + 20) {
                                    Logger.debug("OtaTag", "check version ");
                                    byte[] versionBuff = new byte[20];
                                    System.arraycopy(buf, index, versionBuff, 0, versionBuff.length);
                                    VersionUtil.setOtaDownloadedVersion(VersionUtil.getVersionSegment(new String(versionBuff)));
                                }
                                // Moves past the version slot even when it was not present; if
                                // that passes the end, the while test ends the loop.
                                index += 20;

                                if (otaState != -4) {
                                    break;
                                }
                            }
                        }
                        // Fresh start after a start command, when the band lacks a bin or failed a
                        // download. It opens the first bin with a positive size and sends
                        // OTA_START. If that open fails, the callback returns without starting.
                        if ((needUpdate == 1) && (needUpdateMask != 0 || downloadFailed)) {
                            for (int i = 0; i <= 2; i++) {
                                int size = getBinSize(i);
                                if (size > 0) {
                                    if (openFirmwareFile(i)) {
                                        sentSize = 0;
                                        sendOtaStart();
                                        Logger.verbose("OtaTag", "NONE_PACK and OTA_START " + binIndex);
                                        return true;
                                    } else {
                                        Logger.warn("OtaTag", "openFile faile" + i);
                                        return true;
                                    }
                                } else {
                                    Logger.verbose("OtaTag", "not need update " + i + " size:" + size);
                                }
                            }
                        }
                    } else {
                        // A null reply or one under 2 bytes holds no entry and is only logged.
                        Logger.warn("OtaTag", "OtaCheckCallback :buf error " + ((buf != null) ? buf.length : 0));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Checks the band's acknowledgement of a packet and aborts the OTA on error.
     */
    class OtaSendPacketCallback implements DataListener {

        @Override
        public boolean onReceive(long sid, int errorCode, byte[] buf) {
            if (buf != null && buf.length >= 6) {
                byte index = buf[0];
                boolean result = (buf[1] == 0x00);
                int size = buf[2] + (buf[3] << 8) + (buf[4] << 16) + (buf[5] << 24);
                Logger.verbose("OtaTag", "OtaSendPktCallback:index=" + index + " result=" + result + " size=" + size);
                // An ack for another bin or a non-zero status byte ends the whole update as
                // failed. The size is only logged.
                if ((index != binIndex) || !result) {
                    Logger.warn("OtaTag", "ota error @ binIndex=" + binIndex + " mSendSize=" + sentSize);
                    finishOta(false);
                }
            }
            return true;
        }
    }

    /**
     * Handles the band's OTA_END result.
     */
    class OtaEndCallback implements DataListener {

        @Override
        public boolean onReceive(long sid, int errorCode, byte[] buf) {
            if (buf != null) {
                boolean succeed;
                // A one-byte reply is just a status byte. A two-byte reply puts the bin index
                // first, and replies for any other bin are ignored.
                if (buf.length == 1) {
                    succeed = (buf[0] == 0x00);
                } else if (buf.length == 2) {
                    if (binIndex != buf[0]) {
                        return true; // mismatch index
                    }
                    succeed = (buf[1] == 0x00);
                } else {
                    return true; // not recognize
                }

                if (succeed) {
                    onEndSuccess();
                } else {
                    Logger.info("OtaTag", "OtaEndCallback:fail");
                    finishOta(false);
                }
            }
            return true;
        }
    }

    /**
     * A status byte of 0x01 after OTA_COMPLETE broadcasts a failed result; other values do
     * nothing.
     */
    class OtaCompleteCallback implements DataListener {

        @Override
        public boolean onReceive(long sid, int errorCode, byte[] buf) {
            Logger.verbose("OtaTag", "OtaCompleteCallback:" + ((buf != null) ? buf[0] : ""));
            if (null != buf && buf[0] == 0x01)
                sendResultBroadcast(false);
            return true;
        }
    }

    /**
     * Once OTA_START is answered, sends the first packet, or OTA_END when
     * nothing is left to send.
     */
    class OtaStartCallback implements DataListener {

        @Override
        public boolean onReceive(long sid, int errorCode, byte[] buf) {
            bleClient = BleCmdManager.getInstance();

            // On a fresh start sentSize is 0, so a bin no larger than maxPacketSize goes in one
            // packet.
            int packetSize = maxPacketSize;
            if (sentSize + maxPacketSize > fileSize) {
                packetSize = fileSize - sentSize;
            }
            if (packetSize > 0) {
                // As on resume, two packets are queued here and each ack adds one, until
                // sendNextPacket finds nothing left and sends OTA_END.
                sendPacket(packetSize);
                sendNextPacket();
            } else if (fileSize > 0) {
                sendOtaEnd();
            }
            return true;
        }
    }

    /**
     * OTA_END succeeded: start the next bin, or finish the OTA after the last
     * one.
     */
    private void onEndSuccess() {
        Logger.info("OtaTag", "OtaEndCallback:SUCCESS");
        // If the next bin cannot be opened, the result is success only when the bin just ended was
        // bin 2. Example: binIndex 1 and a failed open of bin 2 give finishOta(false).
        if (binIndex < 2 && openFirmwareFile(binIndex + 1)) {
            sendOtaStart();
        } else {
            finishOta(binIndex == 2);
        }
    }

    /**
     * Bytes per millisecond times 1000 gives whole bytes per second, and dividing by 1024 gives
     * KB/s. Example: 512000 bytes in 10000 ms gives 51200 B/s, which is 50.0.
     */
    private float getSpeedKbps() {
        long curTime = System.currentTimeMillis();
        long totalTime = curTime - otaStartTime;
        long speed = (totalTime > 0) ? ((totalSent * 1000L) / totalTime) : 0;
        return speed / 1024.0f;
    }

    private void logCompletion() {
        long curTime = System.currentTimeMillis();
        long time = curTime - otaStartTime;

        Logger.debug("OtaTag", "OTA complete ,time : " + time);
        Logger.debug("OtaTag", "file size:" + totalSize);
    }

    /**
     * Result code 0 means success and 2 means failure; a stop broadcasts 4.
     */
    private void sendResultBroadcast(boolean result) {
        final Intent intent = new Intent(BtStateManager.ACTION_OTA_RESULT);
        intent.putExtra("extra.ota.command", result ? 0 : 2);
        context.sendBroadcast(intent);
    }

    /**
     * The band commands and the 100% report go out only when the result is a success and all three
     * bins have a positive size. The result broadcast and the counter resets always happen, and
     * that broadcast carries the result alone.
     */
    private void finishOta(boolean result) {
        cancelMonitor();
        boolean checkFiles = checkBinSizes();
        if ((result & checkFiles)) {
            UserInfoReporter.getInstance(context).setReadCrashTimesOk(false);
            UserInfoReporter.getInstance(context).setReadEntryTimesOk(false);
            bleClient = BleCmdManager.getInstance();
            boolean formatFlag = VersionUtil.getFormatEnable(context);
            byte[] data = new byte[1];
            // One-byte flag sent with OTA_FORMAT_FLAG, 1 when VersionUtil enables formatting.
            data[0] = (byte) (formatFlag ? 0x01 : 0x00);

            // Sent in this order with no callbacks: crash-count and entry-count reads, the format
            // flag, then OTA_COMPLETE.
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.WATCH_CRASH_TIMES, null);
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.WATCH_APP_ENTRY_TIMES, null);
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_FORMAT_FLAG, data);
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_COMPLETE, null);

            VersionUtil.setOtaState(2);
            // A 100% report also clears the global running flag and starts no monitor.
            reportProgress(100, getSpeedKbps());
        } else {
            Logger.warn("OtaTag", "otaComplete: Failed result=" + result + " checkBin=" + checkFiles);
        }
        logCompletion();
        closeFirmwareFile();

        final Intent intent = new Intent(BtStateManager.ACTION_OTA_RESULT);
        intent.putExtra("extra.ota.command", result ? 0 : 2);
        context.sendBroadcast(intent);

        totalSent = 0;
        lastReportedSent = 0;
        lastProgressTime = 0;
        otaRunning = false;
    }

    /**
     * Builds a 25-byte payload: bin index, 20 header bytes, then the bin size little-endian.
     * Example: fileSize 70000 gives 0x70, 0x11, 0x01, 0x00.
     */
    private void sendOtaStart() {
        bleClient = BleCmdManager.getInstance();

        byte[] data = new byte[25];
        data[0] = (byte) binIndex;
        if (null != firmwareHeader) {
            // get first 20 bytes as header
            System.arraycopy(firmwareHeader, 0, data, 1, firmwareHeader.length);
        }
        data[21] = (byte) (fileSize & 0x00FF);
        data[22] = (byte) ((fileSize >> 8) & 0x00FF);
        data[23] = (byte) ((fileSize >> 16) & 0x00FF);
        data[24] = (byte) ((fileSize >> 24) & 0x00FF);
        CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_START, data);
        Logger.verbose("OtaTag", "OTA_START:" + binIndex);
        Logger.debug("OtaTag", firmwareHeader);

        VersionUtil.setOtaDownloadedVersion(VersionUtil.getVersionSegment(new String(firmwareHeader)));
        VersionUtil.setOtaState(1);
        // From here, check replies are ignored until the bin finishes or the transfer stops.
        otaRunning = true;

        BtStateManager.getInstance().setOtaRunning(true);
    }

    // The start reply and the packets' acks arrive on different threads: a packet takes its
    // offset and moves it on under this object's lock, as sendNextPacket decides under it.
    private synchronized void sendPacket(int sendSize) {
        if (firmwareData == null) {
            return;
        }
        // A 4-byte little-endian offset goes before the data. Example: sentSize 480 gives 0xE0,
        // 0x01, 0x00, 0x00.
        final byte[] data = new byte[4 + sendSize];
        data[0] = (byte) (sentSize & 0xFF);
        data[1] = (byte) ((sentSize >> 8) & 0xFF);
        data[2] = (byte) ((sentSize >> 16) & 0xFF);
        data[3] = (byte) ((sentSize >> 24) & 0xFF);
        System.arraycopy(firmwareData, sentSize, data, 4, sendSize);

        // The ack keeps the chain going: each success sends one more packet until otaRunning turns
        // false.
        CommandManager.getInstance().sendCommand(BandCommand.OTA_SEND_PACKET, data, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long sid) {
                // reset the stall monitor
                monitorCount = 0;
                if (otaRunning) {
                    sendNextPacket();
                } else {
                    Logger.info("OtaTag", "OTA is complete");
                }
            }

            @Override
            public void onFailure(long sid, int errorCode) {
                Logger.warn("OtaTag", "OTA_SEND_PACKET onFailure: sid= " + sid + "; errorCode=" + errorCode);
                // One failed packet ends the whole update as failed.
                finishOta(false);
            }
        });
        // The offset moves on after the packet is queued, still under the lock, so the next packet
        // takes the following range.
        sentSize += sendSize;
        totalSent += sendSize;
        otaRunning = true;
    }

    /**
     * Picks the next packet size, or sends OTA_END once the offset reaches fileSize. Once OTA_END
     * has closed the file, later calls stop at the null check.
     */
    private synchronized void sendNextPacket() {
        if (firmwareData == null) {
            return;
        }
        bleClient = BleCmdManager.getInstance();

        int sendSize = maxPacketSize;
        if (sentSize + maxPacketSize > fileSize) {
            sendSize = fileSize - sentSize;
        }
        Logger.warn("OtaTag", "OTA_SEND_PACKET mSendSize:" + sentSize + " mFileSize:" + fileSize + " MAX_SIZE:" + maxPacketSize);
        if (sendSize > 0) {
            sendPacket(sendSize);
        } else if (fileSize > 0) {
            sendOtaEnd();
        }

        final long currTime = System.currentTimeMillis();
        // Reports when 5 s have passed or more than 1% of totalSize has been sent since the last
        // report. Example: totalSize 600000 reports after every 6000 bytes or more.
        if (currTime - lastProgressTime > 5000 || (totalSent - lastReportedSent) > totalSize / 100) {

            // Report progress on a separate thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    reportProgress(getPriority(), getSpeedKbps());
                }
            };
            thread.start();

            lastReportedSent = totalSent;
            lastProgressTime = System.currentTimeMillis();
        }
    }

    private void sendOtaEnd() {
        // Payload is the bin index followed by fileSize little-endian. Closing the file afterwards
        // stops any further packets for this bin.
        if (binIndex >= 0 && fileSize > 0) {
            final byte[] data = new byte[5];
            data[0] = (byte) (binIndex & 0x00FF);
            data[1] = (byte) (fileSize & 0x00FF);
            data[2] = (byte) ((fileSize >> 8) & 0x00FF);
            data[3] = (byte) ((fileSize >> 16) & 0x00FF);
            data[4] = (byte) ((fileSize >> 24) & 0x00FF);
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.OTA_END, data);
            Logger.verbose("OtaTag", "OTA_END:" + binIndex + ", mFileSize=" + fileSize);
            closeFirmwareFile();
        } else {
            Logger.warn("OtaTag", "Send command otaEnd fail:" + binIndex + ", " + fileSize);
        }
    }

    /**
     * Open the binary file to be upgrade.
     *
     * @param index The binary file index which should be upgrade.
     * @return True if the binary file being open.
     */
    public synchronized boolean openFirmwareFile(int index) {
        // Reads the whole bin into memory and keeps its first 20 bytes as the header. binIndex
        // changes only once a stream is obtained.
        boolean result = false;

        try {
            // Releases the previous bin first, so only one bin is held at a time.
            closeFirmwareFile();
            firmwareStream = VersionUtil.getOtaInputStream(context, index);
            if (firmwareStream == null) {
                Logger.warn("OtaTag", "file open fail mFileStream is null");
                return false;
            } else {
                result = true;
            }

            binIndex = index;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = firmwareStream.read(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, n);
            }

            sentSize = 0;
            firmwareData = out.toByteArray();
            fileSize = firmwareData.length;
            firmwareHeader = new byte[20];
            // A file shorter than 20 bytes makes the copy throw, and the catch below returns
            // false.
            System.arraycopy(firmwareData, 0, firmwareHeader, 0, firmwareHeader.length);
            Logger.info("OtaTag", "OTA openFile : mFileSize = " + fileSize);
            Logger.debug("OtaTag", firmwareHeader);
        } catch (IOException e) {
            result = false;
            Logger.error("OtaTag", "file open IOException", e);
            closeFirmwareFile();
        } catch (Exception e) {
            result = false;
            Logger.error("OtaTag", "file open Exception", e);
            closeFirmwareFile();
        }
        return result;
    }

    /**
     * Close the binary file to be upgrade.
     */
    public synchronized void closeFirmwareFile() {
        // Data and size are cleared only while a stream is held, which is the state
        // openFirmwareFile leaves after a successful read.
        if (firmwareStream != null) {
            try {
                firmwareData = null;
                fileSize = 0;
                firmwareStream.close();
                firmwareStream = null;
                Logger.info("OtaTag", "OTA closeFile");
            } catch (IOException e) {
                Logger.error("OtaTag", "file close IOException", e);
            }
        }
    }
}
