/*
 * Date and time helpers for an app that talks to a watch over Bluetooth. They compute local day,
 * week, month and year boundaries in milliseconds, format dates from the Android system
 * date-format setting and the app locale, and build the clock packet sent to the watch. The
 * instance part is a singleton whose getInstance reloads the cached pattern positions that
 * formatShortDate and formatMonthYear read. The static methods are independent of one another and
 * use the device's default time zone through Calendar.getInstance(). The static timeZoneFlag is
 * written only by buildClockSyncPayload.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.smartings.util.ByteUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instance state is one cached reading of the system date pattern, so the instance formatters give
 * correct order only after loadDateFormat has run, which getInstance guarantees.
 */
public class DateTimeUtil {

    private Context context = null;
    /**
     * Set by loadDateFormat from the system 24-hour setting; the shown code only logs it.
     */
    private boolean is24Hour = false;

    //date format
    private int dayIndex = -1;
    /**
     * Each index is the first position of its letter in the loaded pattern, or -1 when the letter
     * is absent; only loadDateFormat changes them.
     */
    private int monthIndex = -1;
    private int yearIndex = -1;
    private int weekIndex = -1;

    /**
     * The argument is not kept: the application context from WifiWatchApp is stored, so the
     * singleton holds no reference to an activity.
     */
    public DateTimeUtil(Context context){
        this.context = WifiWatchApp.getApplication().getApplicationContext();

    }


    /**
     * Records which offset encoding buildClockSyncPayload last used: true for whole hours, false
     * for the quarter-hour scheme.
     */
    private static boolean timeZoneFlag = false;

    /**
     * Reads the system date-format setting and records where day, month, year and weekday first
     * appear in it. Returns true when a non-empty pattern was found, and false when none exists or
     * any exception was thrown.
     */
    public boolean loadDateFormat(){
        boolean flag = false;
        try{
            String format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            is24Hour = DateFormat.is24HourFormat(context);
            // With no system setting, the JVM's default medium-date, short-time pattern is used,
            // so the indices still follow the locale's order.
            if(format == null || format.equals("")){
                SimpleDateFormat sdf = (SimpleDateFormat) java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
                format = sdf.toPattern();
            }

            if(format != null && !format.equals("")){
                // indexOf finds the first single letter, so "dd-MM-yyyy" gives day 0, month 3,
                // year 6 and weekday -1.
                dayIndex = format.indexOf("d");
                monthIndex = format.indexOf("M");
                yearIndex = format.indexOf("y");
                weekIndex = format.indexOf("E");
                flag = true;
            }else{
                dayIndex = -1;
                monthIndex = -1;
                yearIndex = -1;
                weekIndex = -1;
                flag = false;
            }

            Log.d(logTag, "getTimeFormat Settings.System.DATE_FORMAT:" + format
                            + ","
                            + yearIndex
                            +  ","
                            + monthIndex
                            + "," + dayIndex
                            +  "," + weekIndex
                            + "," + is24Hour
            );

        }catch (Exception e){
            // On an exception the indices keep whatever values they had before this call.
            flag = false;
        }
        return flag;
    }





