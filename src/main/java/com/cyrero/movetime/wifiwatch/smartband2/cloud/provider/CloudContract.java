/*
 * Gathers the column names and content URIs for the cloud data tables in one place. Each nested
 * interface extends BaseColumns, which gives it _ID and _COUNT, and adds a content URI,
 * column-name constants or both. The data classes implement an interface so they can use its
 * constants without qualification. All content URIs share one authority and differ only in path.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CloudContract {

    /**
     * Used by CloudUserProfile. The INFO_ constants hold the same column strings as the XINFO_
     * constants of the sleep tables, and USER_ID matches the user column of those tables.
     */
    public interface UserProfileColumns extends BaseColumns {

        String USER_ID = "usr_id";

        String USER_NAME = "usr_name";

        String HEIGHT_CM = "height_cm";

        String WEIGHT_KG = "weight_kg";

        String BIRTH_YEAR = "birth_year";

        String BIRTH_MONTH = "birth_month";

        String BIRTH_DAY = "birth_day";

        String GENDER = "gender";

        String USUAL_HAND = "usual_hand";

        String ICON_ID = "icon_id";

        String ICON_URL = "icon_url";

        String USER_SETTING_STATE = "user_setting_state";

        String UNIT = "unit";

        String INFO_2 = "xinfo2";

        String INFO_3 = "xinfo3";

        String INFO_4 = "xinfo4";


    }

    /**
     * Adds nothing beyond the BaseColumns constants.
     */
    public interface UserDeviceColumns extends BaseColumns {
    }

    /**
     * Has no members of its own; only EmotionColumns extends it, so it contributes nothing beyond
     * BaseColumns.
     */
    public interface CloudBaseColumns extends BaseColumns {
    }

    public interface EmotionColumns extends CloudBaseColumns {
        /**
         * Interface fields are implicitly public static final, so each Uri is parsed once, when
         * its interface is initialized.
         */
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/emotion");
    }

    public interface WorkoutColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/work_out");
    }


    public interface HeartRateColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/health_heart_rate");
    }


    public interface HeartRateSummaryColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/health_heart_rate_summary");
    }


    /**
     * CloudSleepSummary lists these names in its projection and reads cursor columns by position
     * in that order.
     */
    public interface SleepSummaryColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/sleep_summary");

        /**
         * Every interface here that has a user column gives it the same name, so per-user clauses
         * read the same across tables.
         */
        String USER_ID = "usr_id";
        String TIMESTAMP = "timestamp";
        String DATE = "date";
        String TIMEZONE = "timezone";
        String DAYLIGHT_SAVING_TIME = "daylight_saving_time";

        /**
         * The four minute columns map to float fields in CloudSleepSummary.
         */
        String SLEEP_MINUTES = "sleep_minutes";

        String RESTLESS_MINUTES = "restless_minutes";

        String FALL_ASLEEP_MINUTES = "fall_asleep_minutes";

        String AWAKE_MINUTES = "awake_minutes";

        String XINFO_1 = "xinfo1";
        String XINFO_2 = "xinfo2";
        String XINFO_3 = "xinfo3";
        String XINFO_4 = "xinfo4";
    }


    public interface SportDetailColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/sport_detail");
    }

    public interface SportSummaryColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/sport_summary");
    }


    public interface TimelineColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/timeline_table");
    }


    /**
     * CloudSleepDetail implements this interface, so its query, deleteDetails and insertAll use
     * this contentUri without qualification.
     */
    public interface SleepDetailColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/sleep_detail");

        String USER_ID = "usr_id";
        String TIMESTAMP = "timestamp";
        String TIME_END = "time_end";
        String TIMEZONE = "timezone";
        String DAYLIGHT_SAVING_TIME = "daylight_saving_time";
        String DATE = "date";
        String STATE = "state";
        String EFFICIENCY = "efficiency";

        /**
         * CloudSleepDetail stores DIRTY as a boolean and starts new records with it set. When
         * reading it back, only the value 1 counts as true.
         */
        String DIRTY = "dirty";
        String REQUEST_ID = "request_id";

        String DATA_TYPE = "data_type";
        String WATCH_TYPE = "watch_type";


        String XINFO_1 = "xinfo1";
        String XINFO_2 = "xinfo2";
        String XINFO_3 = "xinfo3";
        String XINFO_4 = "xinfo4";
    }

    /**
     * CloudSleepDuration keeps START_TIME_S and END_TIME_S in long fields and DIRTY as a boolean.
     */
    public interface SleepDurationColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/sleep_duration");

        String USER_ID = "usr_id";

        String TIMEZONE = "timezone";
        String DAYLIGHT_SAVING_TIME = "daylight_saving_time";
        String START_TIME_S = "start_time_s";
        String END_TIME_S = "end_time_s";
        String DIRTY = "dirty";

    }

    /**
     * Carries only its content URI besides the inherited BaseColumns names.
     */
    public interface DashboardColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/dashboard_table");
    }


    public interface AchievementDataColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/achievement_data");
    }


    public interface RecentColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/recent");
    }

    public interface RecentNewColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/recentnew");
    }

    public interface RecentNewExtColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/recentnewext");
    }

    public interface WallpaperInforColumns extends BaseColumns {
        Uri contentUri = Uri.parse("content://com.cyrero.movetime.wifiwatch.smartband2.cloud/wallpaper_infors");
    }

}
