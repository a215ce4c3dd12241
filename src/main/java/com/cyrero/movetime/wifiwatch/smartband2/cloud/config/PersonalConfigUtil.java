/*
 * Gathers the current personal settings from WatchSettings, PhonePersonalSetState and
 * BlockTimeStore into a fresh PersonalConfig. Several settings are packed ints, which are written
 * into a 4-byte little-endian buffer and read back byte by byte. For anti-loss and sedentary,
 * watch type 1 takes the on/off flag from a separate boolean, and type 2 takes it from byte 0.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.config;

import android.content.Context;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.blocking.BlockTimeStore;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.PhonePersonalSetState;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PersonalConfigUtil {
    /**
     * Returns a new object on each call, and nothing is cached or written back.
     */
    public static PersonalConfig buildPersonalConfig(Context context) {
        Log.i("PersonalConfigUtil", "needUploadPersonalConfig");
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        PhonePersonalSetState phonePersonalSetState = new PhonePersonalSetState(context);
        BlockTimeStore store = BlockTimeStore.getInstance(context);
        PersonalConfig personalConfig = new PersonalConfig();
        personalConfig.setIncomingCall(watchSettings.isCallingAlarmSwitcher() ? 1 : 0);
        personalConfig.alarm = watchSettings.isAlarmEnabled() ? 1 : 0;
        // The packed value is read byte by byte: byte 0 is the switch, byte 1 the option.
        ByteBuffer antilossbuffer = ByteBuffer.allocate(4);
        // The order must be set before asIntBuffer because the view takes the order it has when
        // created. For 0x0901 the bytes are 01 09 00 00, so the switch is 1 and the option byte is
        // 9.
        antilossbuffer.order(ByteOrder.LITTLE_ENDIAN);
        int value = watchSettings.getAntiLossValue();
        antilossbuffer.asIntBuffer().put(value);
        byte antiLoss = antilossbuffer.get(0);
        // For any watch type other than 1 or 2, antiLoss is never set and stays 0.
        if (1 == BtStateManager.getInstance().getWatchType()) {
            personalConfig.setAntiLoss(watchSettings.isAntiLossReminder() ? 1 : 0);
        } else if (2 == BtStateManager.getInstance().getWatchType()) {
            personalConfig.setAntiLoss(antiLoss == 1 ? 1 : 0);
        }
        antiLoss = antilossbuffer.get(1);
        // Byte 1 is read for every watch type. The byte is signed, so negative values also fall to
        // the default of 1.
        switch (antiLoss) {
            case 0:
                personalConfig.setAntiLossOptionValue(0);
                break;
            case 9:
                personalConfig.setAntiLossOptionValue(1);
                break;
            case 18:
                personalConfig.setAntiLossOptionValue(2);
                break;
            default:
                personalConfig.setAntiLossOptionValue(1);
                break;
        }
        personalConfig.setBlockMode(store.getEnabled() ? 1 : 0);
        personalConfig.setBlockModeStartTime(store.getStartTime());
        personalConfig.setBlockModeEndTime(store.getEndTime());

        ByteBuffer sedentaryBuffer = ByteBuffer.allocate(4);
        sedentaryBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int sedentaryValue = watchSettings.getInactivityReminderValue();
        sedentaryBuffer.asIntBuffer().put(sedentaryValue);
        // Same layout as anti-loss, but byte 0 is used only when the watch type is 2.
        byte sedentarySwitch = sedentaryBuffer.get(0);
        if (1 == BtStateManager.getInstance().getWatchType()) {
            personalConfig.setSedentary(watchSettings.isSedentaryReminder() ? 1 : 0);
        } else if (2 == BtStateManager.getInstance().getWatchType()) {
            personalConfig.setSedentary(sedentarySwitch == 1 ? 1 : 0);
        }

        personalConfig.sedentaryValue = sedentaryValue;
        // Start and end come from one getter, so they are always equal.
        personalConfig.setSedentaryStartTime(watchSettings.getInactivityReminderTime());
        personalConfig.setSedentaryEndTime(watchSettings.getInactivityReminderTime());
        personalConfig.setNfc(watchSettings.isNfcControl() ? 1 : 0);
        personalConfig.setCalender(watchSettings.isCalendarReminder() ? 1 : 0);
        // wristRaise, wearDetect and autoSleep are filled from the music, camera and video
        // reminder getters, in that order.
        personalConfig.wristRaise = watchSettings.isMusicReminder() ? 1 : 0;
        personalConfig.wearDetect = watchSettings.isCameraReminder() ? 1 : 0;
        personalConfig.autoSleep = watchSettings.isVideoReminder() ? 1 : 0;
        personalConfig.setNotification(watchSettings.isNotifyState() ? 1 : 0);
        personalConfig.setSyncData(phonePersonalSetState.isMasterControl() ? 1 : 0);
        personalConfig.setSyncDataWifiOnly(phonePersonalSetState.isWifiMasterControl() ? 1 : 0);
        ByteBuffer powersaving = ByteBuffer.allocate(4);
        powersaving.order(ByteOrder.LITTLE_ENDIAN);
        int screen_timeout_time = watchSettings.getActivateSwitchSensitivityLevel();
        // putInt on the buffer itself follows the little-endian order, and get(index) is absolute,
        // so the advanced position does not matter. For 0x0205, value2[0] is 5 and value2[1] is 2.
        powersaving.putInt(screen_timeout_time);
        byte[] value2 = new byte[2];
        value2[0] = powersaving.get(0);
        // Widening the signed byte to int turns stored values 0x80 to 0xFF into negatives.
        personalConfig.setWatchScreenWakeUp(value2[0]);
        Logger.info("Personal", "insertCloudPersonalConfigsInfo value[0] " + value2[0]);
        // Byte 1 is only logged and never stored in the config.
        value2[1] = powersaving.get(1);
        Logger.info("Personal", "insertCloudPersonalConfigsInfo value[1] " + value2[1]);

        personalConfig.setTemperatureUnit(watchSettings.getTemperature());
        personalConfig.setFlipToMute(watchSettings.isMuteOnWatchSwitcher() ? 1 : 0);
        // flipToMute and flipToMuteCalls read the same switch, so they always match.
        personalConfig.setFlipToMuteCalls(watchSettings.isMuteOnWatchSwitcher() ? 1 : 0);
        personalConfig.setFlipToMuteCalender(watchSettings.isCalendarMuteOnWatchSwitch() ? 1 : 0);
        personalConfig.setDailyGoalReminder(watchSettings.isDailyGoalReminder() ? 1 : 0);

        personalConfig.setComunicationNotifyOnWatch(watchSettings.isNotifyOnWatchSwitcher() ? 1 : 0);
        personalConfig.setComunicationIncomingCalls(watchSettings.isCallingAlarmSwitcher() ? 1 : 0);
        personalConfig.setComunicationMsessages(watchSettings.isMessageOnWatch() ? 1 : 0);
        // The VIP flag comes from isCallRemindNone, and the vibrate flag on the next line from
        // isClimbingEnabled.
        personalConfig.setComunicationNotifyFromVIPS(watchSettings.isCallRemindNone() ? 1 : 0);
        personalConfig.setComunicationVibrate(watchSettings.isClimbingEnabled() ? 1 : 0);
        return personalConfig;
    }
}
