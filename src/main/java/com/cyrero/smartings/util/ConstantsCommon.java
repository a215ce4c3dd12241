/*
 * Collects the app's shared constants. Broadcast action names and preference keys are built by
 * appending a suffix to a prefix derived from this class's name. Intent extras and event-bus
 * events use plain string keys, goal types and server errors use numeric codes, and the user
 * profile and daily goals get defaults and limits. Nothing here holds state or runs logic beyond
 * building the prefixed strings once, when the class loads.
 */
package com.cyrero.smartings.util;

/**
 * 常量类
 * <p/>
 */
public class ConstantsCommon {

    /**
     * ACTION Prefix
     */
    public static final String ACTION = "action." + ConstantsCommon.class.getName() + ".";

    /**
     * PREFERENCE Prefix
     */
    public static final String PRE_PREFERENCE = "preference." + ConstantsCommon.class.getName() + ".";
    public static final String SEPARATOR = "/";

    /**
     * 启动监听，记步
     */
    public static final String STEP_COLLECT_INTENT = (ACTION + "STEP_COLLECT");

    /**
     * 数据采样的时间间隔
     */
    public static final int SamplingRate = 20;
    /**
     * Every ACTION-based value is "action." plus this class's fully qualified name plus "." plus
     * the suffix, e.g.
     * "action.com.cyrero.smartings.util.ConstantsCommon.ACTION_TRANSACTION_SLEEPSTATE". Because
     * getName() runs at class load, these are not compile-time constants, and moving or renaming
     * the class changes every such string; senders and receivers stay matched only by referring to
     * these fields.
     */
    public static final String ACTION_TRANSACTION_SLEEPSTATE_INTENT = (ACTION + "ACTION_TRANSACTION_SLEEPSTATE");
    /**
     * extra String
     */
    public static final String EXTRA_TRANSACTION_SLEEPSTATE_INTENT = (ACTION + "EXTRA_TRANSACTION_SLEEPSTATE");
    /**
     * 启动手环数据删除或更新后立即执行获取数据
     */
    public static final String BRACELET_DATA_COLLECT_INTENT = (ACTION + "BRACELET_DATA_COLLECT");
    public static final String ACTION_PROFILE_CHANGE_INTENT = (ACTION + "ACTION_PROFILE_CHANGE");
    /**
     * 目标重置或链接状态发生变化发送
     */
    public static final String ACTION_PLAN_INIT_CHANGE_INTENT = (ACTION + "ACTION_PLAN_INIT_CHANGE");
    public static final String ACTION_WARN_FINISH_RATE_INTENT = (ACTION + "ACTION_WARN_FINISH_RATE");
    public static final String ACTION_UPDATE_WARN_ACTIVITY_INTENT = (ACTION + "ACTION_UPDATE_WARN_ACTIVITY");

    /**
     * 获取数据事件
     */
    public static final String ACTION_GET_DATA_FOREGROUND = (ACTION + "ACTION_GET_DATA_FOREGROUND");
    public static final String ACTION_GET_DATA_AT_ONCE = (ACTION + "ACTION_GET_DATA_AT_ONCE");
    public static final String ACTION_ALLOW_SYNC_DATA = (ACTION + "ACTION_ALLOW_SYNC_DATA");
    /**
     * Its suffix is "SyncDataComplete" rather than the field name, so the full string ends in
     * ".SyncDataComplete".
     */
    public static final String ACTION_SYNC_DATA_COMPLETE = (ACTION + "SyncDataComplete");

    public static final String ACTION_GET_DATA_BACKGROUND = (ACTION + "ACTION_GET_DATA_BACKGROUND");
    /**
     * The suffix drops the word STORE that the field name carries.
     */
    public static final String ACTION_SLEEP_SETTING_STORE_COMPLETE = (ACTION + "ACTION_SLEEP_SETTING_COMPLETE");
    public static final String ACTION_SENSOR_DATA_DEBUG = (ACTION + "ACTION_SENSOR_DATA_DEBUG");
    public static final String ACTION_SENSOR_SYNC_SUM = (ACTION + "ACTION_SENSOR_SYNC_SUM");

