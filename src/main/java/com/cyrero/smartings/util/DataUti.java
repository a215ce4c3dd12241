/*
 * Static helpers that turn possibly null or empty strings into primitives with zero or false
 * defaults, and format or parse millisecond timestamps with the system locale from LanguageUtil.
 * They also write bitmaps as PNG files under external storage. The two path helpers pick a file
 * and create its directory, and the three store methods call one of them, then compress the bitmap
 * into that file, returning null on any failure. Each date method builds its own SimpleDateFormat
 * per call, so no formatter is shared between threads.
 */
package com.cyrero.smartings.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUti {
    public static String DATE_FORMATE = "yyyy-MM-dd";

    /**
     * Null or empty gives 0; any other text must be a valid integer or Integer.parseInt throws
     * NumberFormatException, so "12" gives 12 but " 12" throws.
     */
    public static int parseInt(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return Integer.parseInt(text);
    }

    /**
     * Null or empty gives false; otherwise only "true" in any letter case gives true, and all
     * other text gives false without throwing.
     */
    public static boolean parseBoolean(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        return Boolean.parseBoolean(text);
    }

    public static long parseLong(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return Long.parseLong(text);
    }

    /**
     * Float.parseFloat trims surrounding whitespace, unlike the integer parsers, so " 1.5" gives
     * 1.5; unparsable text still throws NumberFormatException.
     */
    public static float parseFloat(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return Float.parseFloat(text);
    }

    public static double parseDouble(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return Double.parseDouble(text);
    }

    /**
     * The epoch string is parsed in the default time zone, so the result is the negated zone
     * offset rather than 0: in a zone at UTC+8 it is -28800000. Returns 0 if parsing throws.
     */
    public static long getBaseTimeMillSecs() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt = sdf.parse("1970-01-01 00:00:00");

            return dt.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String convertUnitTimeToDateWithTime(long time) {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LanguageUtil.getSystemLocal());
        return ft.format(new Date(time));
    }
    public static String convertUnitTimeToDateWithTimeToMin(long time) {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm", LanguageUtil.getSystemLocal());
        return ft.format(new Date(time));
    }

    /**
     * 将Unix时间戳转换成年月日 + 当前所在时区简称
     */
    public static String convertUnitTimeToDateWithTimezone(long time) {
        // The z field appends the default zone's short name, rendered in the system locale.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", LanguageUtil.getSystemLocal());
        return ft.format(new Date(time));
    }


    public static String convertUnitTimeToDate(long time) {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd", LanguageUtil.getSystemLocal());
        return ft.format(new Date(time));
    }

    /**
     * Expects a yyyy-MM-dd string; appending midnight and parsing in the default zone gives that
     * day's start in epoch milliseconds. Null input becomes the text "null 00:00:00", fails to
     * parse and, like any parse failure, is logged and returns 0.
     */
    public static long getTodayBeginTime(String time) {
        String foramtTime = time + " 00:00:00";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LanguageUtil.getSystemLocal());
            Date date = formatter.parse(foramtTime);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The fixed directory is created on demand, and null is returned if mkdirs fails; id must not
     * be null.
     */
    public static File getDevicePortraitFile(String id) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/com.cyrero.movetime/" + "Files");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Every character that is not a letter, digit or underscore is stripped, so an id like
        // AB:12-cd becomes AB12cd.png and the same id always maps to the same file.
        id = id.replaceAll("[^\\w]", "");
        String mImageName = id + "." + "png";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

    /**
     * The directory is named after the calling package and created on demand, or null is returned
     * if it cannot be.
     */
    public static File getOutputMediaFile(Context context) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + context.getPackageName()
                + "/Files");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The name has minute resolution, so two calls within the same minute return the same path
        // and a later store overwrites the earlier image.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm", LanguageUtil.getSystemLocal())
                .format(new Date());
        String mImageName = "MI_" + timeStamp + "." + "png";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

    // 保存Bitmap到SD卡
    public static String storeImage(Bitmap image, Context context) {
        File pictureFile = getOutputMediaFile(context);
        if (pictureFile == null) {
            Log.d("Store FileM",
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            // Try-with-resources closes the stream before any catch block runs.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                Log.v("Store FileM", pictureFile.getAbsolutePath());
                // Quality 100 is ignored for lossless PNG; a false result yields null, although
                // the opened file is left on disk.
                boolean status = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return status ? pictureFile.getAbsolutePath() : null;
            }
        } catch (FileNotFoundException e) {
            Log.d("Store FileM", "FileM not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("Store FileM", "Error accessing file: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.d("Store FileM", "Unknown Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same steps as storeImage, but returns the File itself instead of its absolute path.
     */
    public static File storeImageReturnFile(Bitmap image, Context context) {
        File pictureFile = getOutputMediaFile(context);
        if (pictureFile == null) {
            Log.d("Store FileM",
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                Log.v("Store FileM", pictureFile.getAbsolutePath());
                boolean status = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return status ? pictureFile : null;
            }
        } catch (FileNotFoundException e) {
            Log.d("Store FileM", "FileM not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("Store FileM", "Error accessing file: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.d("Store FileM", "Unknown Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * @comment:saving the device portrait image
     */
    public static String storeDevicePortrait(Bitmap image, Context context,
                                             String deviceid) {
        // Writes to the per-device path, so storing again for the same id replaces the previous
        // portrait.
        File pictureFile = getDevicePortraitFile(deviceid);
        if (pictureFile == null) {
            Log.d("Store FileM",
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                Log.v("Store FileM", pictureFile.getAbsolutePath());
                boolean status = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return status ? pictureFile.getAbsolutePath() : null;
            }
        } catch (FileNotFoundException e) {
            Log.d("Store FileM", "FileM not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("Store FileM", "Error accessing file: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.d("Store FileM", "Unknown Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null becomes the empty string; any other value, including an empty one, is returned
     * unchanged.
     */
    public static String parseString(String text) {
        if (text == null) {
            return "";
        }
        return text;
    }


}
