/*
 * Describes the band's command set as an enum whose constants each pair a group byte with a
 * sub-command byte, and stores listeners for each command. A caller registers a DataListener on a
 * constant, and data for that command reaches it through dispatch. Dispatch copies the listener
 * list under the constant's lock and then calls the listeners outside that lock. getTypeId turns
 * the group byte, and for group 0x57 also the sub-command, into a small integer class, and
 * isStartCommand picks out a fixed subset of constants. Enum constants are process-wide
 * singletons, so listeners and the public extra fields set on a constant are shared by every
 * caller.
 */
package com.cyrero.movetime.wifiwatch.common;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import java.util.ArrayList;
import java.util.List;

public class BandProtocol {
    private static final String TAG = null;

    /**
     * @brief 监听app命令返回的类
     */
    public interface DataListener {
        /**
         * dispatch in this enum passes its own uuid, result and data straight through and ignores
         * the returned boolean, so returning false changes nothing for the caller of dispatch.
         */
        public boolean onReceive(long uuid, int result, byte[] data);
    }

    /**
     * operation element.
     */
    public enum BandCommand {
        /**
         * Constants built with a trailing false start disabled, as isEnabled reports, while the
         * two-argument form leaves them enabled. Every constant leaves label, category and detail
         * null, because only the six-argument constructor sets them and the shorter constructors
         * always pass null.
         */
        SPEED_CONTROL_REQ(0x03, 1, false),
        SPEED_CONTROL_RSP(0x03, 2, false),

        PROTO_CHECK(0x41, 0x01, false),
        APK_MCU_CONNECTED(0x40, 0x01, false),
        APK_MCU_VERSION(0x40, 0x02, false),
        MEMORY_DUMP_START(0x41, 0x10, false), // 0x41
        MEMORY_DUMP_DATA(0x41, 0x11, false),
        MEMORY_DUMP_END(0x41, 0x12, false),
        BAND_FS_START(0x41, 0x20, false), // 0x41
        FS_REQUEST_DATA(0x41, 0x21, false),
        BAND_FS_FS_END(0x41, 0x22, false),
        /**
         * A leading zero makes 02, 03 and the 01 to 04 literals below octal in Java. For digits 0
         * to 7 that equals the decimal value, but a literal written as 08 or 09 would not compile.
         */
        WATCH_APP_ENTRY_TIMES(0x41, 02, false),
        WATCH_CRASH_TIMES(0x41, 03, false),
        DEBUG_TRANSMIT_DATA(0x4E, 01, false), // 0x4E
        SENSOR_DEBUG_SWITCH(0x4E, 02, false),
        SENSOR_DEBUG_MPU_FREQ(0x4E, 03, false),
        SENSOR_DEBUG_SEND_INT_DATA(0x4E, 04, false), // 0x4E
        OTA_START(0x21, 0x01, false),   //ota
        OTA_CHECK_STATE(0x21, 0x02, false),
        OTA_SEND_PACKET(0x21, 0x03, false),
        OTA_END(0x21, 0x04, false),
        OTA_COMPLETE(0x21, 0x05, false),
        OTA_FORMAT_FLAG(0x21, 0x06, false), // 0x21

        OPEN_CAMERA(0x4A, 0x01),   // 0x4A
        TAKE_PICTURE_CAMERA(0x4A, 0x02),
        EXIT_CAMERA(0x4A, 0x03),
        SEND_CAMERA_INFOR_OPENDONE(0x4A, 0x64),
        SEND_CAMERA_INFOR_STOPDONE(0x4A, 0x65),
        SEND_CAMERA_TAKE_SUCCESS(0x4A, 0x66),
        SEND_CAMERA_TAKE_FAIL(0x4A, 0x67),
        SEND_CAMERA_OPEN_FAIL(0x4A, 0x68),


        SEND_POSTED_NOTIFICATIONS(0x51, 0x80), // 0x51
        SEND_REMOVED_NOTIFICATIONS(0x51, 0x81),
        SEND_STATUS_NOTIFICATIONS(0x51, 0x83),
        SEND_NOTIFICATIONS_SNS_ICONS_START(0x51, 0x84),
        SEND_NOTIFICATIONS_SNS_ICONS(0x51, 0x85),
        SEND_NOTIFICATIONS_SNS_ICONS_END(0x51, 0x86),
        SEND_NOTIFICATIONS_SNS_ORDER(0x51, 0x87),
        SEND_NOTIFICATIONS_SNS_ICONS_SUCCESS(0x51, 0x01),
        SEND_NOTIFICATIONS_SNS_ICONS_FAILURE(0x51, 0x02), // 0x51

