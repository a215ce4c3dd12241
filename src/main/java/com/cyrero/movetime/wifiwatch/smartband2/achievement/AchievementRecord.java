/*
 * Loads every achievement row stored for the signed-in user and turns each into a plain
 * AchievementRecord holding its badge id, create and update times, status and value.
 * loadAchievements asks AchievementUtil for a cursor filtered by the user id kept in
 * SyncPreferences, walks it row by row, and closes it before returning.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AchievementRecord {
    public int badgeId;
    public long createTime;
    public long updateTime;
    public int status;
    public int value;

    /** Reads all achievement rows stored for the current user */
    public static List<AchievementRecord> loadAchievements(ContentResolver resolver, Context context) {
        List<AchievementRecord> records = new ArrayList<>();
        Cursor cursor = AchievementUtil.queryByUser(resolver, SyncPreferences.getInstance(context).getUserId());
        // moveToFirst is false for an empty result; the method then logs a warning and returns an
        // empty list instead of null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                AchievementRecord record = new AchievementRecord();
                record.badgeId = cursor.getInt(
                        cursor.getColumnIndex("badge_id"));
                record.createTime = cursor.getLong(
                        cursor.getColumnIndex("create_time"));
                record.updateTime = cursor.getLong(
                        cursor.getColumnIndex("update_time"));
                record.status = cursor.getInt(
                        cursor.getColumnIndex("status"));
                record.value = cursor.getInt(
                        cursor.getColumnIndex("value"));
                records.add(record);
                cursor.moveToNext();
            }
        } else {
            Logger.w("Achievement", "no medal item");
        }
        // The cursor is closed on both the empty and the populated path.
        cursor.close();
        return records;
    }
}
