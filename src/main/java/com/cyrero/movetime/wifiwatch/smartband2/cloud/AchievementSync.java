/*
 * Pulls the selected device's badges from the cloud and turns them into local AchievementRecord
 * objects. It hands those records, with the locally stored ones, to
 * AchievementUtil.syncAchievements for merging. It also pushes pending local records back up, with
 * one save request per record. uploadAchievements does all its work asynchronously in the
 * subscriber's onNext. uploadPendingAchievements counts completed saves in a static counter and,
 * once every record has completed, posts message 63744 to the caller's Handler with the list size
 * in arg2 and an "achievement" timestamp. Both methods do nothing when no device is selected.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import static com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement.*;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementRecord;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementUtil;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.BadgeModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.uiEntity.Badge;

import java.util.ArrayList;
import java.util.List;

public class AchievementSync {
    /**
     * Number of saves completed in the current uploadPendingAchievements call. It is reset to 0
     * when that method starts and compared with the list size to decide when to notify the
     * handler. Because it is static, all saves still in flight share it.
     */
    private static int successCount = 0;

    /**
     * Fetches badges for the selected device id and merges them into local storage. It returns at
     * once, without a request, when no device is selected.
     */
    public static void uploadAchievements(final ContentResolver contentResolver, final Context context) {
        BadgeModel badgeModel = BadgeModel.getInstance();
        String userId = DeviceModel.getInstance().getSelectedDeviceId();
        if (userId == null) {
            return;
        }
        badgeModel.fetchBadges(userId, new DefaultSubscriber<List<Badge>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Badge> badges) {
                // Holds the badges that pass the skip filter below; the second loop rewrites their
                // value and status before merging.
                List<AchievementRecord> toInsertOrUpdate = new ArrayList<>();
                // Highest tracker value among the six day badges. Every day badge is later given
                // this value, so DAY_7 reporting 3 and DAY_30 reporting 12 both become 12.
                int maxDayCount = 0;
                for (Badge badge : badges) {
                    AchievementRecord data = new AchievementRecord();
                    data.badgeId = badge.getBadgeId();
                    data.createTime = badge.getCreatedTimestamp();
                    data.updateTime = badge.getUpdatedTimestamp();
                    data.status = badge.getBadgeStatus();
                    data.value = badge.getTrackerValue();

                    if (data.badgeId == DAY_1.getCode() || data.badgeId == DAY_7.getCode()
                            || data.badgeId == DAY_30.getCode() || data.badgeId == DAY_90.getCode()
                            || data.badgeId == DAY_180.getCode() || data.badgeId == DAY_365.getCode()) {
                        if (data.value >= maxDayCount) {
                            maxDayCount = data.value;
                        }
                    }

                    // Badges 37, 38, 39 and 31 are kept only when their status is non-zero; with
                    // status 0 they are left out of the merge.
                    if ((data.badgeId == 37
                            || data.badgeId == 38
                            || data.badgeId == 39
                            || data.badgeId == 31)
                            && data.status == 0) {
                        // unfinished badges with these ids are skipped
                    } else {
                        toInsertOrUpdate.add(data);
                    }
                }
                // This pass has to run after the first loop, because maxDayCount is only final
                // once every badge has been seen.
                for (AchievementRecord data : toInsertOrUpdate) {
                    if (data.badgeId == DAY_1.getCode() || data.badgeId == DAY_7.getCode()
                            || data.badgeId == DAY_30.getCode() || data.badgeId == DAY_90.getCode()
                            || data.badgeId == DAY_180.getCode() || data.badgeId == DAY_365.getCode()) {
                        data.value = maxDayCount;
                    }
                    // Status is recomputed by comparing each badge's value with its threshold. For
                    // example, with maxDayCount 45, DAY_1, DAY_7 and DAY_30 get status 1, while
                    // DAY_90, DAY_180 and DAY_365 get 0. The three workout badges keep the status
                    // the cloud sent. Every other badge that misses its threshold, or has no
                    // threshold listed here, is set to 0.
                    if (data.badgeId == DAY_1.getCode() && data.value >= 1
                            || data.badgeId == DAY_7.getCode() && data.value >= 7
                            || data.badgeId == DAY_30.getCode() && data.value >= 30
                            || data.badgeId == DAY_90.getCode() && data.value >= 90
                            || data.badgeId == DAY_180.getCode() && data.value >= 180
                            || data.badgeId == DAY_365.getCode() && data.value >= 365
                            || data.badgeId == OTHERS_SOCIAL_SHARE_30_TIMES.getCode() && data.value >= 30
                            || data.badgeId == OTHERS_POST_COMMENTS_50_TIMES.getCode() && data.value >= 50
                            || data.badgeId == OTHERS_FALL_IN_LOVE.getCode() && data.value >= 1
                            || data.badgeId == OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode() && data.value >= 40) {
                        data.status = 1;
                    } else if (data.badgeId == Achievement.WORKOUT_10MIN.getCode()
                            || data.badgeId == WORKOUT_45MIN.getCode() || data.badgeId == WORKOUT_90MIN.getCode()) {
                        // workout badges keep their status
                    } else {
                        data.status = 0;
                    }
                }
                // Records read through the content resolver are passed alongside the cloud list;
                // syncAchievements decides what to write locally and what to upload.
                List<AchievementRecord> toUpload = AchievementRecord.loadAchievements(contentResolver, context);
                AchievementUtil.syncAchievements(context, contentResolver, toUpload, toInsertOrUpdate);
            }
        });
    }

    /**
     * Saves each record as a Badge under the selected device id. The requests are issued one per
     * record in a loop, without waiting for replies. successCount is reset before the null, empty
     * and no-device checks, so even an early return leaves it at 0.
     */
    public static void uploadPendingAchievements(final Handler handler, final List<AchievementRecord> recordList,
                                              final ContentResolver resolver, final Context context) {
        successCount = 0;
        if (recordList == null || recordList.isEmpty()) {
            Logger.info("CloudAchievementRequest", "nothing need upload");
            return;
        }

        String userId = DeviceModel.getInstance().getSelectedDeviceId(); // 用户id
        if (userId == null) {
            return;
        }

        for (AchievementRecord badgeRecord : recordList) {
            Logger.info("CloudAchievementRequest", "needUpload.badge_id = " + badgeRecord.badgeId);
        }

        for (final AchievementRecord record : recordList) {
            Badge badge = new Badge();
            badge.setBadgeId(record.badgeId);
            badge.setCreatedTimestamp(record.createTime);
            badge.setUpdatedTimestamp(record.updateTime);
            badge.setBadgeStatus(record.status);
            badge.setTrackerValue(record.value);
            // A save that ends in onError is not counted. The handler message therefore goes out
            // only when every save in the list has completed.
            BadgeModel.getInstance().saveBadge(badge, userId, new DefaultSubscriber<NetStatus>() {
                @Override
                public void onCompleted() {
                    Log.i("CloudAchievementRequest", "updateBadgeList success!");
                    Logger.info("CloudAchievementRequest", "insert UserAchievementInfo return success");
                    // The record is marked through AchievementUtil.markDirty only after the server
                    // confirms the save.
                    AchievementUtil.markDirty(record, resolver, context);
                    successCount++;
                    Logger.info("CloudAchievementRequest", "insert UserAchievementInfo syncSuccessTimes = " + successCount);
                    if (handler != null) {
                        // The equality check fires exactly once, on the last completion; with 3
                        // records the message follows the third onCompleted.
                        if (recordList.size() == successCount) {
                            Logger.debug("CloudAchievementRequest", "UserAchievementInfo send msg");
                            // 63744: items uploaded, update the timestamps
                            Message msgTimeStamp = handler
                                    .obtainMessage(
                                            63744,
                                            0, recordList.size());
                            // CloudService reads the "achievement" key in its 63744 case and adds
                            // arg2 (the record count) to its sent-item total.
                            Bundle bundle = new Bundle();
                            bundle.putLong("achievement", System.currentTimeMillis());
                            msgTimeStamp.setData(bundle);
                            handler.sendMessage(msgTimeStamp);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.i("CloudAchievementRequest", "updateBadgeList fail!");
                    Logger.info("CloudAchievementRequest", "insert UserAchievementInfo return error , error = " + e.toString());
                }

                @Override
                public void onNext(NetStatus netStatus) {
                    Log.i("CloudAchievementRequest", "updateBadgeList onNext!");
                }
            });
        }
    }

}