        SEND_CALL_STATE_ACCEPTED(0x50, 0x64),   // 0x50
        SEND_CALL_STATE_REJECTED(0x50, 0x65),
        SEND_CALL_UNPROCESSED(0x50, 0x66),
        CALL_TO_MUTE(0x50, 0x01),
        CALL_TO_REJECT(0x50, 0x02),
        SEND_CALL_STATE_RINGING(0x50, 0x67),

        SEND_CALL_SAVE_CONTACTS(0x50, 0x6c),
        SEND_CALL_DELETE_CONTACT(0x50, 0x6d),

        OPEM_MEDIA_PLAYER(0x4b, 0x01),   // 0x4b
        PLAY_MEDIA_PLAYER(0x4b, 0x02),
        PAUSE_MEDIA_PLAYER(0x4b, 0x03),
        STOP_MEDIA_PLAYER(0x4b, 0x04),
        NEXT_MEDIA_PLAYER(0x4b, 0x05),
        PREVIOUS_MEDIA_PLAYER(0x4b, 0x06),
        VOLUME_UP_MEDIA_PLAYER(0x4b, 0x07),
        VOLUME_DOWN_MEDIA_PLAYER(0x4b, 0x08),

        SEND_MEDIA_PLAYER_INFOR(0x4b, 0x64),
        SEND_MEDIA_PLAYER_PLAYSTATE(0x4b, 0x65),
        SEND_MEDIA_VOLUME_INFOR(0x4b, 0x66),
        SEND_MEDIA_PLAYER_ERROR(0x4b, 0x67), // 0x4b

        SEND_BLOCKING_AUTO_INFORS(0x46, 0x64),  // 0x46
        SET_ALARM(0x46, 0x03),
        SYNC_ALARM(0x46, 0x07),

        SET_SLEEP_HABITS(0x4d, 0xff),  // 0x4d
        SET_SYNC(0x4d, 0x03),
        REQUEST_SLEEP_DATA(0x4d, 0x04),
        REQUEST_SPORT_DATA(0x4d, 0x05),
        REQUEST_HEALTH_DATA(0x4d, 0x06),
        REQUEST_SYNC_SLEEP_DATA(0x4d, 0x07),
        REQUEST_E_COMPASS_ALTIMETER_DATA(0x4d, 0x07),
        SYNC_REALTIME_SPORT_DATA(0x4d, 0x02),
        SYNC_DATA_TEST(0x4D, 0x01),
        SYNC_REAL_TIME_CLIMBING_DATA(0x4d, 0x09),
        SYNC_REALTIME_SLEEP_DATA(0x4d, 0x0a),
        SYNC_REALTIME_WORKOUT_SPORT_DATA(0x4d, 0x0b),

        SYNC_BEGIN_DATA(0x4d, 0x20),
        SYNC_SEND_DATA(0x4d, 0x21),
        SYNC_END_DATA(0x4d, 0x22),

        REC_DATA_ERROR_INFO(0x4d, 0x23),
        SEND_DATA_ERROR_INFO(0x4d, 0x24), // 0x4d

        BIND(0x56, 1, false), // 0x56
        LOGIN(0x56, 2, false),
        PHONE_INFO_BIND(0x56, 7, false),
        LOGOUT(0x56, 9, false),
        QUICK_BIND(0x56, 3, false),
        UNBIND(0x56, 4, false),
        FORCE_UNBIND(0x56, 5, false), // 0x56

        GET_CALENDER_LIST(0x48, 0x02), // 0x48
        DELETE_CALENDER_EVENT(0x48, 0x0b),
        SET_CALENDER(0x48, 0x06),
        ADD_CALENDER(0x48, 0x08),
        UPDATE_CALENDER(0x48, 0x09),
        SYNC_END_CALENDER(0x48, 0x0a),

        REC_DELETE_CALENDAR_EVENT(0x48, 0x0c),

        SEND_SOS_CALL_START(0x53, 0x01), // 0x53
        SEND_SOS_CALL_RESULT(0x53, 0x02),

        SEND_FINE_ME_START(0x52, 0x01), // 0x52
        SEND_FINE_ME_RESULT(0x52, 0x02),
        SEND_FINE_ME_CANCEL(0x52, 0x03),

