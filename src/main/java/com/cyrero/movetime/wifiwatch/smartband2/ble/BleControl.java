package com.cyrero.movetime.wifiwatch.smartband2.ble;

/**
 * Scan, connect, notify and command operations for one BLE link. It also receives the link events
 * of BleUtils as their listener.
 */
public interface BleControl extends BleUtils.BleEventListener {

    void startNotify();
    void stopNotify();

    void connect();
    void disconnect();

    void startScan();
    void stopScan();

    void release();
    void reset();

    boolean isConnected();
    boolean isScanning();

    void sendCommand(String cmdName);
    void sendCommandWithArg(String cmdName, int value);

    void setState(int state);
    void clearCache();
    void postTask(Runnable task, int delayMillis, int maxCount);
    void reportSample(float sample, long starTime, long endTime);
}
