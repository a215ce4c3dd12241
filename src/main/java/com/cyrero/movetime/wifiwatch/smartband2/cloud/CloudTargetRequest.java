/*
 * Keeps the daily goals in step between the cloud and the local goal preferences. fetchCloudTarget
 * loads the selected device's goal from the cloud. If its step goal is above 2000, the goal
 * overwrites the local preferences and is pushed to the band through SettingsSyncManager;
 * otherwise updateCloudTarget uploads the local goals instead. Durations are seconds on the cloud
 * side and milliseconds in preferences, so the two methods multiply and divide by 1000 in mirror
 * image. Both calls are asynchronous and report only through their subscribers.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.model.DailyGoalInfoModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.uiEntity.DailyGoalInfo;

public class CloudTargetRequest {

    /**
     * Needs a selected device, because its device id is the key for the cloud lookup; the traffic
     * counters are read before the request is sent.
     */
    public static void fetchCloudTarget(final Context context) {

        DailyGoalInfoModel dailyGoalModel = DailyGoalInfoModel.getInstance();

        DeviceModel model = DeviceModel.getInstance();
        String mac = model.getSelectedDevice().getDevice_id();

        int uId = WifiWatchApp.getAppUid();
        // TrafficStats counts per uid, so the delta logged in onNext covers all of the app's
        // traffic in that window, not only this request.
        final long rxBefore = TrafficStats.getUidRxBytes(uId);
        final long txBefore = TrafficStats.getUidTxBytes(uId);

        dailyGoalModel.loadDailyGoal(mac, new DefaultSubscriber<DailyGoalInfo>() {

            @Override
            public void onCompleted() {
            }

            // Failures and completion are ignored here: the preferences stay unchanged and no
            // upload of local goals follows.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(DailyGoalInfo dailyGoalInfo) {

                // a cloud goal of 2000 steps or less is replaced by the local goals
                if (dailyGoalInfo.getSteps() > 2000L) {

                    GoalsPreferences preferences = GoalsPreferences.getInstance(context);
                    // For example, a cloud goal of 8000 steps is stored as 8000; the long is
                    // narrowed with an int cast.
                    preferences.setDailySteps((int) dailyGoalInfo.getSteps());
                    preferences.setDailyCalories(dailyGoalInfo.getCalories());
                    preferences.setDailyDistance((int) dailyGoalInfo.getDistance());
                    // cloud durations are in seconds, preferences in milliseconds
                    preferences.setDailyDuration((int) dailyGoalInfo.getActive_duration() * 1000);
                    // Same conversion as the duration, e.g. 28800 seconds becomes 28800000 ms.
                    preferences.setDailySleep((int) dailyGoalInfo.getSleep_time_length() * 1000);
                    SettingsSyncManager syncManager = SettingsSyncManager.getDefaultInstance();
                    // Runs only after all five preferences are written, so the band receives the
                    // complete new set.
                    syncManager.syncTargetValue();
                } else {

                    // The local goals are then uploaded, so a cloud goal of 2000 steps or less
                    // ends up overwritten by the local values.
                    updateCloudTarget(context);
                }

                int uId = WifiWatchApp.getAppUid();
                long rxAfter = TrafficStats.getUidRxBytes(uId);
                long txAfter = TrafficStats.getUidTxBytes(uId);
                Logger.info("CloudTargetRequest", "jdoe add, get data from cloud, RXByte = " + (rxAfter - rxBefore) + " TxByte= "
                    + (txAfter - txBefore));

            }

        });
    }

    /**
     * Reads the five goal preferences and converts durations from ms back to seconds by integer
     * division, so 1800500 ms is sent as 1800; it is also usable on its own, not only as the
     * fallback of fetchCloudTarget.
     */
    public static void updateCloudTarget(final Context context) {
        DailyGoalInfoModel dailyGoalModel = DailyGoalInfoModel.getInstance();

        DailyGoalInfo cloudGoal = new DailyGoalInfo();
        GoalsPreferences preferences = GoalsPreferences.getInstance(context);
        cloudGoal.setSteps(preferences.getDailySteps());
        cloudGoal.setCalories(preferences.getDailyCalories());
        cloudGoal.setDistance(preferences.getDailyDistance());
        cloudGoal.setActive_duration(preferences.getDailyDuration() / 1000);
        cloudGoal.setSleep_time_length(preferences.getDailySleep() / 1000);

        // we send the data
        dailyGoalModel.saveDailyGoal(cloudGoal, new DefaultSubscriber<DailyGoalInfo>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(DailyGoalInfo daily_goal) {

                Log.d("CloudTargetRequest", "updateCloudTarget return successed");
                // An error id of 0 is the only case logged as success; any other value is left
                // with just the debug line above.
                if (0 == daily_goal.getError_id()) {
                    Logger.info("CloudTargetRequest", "update daily goal successfull!");
                }
            }

        });
    }

}