        SEND_FINE_MY_WATCH_START(0x52, 0x06), // 0x52
        SEND_FINE_MY_WATCH_RESULT(0x52, 0x07),
        SEND_FINE_MY_WATCH_CANCEL(0x52, 0x08),

        MINI_SW_ECHO(0x42, 0x01, false),//MINISWITCH  0x42
        MINI_SW_ROM(0x42, 0x02, false),
        MINI_SW_TEST_ON_BAND_MANUAL(0x42, 0x03, false),
        MINI_SW_TEST_ON_BAND_AUTO(0x42, 0x04, false),
        MINI_SW_TEST_ON_PHONE(0x42, 0x05, false),
        MINI_SW_WRITE_FLAG(0x42, 0x06, false),
        MINI_SW_SN(0x42, 0x07, false),
        MINI_SW_READ_FLAG(0x42, 0x08, false),
        MINI_SW_WRITE_FAILURE_CODE(0x42, 0x09, false),
        MINI_SW_A_SENSOR_DATA(0x42, 0x0A, false),
        MINI_SW_G_SENSOR_DATA(0x42, 0x0B, false),
        MINI_SW_TP0_RAW_DATA(0x42, 0x0C, false), // 0x42

        SYNC_SETTINGS_ALARM_REMINDER(0x57, 0x80),
        SYNC_SETTINGS_ANTI_LOSS_REMINDER(0x57, 0x81),
        SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE(0x57, 0x8A),
        SYNC_SETTINGS_SEDENTARY_REMINDER(0x57, 0x82),
        SYNC_SETTINGS_FIND_ME_REMINDER(0x57, 0x83),
        SYNC_SETTINGS_SOS_REMINDER(0x57, 0x84),
        SYNC_SETTINGS_CALENDAR_REMINDER(0x57, 0x85),
        SYNC_SETTINGS_MUSIC_CONTROL(0x57, 0x86),
        SYNC_SETTINGS_CAMERA_CONTROL(0x57, 0x87),
        SYNC_SETTINGS_SLEEP_MODE(0x57, 0x88),
        SYNC_SETTINGS_VIDEO_CONTROL(0x57, 0x89),
        SYNC_SETTINGS_SET_TIMEZONES(0x57, 0xa5),
        SYNC_SETTINGS_SET_TIMEZONES_EXTRA(0x57, 0xa6),
        SYNC_SETTINGS_B2C_CONTROL(0x57, 0x8A),

        SYNC_SETTINGS_HOME_TIME_ZONE(0x57, 0xa4),
        SYNC_SETTINGS_TEMPERATURE_UNIT(0x57, 0x11),
        SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL(0x57, 0x8B),
        SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER(0x57, 0x8E),
        SYNC_SETTINGS_DAILY_GOAL_REMINDER(0x57, 0x8C),
        SYNC_SETTINGS_BLOCK_MODE(0x57, 0x0E),
        SYNC_SETTINGS_DATE_FORMAT(0x57, 0x0F),
        SYNC_SETTINGS_LANGUAGE(0x57, 0x01),
        SYNC_SETTINGS_THEME(0x57, 0x02),//wifiwatch2 0x57
        SYNC_SETTINGS_LIGHT(0x57, 0x03),
        SET_TIME(0x57, 0x04),
        SET_PROFILE(0x57, 0x05),
        SET_TARGET(0x57, 0x0A),
        SYNC_SETTINGS_SEQUENCE(0x57, 6),
        GET_BATTERY_LEVEL(0x57, 0x08, false),
        GET_UBOOT_VERSION(0x57, 0x70, false),           // 获取版本
        GET_BOOTLOADER_VERSION(0x57, 0x71, false),
        GET_MAINCODE_VERSION(0x57, 0x72, false),
        GET_CSR_VERSION(0x57, 0x73, false),
        GET_RESOURCE0_VERSION(0x57, 0x74, false),
        GET_RESOURCE1_VERSION(0x57, 0x75, false),
        GET_RESOURCE2_VERSION(0x57, 0x76, false),

        GET_HW_VERSION(0x57, 0x7a, false),
        SET_PRESSURE(0x57, 0x09),
        SYNC_SETTINGS_FACTORY_RESET(0x57, 0x0B),

        GET_WATCH_DATA(0x57, 0x95),
        SET_WATCH_DATA(0x57, 0x96),

