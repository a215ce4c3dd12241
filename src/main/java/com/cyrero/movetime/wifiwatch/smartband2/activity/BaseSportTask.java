/*
 * Gives sport sync tasks a shared finishing step: broadcast the synced time range as
 * SYNC_DATA_COMPLETE_ACTION with "start" and "end" extras, then call onHistoryMerged.
 * syncFullHistory sends the range 0 to 0.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Intent;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;

/**
 * Base class of the sport data sync tasks.
 */
public abstract class BaseSportTask extends Task {

  protected void syncFullHistory() {
    broadcastSyncRange(0, 0);
  }

  protected void broadcastSyncRange(long start, long end) {
    // With no context the broadcast is skipped, but onHistoryMerged still runs.
    if (context != null) {
      Intent syncCompleteIntent = new Intent(IntentActions.SYNC_DATA_COMPLETE_ACTION);
      syncCompleteIntent.putExtra("start", start);
      syncCompleteIntent.putExtra("end", end);
      context.sendBroadcast(syncCompleteIntent);
    }

    Log.i("TaskTag", "BaseTask sportDataSync : merge sync history");
    onHistoryMerged();

  }

  /**
   * Called after the sync range has been broadcast.
   */
  protected abstract void onHistoryMerged();
}