    /**
     * Formats day and month only, ordered like the system pattern. Chinese and Japanese locales
     * skip the cached order and use Android's own date formatting.
     */
    public String formatShortDate(long millis){

        String dateTimeFormat = "";
        if(LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.CHINESE.getLanguage())
        || LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())){

            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE);
        }
        // With "dd-MM-yyyy" the month index 3 is greater than the day index 0, so "dd MMM" is
        // used. When both indices are -1, month comes first.
        if (monthIndex <= dayIndex) {
            dateTimeFormat = "MMM dd";
        } else {
            dateTimeFormat = "dd MMM";
        }
        Date date = new Date(millis);
        return new SimpleDateFormat(dateTimeFormat, LocaleUtil.getDefaultLocale()).format(date);
    }

    /**
     * Month and year ordered like the system pattern: "yyyy-MM-dd" gives year 0 and month 5, so
     * "yyyy MMM" is chosen; equal indices put the month first.
     */
    public String formatMonthYear(long millis) {
        String dateTimeFormat = "";

        if (monthIndex <= yearIndex) {
            dateTimeFormat = "MMM yyyy";
        } else {
            dateTimeFormat = "yyyy MMM";
        }
        Date date = new Date(millis);
        return new SimpleDateFormat(dateTimeFormat, LocaleUtil.getDefaultLocale()).format(date);
    }


    private static DateTimeUtil instance;
    /**
     * Lazily creates the single instance under the class lock. Later calls ignore their context
     * because the instance already holds the application context.
     */
    public static synchronized DateTimeUtil getInstance(Context context){
        if(instance == null){
            instance = new DateTimeUtil(context);

        }
        // Reloading on every call picks up a date-format change made in system settings since the
        // last call.
        instance.loadDateFormat();
        return instance;
    }







    /**
     * Local midnight at the start of today, with milliseconds cleared.
     */
    public static long getTodayStartMillis(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.set leaves the millisecond field alone, so resetting to the epoch first zeroes
        // it. Without this the result would carry the current milliseconds.
        calendar.setTimeInMillis(0);
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * month is 0-based as in Calendar. One calendar day is added to midnight of that day.
     */
    public static long getNextDayMillis(int year, int month, int day){
        Calendar calendar = Calendar.getInstance();
        // Resetting to the epoch clears milliseconds and any leftover fields before the date is
        // set.
        calendar.setTimeInMillis(0);
        calendar.set(year, month, day, 0, 0, 0);
        // Month and year roll over as needed: day 31 of month 11 becomes day 1 of month 0 in the
        // next year.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the local day daysAgo days before today; 0 gives today's start and a negative
     * count moves forward.
     */
    public static long getMillisDaysAgo(int daysAgo)
    {
       // Whole days are stepped back on the calendar, so the result stays at local midnight
       // across daylight-saving changes.
       Calendar calendar = Calendar.getInstance();
       calendar.setTimeInMillis(getCurrentDayStartMillis());
       calendar.add(Calendar.DATE, -daysAgo);
       return calendar.getTimeInMillis();
    }
    
    /**
     * The watch's time base: midnight 2000-01-01 in UTC, shifted by the part of the local offset
     * that is not a whole hour.
     */
    public static long getEpochBaseMillis()
    {
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(0);
        calendar.set(2000, 0, 1, 0, 0, 0);
        // With a +5:30 zone this adds 30 minutes; with a whole-hour zone it adds nothing.
        return calendar.getTimeInMillis()+getSubHourZoneOffsetMillis();
    }

    /**
     * The earliest plausible time of a watch record: {@code years} years after the watch's 2000
     * base, before which its clock has not been set.
     */
    public static long getMinValidTimestamp(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getEpochBaseMillis());
        // Calendar year arithmetic keeps the same month, day and time of day, so a leap year in
        // between does not shift it.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTimeInMillis();
    }

    /** The earliest plausible start of a sleep record. */
    public static long getMinSleepTime() {
        // One year past the 2000 base.
        return getMinValidTimestamp(1);
    }

    /**
     * Local midnight of the day that contains millis, with milliseconds cleared. isSameDay
     * compares two of these values.
     */
    public static long getDayStartMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(0);
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Date only, as "yyyy-MM-dd" in the app locale.
     */
    public static String formatIsoDate(long time){
        String date_format = "yyyy-MM-dd" ;
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }

    /**
     * A sortable stamp such as "yyyy_MMdd_HHmmss", with a 24-hour clock and an underscore between
     * its parts.
     */
    public static String formatFileTimestamp(long time){
        String date_format = "yyyy_MMdd_HHmmss" ;
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }

    /**
     * Includes milliseconds; the pattern puts a space before the fraction and a trailing space
     * after it.
     */
    public static String formatLogTimestamp(long time){
        String date_format = "yyyy-MM-dd HH:mm:ss .SSS " ;
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }

    /**
     * Like formatFileTimestamp but without seconds.
     */
    public static String formatCompactMinute(long time){
        String date_format = "yyyy_MMdd_HHmm" ;
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }

    /**
     * Uses the JVM default locale's default date style, not LocaleUtil.
     */
    public static String formatLocaleDate(long time){
        Date date = new Date(time);
        return java.text.DateFormat.getDateInstance().format(date);
    }

    /**
     * Adapts a pattern for Chinese by copying the year and day pieces of the JVM default
     * medium-date, short-time pattern, including any characters that follow them. The default
     * pattern must have 'y' before 'M' and 'd' before the first space, or substring throws; both
     * callers catch this.
     */
    public static String replaceForChinese(String dateformat){
        SimpleDateFormat sdd = (SimpleDateFormat) java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        String dateformatDefault = sdd.toPattern();

        int yearindex = dateformatDefault.indexOf('y');
        int monthindex = dateformatDefault.indexOf('M');
        int dayindex  = dateformatDefault.indexOf('d');
        int spaceindex = dateformatDefault.indexOf(' ');

        // The year part runs from the first 'y' up to, but not including, the first 'M', so any
        // year suffix between them is carried over.
        String yearpart = dateformatDefault.substring(yearindex, monthindex);
        String daypart = dateformatDefault.substring(dayindex, spaceindex);
        String newFormat = dateformat.replace("yyyy", yearpart);
        // Every 'd' character is replaced, not just the first.
        newFormat = newFormat.replace("d", daypart);

        Log.v(logTag,"replaceForChinese:"+dateformatDefault + " ["+ yearpart + " " + daypart +"] => " + newFormat);
        return newFormat;
    }

    /**
     * Formats date and time from the system date-format setting, whose parts are joined by dashes.
     * The dashes are swapped for separators chosen by month style and language, and the hour style
     * follows the 24-hour setting. On a missing setting or any failure it falls back to the
     * locale's medium-date, short-time pattern.
     */
    public static String formatDateTimeLocalized(Context context, long dateTime) {
        String dateFormat = null;
        String dateStr = null;

        int dayIndex = -1;
        int monthIndex = -1;
        int yearIndex = -1;
        int weekIndex = -1;

        try {
            dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            Log.d(logTag, "Settings.System.DATE_FORMAT:" + dateFormat);
            if(dateFormat != null && !dateFormat.equals("")){
                dayIndex = dateFormat.indexOf("d");
                // Kept separately from dayIndex so the named-month branch can tell where "dd"
                // begins.
                int paddedDayIndex = dateFormat.indexOf("dd");
                monthIndex = dateFormat.indexOf("MM");
                yearIndex = dateFormat.indexOf("yyyy");
                int namedMonthIndex = dateFormat.indexOf("MMM");
                weekIndex = dateFormat.indexOf("EE");

                // A named month at index 0 does not take this branch.
                if (namedMonthIndex > 0) {
                    // Year first: "yyyy-MMM-d-EE" becomes "yyyy MMM d,EE", with spaces for the
                    // first two dashes and a comma for the third.
                    if (yearIndex == 0) {
                        dateFormat = dateFormat.replaceFirst("-", " ");
                        dateFormat = dateFormat.replaceFirst("-", " ");
                        dateFormat = dateFormat.replaceFirst("-", ",");
                    } else if (weekIndex == 0) {
                        dateFormat = dateFormat.replaceFirst("-", ",");
                        // Day before month: "EE-d-MMM-yyyy" becomes "EE,d MMM yyyy".
                        if (namedMonthIndex >= dayIndex && namedMonthIndex >= paddedDayIndex) {
                            dateFormat = dateFormat.replaceAll("-", " ");
                        } else {
                            // Month before day: "EE-MMM-d-yyyy" becomes "EE,MMM d-yyyy" and then
                            // "EE,MMM d,yyyy".
                            dateFormat = dateFormat.replaceFirst("-", " ");
                            dateFormat = dateFormat.replaceFirst("-", ",");
                        }
                    } else {
                        // Any other named-month pattern gets spaces for every dash.
                        dateFormat = dateFormat.replaceAll("-", " ");
                    }
                } else {
                    // Numeric month: the separator depends on the language and, for Chinese, the
                    // country.
                    String languageDefault = LocaleUtil.getDefaultLocale().getLanguage();
                    String Country = LocaleUtil.getDefaultLocale().getCountry().toLowerCase();
                    Log.d(logTag, "languageDefault: " + languageDefault + "," + "Country: " + Country);
                    String languageSw = languageDefault.toLowerCase();
                    Log.d(logTag, "languageSw: " + languageSw);
                    if(languageSw!=null)
                    {
                        boolean matchedLanguage =false;
                        // These languages get dots, so "dd-MM-yyyy" becomes "dd.MM.yyyy".
                        String[] languages = {"ru", "de", "cs", "hr","hu","pl","ro","sk","sl","bg","sr"};


                        for (String language: languages)
                        {
                            if (language.equals(languageSw))
                            {
                                matchedLanguage = true;
                                continue;
                            }
                        }


                        if (matchedLanguage == true)
                        {
                            dateFormat = dateFormat.replaceAll("-", ".");
                        } else {
                            // Dutch and Chinese in China keep their dashes; Turkish gets spaces;
                            // every other language gets slashes, so "MM-dd-yyyy" becomes
                            // "MM/dd/yyyy".
                            if(languageSw==null || (!languageSw.equals("nl") && !(languageSw.equals("zh") && (Country != null && Country.equals("cn") )))){
                            	 if(languageSw!=null && languageSw.equals("tr")){
                            		 dateFormat=dateFormat.replaceAll("-", " ");
                            	 }else{
                            		 dateFormat = dateFormat.replaceAll("-", "/");
                            	 }
                            }
                        }
                    } else {
                        dateFormat = dateFormat.replaceAll("-", "/");
                    }
                }


                // The time is appended after the separators are replaced, so its colons and spaces
                // are not affected.
                if(DateFormat.is24HourFormat(context)){
                    dateFormat += " HH:mm";
                }else{
                    dateFormat += " hh:mm a";
                }

                Log.d(logTag, "Settings.System.DATE_FORMAT:" + dateFormat
                                + ","
                                + yearIndex
                                +  ","
                                + namedMonthIndex
                                + "," + dayIndex
                );
                // Applied only to named-month patterns under Chinese.
                if(dateFormat.contains("MMM")&& LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.CHINESE.getLanguage()) ){
                    dateFormat =  replaceForChinese(dateFormat);
                }
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,LocaleUtil.getDefaultLocale());
                dateStr = sdf.format(new Date(dateTime));
            }
        } catch (Exception ex){

        }

        // Reached when the setting is null or empty, or when any step above threw an exception.
        if(dateStr == null || dateStr.equals("")){//By default
            SimpleDateFormat sdf = (SimpleDateFormat) java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
            dateFormat = sdf.toPattern();
            Log.d(logTag, " sdf: " + dateFormat);
            if(DateFormat.is24HourFormat(context)){
                // Only these three hour layouts are switched. For example "h:mm a" becomes "HH:mm"
                // under a 24-hour setting, and any other layout keeps its default hour style.
                if(dateFormat.contains("h:mm a")){
                    dateFormat = dateFormat.replace("h:mm a","HH:mm");
                }else if(dateFormat.contains("ah:mm")){
                    dateFormat = dateFormat.replace("ah:mm","HH:mm");
                }
            }else{
                if(dateFormat.contains("HH:mm")){
                    dateFormat = dateFormat.replace("HH:mm", "h:mm a");
                }
            }
            sdf = new SimpleDateFormat(dateFormat,LocaleUtil.getDefaultLocale());
            dateStr = sdf.format(new Date(dateTime));
        }
        Log.d(logTag, " year: " + dateStr);
        return dateStr;
    }

    /**
     * Joins Android's user-chosen date and time formats with a single space.
     */
    public static String formatDateAndTime(Context mContext, long dataLong) {

        java.text.DateFormat dFor;
        java.text.DateFormat tF;
        dFor = DateFormat.getDateFormat(mContext);
        tF = DateFormat.getTimeFormat(mContext);
        Date date = new Date(dataLong);
        Log.d(logTag, "dateFo:" + dFor.format(date));
        Log.d(logTag, "timeFo:" + tF.format(date));
        return dFor.format(date) + " " + tF.format(date);
    }

    /**
     * Codes the order of day, month and year in the system pattern: 1 is D-M-Y, 2 is D-Y-M, 3 is
     * M-D-Y, 4 is M-Y-D, 5 is Y-M-D and 6 is Y-D-M. Month matches "MM", so a named month counts
     * too.
     */
    public static int getDateOrderType(Context mContext){
        int type = 1;
        int dayIndex = -1;
        int monthIndex = -1;
        int yearIndex = -1;
        int weekIndex = -1;
        String dateFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
        Log.d(logTag, "Settings.System.DATE_FORMAT:" + dateFormat);
        if(dateFormat != null && !dateFormat.equals("")){
            dayIndex = dateFormat.indexOf("d");
            int paddedDayIndex = dateFormat.indexOf("dd");
            monthIndex = dateFormat.indexOf("MM");
            yearIndex = dateFormat.indexOf("yyyy");
            int namedMonthIndex = dateFormat.indexOf("MMM");
            weekIndex = dateFormat.indexOf("EE");
            Log.d(logTag, "dayIndex = " + dayIndex);
            Log.d(logTag, "daydayIndex= " + paddedDayIndex);
            Log.d(logTag, "monthIndex= " + monthIndex);
            Log.d(logTag, "yearIndex= " + yearIndex);
            Log.d(logTag, "weekIndex= " + weekIndex);
            Log.d(logTag, "MMMIndex= " + namedMonthIndex);

            // Comparisons are strict, so equal indices match no branch and leave type at 1. An
            // absent part has index -1 and sorts first.
            if(dayIndex<monthIndex&&dayIndex<yearIndex&&monthIndex<yearIndex){
                type = 1;
            }else if(dayIndex<monthIndex&&dayIndex<yearIndex&&monthIndex>yearIndex){
                type = 2;
            }else if(dayIndex>monthIndex&&dayIndex<yearIndex&&monthIndex<yearIndex){
                type = 3;
            }else if(dayIndex>monthIndex&&dayIndex>yearIndex&&monthIndex<yearIndex){
                type = 4;
            }else if(dayIndex>monthIndex&&dayIndex>yearIndex&&monthIndex>yearIndex){
                type = 5;
            }else if(dayIndex<monthIndex&&dayIndex>yearIndex&&monthIndex>yearIndex){
                type = 6;
            }
            return type;

        }else{
            // No system setting gives day-month-year order.
            return 1;
        }


    }
    
    /**
     * Same separator rewriting as formatDateTimeLocalized, but with no time appended.
     */
    public static String formatDateSimple(Context mContext, long dataLong) {
        String dateFormat = null;
        String dateStr = null;
        try {
            dateFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
            Log.d(logTag, "Settings.System.DATE_FORMAT:" + dateFormat);
            if(dateFormat != null && !dateFormat.equals("")){
                int dayIndex = dateFormat.indexOf("d");
                int paddedDayIndex = dateFormat.indexOf("dd");
                int monthIndex = dateFormat.indexOf("MM");
                int yearIndex = dateFormat.indexOf("yyyy");
                int namedMonthIndex = dateFormat.indexOf("MMM");
                int weekIndex = dateFormat.indexOf("EE");

                // See the matching branch in formatDateTimeLocalized for worked examples of each
                // rewrite.
                if (namedMonthIndex > 0) {
                    if (yearIndex == 0) {
                        dateFormat = dateFormat.replaceFirst("-", " ");
                        dateFormat = dateFormat.replaceFirst("-", " ");
                        dateFormat = dateFormat.replaceFirst("-", ",");
                    } else if (weekIndex == 0) {
                        dateFormat = dateFormat.replaceFirst("-", ",");
                        if (namedMonthIndex >= dayIndex && namedMonthIndex >= paddedDayIndex) {
                            dateFormat = dateFormat.replaceAll("-", " ");
                        } else {
                            dateFormat = dateFormat.replaceFirst("-", " ");
                            dateFormat = dateFormat.replaceFirst("-", ",");
                        }
                    } else {
                        dateFormat = dateFormat.replaceAll("-", " ");
                    }

                } else {
                    String languageDefault = LocaleUtil.getDefaultLocale().getLanguage();
                    String Country = LocaleUtil.getDefaultLocale().getCountry().toLowerCase();
                    Log.d(logTag, "languageDefault: " + languageDefault + "," + "Country: " + Country);
                    String languageSw = languageDefault.toLowerCase();
                    Log.d(logTag, "languageSw: " + languageSw);
                    if(languageSw!=null)
                    {
                        boolean matchedLanguage =false;
                        String[] languages = {"ru", "de", "cs", "hr","hu","pl","ro","sk","sl","bg","sr"};


                        for (String language: languages)
                        {
                            if (language.equals(languageSw))
                            {
                                matchedLanguage = true;
                                continue;
                            }
                        }


                        if (matchedLanguage == true)
                        {
                            dateFormat = dateFormat.replaceAll("-", ".");
                        } else {
                            if(languageSw==null || (!languageSw.equals("nl") && !(languageSw.equals("zh") && (Country != null && Country.equals("cn") )))){
                            	 if(languageSw!=null && languageSw.equals("tr")){
                            		 dateFormat=dateFormat.replaceAll("-", " ");
                            	 }else{
                            		 dateFormat = dateFormat.replaceAll("-", "/");
                            	 }
                            }
                        }
                    } else {
                        dateFormat = dateFormat.replaceAll("-", "/");
                    }
                }
                Log.d(logTag, "Settings.System.DATE_FORMAT:" + dateFormat
                        + ","
                        + yearIndex
                        +  ","
                        + namedMonthIndex
                        + "," + dayIndex
                );
                if(dateFormat.contains("MMM")&& LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.CHINESE.getLanguage()) ){
                    dateFormat =  replaceForChinese(dateFormat) ;
                }
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,LocaleUtil.getDefaultLocale());
                dateStr = sdf.format(new Date(dataLong));
            }
        } catch (Exception ex) {

        }

        // The fallback is a medium date in the JVM default locale.
        if (dateStr == null || dateStr.equals("")) {//By default
            java.text.DateFormat tempformat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            dateStr = tempformat.format(new Date(dataLong));
        }

        Log.d(logTag, " year: " + dateStr);
        return dateStr;
    }
    /**
     * Always a 24-hour clock, whatever the system setting.
     */
    public static String formatHourMinute(long time){
        String date_format = null;
        date_format= "HH:mm";//24h
        
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }
    
    /**
     * The 12-hour form pads the hour to two digits and adds the locale's AM/PM marker.
     */
    public static String formatTime(boolean is12Hour,long time){
        String date_format = null;
        if(is12Hour){
            date_format = "hh:mm a";//12h
        }else{
            date_format= "HH:mm";//24h
        }
        Date date = new Date(time);
        return new SimpleDateFormat(date_format, LocaleUtil.getDefaultLocale()).format(date);
    }

    public static int getCurrentYear(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);

    }

    /**
     * Same result as getTodayStartMillis.
     */
    public static long getCurrentDayStartMillis(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(0);
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The current instant one month earlier, keeping the time of day. The day is clamped to the
     * shorter month, so the 31st after a 30-day month lands on the 30th.
     */
    public static long getOneMonthAgoMillis(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * Compares local calendar days, so 23:59 and 00:01 of the next day are different days.
     */
    public static boolean isSameDay(long millis1, long millis2) {
        return getDayStartMillis(millis1) == getDayStartMillis(millis2);
    }

    /**
     * No locale is passed, so the JVM default locale is used. getYear, getMonth and getDayOfMonth
     * rely on this fixed-width layout.
     */
    public static String formatDateTimeIso(long millis){
        Date date = new Date(millis);
        String iso_date_format = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(iso_date_format).format(date);
    }

    /**
     * Characters 0 to 3 hold the year, which assumes a four-digit year.
     */
    public static int getYear(long millis){
        String date = formatDateTimeIso(millis);
        return Integer.parseInt(date.substring(0,4));
    }

    public static int getMonth(long millis){
        String date = formatDateTimeIso(millis);
        // Characters 5 and 6 hold the month, already 1-based.
        return Integer.parseInt(date.substring(5,7));
    }

    public static int getDayOfMonth(long millis){
        String date = formatDateTimeIso(millis);
        return Integer.parseInt(date.substring(8,10));
    }

    /**
     * Local year minus 2000, which is negative before 2000.
     */
    public static int getYearSince2000(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR)-2000;
    }

    /**
     * Calendar months are 0-based, so one is added to give 1 to 12.
     */
    public static int getMonthValue(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.MONTH)+1;
    }

    public static int getDay(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * HOUR_OF_DAY gives 0 to 23.
     */
    public static int getHour(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(calendar.HOUR_OF_DAY);
    }

    public static int getMinute(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(calendar.MINUTE);
    }

    public static int getSecond(long millis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(calendar.SECOND);
    }


    /**
     * Local midnight on the first day of the week that contains today, moved back weekAgo weeks.
     * firstday is a Calendar day constant from SUNDAY (1) to SATURDAY (7).
     */
    public static long getWeekStartMillis(int weekAgo, int firstday){
        long millis = 0;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(0);
        calendar.setFirstDayOfWeek(firstday);
        calendar.set(year, month, day, 0, 0, 0);
        // Returns firstday as set above.
        int dayOfWeekPos = calendar.getFirstDayOfWeek();
        int todayDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayoffset = todayDayOfWeek - dayOfWeekPos;

        int dd = 0;
        // Today on or after the first weekday: step back by the gap. With a Monday start on a
        // Wednesday, offset 2 gives -2.
        if (dayoffset >= 0) {
            dd = 0 - dayoffset;
        } else {
            // Today before the first weekday in Calendar numbering: step back a further week. With
            // a Monday start on a Sunday, offset -1 gives -6.
            dd = 0 - dayoffset - 7;
        }
        calendar.add(Calendar.DATE, dd);
        // Full weeks are stepped back on the calendar, so each week start stays at local midnight
        // across daylight-saving changes.
        calendar.add(Calendar.WEEK_OF_YEAR, -weekAgo);
        millis = calendar.getTimeInMillis();

        return millis;
    }

    /**
     * Local midnight on the 1st of the month monthAgo months before this one.
     */
    public static long getMonthStartMillisAgo(int monthAgo){
        long millis = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(0);


        calendar.set(year, month, 1, 0, 0, 0);
        // Adding from day 1 avoids day clamping, and the year rolls back as needed: 2 months
        // before January is November of the previous year.
        calendar.add(Calendar.MONTH, 0 - monthAgo);

        millis = calendar.getTimeInMillis();
        return millis;
    }

    /**
     * Local midnight on January 1 of the year yearAgo years back.
     */
    public static long getYearStartMillisAgo(int yearAgo){
        long millis = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - yearAgo;


        calendar.setTimeInMillis(0);


        calendar.set(year, 0, 1, 0, 0, 0);

        millis = calendar.getTimeInMillis();
        return millis;
    }


    /**
     * Day count of the month monthAgo months back, with leap years handled by getActualMaximum, so
     * a February in a leap year gives 29.
     */
    public static int getMaxDayOfMonthAgo(int monthAgo){
        int maxDay = 31;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(0);


        // Starting on day 1 keeps the month add from clamping into a neighbouring month.
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 0 - monthAgo);

        maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return maxDay;
    }

    /**
     * Day count of month monthNo, which is 0-based, of the year yearAgo years back.
     */
    public static int getDaysInMonthAfter(int yearAgo, int monthNo){
        int maxDay = 31;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - yearAgo;


        calendar.setTimeInMillis(0);


        calendar.set(year, 0, 1, 0, 0, 0);

        // Months are added from January, so monthNo 13 counts February of the following year.
        calendar.add(Calendar.MONTH, monthNo);
        maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        return maxDay;
    }

    /**
     * Local midnight on the 1st of a 0-based month in the year yearAgo years back.
     */
    public static long getMonthStartMillis(int yearAgo, int month){
        long millis = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - yearAgo;


        calendar.setTimeInMillis(0);

        // Calendar is lenient by default, so month 12 resolves to January of the next year.
        calendar.set(year, month, 1, 0, 0, 0);

        millis = calendar.getTimeInMillis();
        return millis;
    }

    /**
     * The week number depends on the default locale's first day of week and minimal days in the
     * first week.
     */
    public static int getWeekOfYear(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The part of the current local UTC offset beyond whole hours, in milliseconds. Dividing
     * truncates toward zero, so +5:30 gives +1800000 and -3:30 gives -1800000.
     */
    public static int getSubHourZoneOffsetMillis(){
        Time now = new Time();
        now.setToNow();
        TimeZone  timeZone = TimeZone.getTimeZone(now.timezone);
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // Whole hours of the offset, truncated toward zero.
        int offsetHour = offset/1000/60/60;
        return offset-offsetHour*1000*60*60;
    }
    /**
     * The current local UTC offset in hours, including any daylight saving.
     */
    public static float getUtcOffsetHours(){
        Time now = new Time();
        now.setToNow();
        TimeZone  timeZone = TimeZone.getTimeZone(now.timezone);
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // The offset is cut to whole minutes before the float division, so +5:45 gives 345 / 60.0
        // = 5.75.
        return offset/1000/60/60.0f;
    }
    private static final String logTag = "q";
    /**
     * Builds the 10-byte clock packet for the watch: local year since 2000, month 1 to 12, day,
     * hour, minute and second, then an offset byte, a display-flags byte, and the offset in
     * minutes shifted by 12 hours. Values are taken from one Time snapshot, but the offset is read
     * from the clock at separate moments.
     */
    public static byte[] buildClockSyncPayload() {
        Log.v(logTag,"---------------------- get Clock ----------------------");
        Time now = new Time();
        now.setToNow();
        TimeZone timeZone = TimeZone.getTimeZone(now.timezone);
        // Integer division to minutes, then float hours: +5:30 gives 5.5.
        float utcOffsetHours = timeZone.getOffset(System.currentTimeMillis()) / 60000 / 60.0f;
        // Minutes east of UTC-12, so the value is never negative for real zones: +5:30 gives (12 +
        // 5.5) * 60 = 1050.
        int timeZone_raw = (int) ((12 + utcOffsetHours) * 60);
        int timeZoneOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000;
        // The watch type is read from BtStateManager. Any type other than 2 receives whole hours,
        // truncated, so +5:30 is sent as 5.
        if (BtStateManager.getInstance().getWatchType() != 2) {
            timeZoneOffset = timeZoneOffset / 60 / 60;
            timeZoneFlag = true;
        } else {
            // offsets that are not whole hours are sent as quarter-hour counts plus 60
            int num = timeZoneOffset / 60;
            // Quarter hours: +5:30 is 330 minutes, or 22 quarters.
            timeZoneOffset = num / 15;
            int resultAbs = Math.abs(timeZoneOffset);
            // 22 is not a multiple of 4, so 82 is sent. For +8:00, 32 quarters is a multiple of 4,
            // so 8 hours is sent instead. For -3:30, -14 quarters gives 46.
            if (resultAbs % 4 != 0) {
                if (timeZoneOffset > 0) {
                    timeZoneOffset += 60;
                } else {
                    timeZoneOffset += 60;
                }
            } else {
                timeZoneOffset = num / 60;
            }
            timeZoneFlag = false;
        }

        // Bit 1 (value 2) is set when the zone's daylight saving is exactly one hour, whether or
        // not it is in effect now.
        int dstOffsetHour = TimeZone.getTimeZone(now.timezone).getDSTSavings() == 3600000 ? 2 : 0;
        ContentResolver cv = WifiWatchApp.getApplication()
                .getApplicationContext().getContentResolver();
        String strTimeFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.TIME_12_24);
        int disPlayFormat = 0;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            disPlayFormat = 1;
        }
        // Bit 0 is 1 only when the system setting is exactly "12"; an unset value means 24-hour.
        disPlayFormat = 0x01 & disPlayFormat;
        disPlayFormat |= dstOffsetHour;

        String date_format = android.provider.Settings.System.getString(cv, android.provider.Settings.System.DATE_FORMAT);
        int type = getDateFormatCode(date_format);
        // The date-format code from 0 to 5 fills bits 2 to 4.
        disPlayFormat |= type << 2;
        Logger.write(logTag, "SETTIME==> "
                + now + "," + utcOffsetHours + "," + disPlayFormat + "DATE_FORMAT:" + date_format + " bits:" + disPlayFormat);

        byte[] data = new byte[10];
        // The year byte is 0 for years before 2000.
        data[0] = (byte) (now.year < 2000 ? 0 : (now.year - 2000));
        data[1] = (byte) (now.month + 1);
        data[2] = (byte) (now.monthDay);
        data[3] = (byte) (now.hour);
        data[4] = (byte) (now.minute);
        data[5] = (byte) (now.second);
        data[6] = (byte) timeZoneOffset;
        data[7] = (byte) disPlayFormat;
        // The two bytes of the shifted offset, stored in the order ByteUtil.getByteByShort returns
        // them.
        byte[] timeZone_raw_low = ByteUtil.getByteByShort((short) timeZone_raw);
        data[8] = timeZone_raw_low[0];
        data[9] = timeZone_raw_low[1];
        return data;
    }
    /**
     * Maps the exact system date-format strings the watch understands to codes 0 to 5. Weekday
     * patterns with a numeric or named month share a code.
     */
    private static int getDateFormatCode(String date_format) {
        int type;
        if ("MM-dd-yyyy".equals(date_format)) {
            type = 0;

        } else if ("dd-MM-yyyy".equals(date_format)) {
            type = 1;
        } else if ("yyyy-MM-dd".equals(date_format)) {
            type = 2;
        } else if ("EE-MM-dd-yyyy".equals(date_format)
                || "EE-MMM-d-yyyy".equals(date_format)) {
            type = 3;
        } else if ("EE-dd-MM-yyyy".equals(date_format)
                || "EE-d-MMM-yyyy".equals(date_format)) {
            type = 4;
        } else if ("yyyy-MM-dd-EE".equals(date_format)
                || "yyyy-MMM-d-EE".equals(date_format)) {
            type = 5;
        } else {
            // Unknown patterns and null fall back to code 0, the month-day-year order.
            type = 0;
        }
        return type;
    }

    /**
     * Current UTC offset of the named zone in hours. TimeZone.getTimeZone returns GMT for an
     * unknown ID, which gives 0.
     */
    public static float getOffsetHours(String timeZoneName){
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneName);
        Time time= new Time(timeZone.getID());
        time.setToNow();
        return timeZone.getOffset(time.toMillis(false))/60000/60.0f;
    }

    /**
     * A short date plus the system time format, separated by ", ". Chinese and Japanese locales
     * use Android's own date text; others always put the month first.
     */
    public static String formatDateWithTime(Context context, long millis) {
        String dateTimeFormat = "";
        if(LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.CHINESE.getLanguage())
                || LocaleUtil.getDefaultLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())){

            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE) + ", " + formatTimeOnly(context, millis);
        }
        dateTimeFormat = "MMM dd";
        Date date = new Date(millis);
        return new SimpleDateFormat(dateTimeFormat, LocaleUtil.getDefaultLocale()).format(date)+", " + formatTimeOnly(context, millis);
    }

    /**
     * Uses the user's Android time format, which follows the 24-hour setting.
     */
    public static String formatTimeOnly(Context context, long time){
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    /**
     * The current local time floored to the start of its quarter hour, with seconds and
     * milliseconds zeroed: 10:37:52 gives 10:30:00.
     */
    public static long getQuarterHourFloorMillis() {
        Calendar calendar = Calendar.getInstance();
        int Y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int H = calendar.get(Calendar.HOUR_OF_DAY);
        int i = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        int ir;
        if (i >= 0 && i < 15) {
            ir = 0;
        } else if (i >= 15 && i < 30) {
            ir = 15;
        } else if (i >= 30 && i < 45) {
            ir = 30;
        } else if (i >= 45) {
            ir = 45;
        } else {
            ir = i;
        }
        calendar.set(Y, m, d, H, ir, 0);
        // Calendar.set with six arguments leaves milliseconds as they were, so they are cleared
        // here.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * True only when the span is strictly longer than 30 days, so an end before the start gives
     * false.
     */
    public static boolean isOverThirtyDays(long startTime, long endTime) {
        // Long literals are needed because the product, 2592000000, is larger than
        // Integer.MAX_VALUE.
        long thirtyDaysMs = 30L * 24L * 60L * 60L * 1000L;
        return (endTime - startTime) > (thirtyDaysMs);
    }

}
