/*
 * Holds the action and extra-key strings that the app's components put into Intents and match
 * against. The first group is plain literals, with separate remote Wi-Fi and contact blocks. The
 * rest are built from ACTION_PREFIX, so they share one namespace derived from this class's name.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

public class IntentActions {
    /**
     * These literals are public static but not final, so they are not compile-time constants: they
     * can't label a switch case, and code may reassign them at runtime.
     */
    public static String REMOTE_WIFI_CONFIG_ACTION = "com.cyrero.movetime.wifiwatch.smartband2.intent.action.REMOTEWIFICONFIG";
    public static String SEND_WIFI_PASSWORD_ACTION = "com.cyrero.movetime.wifiwatch.remotecontrol.sendWifiPassword";
    public static String SEND_WIFI_PASSWORD_SUCCESS_ACTION = "com.cyrero.movetime.wifiwatch.remotecontrol.sendWifiPasswordSuccess";
    public static String SEND_WIFI_PASSWORD_FAILED_ACTION = "com.cyrero.movetime.wifiwatch.remotecontrol.sendWifiPasswordFailed";
    /**
     * Extra key paired with the Wi-Fi password action; sender and receiver must use the same key
     * for getStringExtra to find the value.
     */
    public static String WIFI_SSID_EXTRA = "SEND_WIFI_SSID";
    /**
     * The key ends in a space, which is part of the key, so a receiver must read it through this
     * constant rather than retyping the text.
     */
    public static String WIFI_PASSWORD_EXTRA = "SEND_WIFI_PASSWORD ";
    
    public static String REMOTE_CONTACT_CONFIG_ACTION = "com.cyrero.movetime.wifiwatch.smartband2.intent.action.REMOTECONTACTCONFIG";
    /**
     * These two use a different package prefix from the other remote actions, so a filter written
     * for the smartband2 prefix won't match them.
     */
    public static String SEND_SAVE_CONTACT_ACTION = "com.jrdcom.remotecontrol.ACTION_SEND_SAVE_CONTACT";
    public static String SEND_DELETE_CONTACT_ACTION = "com.jrdcom.remotecontrol.ACTION_SEND_DELETE_CONTACT";
    
    public static String PHONE_NUMBER_LIST = "PHONEMUBER_LIST";
    public static String PHONE_NUMBER_SYNC_LIST = "PHONEMUBER_SYNC_LIST";
    public static String PHONE_NUMBER_CONTROL_STATUS = "PHONEMUBER_CONTRAL_STATUS";
    public static String GO_CONNECT_HFP_EVENT = "EVENT_GO_CONNECT_HFP";

    /**
     * Built at class initialization from the runtime class name, giving
     * "action.com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions.". Moving or renaming
     * this class changes every action below, so senders and receivers stay in step only while both
     * use these constants.
     */
    public static final String ACTION_PREFIX = "action." + IntentActions.class.getName() + ".";

    /**
     * These depend on ACTION_PREFIX, which is not a compile-time constant, so they are set during
     * class initialization and must stay declared after it.
     */
    public static final String STEP_COLLECT_ACTION = ACTION_PREFIX + "STEP_COLLECT";
    public static final String TRANSACTION_SLEEP_STATE_ACTION = ACTION_PREFIX + "ACTION_TRANSACTION_SLEEPSTATE";
    public static final String TRANSACTION_SLEEP_STATE_EXTRA = ACTION_PREFIX + "EXTRA_TRANSACTION_SLEEPSTATE";
    public static final String BRACELET_DATA_COLLECT_ACTION = ACTION_PREFIX + "BRACELET_DATA_COLLECT";
    public static final String PROFILE_CHANGE_ACTION = ACTION_PREFIX + "ACTION_PROFILE_CHANGE";
    public static final String PLAN_INIT_CHANGE_ACTION = ACTION_PREFIX + "ACTION_PLAN_INIT_CHANGE";
    public static final String WARN_FINISH_RATE_ACTION = ACTION_PREFIX + "ACTION_WARN_FINISH_RATE";
    public static final String UPDATE_WARN_ACTIVITY_ACTION = ACTION_PREFIX + "ACTION_UPDATE_WARN_ACTIVITY";
    public static final String GET_DATA_FOREGROUND_ACTION = ACTION_PREFIX + "ACTION_GET_DATA_FOREGROUND";
    public static final String GET_DATA_AT_ONCE_ACTION = ACTION_PREFIX + "ACTION_GET_DATA_AT_ONCE";
    public static final String ALLOW_SYNC_DATA_ACTION = ACTION_PREFIX + "ACTION_ALLOW_SYNC_DATA";
    public static final String SYNC_DATA_COMPLETE_ACTION = ACTION_PREFIX + "SyncDataComplete";
    public static final String GET_DATA_BACKGROUND_ACTION = ACTION_PREFIX + "ACTION_GET_DATA_BACKGROUND";
    public static final String SLEEP_SETTING_COMPLETE_ACTION = ACTION_PREFIX + "ACTION_SLEEP_SETTING_COMPLETE";
    public static final String SENSOR_DATA_DEBUG_ACTION = ACTION_PREFIX + "ACTION_SENSOR_DATA_DEBUG";
    public static final String SNS_REMINDER_SWITCH_ACTION = ACTION_PREFIX + "ACTION_SNS_REMINDER_SWITCH";
    public static final String SENSOR_SYNC_SUM_ACTION = ACTION_PREFIX + "ACTION_SENSOR_SYNC_SUM";
    public static final String HEART_RATE_HIGH_ACTION = ACTION_PREFIX + "ACTION_HEART_RATE_HIGH";
    public static final String APK_CRASH_ACTION = ACTION_PREFIX + "apk_crash";
    
    public static final String ACHIEVEMENT_DAILY_GOAL_ACTION = ACTION_PREFIX+"ACHIEVEMENT_DAILY_GOAL_ACTION";
    public static final String ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION = ACTION_PREFIX+"ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION";
    public static final String ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION = ACTION_PREFIX+"ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION";
    public static final String ACHIEVEMENT_FALL_IN_LOVE_ACTION = ACTION_PREFIX+"ACHIEVEMENT_FALL_IN_LOVE_ACTION";
    public static final String ACHIEVEMENT_WORKOUT_ACTION = ACTION_PREFIX+"ACHIEVEMENT_WORKOUT_ACTION";
    
    public static final String NOTIFICATION_UPDATE_DIALOG_ACTION = ACTION_PREFIX+"NOTIFICATION_UPDATE_DIALOG";
    public static final String NOTIFICATION_SEND_SELECTED_PIC_ACTION = ACTION_PREFIX+"NOTIFICATION_SEND_SELECTED_PIC";
}
