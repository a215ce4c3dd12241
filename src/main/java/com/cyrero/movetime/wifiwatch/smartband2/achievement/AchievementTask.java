/*
 * Keeps the current user's achievement badges in a content-provider table and reports newly earned
 * ones to the band. Broadcasts registered in onCreate reach the receiver, which turns each action
 * into a message for AchievementHandler. The daily-goal action is first limited to once per local
 * calendar day, using the time saved in AchievementPreferences. Each check method reads the user's
 * row for its badge and either advances a counter or inserts the row; once the badge is earned it
 * writes status 1, shows a popup or notification and sends a two-byte command to the band. The
 * band's reply reaches AchievementResultListener, which either sets watch_dirty to 1 for that
 * badge or resends every earned, unconfirmed badge, the same pass run() makes. onCreate must run
 * before any broadcast or run(), since it sets resolver and goalRecord, and onDestroy unregisters
 * the receiver that onCreate registered.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NotificationUtil;

import java.util.Calendar;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class AchievementTask extends Task {

    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * constructs the task. Every check method then runs on that thread, one message at a time, so
     * the read-then-write on one badge row cannot interleave with another check from this handler.
     */
    private AchievementHandler handler = new AchievementHandler();

    /**
     * Assigned in onCreate; the daily-goal branch of the receiver reads and saves the per-user
     * record time through it.
     */
    private AchievementPreferences goalRecord = null;

    /**
     * Set from the context in onCreate; every badge query, insert and update in this class goes
     * through it.
     */
    private ContentResolver resolver;

    /**
     * Held around the read of the saved daily time and the save of the new one. Threads that take
     * it therefore see the check and the save as one step and cannot both count the same day.
     */
    private Object lock = new Object();

    /**
     * Only the daily-goal action does work here before it messages the handler. The other four
     * actions become either an empty message or, for workouts, a message that carries the parsed
     * duration.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter built in onCreate admits only the five actions tested below; an action
            // that matches none of them falls through and is ignored.
            if (action.equals(IntentActions.ACHIEVEMENT_DAILY_GOAL_ACTION)) {
                synchronized (lock) {
                    String userId = SyncPreferences.getInstance(AchievementTask.this.context)
                            .getUserId();
                    long recordTime = goalRecord.getTime(userId);
                    Logger.info(TAG, "recordTime = " + recordTime);
                    // -1 means no time has been saved yet for this user, so the first daily
                    // broadcast for a user is always counted.
                    if (-1L == recordTime) {
                        Logger.info(TAG, "recordTime == -1L");
                        long nowTime = System.currentTimeMillis();
                        goalRecord.saveTime(userId, nowTime);
                        handler.sendEmptyMessage(MSG_DAILY);
                    } else {
                        long todayTime = getTodayStartMillis();
                        Logger.info(TAG, "todayTime = " + todayTime);
                        // Example: a record saved yesterday at 22:00 is earlier than today's
                        // midnight, so the day counts and the record moves to now. A second
                        // broadcast later today finds a record at or after midnight and does
                        // nothing, so the day badges advance at most once per local calendar day.
                        if (todayTime > recordTime) {
                            Logger.info(TAG, "new daily goal");
                            long nowTime = System.currentTimeMillis();
                            goalRecord.saveTime(userId, nowTime);
                            handler.sendEmptyMessage(MSG_DAILY);
                        }
                    }
                }
            } else if (action.equals(IntentActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION)) {
                handler.sendEmptyMessage(MSG_SOCIAL_SHARE);
            } else if (action.equals(IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION)) {
                handler.sendEmptyMessage(MSG_WATCH_FACE);
            } else if (action.equals(IntentActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION)) {
                handler.sendEmptyMessage(MSG_MY_LOVE);
            } else if (action.equals(IntentActions.ACHIEVEMENT_WORKOUT_ACTION)) {
                // The duration arrives as a string extra. parseLong(null) also throws
                // NumberFormatException, so a missing extra and a non-numeric one both drop the
                // broadcast without sending any message.
                String workoutDuration = intent.getStringExtra("workout_duration");
                long duration;
                try {
                    duration = Long.parseLong(workoutDuration);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "invalid workout duration: " + workoutDuration);
                    return;
                }
                // A full Message is built only here because the duration travels in its data
                // Bundle; the other actions need nothing but the what code.
                Message msg = new Message();
                msg.what = MSG_WORKOUT;
                Bundle data = new Bundle();
                // This literal must equal KEY_WORKOUT_DURATION, the key the handler reads the
                // value back from.
                data.putLong("key_workout_duration", duration);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }

    };

    /**
     * Builds today's date in the default time zone with hour, minute, second and milliseconds set
     * to 0.
     * The result is only compared with saved record times.
     */
    private long getTodayStartMillis() {
        // The second Calendar takes only the date fields from the first. set(year, month, day, 0,
        // 0, 0) leaves the millisecond field at the current value, which is why MILLISECOND is
        // zeroed separately. Example: at 14:35:12.480 the result is 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(year, month, day, 0, 0, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart.getTimeInMillis();
    }

    class AchievementHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_DAILY runs all six day checks in turn, and each one reads and writes only its
            // own badge row; the other codes each map to one check method.
            switch (msg.what) {
                case MSG_DAILY:
                    Logger.debug(TAG, "MSG_DAILY start");
                    checkDay1Goal();
                    checkDay7Goal();
                    checkDay30Goal();
                    checkDay90Goal();
                    checkDay180Goal();
                    checkDay365Goal();
                    Logger.debug(TAG, "MSG_DAILY end");
                    break;
                case MSG_SOCIAL_SHARE:
                    checkSocialShareGoal();
                    break;
                case MSG_WATCH_FACE:
                    checkWatchFaceGoal();
                    break;
                case MSG_MY_LOVE:
                    checkFallInLoveGoal();
                    break;
                case MSG_WORKOUT:
                    Logger.debug(TAG, "WORKOUT_MSG");
                    // A missing key yields 0, which checkWorkoutGoal maps to level 0 and then
                    // ignores.
                    long workoutDuration = msg.getData().getLong(KEY_WORKOUT_DURATION, 0);
                    checkWorkoutGoal(workoutDuration);
                    break;
            }
        }

    }

    /**
     * Registered in onCreate for SEND_ACHIEVEMENT_TYPE, this listener handles the band's answer to
     * sendBadgeMessage. Byte 0 equal to 1 is treated as success and byte 1 as the badge code. The
     * buffer is read as at least two bytes long.
     */
    class AchievementResultListener implements BandProtocol.DataListener {

        @Override
        public boolean onReceive(long requestId, int resultCode, byte[] buf) {
            Logger.debug(TAG, "buf[0] = " + buf[0] + " buf[1] = " + buf[1]);
            if (1 == buf[0]) {
                Logger.debug(TAG, "send success");
                // buildBadgeMessage narrows the code to one byte, and that byte is read back
                // signed here, so the id comes back unchanged for codes 0 to 127.
                int badgeId = buf[1];
                // Setting watch_dirty to 1 is what stops resendUnsentMedals from sending this
                // medal again.
                markWatchDirty(badgeId);
                Logger.debug(TAG, "save success");
            } else {
                Logger.debug(TAG, "send failed");
                // The failure branch does not use byte 1; instead every earned, unconfirmed badge
                // is sent again, and each further failure reply starts another such pass.
                resendUnsentMedals();
            }
            return false;
        }

    }

    /**
     * Counts daily-goal days toward the one-day badge, and value is the stored count plus one.
     * When the row exists, a new value above 1 with status already 1 means the badge is held, so
     * the method returns without writing and the stored value stays at 1. Otherwise the row is
     * updated, and at value 1 or more it is marked earned, shown and sent to the band.
     */
    private void checkDay1Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_1, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal1 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 1 && status == 1) {
                Logger.debug(TAG, "Goal1 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal1 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (1 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_1.getCode());
            }
            // The row is written before the notification and the band message. That way the band's
            // reply finds it in markWatchDirty, and resendUnsentMedals sees status 1.
            AchievementUtil.updateBadge(resolver, Achievement.DAY_1,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (1 <= value) {
                showAchievementNotification(Achievement.DAY_1.getCode(), time);
                sendBadgeMessage(Achievement.DAY_1.getCode());
            }
        } else {
            // With no row yet, a single counted day already meets the one-day threshold. The row
            // is therefore inserted with value 1 and status 1, and the badge is shown and sent at
            // once, unlike the longer day badges, which insert with status 0.
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_1.getCode(), 1, time, 1));
            showAchievementNotification(Achievement.DAY_1.getCode(), time);
            sendBadgeMessage(Achievement.DAY_1.getCode());
            onBadgeUnlocked(time, Achievement.DAY_1.getCode());
        }
        cursor.close();
    }

    private void onBadgeUnlocked(long time, int badgeId) {
        // 成就解锁时暂无额外处理
    }

    /**
     * Uses the same counting as checkDay1Goal with a threshold of 7. Example: the first counted
     * day inserts value 1 with status 0, and six more days raise it to 7, which writes status 1
     * and shows and sends the badge. On the eighth day value 8 exceeds 7 with status 1, so the
     * method returns and the stored count stays 7. This class only raises value and never lowers
     * it.
     */
    private void checkDay7Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_7, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal7 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 7 && status == 1) {
                Logger.debug(TAG, "Goal7 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal7 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            // status 0 is put first and replaced when the threshold is met, because ContentValues
            // keeps the last value put for a key.
            values.put("status", 0);
            if (7 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_7.getCode());
            }
            AchievementUtil.updateBadge(resolver, Achievement.DAY_7,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (7 <= value) {
                showAchievementNotification(Achievement.DAY_7.getCode(), time);
                sendBadgeMessage(Achievement.DAY_7.getCode());
            }
        } else {
            // One day is below 7, so the new row starts unearned with status 0 and nothing is
            // shown or sent.
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_7.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Same scheme with a threshold of 30. A stored 29 becomes 30 and is marked, shown and sent,
     * while a stored 30 with status 1 becomes 31 and returns without a write.
     */
    private void checkDay30Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_30, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal30 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 30 && status == 1) {
                Logger.debug(TAG, "Goal30 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal30 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            values.put("status", 0);
            if (30 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_30.getCode());
            }
            AchievementUtil.updateBadge(resolver, Achievement.DAY_30,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (30 <= value) {
                showAchievementNotification(Achievement.DAY_30.getCode(), time);
                sendBadgeMessage(Achievement.DAY_30.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri, buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_30.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Same scheme with a threshold of 90. A stored 89 becomes 90 and earns the badge, and after
     * that each daily message returns early.
     */
    private void checkDay90Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_90, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal90 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 90 && status == 1) {
                Logger.debug(TAG, "Goal90 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal90 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            values.put("status", 0);
            if (90 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_90.getCode());
            }
            AchievementUtil.updateBadge(resolver, Achievement.DAY_90,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (90 <= value) {
                showAchievementNotification(Achievement.DAY_90.getCode(), time);
                sendBadgeMessage(Achievement.DAY_90.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri, buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_90.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Same scheme with a threshold of 180: the badge is earned on the hundred-and-eightieth
     * counted day, and later days leave the row untouched.
     */
    private void checkDay180Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_180, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal180 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 180 && status == 1) {
                Logger.debug(TAG, "Goal180 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal180 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            values.put("status", 0);
            if (180 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_180.getCode());
            }
            AchievementUtil.updateBadge(resolver, Achievement.DAY_180,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (180 <= value) {
                showAchievementNotification(Achievement.DAY_180.getCode(), time);
                sendBadgeMessage(Achievement.DAY_180.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_180.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Same scheme with a threshold of 365. A stored 364 becomes 365 and earns the badge, and a
     * stored 365 with status 1 stops the count there.
     */
    private void checkDay365Goal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.DAY_365, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Goal365 value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 365 && status == 1) {
                Logger.debug(TAG, "Goal365 medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Goal365 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            values.put("status", 0);
            if (365 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.DAY_365.getCode());
            }
            AchievementUtil.updateBadge(resolver, Achievement.DAY_365,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (365 <= value) {
                showAchievementNotification(Achievement.DAY_365.getCode(), time);
                sendBadgeMessage(Achievement.DAY_365.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                    Achievement.DAY_365.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Counts share broadcasts, not days: every ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION adds one,
     * with no per-day filter. The thirtieth share marks the badge earned and shows and sends it,
     * and after that value 31 with status 1 returns early. Unlike the day checks it never writes
     * status 0, so below 30 the stored status stays as inserted, which is 0.
     */
    private void checkSocialShareGoal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.OTHERS_SOCIAL_SHARE_30_TIMES, SyncPreferences
                        .getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Share Social value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 30 && status == 1) {
                Logger.debug(TAG, "Share Social medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Share Social DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (30 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.OTHERS_SOCIAL_SHARE_30_TIMES.getCode());
            }
            AchievementUtil.updateBadge(resolver,
                    Achievement.OTHERS_SOCIAL_SHARE_30_TIMES,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (30 <= value) {
                showAchievementNotification(Achievement.OTHERS_SOCIAL_SHARE_30_TIMES.getCode(), time);
                sendBadgeMessage(Achievement.OTHERS_SOCIAL_SHARE_30_TIMES.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                            .getInstance(context).getUserId(),
                            Achievement.OTHERS_SOCIAL_SHARE_30_TIMES.getCode(), 1, time,
                    0));
        }
        cursor.close();
    }

    /**
     * Counts the same way as checkSocialShareGoal, fed by ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION,
     * with a threshold of 40: a stored 39 becomes 40 and the badge is earned.
     */
    private void checkWatchFaceGoal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES, SyncPreferences
                        .getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor
                    .getColumnIndex("value")) + 1;
            int status = cursor.getInt(cursor
                    .getColumnIndex("status"));
            Logger.debug(TAG, "Watch Face value = " + value);
            // 越过状态时也不能再无限增加了
            if (value > 40 && status == 1) {
                Logger.debug(TAG, "Watch Face medal has got");
                cursor.close();
                return;
            }
            Logger.debug(TAG, "Watch Face DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", value);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (40 <= value) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode());
            }
            AchievementUtil.updateBadge(resolver,
                    Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES,
                    SyncPreferences.getInstance(context).getUserId(), values);
            if (40 <= value) {
                showAchievementNotification(Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode(), time);
                sendBadgeMessage(Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                                    .getInstance(context).getUserId(),
                                    Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode(), 1, time,
                            0));
        }
        cursor.close();
    }

    /**
     * A one-shot badge: any existing row counts as already earned, whatever its status. Only the
     * first broadcast inserts the row with status 1 and shows and sends the badge.
     */
    private void checkFallInLoveGoal() {
        Cursor cursor = AchievementUtil.queryBadgeValue(resolver,
                Achievement.OTHERS_FALL_IN_LOVE, SyncPreferences.getInstance(context)
                        .getUserId());
        if (cursor.moveToFirst()) {
            Logger.debug(TAG, "myLove medal has got");
            cursor.close();
            return;
        }
        long time = System.currentTimeMillis();
        resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                .getInstance(context).getUserId(), Achievement.OTHERS_FALL_IN_LOVE.getCode(), 1, time,
                1));
        showAchievementNotification(Achievement.OTHERS_FALL_IN_LOVE.getCode(), time);
        sendBadgeMessage(Achievement.OTHERS_FALL_IN_LOVE.getCode());
        onBadgeUnlocked(time, Achievement.OTHERS_FALL_IN_LOVE.getCode());
        cursor.close();
    }

    /**
     * Maps the duration to a level using the bounds 600, 2700 and 5400, which pair with
     * WORKOUT_10MIN, WORKOUT_45MIN and WORKOUT_90MIN. It then walks from that level's badge down
     * through the lower ones and inserts each badge not yet held as earned. Example: 3000 lies in
     * [2700, 5400), so level 2 checks the 45 badge and then the 10 badge; 599 or less gives level
     * 0 and nothing happens.
     */
    private void checkWorkoutGoal(long workoutDuration) {
        int levelMin = 0;
        if (workoutDuration >= 600L
                && workoutDuration < 2700L) {
            levelMin = 1;
        } else if (workoutDuration >= 2700L
                && workoutDuration < 5400L) {
            levelMin = 2;
        } else if (workoutDuration >= 5400L) {
            levelMin = 3;
        }

        Cursor cursorWorkout = null;
        // 高等级会继续向下检查较低等级的勋章
        switch (levelMin) {
            // With no break after cases 3 and 2, control falls through to the lower levels, but
            // the first badge found already held returns at once. Example: at level 3 with only
            // the 45 badge held, the 90 badge is inserted, then the method returns at the 45
            // check, so the 10 badge is never checked.
            case 3:
                cursorWorkout = AchievementUtil.queryBadgeValue(resolver, Achievement.WORKOUT_90MIN,
                                SyncPreferences.getInstance(context).getUserId());
                if (cursorWorkout.moveToFirst()) {
                    Logger.debug(TAG, "workout 90 mins medal has got");
                    cursorWorkout.close();
                    return;
                }
                Logger.debug(TAG, "workout 90 mins medal insert");
                long time90 = System.currentTimeMillis();
                resolver.insert(CloudContract.AchievementDataColumns.contentUri,
                        buildMedalValues(SyncPreferences.getInstance(context).getUserId(),
                                Achievement.WORKOUT_90MIN.getCode(), 1, time90, 1));
                showAchievementNotification(Achievement.WORKOUT_90MIN.getCode(),
                        time90);
                sendBadgeMessage(Achievement.WORKOUT_90MIN.getCode());
                onBadgeUnlocked(time90,
                        Achievement.WORKOUT_90MIN.getCode());
                // Closed here because the next case reuses cursorWorkout for a new query.
                cursorWorkout.close();
            case 2:
                cursorWorkout = AchievementUtil.queryBadgeValue(resolver,
                        Achievement.WORKOUT_45MIN, SyncPreferences
                                .getInstance(context).getUserId());
                if (cursorWorkout.moveToFirst()) {
                    Logger.debug(TAG, "workout 45 mins medal has got");
                    cursorWorkout.close();
                    return;
                }
                Logger.debug(TAG, "workout 45 mins medal insert");
                long time45 = System.currentTimeMillis();
                resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                                .getInstance(context).getUserId(),
                                Achievement.WORKOUT_45MIN.getCode(), 1, time45,
                        1));
                showAchievementNotification(Achievement.WORKOUT_45MIN.getCode(), time45);
                sendBadgeMessage(Achievement.WORKOUT_45MIN.getCode());
                onBadgeUnlocked(time45, Achievement.WORKOUT_45MIN.getCode());
                cursorWorkout.close();
            case 1:
                cursorWorkout = AchievementUtil.queryBadgeValue(resolver,
                        Achievement.WORKOUT_10MIN, SyncPreferences
                                .getInstance(context).getUserId());
                if (cursorWorkout.moveToFirst()) {
                    Logger.debug(TAG, "workout 10 mins medal has got");
                    cursorWorkout.close();
                    return;
                }
                Logger.debug(TAG, "workout 10 mins medal insert");
                long time10 = System.currentTimeMillis();
                resolver.insert(CloudContract.AchievementDataColumns.contentUri,buildMedalValues(SyncPreferences
                                .getInstance(context).getUserId(),
                                Achievement.WORKOUT_10MIN.getCode(), 1, time10,
                        1));
                showAchievementNotification(Achievement.WORKOUT_10MIN.getCode(), time10);
                sendBadgeMessage(Achievement.WORKOUT_10MIN.getCode());
                onBadgeUnlocked(time10, Achievement.WORKOUT_10MIN.getCode());
                break;
            default:
                break;
        }
        // Only the cursor from case 1 can still be open here, since the cases above close theirs
        // before falling through and level 0 leaves it null.
        if (cursorWorkout != null)
            cursorWorkout.close();
    }

    /**
     * New rows start with watch_dirty 0 (NOT_WATCH_SYNC). Every inserted medal with status 1 is
     * therefore picked up by resendUnsentMedals until the band confirms it.
     */
    private ContentValues buildMedalValues(String userId, int badgeId, int value,
            long time, int status) {
        // Every caller in this class passes 1 as value, and create_time and update_time both take
        // the same time.
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("badge_id", badgeId);
        values.put("create_time", time);
        values.put("update_time", time);
        values.put("value", value);
        values.put("status", status);
        values.put("dirty", 0);
        values.put("watch_dirty", NOT_WATCH_SYNC);
        return values;
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);

        Logger.debug(TAG, "AchievementTask onCreate");
        // sendBadgeMessage sends its command without a callback, so the handling of
        // SEND_ACHIEVEMENT_TYPE replies lives in this listener; a new one is registered on each
        // onCreate.
        BandProtocol.BandCommand.SEND_ACHIEVEMENT_TYPE.registerCallback(new AchievementResultListener());

        // handle broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
        filter.addAction(IntentActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION);
        filter.addAction(IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
        filter.addAction(IntentActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION);
        filter.addAction(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33 on. With it, broadcasts
        // from other apps are not delivered, so the five actions must come from this app. Older
        // versions ask the sender for the app's signature permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
        }

        // The check methods, resendUnsentMedals and markWatchDirty all use resolver, so none of
        // them can run before this assignment.
        resolver = context.getContentResolver();
        goalRecord = AchievementPreferences.getInstance(this.context);
    }

    @Override
    public void onConnected() {
        Logger.debug(TAG, "onConnect call changed");
        // Adds only a log line to the base behavior.
        super.onConnected();
    }

    @Override
    public void run() {
        // After update, medals the band has not confirmed are sent again.
        update();
        Logger.debug(TAG,"run --> queryNotSendMedla()");
        // Badges that were earned but never confirmed by a success reply still have status 1 and
        // watch_dirty 0, so this pass sends them again.
        resendUnsentMedals();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onDestroy relies on onCreate having registered it on this context.
        context.unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * The command goes out without waiting for a reply. markWatchDirty runs only when
     * AchievementResultListener later receives byte 0 equal to 1.
     */
    private void sendBadgeMessage(int badgeId) {
        byte[] content = buildBadgeMessage(badgeId);
        Logger.printBytes(TAG, content, content.length);
        CommandManager.getInstance().sendCommandNoCallback(
                BandProtocol.BandCommand.SEND_ACHIEVEMENT_TYPE, content);
    }

    /**
     * Example: badge code 35 gives {HAS_DATA, 35}, that is {1, 35}.
     */
    private byte[] buildBadgeMessage(int badgeId) {
        byte[] message = new byte[2];
        message[0] = HAS_DATA;
        message[1] = (byte) badgeId;
        return message;
    }

    /**
     * Scans every badge row of the current user and sends each one that is earned (status 1) but
     * not yet confirmed (watch_dirty NOT_WATCH_SYNC), skipping OTHERS_POST_COMMENTS_50_TIMES. A
     * badge drops out of this pass only after markWatchDirty has set its watch_dirty to 1.
     */
    private void resendUnsentMedals() {
        Logger.debug(TAG, "queryNotSendMedla start");
        Cursor cursor = AchievementUtil.queryByUser(resolver, SyncPreferences
                .getInstance(context).getUserId());
        // An empty result only logs, and the cursor is still closed after this branch.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // watch_dirty
                int watch_dirty = cursor.getInt(cursor
                        .getColumnIndex("watch_dirty"));
                // status
                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));
                // badge_id
                int badgeId = cursor.getInt(cursor
                        .getColumnIndex("badge_id"));
                if (NOT_WATCH_SYNC == watch_dirty
                        && 1 == status
                        && badgeId != Achievement.OTHERS_POST_COMMENTS_50_TIMES
                                .getCode()) {
                    Logger.debug(TAG, "queryNotSendMedla [NOT_WATCH_SYNC]");
                    sendBadgeMessage(badgeId);
                }
                cursor.moveToNext();
            }
        } else {
            Logger.debug(TAG, "no medal item");
        }
        cursor.close();
    }

    /**
     * Sets watch_dirty to 1 on the current user's row for this badge, which removes it from
     * resendUnsentMedals. The row is queried first, so a reply for a badge with no row only logs
     * and writes nothing.
     */
    public void markWatchDirty(int badgeId) {
        Cursor cursor = AchievementUtil.queryByBadgeAndUser(resolver, badgeId,
                SyncPreferences.getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            Logger.debug(TAG, badgeId + " watch dirty update to 1");
            ContentValues values = new ContentValues();
            values.put("watch_dirty", 1);
            AchievementUtil.updateByBadgeAndUser(resolver, badgeId,
                    SyncPreferences.getInstance(context).getUserId(), values);
        } else {
            Logger.debug(TAG, "upadte watch dirty error");
        }
        cursor.close();
    }

    /**
     * 显示成就。应用在前台时直接启动 AchievementPopupActivity 弹出成就对话框，
     * 否则发送状态栏通知，点击后打开 AchievementActivity。
     */
    private void showAchievementNotification(int badgeId, long time) {
        // Badge codes are offset by 30 from their place in Achievement.values(): code 30 is
        // position 0 and code 35 is position 5. The popup receives this position and the
        // notification indexes the enum with it, so a code below 30 gives a negative index and
        // ArrayIndexOutOfBoundsException.
        int badgePosition = badgeId - 30;
        Logger.verbose(TAG, " jqd AppManager.getAppManager().currentActivity() = " +
                ActivityTracker.getInstance().getTopActivity());
        Logger.verbose(TAG, " jqd AppManager.getAppManager().isActivityForeground() = " +
                ActivityTracker.getInstance().isMainProcess());
        if (ActivityTracker.getInstance().isMainProcess()) {
            Logger.info(TAG, " application is Foreground ");
            Intent intent = new Intent(context, AchievementPopupActivity.class);
            intent.putExtra("badges_position", badgePosition);
            intent.putExtra("badges_get_time", time);
            // The context is not necessarily an Activity, and starting an activity from a
            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Logger.info(TAG, " application is backgroud ");
            NotificationManager manager = NotificationUtil
                    .getNotificationManager(context);
            Intent intent = new Intent(context, AchievementActivity.class);
            // FLAG_IMMUTABLE is defined only from API 23 (M), so it is added only there; Android
            // 12 and later require every PendingIntent to state its mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? PendingIntent.FLAG_IMMUTABLE : 0));
            // The notification id is always R.string.app_name with no tag, so each new badge
            // notification replaces the previous one instead of stacking. The title and small icon
            // come from the enum constant at badgePosition.
            manager.notify(
                    R.string.app_name,
                    NotificationUtil
                            .createNotificationBuilder(context)
                            .setAutoCancel(true)
                            .setSmallIcon(
                                    Achievement.values()[badgePosition]
                                            .getSmallImageRes())
                            .setContentTitle(
                                    context.getResources().getString(
                                            Achievement.values()[badgePosition]
                                                    .getNameRes()))
                            .setWhen(time)
                            .setDefaults(
                                    Notification.DEFAULT_SOUND
                                            | Notification.DEFAULT_VIBRATE)
                            .setContentIntent(pendingIntent).build());
        }
    }

    private static final String TAG = "AchievementTask";

    /**
     * First byte of every badge command; the second byte is the badge code.
     */
    private static final byte HAS_DATA = 1;

    /**
     * Message codes for AchievementHandler; they must stay distinct because handleMessage switches
     * on them.
     */
    private static final int MSG_DAILY = 0;
    private static final int MSG_SOCIAL_SHARE = 1;
    private static final int MSG_WATCH_FACE = 2;
    private static final int MSG_MY_LOVE = 3;
    private static final int MSG_WORKOUT = 4;

    /**
     * Must match the literal key under which the receiver stores the parsed duration.
     */
    private static final String KEY_WORKOUT_DURATION = "key_workout_duration";

    // not watch sync
    private static final int NOT_WATCH_SYNC = 0;
}