    /**
     * The suffix omits ACHIEVE from the field name, so the value ends in
     * ".ACHIEVEMENT_DAILY_GOAL_ACTION".
     */
    public static final String ACHIEVEMENT_ACHIEVE_DAILY_GOAL_ACTION = (ACTION +
            "ACHIEVEMENT_DAILY_GOAL_ACTION");
    public static final String ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION = (ACTION +
            "ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION");

    public static final String ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION = (ACTION +
            "ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION");

    public static final String ACHIEVEMENT_FALL_IN_LOVE_ACTION = (ACTION +
            "ACHIEVEMENT_FALL_IN_LOVE_ACTION");

    public static final String ACHIEVEMENT_WORKOUT_ACTION = (ACTION +
            "ACHIEVEMENT_WORKOUT_ACTION");

    /**
     * Though named as notifications, these two also take the ACTION prefix, unlike the bare event
     * names further down.
     */
    public static final String NOTIFICATION_UPDATE_DIALOG = (ACTION + "NOTIFICATION_UPDATE_DIALOG");

    public static final String NOTIFICATION_SEND_SELECTED_PIC = (ACTION + "NOTIFICATION_SEND_SELECTED_PIC");

    /**
     * 侧滑 - 发送信息至目标fragment key
     */
    public static final String INTENT_TO_FRAMENT = "INTENT_ToFragment";

    /**
     * 侧滑 - 数据更新(同步) key
     */
    public static final String NEEDS_REFRESH = "NEEDS_REFRESH";

    /**
     * Preference keys follow the same scheme with "preference." in front, e.g.
     * "preference.com.cyrero.smartings.util.ConstantsCommon.account".
     */
    public static final String PREFERENCE_PACKAGE_ACCOUNT = (PRE_PREFERENCE + "account");

    public static final String PREFERENCE_CURRENT_DEVICE_TYPE = (PRE_PREFERENCE + "current.DeviceType");
    public static final String PREFERENCE_APP_FRONT_RUN = (PRE_PREFERENCE + "app.front.run");
    /**
     * Its suffix "app.run.status" also appears in ACTION_APP_RUN_STATUS_CHANGE below, but the
     * different prefixes keep the preference key and the action string distinct.
     */
    public static final String PREFERENCE_APP_RUN_STATUS = (PRE_PREFERENCE + "app.run.status");
    public static final String PREFERENCE_CURRENT_DOMAIN = (PRE_PREFERENCE + "current.domain");
    /** Hosts the code names in full, each a setting of its own beside the current domain. */
    public static final String PREFERENCE_TIMEZONE_DOMAIN = (PRE_PREFERENCE + "timezone.domain");
    public static final String PREFERENCE_REGION_DOMAIN = (PRE_PREFERENCE + "region.domain");
    /** The host of the cloud's sign-in pages (CloudThirdWebActivity). */
    public static final String PREFERENCE_LOGIN_DOMAIN = (PRE_PREFERENCE + "login.domain");
    /** The host the app goes back to when its token is cleared (ApiClient.setToken). */
    public static final String PREFERENCE_DEFAULT_DOMAIN = (PRE_PREFERENCE + "default.domain");
    public static final String ACTION_APP_RUN_STATUS_CHANGE = (ACTION + "app.run.status.CHANGE");

    /**
     * A bare literal with no prefix, so its value is exactly the text shown and would clash with
     * any other bare key spelled the same.
     */
    public static final String LOGOUT_EVENT = "LOGOUT_EVENT";

