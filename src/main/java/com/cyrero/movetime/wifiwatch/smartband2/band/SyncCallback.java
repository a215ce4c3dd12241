/*
 * Callback that SettingsSyncManager's heartbeat invokes through notifyListener.
 */
package com.cyrero.movetime.wifiwatch.smartband2.band;

public interface SyncCallback {
    void onSyncComplete();
}
