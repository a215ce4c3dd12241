package com.cyrero.movetime.wifiwatch.smartband2.ble;

/**
 * Scan, connect, notify and command operations for one BLE link. It also receives the link events
 * of BleUtils as their listener.
 */
public interface BleControl extends BleUtils.BleEventListener {

    /** An ack confirmed a sent command. */
    void startNotify();
    /** A bulk transfer starts: go to high-speed mode. */
    void stopNotify();

    /** The GATT link is connected. */
    void connect();
    /** The command service and its characteristics were found. */
    void onServicesReady();
    /** Notifications of the receive characteristic are enabled. */
    void onNotificationEnabled();

    /** A command was written: schedule the next one. */
    void stopScan();

    void release();
    /** The GATT link is gone. */
    void reset();

    boolean isConnected();
    /** A command needs the login that has not happened yet. */
    void onLoginRequired();

    void sendCommand(String cmdName);
    void onError(String description, int errorCode);

    /** The remote RSSI was read. */
    void reportRssi(int rssi);
    void clearCache();
    void postTask(Runnable task, int priority, int queueType);
    void reportSample(float sample, long duration, long bytesWritten);

    /** The command with this sid got no ack in time: resend it. */
    void onResend(int sid);
    /** The queue of commands waiting for an ack changed. */
    void onQueueUpdated();
}