    /**
     * 自身锻炼类型
     */
    public static final int STEPS_TYPE = 1;
    /**
     * The goal type codes run from 1 to 5, with STEPS_TYPE at 1; they are told apart by value
     * alone, so a new type needs an unused number.
     */
    public static final int CALORIES_TYPE = 2;
    public static final int SLEEP_TYPE = 3;
    public static final int DURATION_TYPE = 4;
    public static final int DISTANCE_TYPE = 5;
    /**
     * A string key, not a numeric code like its neighbours.
     */
    public static final String GOALS_TYPE = "goals_type";

    /**
     * 体征类别
     */
    public static final String EXTRAS_SENSOR_DATA_KEY = "ACTION_SENSOR_DATA_DEBUG.key";
    public static final String EXTRAS_SENSOR_DATA_VALUE = "ACTION_SENSOR_DATA_DEBUG.value";
    /**
     * 0 lies outside the range 1 to 12 used by the error codes below, so it cannot equal any of
     * them.
     */
    public static final int SUCCESS = 0;

    public static final String EXTRAS_DISTANCE_SUM_VALUE = "distance_sum";
    public static final String EXTRAS_CALORIES_SUM_VALUE = "calories_sum";
    public static final String EXTRAS_STEPS_SUM_VALUE = "steps_sum";
    /**
     * Its value is "sport_duration" and does not follow the "_sum" pattern of the three keys
     * above.
     */
    public static final String EXTRAS_DURATION_SUM_VALUE = "sport_duration";

    /**
     * Lower and upper bounds for height (50 to 272) and weight (2 to 453); nothing in this class
     * applies them.
     */
    public static final int PROFILE_HEIGHT_MIN = 50;
    public static final int PROFILE_HEIGHT_MAX = 272;
    public static final int PROFILE_WEIGHT_MIN = 2;
    public static final int PROFILE_WEIGHT_MAX = 453;
    /**
     * The year 1985 is repeated in PROFILE_DEFAULT_BIRTHDAY_YEAR below, so change both together.
     */
    public static final int PROFILE_DEFAULT_DAY = 12;
    public static final int PROFILE_DEFAULT_MONTH = 2;
    public static final int PROFILE_DEFAULT_YEAR = 1985;

    /**
     * These four hold the same numbers as PROFILE_DEFAULT_HEIGHT_MALE,
     * PROFILE_DEFAULT_HEIGHT_FEMALE, PROFILE_DEFAULT_WEIGHT_MALE and PROFILE_DEFAULT_WEIGHT_FEMALE
     * further down; editing one set alone lets the two names disagree.
     */
    public static final int PROFILE_DEFAULT_MALE_HEIGHT = 170;
    public static final int PROFILE_DEFAULT_MALE_WEIGHT = 70;
    public static final int PROFILE_DEFAULT_FEMALE_HEIGHT = 160;
    public static final int PROFILE_DEFAULT_FEMALE_WEIGHT = 50;

    // differentiate units : British:lb/in   -  international: cm/kg

    public static final String PROFILE_WEIGHT_UNIT = "kg";
    public static final String PROFILE_WEIGHT_BRITISH_UNIT = "lb";
    public static final double imperialk = 0.6213712096214294;
    public static final String PROFILE_HEIGHT_UNIT = "cm";
    /**
     * Height has the single label "inch" plus separate "Ft." and "In." labels for showing feet and
     * inches apart.
     */
    public static final String PROFILE_HEIGHT_BRITISH_UNIT = "inch";
    public static final String PROFILE_HEIGHT_BRITISH_UNIT_FOOT = "Ft.";
    public static final String PROFILE_HEIGHT_BRITISH_UNIT_INCH = "In.";

    /** Goals **/
    public static final int DEFAULT_PLAN_CALORIE = 500;
    public static final int DEFAULT_PLAN_METRIC_DISTANCE = 5000;
    public static final int DEFAULT_PLAN_STEP = 10000;
    /**
     * Durations are products ending in *1000: 60*60*1000 = 3,600,000 for one hour and 8*60*60*1000
     * = 28,800,000 for eight hours. Both fit in an int, but since Integer.MAX_VALUE is
     * 2,147,483,647, a goal above about 596 hours would overflow.
     */
    public static final int DEFAULT_PLAN_DURATION = 60 * 60 * 1000;
    public static final int DEFAULT_PLAN_SLEEP = 8 * 60 * 60 * 1000;

