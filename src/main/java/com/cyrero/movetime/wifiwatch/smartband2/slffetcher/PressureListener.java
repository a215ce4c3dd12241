/*
 * Starts a pressure update when the band sends SET_PRESSURE data. Unless a run is already going,
 * it asks SlfFetcherTask to start location listening, then either begins the fetch or reports that
 * the network is off.
 */
package com.cyrero.movetime.wifiwatch.smartband2.slffetcher;

import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

class PressureListener implements BandProtocol.DataListener {
	SlfFetcherTask task;

	PressureListener() {

	}

	@Override
	public boolean onReceive(long cmdId, int cmdSn, byte[] value) {
		Log.i(SlfFetcherTask.TAG, "---setPressureCallback---");
		// A request that arrives during a run is dropped, not queued.
		if (task.mPressureSending || task.mPressureUpdating) {
			Logger.info(SlfFetcherTask.TAG, "mPressureInfoUpdate is still running!");
		} else {
			task.mHandler.sendEmptyMessage(SlfFetcherTask.MSG_START_NET_LISTEN);
			if (task.isNetworkAvailable()) {
				task.mPressureSending = true;
				task.updatePressure();
			} else {
				task.mHandler.sendEmptyMessage(SlfFetcherTask.MSG_NETWORK_CURR_OFF);
			}
		}

		return true;
	}
}
