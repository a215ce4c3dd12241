/*
 * Synchronizes a watch's personal settings between the phone and a cloud device-settings service,
 * using only static methods and the model singletons. The upload path turns a PersonalConfig into
 * a DeviceSettings record for the currently selected device, saves it, and then asks the model to
 * load that device's settings again. The download path tries cached settings first and falls back
 * to a network load. Whatever it gets is applied field by field to WatchSettings, BlockTimeStore
 * and PhonePersonalSetState, and the optional Handler then receives message 61609. Sedentary start
 * and end times are "h:m" strings in the cloud record but one packed little-endian int locally;
 * toTimeString and encodeStartEndTime convert between the two forms.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.os.Handler;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.blocking.BlockTimeStore;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.config.PersonalConfig;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.config.PersonalConfigUtil;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.entity.tmp.PeriodsTimeEntity;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.DeviceSettingsModel;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;
import com.cyrero.smartings.util.TextUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The below java Usage: Provide external interface for outer access.
 * In this class, most API are static method, so all operations are independent with instance,
 */
public class CloudPersonalConfigManager {
    /**
     * Tag passed to every Logger call in this class; it is public and not final, so other code can
     * change it at runtime.
     */
    public static String LOG_TAG = "CloudPersonalConfigRequest";

    /**
     * Saves the given personal configuration as device settings in the cloud,
     * then reloads the device settings once the request has completed.
     *
     * @param context        the calling context
     * @param personalConfig the configuration to upload
     */