    /** women default height 160 **/
    public static final int PROFILE_DEFAULT_HEIGHT_MALE = 170;
    public static final int PROFILE_DEFAULT_HEIGHT_FEMALE = 160;

    public static final int PROFILE_DEFAULT_WEIGHT_MALE = 70;
    public static final int PROFILE_DEFAULT_WEIGHT_FEMALE = 50;

    /**
     * Same value as PROFILE_DEFAULT_YEAR above.
     */
    public static final int PROFILE_DEFAULT_BIRTHDAY_YEAR = 1985;
    /**
     * current kid id and account sp key
     */
    public static final String CURRENT_KID_INDEX = "CURRENT_KID_INDEX";
    public static final String CURRENT_KID_ID = "CURRENT_KID_ID";

    /**
     * 60 * 1000 = 60,000, one minute on the same scale as the goal durations.
     */
    public static final int SENT_INTERVAL_TIME = 60 * 1000;

    public static final String MAP_SHOW_FENCE = "MAP_SHOW_FENCE";
    public static final String MAP_MANAGE_WATCH = "MAP_MANAGE_WATCH";
    public static final String MAP_SHOW_KID_LOCATIONS = "MAP_SHOW_KID_LOCATIONS";
    public static final String SHOW_INDIVIDUAL_FENCE = "SHOW_INDIVIDUAL_FENCE";
    public static final String SET_FENCE = "SET_FENCE";
    public static final String QRCODE_RAW = "QRCodeRaw";

    /**
     * Error codes 1 to 12 are consecutive and unique; they are told apart only by value, so a new
     * code should take 13 or higher rather than reuse one.
     */
    public static final int JSON_PARSING_ERROR = 1;      //    "JSON paring error",
    public static final int MISSING_PARAM = 2;           //"Missing parameters",
    public static final int PARAM_MISMATCH = 3;          //"Parameters mismatch",
    public static final int PARAM_ERROR = 4;             //"Parameter error",
    /**
     * Codes 5 and 6 carry no message text here, unlike their neighbours.
     */
    public static final int INVALID_ERROR = 5;
    public static final int NOT_FOUND = 6;
    public static final int ALREADY_EXITS = 7;           //"Entity already exist",
    public static final int DATABASE_ERROR = 8;          //"Database error",
    public static final int INTERNAL_ERROR = 9;          //"Internal error",
    public static final int UNAUTHORIZED_OPERATION = 10; //"Operation not authorized",
    public static final int FORBIDDEN_OPERATION = 11;    //"Operation forbidden",
    public static final int LOCKED_ERROR = 12;           //"Entity is locked ",

    public static final String START = "start";
    public static final String END = "end";

    /******************************************************************
     * EventBus 事件类型
     **************************************************************************/
    public static final String MAP_SHOW_ALL_KIDS_POSITION = "MAP_SHOW_ALL_KIDS_POSITION";
    /**
     * Each event-bus name's value is the same text as its field name, which keeps the names
     * distinct; a new event that follows this rule cannot share a value with another.
     */
    public static final String MAP_SHOW_KID_POSITION = "MAP_SHOW_KID_POSITION";
    public static final String MAP_KID_LIST_UPDATE_ALL_KIDS = "MAP_KID_LIST_UPDATE_ALL_KIDS";
    public static final String MAP_UPDATE_CURRENT_KID_LOCATION = "MAP_UPDATE_CURRENT_KID_LOCATION";
    public static final String MAP_UPDATE_ALL_KIDS = "MAP_UPDATE_ALL_KIDS";
    public static final String MAP_UPDATE_KIDS_INFO = "MAP_UPDATE_KIDS_INFO";
    public static final String MAP_FOCUS_SINGLE_KID_LOCATION = "MAP_FOCUS_SINGLE_KID_LOCATION";

