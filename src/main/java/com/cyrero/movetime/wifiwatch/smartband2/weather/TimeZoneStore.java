package com.cyrero.movetime.wifiwatch.smartband2.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decides whether the world time-zone table (cached by WeatherTask in the preferences
 * "sampleTimeZones") should be fetched and stored again: when none is cached, and otherwise once a
 * day.
 */
public class TimeZoneStore {
    private static final String PREFS = "TimeZoneStore";
    private static final String KEY_DAY = "asked_day";
    private static TimeZoneStore instance;

    private final Context context;

    private TimeZoneStore(Context context) {
        this.context = context;
    }

    public static synchronized TimeZoneStore getInstance(Context context) {
        if (instance == null) {
            instance = new TimeZoneStore(context.getApplicationContext());
        }
        return instance;
    }

    /** True when no table is cached, or the first time it is asked on the date's day. */
    public synchronized boolean needStore(Date date) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean cached = context.getSharedPreferences("sampleTimeZones", Context.MODE_PRIVATE).contains("0");
        if (cached && day.equals(prefs.getString(KEY_DAY, null))) {
            return false;
        }
        prefs.edit().putString(KEY_DAY, day).apply();
        return true;
    }
}