        SEND_WALLPAPER_START(0x57, 0x90),
        SEND_WALLPAPER_DATA(0x57, 0x91),
        SEND_WALLPAPER_END(0x57, 0x92),
        SEND_WALLPAPER_COLOR_DATA(0x57, 0x94),
        SEND_WALLPAPER_REMOVED(0x57, 0x93),
        SEND_WATCH_FACE_DATA(0x57, 0x98),
        SEND_ALL_WATCH_FACE_DATA(0x57, 0x99), // 0x57
        //WEATHER
        GET_WEATHER_LOCATIONS(0x60, 0x01), // 0x60
        GET_WEATHER_LOCATIONS_KEY(0x60, 0x07),
        GET_WEATHER_CURRENT_CONDITIONS(0x60, 0x02),
        GET_WEATHER_HOUR_FORECASTS(0x60, 0x03),
        GET_WEATHER_DAY_FORECASTS(0x60, 0x04),
        GET_WEATHER_INFO(0x60, 0x05),
        SEND_WEATHER_ERROR(0x60, 0x06), // 0x60

        SYNC_SETTINGS_BLACK_LIGHT(0x57, 0x0C),
        /**
         * 13 is a decimal literal here, the same value as 0x0D.
         */
        SYNC_SETTINGS_LANGUAGE_LIST(0x57, 13),
        SETTING_CLIMBING_STATUS_GET(0x57, 0xA6),
        SETTING_CLIMBING_STATUS_REQ(0x57, 0xA8), // 0x57

        START_GOPRO_SERVICE(0x66, 0x01), // 0x66
        TRIGGER_SHUTTER(0x66, 0x02),
        PAUSE_SHUTTER(0x66, 0x03),
        STOP_SHUTTER(0x66, 0x04),
        SET_MODE(0x66, 0x05),
        SYNC_MODE(0x66, 0x64),

        START_GOPRO_SERVICE_RESULT(0x66, 0x65),
        SEND_PHOTO_RESULT(0x66, 0x66),
        SEND_VIDEO_RESULT(0x66, 0x67),
        SEND_BURST_RESULT(0x66, 0x68),
        SEND_TIMELAPSE_RESULT(0x66, 0x69),
        SEND_SET_MODE_RESULT(0x66, 0x6A), // 0x66

        EMOTION_TO_PHONE(0x68, 0x01), // 0x68
        RESPOND_EMOTION_TO_PHONE(0x68, 0x02),

        EMOTION_TO_SHARE(0x68, 0x10),
        RESPOND_EMOTION_TO_SHARE(0x68, 0x11),

        EMOTION_FROM_FRIEND(0x68, 0x80),
        RESPOND_EMOTION_FROM_FRIEND(0x68, 0x81),

        EMOTION_POLL_PHONE_CONFIGURATION(0x68, 0x50),
        RESPOND_EMOTION_POLL_PHONE_CONFIGURATION(0x68, 0x51), // 0x68
        SEND_ACHIEVEMENT_TYPE(0x67, 0x01), // 0x67

        OPEN_WIFI_RECEIVE_SSID(0x70, 0x01),
        SEND_WIFI_PASSWORD(0x70, 0x02),

        DEFAULT;

        public final String label;
        public final String category;
        public final String detail;
        public final int subCommand;
        public final int group;
        /**
         * Built from name(), which the Enum base constructor has already set before field
         * initializers run, so each constant logs under its own tag.
         */
        private final String logTag = "JRDApp/CMDEnum/" + name();
        /**
         * Starts as true and only the six-argument constructor overwrites it, so DEFAULT, built by
         * the no-argument constructor, stays enabled.
         */
        private boolean enabled = true;
        /**
         * Null until registerCallback first runs, and null again after unregisterAllCallbacks.
         * dispatch treats null and empty alike, logging instead of notifying. The field is public,
         * so writes that bypass the synchronized methods also bypass their lock.
         */
        public List<DataListener> callbacks = null;
        /**
         * Public mutable values that start at 0. Each constant is a single shared instance, so a
         * value written here is seen by every user of that constant.
         */
        public int extraA = 0;
        public int extraB = 0;
        public int extraC = 0;

        /**
         * The only constructor that assigns every final field; the shorter constructors delegate
         * here with null labels.
         */
        BandCommand(String label, String category, String detail, int groupId, int subCommand, boolean enabled) {
            this.label = label;
            this.category = category;
            this.detail = detail;
            this.subCommand = subCommand;
            this.group = groupId;
            this.enabled = enabled;
        }

