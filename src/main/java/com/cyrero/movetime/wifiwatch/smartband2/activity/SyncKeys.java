/*
 * Builds the workout and sleep broadcast action strings by appending fixed suffixes to one shared
 * prefix in a static initializer.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

/**
 * Keys for workout sport data and sleep data.
 *
 */
public class SyncKeys {
    public static final String PACKAGE_NAME;
    public static final String WORKOUT_ACTION;
    public static final String SLEEP_ACTION;

    static {
        PACKAGE_NAME = "com.cyrero.movetime.wifiwatch.smartband2.a.j";
        WORKOUT_ACTION = PACKAGE_NAME + ".workout_sport_data";
        SLEEP_ACTION = PACKAGE_NAME + ".sleep_data";
    }
}
