/*
 * Pushes cloud session state into CloudRequest and reports progress to a Handler through fixed
 * message codes. sendRefreshToken copies the stored account access token into CloudRequest.
 * syncCloudTimestamps fetches the selected device's latest upload timestamps and copies them into
 * CloudRequest and SyncPreferences. Callers learn the outcome only from the message that is sent.
 * With a null handler the work still runs, but nothing is reported.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.os.Handler;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.SportDataTimeStampModel;
import com.cyrero.smartings.data.uiEntity.SportDataTimeStamp;
import com.cyrero.smartings.util.TextUtil;

public class CloudUtil {
  private static int defaultState = -1;

  public CloudUtil() {
    super();
  }

  /**
   * A non-blank token is installed in CloudRequest and message 26214 follows. A blank one changes
   * nothing and sends 8738 instead. Both messages are skipped when handler is null.
   */
  public static void sendRefreshToken(final Handler handler) {
    Logger.i("CloudUtil", "sendRefreshToken");

    if (!TextUtil.isBlank(AccountModel.getInstance().getAccount().getAccess_token())) {
      CloudRequest.setAccessToken(AccountModel.getInstance().getAccount().getAccess_token());
      if (handler != null) {
        handler.sendEmptyMessage(26214);
      }
    } else {
      if (handler != null) {
        Logger.i("CloudUtil", "send account force close msg");
        handler.sendEmptyMessage(8738);
      }
    }
  }

  public static void syncCloudTimestamps(final Handler handler) {
    String deviceId = DeviceModel.getInstance().getSelectedDevice().getDevice_id();

    SportDataTimeStampModel.getInstance().fetchSportDataTimeStamp(deviceId, new DefaultSubscriber<SportDataTimeStamp>() {

      @Override
      public void onNext(SportDataTimeStamp sportDataTimeStamp) {
        super.onNext(sportDataTimeStamp);
        // Timestamps are copied only when error_id is 0. Any other value leaves CloudRequest
        // unchanged and sends no message, while a thrown error still sends 21845 from onError.
        if (sportDataTimeStamp.getError_id() == 0) {
          CloudRequest.setActivityTimestamp(sportDataTimeStamp.getActivity_latest_upload_timestamp());
          CloudRequest.setTimelineTimestamp(sportDataTimeStamp.getTimeline_data_latest_upload_timestamp());
          SyncPreferences.getInstance(WifiWatchApp.getApplication()).setWorkoutLastId(sportDataTimeStamp.getWorkout_data_latest_upload_timestamp());
          CloudRequest.setWorkoutTimestamp(sportDataTimeStamp.getWorkout_data_latest_upload_timestamp());
          CloudRequest.setHealthSummaryTimestamp(sportDataTimeStamp.getHealthsummary_data_latest_upload_timestamp());
          CloudRequest.setHealthTimestamp(sportDataTimeStamp.getHealth_latest_upload_timestamp());
          // The looper thread check keeps messages off a handler whose thread has ended. onError
          // checks only for null.
          if (handler != null && handler.getLooper().getThread().isAlive()) {
            handler.sendEmptyMessage(21845);
          }
        }
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        if (handler != null) {
          handler.sendEmptyMessage(21845);
        }
      }
    });
  }
}