        BandCommand(int groupId, int subCommand, boolean enabled) {
            this(null, null, null, groupId, subCommand, enabled);
        }

        BandCommand(int groupId, int subCommand) {
            this(null, null, null, groupId, subCommand, true);
        }

        /**
         * Used only by DEFAULT. Group and sub-command are 0, so getTypeId returns 0 and
         * isStartCommand returns false, and enabled keeps its initializer value true.
         */
        BandCommand() {
            this.label = null;
            this.category = null;
            this.detail = null;
            this.subCommand = 0x00;
            this.group = 0x00;
            this.callbacks = null;
        }

        /**
         * Returns true for exactly the six constants in the switch and false for every other
         * constant, DEFAULT included. The test matches constants, not group or sub-command bytes,
         * so a new constant with a matching pair is not picked up.
         */
        public boolean isStartCommand() {
            switch (this) {
                case SEND_WALLPAPER_START:
                case OTA_START:
                case MEMORY_DUMP_START:
                case OTA_CHECK_STATE:
                case BAND_FS_START:
                case SEND_NOTIFICATIONS_SNS_ICONS_START:
                    return true;
            }
            return false;
        }

        /**
         * 将指令分成几类
         */
        public int getTypeId() {
            // Classifies by group byte alone except in group 0x57, where the sub-command decides.
            // SET_TIME (0x57, 0x04) gives 10, while SYNC_SETTINGS_LANGUAGE (0x57, 0x01) gives 3.
            // Groups with no case, such as 0x66, 0x67, 0x68 and 0x70, fall to default and return
            // 0, as does DEFAULT with group 0.
            switch (group) {
                case 0x46:// Alarm
                case 0x48:// Calendar
                case 0x60:// Weather
                    return 3;
                case 0x50:// Call
                case 0x4b:// Media
                case 0x4a:// Camera
                    return 10;
                case 0x51: //Notification
                case 0x52: //Fine Me
                case 0x53: //SOS
                    return 9;
                case 0x57: //Setting
                    return (this.subCommand == 0x04 ? 10 : 3);
                case 0x56: //Account
                case 0x40: //Apk
                    return 12;
                case 0x4d: //Sport
                    return 2;
                case 0x41: //DFU
                    return 1;
                case 0x03: //数据传输速度控制
                    return 11;
                case 0x21: // OTA
                case 0x42: // MINI_SW
                case 0x4e: // SensorDebug
                default:
                    return 0;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @brief 注销所有的回调
         */
        public synchronized void unregisterAllCallbacks() {
            // Clearing and then nulling means a later dispatch logs the null list and calls no
            // one. A copy that dispatch has already taken is unaffected, so a listener can still
            // fire once after this returns.
            if (this.callbacks != null) {
                this.callbacks.clear();
                this.callbacks = null;
            }
            Logger.log(logTag, "unregisterCallback all");
        }

        /**
         * Synchronized on the constant, the same lock dispatch holds while copying, so the list
         * never changes in the middle of a copy. Calling it again replaces the earlier listener
         * instead of adding a second one, so the size logged is 1.
         */
        public synchronized void registerCallback(DataListener callback) {
            if (this.callbacks == null) {
                this.callbacks = new ArrayList<BandProtocol.DataListener>();
            }
            // only one listener is kept per command
            this.callbacks.clear();
            this.callbacks.add(callback);
            Logger.log(logTag, "registerCallback:" + callback + "," + this.callbacks.size());
        }

        /**
         * @brief 通知app
         */
        public void dispatch(long uuid, int result, byte[] data) {
            // Logs the payload before checking for listeners, so the data is recorded even when no
            // one is registered.
            Logger.logBytes(logTag, data);
            List<DataListener> snapshot;
            synchronized (this) {
                // The copy is taken under the lock and listeners run outside it, so a slow
                // listener does not block registerCallback on other threads. A listener that
                // registers or unregisters on this constant also changes the field, not the list
                // being iterated.
                snapshot = this.callbacks == null ? null : new ArrayList<DataListener>(this.callbacks);
            }
            if (snapshot == null || snapshot.size() <= 0) {
                Logger.log(logTag, "mCallbackList:" + snapshot);
            } else {
                Logger.log(logTag, "mCallbackList:" + snapshot.size());
                for (DataListener callback : snapshot) {
                    // Listeners run one after another on the thread that called dispatch. An
                    // exception from one leaves dispatch and skips the rest.
                    callback.onReceive(uuid, result, data);
                }
            }
        }
    }
}