    // contact
    public static final String CONTACT_SAVE = "CONTACT_SAVE";
    public static final String CONTACT_UPDATE = "CONTACT_UPDATE";
    public static final String CONTACT_DELETE = "CONTACT_DELETE";
    public static final String CONTACT_TRANSFER = "CONTACT_TRANSFER";
    public static final String CONTACT_CONTROL_FRAG = "CONTACT_CONTROL_FRAG";
    public static final String CONTACT_SWITCH_EMERGENCY_EDIT = "CONTACT_SWITCH_EMERGENCY_EDIT";
    public static final String CONTACT_SWITCH_NUMBER_LIST = "CONTACT_SWITCH_NUMBER_LIST";

    // website / app version / store / google play / faq / user guide / disclaimer&privacy
    public static final String ABOUT_US = "AboutUs";
    /**
     * Unlike the other keys, this value contains a space: "Contact Us".
     */
    public static final String CONTACT_US = "Contact Us";

    // map fence
    public static final String OUT_OF_FENCE_WARNING = "OUT_OF_FENCE_WARNING";
    /**
     * The value is "EVENT_APP_VERSION_NOT_MATCH", not the field name. It never equals
     * ACTION_APP_VERSION_NOT_MATCH on the next line, which carries the ACTION prefix.
     */
    public static final String EVENT_APP_VERSION_IS_LOW = "EVENT_APP_VERSION_NOT_MATCH";
    public static final String ACTION_APP_VERSION_NOT_MATCH = (ACTION + "ACTION_APP_VERSION_NOT_MATCH");

    public static final String VOICE_MAIL_TO_UPDATE_UI = "VOICE_MAIL_TO_UPDATE_UI";
    public static final String VOICE_MAIL_TO_EDIT = "VOICE_MAIL_TO_EDIT";

    public static final String XMPP_MESSAGE = "XMPP_MESSAGE";
    public static final String XMPP_CHAT = "XMPP_CHAT";

    // profile account changes
    public static final String ACCOUNT_CHANGE_PHONE = "ACCOUNT_CHANGE_PHONE";
    public static final String ACCOUNT_CHANGE_EMAIL = "ACCOUNT_CHANGE_EMAIL";

    // add kid update ui
    public static final String ADD_KID_UPDATE_NAV_NEXT = "ADD_KID_UPDATE_NAV_NEXT";
    public static final String ADD_KID_UPDATE_IDENTITY_CHANGE = "ADD_KID_UPDATE_IDENTITY_CHANGE";
    public static final String ADD_KID_UPDATE_WATCH_IMEI = "ADD_KID_UPDATE_WATCH_IMEI";
    public static final String ADD_KID_SCAN_RESULT = "ADD_KID_SCAN_RESULT";
    public static final String ADD_KID_SCAN_WATCH_FAILED = "ADD_KID_SCAN_WATCH_FAILED";
    public static final String ADD_KID_CROP_IMAGE = "ADD_KID_CROP_IMAGE";
    public static final String ADD_IDENTITY_CROP_IMAGE = "ADD_IDENTITY_CROP_IMAGE";

    public static final String SET_IDENTITY_IMAGE = "SET_IDENTITY_IMAGE";

    // notification
    public static final String ACTION_APP_BIND_SUCCESS = "com.cyrero.movetime.bind.success";

    // GCM
    public static final String GCM_REGISTRATION_SUCCEED = "GCM_REGISTRATION_SUCCEED";
    /**
     * Paired with GCM_REGISTRATION_SUCCEED; both are bare strings that match their field names.
     */
    public static final String GCM_REGISTRATION_FAILURE = "GCM_REGISTRATION_FAILURE";

    // Log Tag
    public static final String SETTING_FRAGMENT_TAG = "Setting Fragment";
}