    public static void insertCloudPersonalConfigsInfo(final Context context, final PersonalConfig personalConfig) {
        // A null config is only logged and ignored, so no cloud request is made and no reload
        // follows.
        if (personalConfig == null) {
            Logger.d(LOG_TAG, "insertCloudPersonalConfigsInfo return nothing");
            return;
        }

        // The settings are built before the request and captured as final so that onCompleted can
        // read the same device id that was uploaded.
        final DeviceSettings settings = buildDeviceSettings(personalConfig);

        DeviceSettingsModel.getInstance().saveDeviceSettings(settings, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // The service reports failures inside a normal NetStatus reply, so any non-zero
                // error_id is routed by hand into this subscriber's own onError.
                if (netStatus.getError_id() != 0) {
                    onError(new MessageException("Error id : " + netStatus.getError_id() + "Error message :" + netStatus.getError_msg()));
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // The reload uses a plain DefaultSubscriber, so its result is not handled in this
                // class; it only runs the model's default load behaviour for the uploaded device
                // id.
                DeviceSettingsModel.getInstance().loadDeviceSettings(settings.getDevice_id(),new DefaultSubscriber<DeviceSettings>());
            }
        });
    }

    /**
     * Converts the int flags of PersonalConfig into DeviceSettings booleans. Only the value 1 maps
     * to true; 0, 2 or any other value becomes false. Both period arrays always hold exactly one
     * entry. Do-not-disturb times are copied as stored, while sedentary times are unpacked from
     * their int form by toTimeString. Several cloud fields are filled from differently named
     * config fields, such as music control from wristRaise and climbing from comunicationVibrate.
     * The download path in buildPersonalConfigFromSettings reads the same cloud fields back, so
     * changing a pairing here changes what a later download restores.
     */
    private static DeviceSettings buildDeviceSettings(PersonalConfig personalConfig){

        final DeviceSettings settings = new DeviceSettings();
        settings.setAnti_loss(personalConfig.antiLoss == 1);
        settings.setAnti_loss_length(personalConfig.antiLossOptionValue);

        settings.setNot_disturb(personalConfig. blockMode == 1);

        PeriodsTimeEntity[] periodsTimeEntities = new PeriodsTimeEntity[1];
        PeriodsTimeEntity periodsTimeEntity = new PeriodsTimeEntity();
        periodsTimeEntity.setStart(personalConfig.blockModeStartTime);
        periodsTimeEntity.setEnd(personalConfig.blockModeEndTime);
        periodsTimeEntities[0] = periodsTimeEntity;
        settings.setNot_disturb_time(periodsTimeEntities);

        settings.setInactivity(personalConfig.sedentary == 1);

        PeriodsTimeEntity[] inactivity_time = new PeriodsTimeEntity[1];
        PeriodsTimeEntity inactivity_time_periodsTime = new PeriodsTimeEntity();
        // Start and end come from separate config fields, but each call reads only its own half of
        // the packed layout: bytes 0 and 1 for the start, bytes 2 and 3 for the end.
        inactivity_time_periodsTime.setStart(toTimeString(personalConfig.sedentaryStartTime, true));
        inactivity_time_periodsTime.setEnd(toTimeString(personalConfig.sedentaryEndTime, false));
        inactivity_time[0] = inactivity_time_periodsTime;
        settings.setInactivity_frequency(personalConfig.sedentaryValue);
        settings.setInactivity_time(inactivity_time);

        settings.setWatchScreenWakeUp(personalConfig.watchScreenWakeUp == 1);
        settings.setAlarm(personalConfig.alarm == 1);
        settings.setIncomingCall(personalConfig.incomingCall == 1);
        settings.setNfc(personalConfig.nfc == 1);
        settings.setCalender(personalConfig.calender == 1);
        settings.setMusicControl(personalConfig.wristRaise == 1);
        settings.setCameraControl(personalConfig.wearDetect == 1);
        settings.setVideoControl(personalConfig.autoSleep == 1);
        settings.setNotification(personalConfig.notification == 1);
        settings.setSyncData(personalConfig.syncData == 1);
        settings.setSyncDataWifiOnly(personalConfig.syncDataWifiOnly == 1);
        settings.setTemperatureUnit(personalConfig.temperatureUnit);
        settings.setFlipToMute(personalConfig.flipToMute == 1);
        settings.setFlipToMuteCalls(personalConfig.flipToMuteCalls == 1);
        settings.setFlipToMuteCalender(personalConfig.flipToMuteCalender == 1);
        settings.setDailyGoalReminder(personalConfig.dailyGoalReminder == 1);

        settings.setComunicationNotifyOnWatch(personalConfig.comunicationNotifyOnWatch == 1);
        settings.setComunicationIncomingCalls(personalConfig.comunicationIncomingCalls == 1);
        settings.setComunicationMsessages(personalConfig.comunicationMsessages == 1);
        settings.setComunicationNotifyFromVIPS(personalConfig.comunicationNotifyFromVIPS == 1);
        settings.setClimbing(personalConfig.comunicationVibrate == 1);
        // The device id is taken from whichever device is selected when the upload is built, not
        // from the config itself.
        settings.setDevice_id(DeviceModel.getInstance().getSelectedDeviceId());

        return settings;
    }

    // The packed value holds start hour, start minute, end hour and end minute as little-endian bytes.
    private static String toTimeString(int time,boolean isStartTime) {
        // Example: bytes [7, 30, 22, 0] form the int 7 + 30*256 + 22*65536 = 1449479, which gives
        // "7:30" as the start and "22:0" as the end. Minutes are not zero-padded, and because each
        // byte is signed, only values up to 127 come back unchanged.
        String timeValue;
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // putInt in little-endian order puts the lowest byte of the int at index 0, so the
        // absolute get calls below read the start hour first.
        b.putInt(time);
        Logger.d(LOG_TAG, "Restored StartEndTime from Shared Preference is: " +time);
        byte start_hour = b.get(0);
        byte start_minute = b.get(1);
        byte end_hour = b.get(2);
        byte end_minute = b.get(3);

        if(isStartTime){
            timeValue = start_hour + ":" + start_minute;
        }else{
            timeValue = end_hour + ":" + end_minute;
        }
        return timeValue;
    }


    /**
     * Reverses toTimeString. Each "h:m" string is split on ':' and trimmed, and the numbers are
     * stored as bytes 0 to 3. For example, "7:30" and "22:00" give the bytes [7, 30, 22, 0], which
     * is 1449479. A null argument, or a string without a colon, yields the fixed default 1187335.
     * Text that is not a number makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    private static int encodeStartEndTime(String startTime, String endTime) {
        int packedTime;
        Logger.d(LOG_TAG,"transferInactivityStringToInt startEndTime : " + startTime + "isStartTime :"+ endTime);
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);

        if (startTime == null || endTime == null) {
            // set a default time
            packedTime = 1187335;
        } else {
            String[] startTimeTmpStr = startTime.split(":");
            String[] endTimeTmpStr = endTime.split(":");

            if ((startTimeTmpStr.length > 1) && (endTimeTmpStr.length > 1)){
                String startHourStr = startTimeTmpStr[0].trim();
                String startMinStr = startTimeTmpStr[1].trim();

                // The cast to byte keeps only the low 8 bits, so an hour such as 300 is stored as
                // 44.
                byte startHour = (byte) Integer.parseInt(startHourStr);
                byte startMin = (byte) Integer.parseInt(startMinStr);

                String endHourStr = endTimeTmpStr[0].trim();
                String endMinStr = endTimeTmpStr[1].trim();

                byte endHour = (byte) Integer.parseInt(endHourStr);
                byte endMin = (byte) Integer.parseInt(endMinStr);

                b.put(0, startHour);
                b.put(1, startMin);
                b.put(2, endHour);
                b.put(3, endMin);
                // The absolute puts leave the buffer position at 0, so getInt reads back all four
                // bytes just written.
                packedTime = b.getInt();
                return packedTime;
            }
            packedTime = 1187335;
        }

        return packedTime;
    }

    /**
     * Builds the config from local state through PersonalConfigUtil and uploads it via
     * insertCloudPersonalConfigsInfo, which drops a null result.
     */
    public static void sendPersonalConfigInfoToTcloud(Context context) {
        Logger.d(LOG_TAG, "sendPersonalConfigInfoToTcloud");
        insertCloudPersonalConfigsInfo(context, PersonalConfigUtil.buildPersonalConfig(context));
    }

    /**
     * Loads the device settings and applies them to the local preferences.
     * Falls back to a second request when nothing usable is returned, and
     * notifies the handler once the settings have been handled.
     *
     * @param handlerThread handler to notify, may be null
     * @param context       the calling context
     */
    public static void checkCloudPersonalConfigInfo(final Handler handlerThread, final Context context) {

        Logger.d(LOG_TAG, "....checkCloudPersonalConfigInfo Start....");

        // Tries the cached record first. A null record, a blank device id, or an error all fall
        // through to fetchCloudPersonalConfig, which makes the network request.
        DeviceSettingsModel.getInstance().loadCachedDeviceSettings(DeviceModel.getInstance().getSelectedDeviceId(), new DefaultSubscriber<DeviceSettings>() {
            @Override
            public void onNext(DeviceSettings deviceSettings) {
                super.onNext(deviceSettings);
                if(deviceSettings == null ||TextUtil.isBlank(deviceSettings.getDevice_id())){
                    fetchCloudPersonalConfig(handlerThread,context);
                }else {
                    Logger.d(LOG_TAG,"getLocalDeviceSettings deviceSettings:" + deviceSettings);
                    buildPersonalConfigFromSettings(deviceSettings,context);
                    if (handlerThread != null) {
                        // On the cached path the handler is notified right after the settings are
                        // applied. buildPersonalConfigFromSettings returns null on a
                        // NullPointerException, and the message is still sent.
                        handlerThread.sendEmptyMessage(61609);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                fetchCloudPersonalConfig(handlerThread,context);
            }
        });
    }

    /**
     * Network fallback. A reply with a non-zero error_id is sent to onError instead of being
     * applied. Both the success and the failure path send 61609 to a non-null handler, so the
     * caller is notified whatever the outcome.
     */
    private static void fetchCloudPersonalConfig(final Handler handlerThread, final Context context) {
        DeviceSettingsModel.getInstance().loadDeviceSettings(DeviceModel.getInstance().getSelectedDeviceId(), new DefaultSubscriber<DeviceSettings>() {
            @Override
            public void onNext(DeviceSettings deviceSettings) {
                super.onNext(deviceSettings);
                if (deviceSettings.getError_id() == 0) {
                    buildPersonalConfigFromSettings(deviceSettings, context);
                    if (handlerThread != null) {
                        handlerThread.sendEmptyMessage(61609);
                    }
                } else {
                    onError(new MessageException("Error id : "+deviceSettings.getError_id() + "Error message :"+ deviceSettings.getError_msg()));
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (handlerThread != null) {
                    Logger.d(LOG_TAG, "send msg complete");
                    handlerThread.sendEmptyMessage(61609);
                }
            }
        });
    }

    /**
     * Each cloud field is copied into the returned PersonalConfig and also written straight into
     * WatchSettings, BlockTimeStore or PhonePersonalSetState. Stores written before a
     * NullPointerException keep their new values, and null is returned.
     */
    private static PersonalConfig buildPersonalConfigFromSettings(DeviceSettings dataResponse,Context context) {
        Logger.d(LOG_TAG, "....dealWithPersonalJsonResult Start....");

        // The stores below are written one by one as each field is read, with no rollback. A null
        // field part-way through leaves the earlier stores updated.
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        PhonePersonalSetState controller = new PhonePersonalSetState(context);
        try {
            int flag;
            PersonalConfig values = new PersonalConfig();
            flag = dataResponse.isIncomingCall() ? 1 : 0;
            values.setIncomingCall(flag);
            Logger.i(LOG_TAG, "incomingCall " + flag);
            watchSettings.setCallingAlarmSwitcher(dataResponse.isIncomingCall());

            flag = dataResponse.isAlarm() ? 1 : 0;
            values.alarm = flag;
            Logger.i(LOG_TAG, "Alarm " + flag);
            watchSettings.setAlarmEnabled(dataResponse.isAlarm());

            flag = dataResponse.isAnti_loss() ? 1 : 0;
            values.setAntiLoss(flag);
            Logger.i(LOG_TAG, "antiLoss " + flag);
            boolean ret = dataResponse.isAnti_loss();
            Logger.i(LOG_TAG, "antiLoss ret = " + ret);
            int antiLossOptionValue = dataResponse.getAnti_loss_length();
            values.setAntiLossOptionValue(antiLossOptionValue);
            // Option values map 0 to 0, 1 to 9 and 2 to 18. Any other option keeps the initial 9.
            int antiLossVlaue = 9;
            switch (antiLossOptionValue) {
                case 0:
                    antiLossVlaue = 0;
                    break;
                case 1:
                    antiLossVlaue = 9;
                    break;
                case 2:
                    antiLossVlaue = 18;
                    break;
            }

            // How the value is written depends on the watch type: type 1 stores a plain boolean,
            // type 2 stores a packed int, and any other type skips the anti-loss value. Example
            // for type 2 with anti-loss on and option 2: the bytes [1, 18, 0, 0] give 1 + 18*256 =
            // 4609.
            if (1 == BtStateManager.getInstance().getWatchType()) {
                watchSettings.setAntiLossReminder(dataResponse.isAnti_loss());
            } else if (2 == BtStateManager.getInstance().getWatchType()) {
                ByteBuffer b2 = ByteBuffer.allocate(4);
                b2.order(ByteOrder.LITTLE_ENDIAN);
                b2.put(0, (byte) (ret ? 1 : 0));
                b2.put(1, (byte) antiLossVlaue);
                watchSettings.setAntiLossValue(b2.getInt());
            }
            flag = dataResponse.isNot_disturb() ? 1 : 0;
            values.setBlockMode(flag);
            Logger.i(LOG_TAG, "blockMode " + flag);
            BlockTimeStore.getInstance(context).setEnabled(dataResponse.isNot_disturb());

            // Only the first period is used. A missing or empty array leaves both times null, and
            // null is still passed to BlockTimeStore as slot 0 for the start and slot 1 for the
            // end.
            PeriodsTimeEntity[] not_disturb_time = dataResponse.getNot_disturb_time();

            String blockModeStartTime = null;
            String blockModeEndTime = null;
            if (not_disturb_time != null) {
                if (not_disturb_time.length >= 1) {
                    blockModeStartTime = dataResponse.getNot_disturb_time()[0].getStart();
                    blockModeEndTime = dataResponse.getNot_disturb_time()[0].getEnd();
                }
            }
            Logger.i(LOG_TAG, "blockModeStartTime " + blockModeStartTime);
            values.setBlockModeStartTime(blockModeStartTime);
            BlockTimeStore.getInstance(context).saveTime(blockModeStartTime, 0);

            Logger.i(LOG_TAG, "blockModeEndTime " + blockModeEndTime);
            values.setBlockModeEndTime(blockModeEndTime);
            BlockTimeStore.getInstance(context).saveTime(blockModeEndTime, 1);


            flag = dataResponse.isInactivity() ? 1 : 0;
            values.setSedentary(flag);
            Logger.i(LOG_TAG, "sedentary " + flag);
            Logger.i(LOG_TAG, "sedentary ret = " + dataResponse.isInactivity());
            if (1 == BtStateManager.getInstance().getWatchType()) {
                watchSettings.setSedentaryReminder(dataResponse.isInactivity());
            } else if (2 == BtStateManager.getInstance().getWatchType()) {
                ByteBuffer b2 = ByteBuffer.allocate(4);
                b2.order(ByteOrder.LITTLE_ENDIAN);
                // Only byte 1 of the cloud frequency is kept, and it becomes byte 1 of the local
                // value next to the on/off flag in byte 0. For example, frequency 7680 has byte 1
                // equal to 30, so with inactivity on the stored value is 1 + 30*256 = 7681.
                b2.putInt(dataResponse.getInactivity_frequency());
                byte sedentaryValue = b2.get(1);
                ByteBuffer b1 = ByteBuffer.allocate(4);
                b1.order(ByteOrder.LITTLE_ENDIAN);
                b1.put(0, dataResponse.isInactivity()?(byte)0x01:0x00);
                b1.put(1, sedentaryValue);
                watchSettings.setInactivityReminderValue(b1.getInt());
            }


            String sedentaryStartTime = "7:30";
            String sedentaryEndTime = "7:30";
            // A missing or empty inactivity period falls back to "7:30" for both the start and the
            // end.
            if (dataResponse.getInactivity_time() == null || dataResponse.getInactivity_time().length < 1) {
                sedentaryStartTime = "7:30";
                sedentaryEndTime = "7:30";
            } else {

                sedentaryStartTime = dataResponse.getInactivity_time()[0].getStart();
                sedentaryEndTime = dataResponse.getInactivity_time()[0].getEnd();
            }
            // Start and end share one packed int, so the same value is stored in both
            // PersonalConfig fields and in the reminder time.
            int sedentaryStartEndTime = encodeStartEndTime(sedentaryStartTime, sedentaryEndTime);
            values.setSedentaryStartTime(sedentaryStartEndTime);
            watchSettings.setInactivityReminderTime(sedentaryStartEndTime);
            values.setSedentaryEndTime(sedentaryStartEndTime);
            watchSettings.setInactivityReminderTime(sedentaryStartEndTime);
            Logger.i(LOG_TAG, " sedentaryStartTime :" + sedentaryStartTime + " sedentaryEndTime :" + sedentaryEndTime + " sedentaryStartEndTime :" + sedentaryStartEndTime);


            flag = dataResponse.isNfc() ? 1 : 0;
            values.setNfc(flag);
            Logger.i(LOG_TAG, "nfc " + flag);
            watchSettings.setNfcControl(dataResponse.isNfc());

            flag = dataResponse.isCalender() ? 1 : 0;
            values.setCalender(flag);
            Logger.i(LOG_TAG, "calender " + flag);
            watchSettings.setCalendarReminder(dataResponse.isCalender());

            flag = dataResponse.isNotification() ? 1 : 0;
            values.setNotification(flag);
            Logger.i(LOG_TAG, "notification " + flag);
            watchSettings.setNotifyState(dataResponse.isNotification());

            flag = dataResponse.isSyncData() ? 1 : 0;
            values.setSyncData(flag);
            Logger.i(LOG_TAG, "syncData " + flag);
            controller.setMasterControl(dataResponse.isSyncData());

            flag = dataResponse.isSyncDataWifiOnly() ? 1 : 0;
            values.setSyncDataWifiOnly(flag);
            Logger.i(LOG_TAG, "syncDataWifiOnly " + flag);
            controller.setWifiMasterControl(dataResponse.isSyncDataWifiOnly());

            flag = dataResponse.isWatchScreenWakeUp() ? 1 : 0;
            values.setWatchScreenWakeUp(flag);
            Logger.i(LOG_TAG, "watchScreenWakeUp " + flag);
            ByteBuffer b1 = ByteBuffer.allocate(4);
            b1.order(ByteOrder.LITTLE_ENDIAN);
            // The existing sensitivity byte (byte 1) is kept, and byte 0 is replaced by the
            // wake-up flag; bytes 2 and 3 end up zero. For example, a stored 513 ([1, 2, 0, 0])
            // with wake-up off becomes 512.
            b1.putInt(watchSettings.getActivateSwitchSensitivityLevel());
            byte activate_switch_sensitivity_level = b1.get(1);
            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.put(0, dataResponse.isWatchScreenWakeUp() ? (byte) 1 : 0);
            b.put(1, activate_switch_sensitivity_level);
            watchSettings.setActivateSwitchSensitivityLevel(b.getInt());

            // fall back to 15 seconds when the stored timeout is unset or not a multiple of 5
            int timeOutSeconds = watchSettings.getScreenTimeOut();
            Logger.i(LOG_TAG, "timeOutSeconds = " + timeOutSeconds);
            // Only zero and positive values are checked, so a negative timeout is kept as it is.
            // For example, 12 becomes 15 and 20 is left unchanged.
            if (timeOutSeconds==0||(timeOutSeconds > 0 && (timeOutSeconds % 5) != 0)) {
                timeOutSeconds = 15;
                watchSettings.setScreenTimeOut(timeOutSeconds);
            }

            int temperatureUnit = dataResponse.getTemperatureUnit();
            values.setTemperatureUnit(temperatureUnit);
            watchSettings.setTemperature(temperatureUnit);

            flag = dataResponse.isFlipToMute() ? 1 : 0;
            values.setFlipToMute(flag);
            Logger.i(LOG_TAG, "flipToMute " + flag);
            watchSettings.setMuteOnWatchSwitcher(dataResponse.isFlipToMute());

            flag = dataResponse.isFlipToMuteCalls() ? 1 : 0;
            values.setFlipToMuteCalls(flag);
            Logger.i(LOG_TAG, "flipToMuteCalls " + flag);
            // Both flip-to-mute flags write the same WatchSettings switch, so the value stored
            // last, flipToMuteCalls, is the one that stays.
            watchSettings.setMuteOnWatchSwitcher(dataResponse.isFlipToMuteCalls());

            flag = dataResponse.isFlipToMuteCalender() ? 1 : 0;
            values.setFlipToMuteCalender(flag);
            Logger.i(LOG_TAG, "flipToMuteCalender " + flag);
            watchSettings.setCalendarMuteOnWatchSwitch(dataResponse.isFlipToMuteCalender());

            flag = dataResponse.isDailyGoalReminder() ? 1 : 0;
            values.setDailyGoalReminder(flag);
            Logger.i(LOG_TAG, "dailyGoalReminder " + flag);
            watchSettings.setDailyGoalReminder(dataResponse.isDailyGoalReminder());

            flag = dataResponse.isComunicationNotifyOnWatch() ? 1 : 0;
            values.setComunicationNotifyOnWatch(flag);
            Logger.i(LOG_TAG, "comunicationNotifyOnWatch " + flag);
            watchSettings.setNotifyOnWatchSwitcher(dataResponse.isComunicationNotifyOnWatch());

            flag = dataResponse.isComunicationIncomingCalls() ? 1 : 0;
            values.setComunicationIncomingCalls(flag);
            Logger.i(LOG_TAG, "comunicationIncomingCalls " + flag);
            // This writes the same calling-alarm switch as incomingCall at the top, so the
            // communication flag, written last, decides the stored value.
            watchSettings.setCallingAlarmSwitcher(dataResponse.isComunicationIncomingCalls());

            flag = dataResponse.isComunicationMsessages() ? 1 : 0;
            values.setComunicationMsessages(flag);
            Logger.i(LOG_TAG, "comunicationMsessages " + flag);
            watchSettings.setSnsReminder(dataResponse.isComunicationMsessages());

            flag = dataResponse.isComunicationNotifyFromVIPS() ? 1 : 0;
            values.setComunicationNotifyFromVIPS(flag);
            Logger.i(LOG_TAG, "comunicationNotifyFromVIPS " + flag);
            watchSettings.setCallRemindNone(dataResponse.isComunicationNotifyFromVIPS());


            flag = dataResponse.isClimbing() ? 1 : 0;
            values.setComunicationVibrate(flag);
            Logger.i(LOG_TAG, "mClimbing " + flag);
            watchSettings.setClimbingEnabled(dataResponse.isClimbing());

            return values;

        } catch (NullPointerException e) {
            Logger.d(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
