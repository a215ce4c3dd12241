/*
 * Collects locally changed fitness data that still has to reach the cloud, keeps it in
 * per-instance lists and uploads it in batches. getTotalSyncDataItems must run first. Under a
 * class-wide lock it loads dashboard, timeline, health, achievement, workout and health-summary
 * records, holds back one sleep period and today's run/walk entries, and returns the item count.
 * isHaveDataToSyncToCloud reports whether anything is left. Each syncDataToCloud call sends at
 * most one batch per category and removes it from the lists, so callers repeat it until the lists
 * are empty.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.text.format.DateUtils;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementRecord;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementUtil;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CloudSyncDataUtil {
	/**
	 * One lock is shared by every instance. getTotalSyncDataItems holds it while loading, and
	 * lock, tryLock and unlock expose it so other code can avoid overlapping that step. It is
	 * reentrant, so each lock or successful tryLock needs a matching unlock on the same thread.
	 */
	private static Lock sLock = new ReentrantLock();
	public static void lock() {
		sLock.lock();
	}

	public static boolean tryLock() {
		return sLock.tryLock();
	}

	public static void unlock() {
		sLock.unlock();
	}
	/**
	 * Main queues, filled by getTotalSyncDataItems and drained by syncDataToCloud at most 50 items
	 * per call. They stay null until the first load.
	 */
	private List<CloudDashboardData> dashboardItems = null;
	private List<CloudTimelineData> timelineItems = null;
	private List<CloudUserHealthInfo> healthItems = null;
	private List<com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementRecord> achievementItems = null;
    private List<CloudWorkoutData> workoutItems = null;
    private List<CloudUserHealthSummaryInfo> healthSummaryItems = null;


    /**
     * Only dashboard, timeline and health data have pending queues. getTotalSyncDataItems resets
     * them to empty lists, and syncDataToCloud sends a non-empty pending list whole, ahead of the
     * matching main list.
     */
    private List<CloudDashboardData> pendingDashboardItems = null;
    private List<CloudTimelineData> pendingTimelineItems = null;
    private List<CloudUserHealthInfo> pendingHealthItems = null;

	/**
	 * Returns 0 and leaves all state alone when context is null. Otherwise it replaces all nine
	 * lists under the lock, discarding results from any earlier call, and returns the sum of their
	 * sizes. When removeData is true and no cloud sync is running, it also drops dashboard entries
	 * whose start time equals that of the first row selectAllDashboardData returns.
	 */
	public int getTotalSyncDataItems(Context context, boolean removeData) {
		Logger.debug("CloudSyncDataUtil", "getTotalSyncDataItems");
		int totalSyncDataItems = 0;
        
		if (context == null) {
			Logger.debug("CloudSyncDataUtil", "getTotalSyncDataItems return 0");
			return totalSyncDataItems;
		}

        lock();

        try {
            pendingDashboardItems = new ArrayList<CloudDashboardData>();
            pendingTimelineItems = new ArrayList<CloudTimelineData>();
            pendingHealthItems = new ArrayList<CloudUserHealthInfo>();
            
            dashboardItems = DashboardDataOperations.selectDirtyDashboardData(context.getContentResolver());
            // Dashboard times are converted to milliseconds here, before the comparisons below
            // that use millisecond bounds.
            dashboardItems = this.normalizeDashboardTimestamps(dashboardItems);
            timelineItems = TimelineDataOperation.queryDirtyTimelineData(context.getContentResolver());
            healthItems = CloudHealthDao.selectDirtyHealthInfo(context.getContentResolver());
            achievementItems = AchievementUtil.loadRecords(context.getContentResolver(), context);
        	workoutItems = WorkoutDataOperations.queryDirtyWorkoutData(context.getContentResolver(), true);
        	healthSummaryItems = CloudHealthDao.selectDirtySummaryInfos(context.getContentResolver());

            CloudTimelineData item = null;
            // Only the first SLEEP entry in query order places the held-back sleep window.
            for (CloudTimelineData tl : timelineItems) {
            	if ("SLEEP".equals(tl.getState())) {
                    item = tl;
                    break;
            	}
            }
            
            long minSleepTime = 0;
            long maxSleepTime = 0;
            
            long korDayAfterSleep;

            // computeSyncStartTime gives the window start, and the window ends at the noon after
            // the sleep began. For example, a start at 02:00 on day D ends at D 12:00, and a start
            // at 23:00 on D ends at D+1 12:00. With no SLEEP entry both bounds stay 0, so the
            // sleep filters below only match start times from -900000 to 0 ms.
            if (item != null) {
                minSleepTime = this.computeSyncStartTime(context, item.getStartTime());
            	korDayAfterSleep = item.getStartTime();
            	long dayAfterSleepZero = DateTimeUtil.getDayStartMillis(korDayAfterSleep);
            	korDayAfterSleep = dayAfterSleepZero + 12*60*60*1000;
            	if ( item.getStartTime() >= korDayAfterSleep)
            		korDayAfterSleep = dayAfterSleepZero + 24*60*60*1000 + 12*60*60*1000;
            	maxSleepTime = korDayAfterSleep;
            }
            
            List<CloudTimelineData> toBeRemove = new ArrayList<CloudTimelineData>();
            // SLEEP timeline entries that start inside the window are taken out of the upload
            // lists.
            for (CloudTimelineData tl : timelineItems) {
                if ((tl.getStartTime() >= minSleepTime) && (tl.getStartTime() <= maxSleepTime) && (tl.getState().equals("SLEEP"))) {
                    toBeRemove.add(tl);
                }
            }
            pendingTimelineItems.removeAll(toBeRemove);
            timelineItems.removeAll(toBeRemove);
            
            // Sleep-state dashboard entries are matched from 15 minutes before the window start,
            // so a window starting at 13:00 takes entries from 12:45.
            long dashBoardStartTime = minSleepTime - 15*60*1000;
            List<CloudDashboardData> dashboardToBeRemove = new ArrayList<CloudDashboardData>();
            
            for (CloudDashboardData sp : pendingDashboardItems) {
            	if ((sp.getStartTime() >= dashBoardStartTime) && sp.getStartTime() <= maxSleepTime && (sp.getActionType().equals(SleepState.AWAKE.name()) || sp.getActionType().equals(SleepState.DEEP.name()) || sp.getActionType().equals(SleepState.LIGHT.name()))) {
            		dashboardToBeRemove.add(sp);
            	}
            	
            	// RUN and WALK entries that start today are held back too, independent of the
            	// sleep window.
            	if ((sp.getActionType().equals(ActivityType.RUN.name()) || sp.getActionType().equals(ActivityType.WALK.name()))
            			&& (sp.getStartTime() >= DateTimeUtil.getTodayStartMillis())) {
            		dashboardToBeRemove.add(sp);
            	}
            }
            pendingDashboardItems.removeAll(dashboardToBeRemove);
            dashboardToBeRemove.clear();

            for (CloudDashboardData sp : dashboardItems) {
            	if ((sp.getStartTime() >= dashBoardStartTime) && sp.getStartTime() <= maxSleepTime && (sp.getActionType().equals(SleepState.AWAKE.name()) || sp.getActionType().equals(SleepState.DEEP.name()) || sp.getActionType().equals(SleepState.LIGHT.name()))) {
                    dashboardToBeRemove.add(sp);
            	}
            	
            	if ((sp.getActionType().equals(ActivityType.RUN.name()) || sp.getActionType().equals(ActivityType.WALK.name()))
            			&& (sp.getStartTime() >= DateTimeUtil.getTodayStartMillis())) {
            		dashboardToBeRemove.add(sp);
            	}
            }
            dashboardItems.removeAll(dashboardToBeRemove);
            dashboardToBeRemove.clear();
            // Removing the pending entries from the main lists stops an item from being counted
            // and sent twice.
            dashboardItems.removeAll(pendingDashboardItems);
            timelineItems.removeAll(pendingTimelineItems);
            healthItems.removeAll(pendingHealthItems);
            
            Logger.debug("CloudSyncDataUtil", "achievementinfos size = " + achievementItems.size());
            Logger.debug("CloudSyncDataUtil", "workoutInfos size = " + workoutItems.size());
            Logger.debug("CloudSyncDataUtil", "healthSummaryInfos size = " + healthSummaryItems.size());
            Logger.debug("CloudSyncDataUtil", "timelineInfos size = " + timelineItems.size());
            Logger.debug("CloudSyncDataUtil", "healthInfos size = " + healthItems.size());
            Logger.debug("CloudSyncDataUtil", "before dashboardInfos size = " + dashboardItems.size());
            
            if (removeData) {
                List<CloudDashboardData> lastDashboardItem = DashboardDataOperations.selectAllDashboardData(context.getContentResolver());
                if ((lastDashboardItem != null) && (lastDashboardItem.size() > 0)) {
                    long timeStamp = lastDashboardItem.get(0).getStartTime();
                    Logger.debug("CloudSyncDataUtil", "lastDashboardItem size = " + lastDashboardItem.size() + " ," +
                            timeStamp);
                    if (!CloudSyncDataSettingActivity.isSyncRunning()) {
                    	removeDashboardDataByTime(pendingDashboardItems, timeStamp);
                    	removeDashboardDataByTime(dashboardItems, timeStamp);
                    }
                }
            }
            // Each dashboard entry left after filtering goes back to updateDashboardData, with its
            // timestamps already in milliseconds.
            for (CloudDashboardData dashboardItem : dashboardItems) {
                DashboardDataOperations.updateDashboardData(context.getContentResolver(), dashboardItem);
            }
            
            Logger.debug("CloudSyncDataUtil", "dashboardInfos size = " + dashboardItems.size());
            // A null list counts as 0. isHaveDataToSyncToCloud recomputes the same sum.
            totalSyncDataItems += (pendingHealthItems != null ? pendingHealthItems.size() : 0);
            totalSyncDataItems += (pendingDashboardItems != null ? pendingDashboardItems.size() : 0);
            totalSyncDataItems += (pendingTimelineItems != null ? pendingTimelineItems.size() : 0);
            
            totalSyncDataItems += (healthItems != null ? healthItems.size() : 0);
            totalSyncDataItems += (dashboardItems != null ? dashboardItems.size() : 0);
            totalSyncDataItems += (timelineItems != null ? timelineItems.size() : 0);
            totalSyncDataItems += (achievementItems != null ? achievementItems.size() : 0);
            totalSyncDataItems += (workoutItems != null ? workoutItems.size() : 0);
            totalSyncDataItems += (healthSummaryItems != null ? healthSummaryItems.size() : 0);
            Logger.debug("CloudSyncDataUtil", "getTotalSyncDataItems return " + totalSyncDataItems);   
            return totalSyncDataItems;
        }
        finally
        {
            // Releasing the lock in finally frees it on every exit, including exceptions thrown by
            // the queries.
            unlock();
        }
	}

	/**
	 * Treats any start or end time whose decimal string has fewer than 13 characters as seconds
	 * and multiplies it by 1000. For example, 1700000000 becomes 1700000000000, while longer
	 * values stay unchanged. The passed objects are changed in place and returned in a new list in
	 * the same order.
	 */
	private List<CloudDashboardData> normalizeDashboardTimestamps(List<CloudDashboardData> dashboards) {
		List<CloudDashboardData> normalized = new ArrayList<CloudDashboardData>();
		for (CloudDashboardData dashboard : dashboards) {
			if (String.valueOf(dashboard.getStartTime()).length() < 13)
			{
				dashboard.setStartTime(dashboard.getStartTime() * 1000);
			}
			if (String.valueOf(dashboard.getEndTime()).length() < 13)
			{
				dashboard.setEndTime(dashboard.getEndTime() * 1000);
			}
			normalized.add(dashboard);
		}
		
		return normalized;
	}

    /**
     * Finds where the held-back sleep window begins for a sleep entry starting at eventTime. An
     * event before noon starts the window at noon of the previous day, and an event at or after
     * noon starts it at noon of the same day. If a stored sleep record from the 24 hours before
     * that noon runs across it, the window instead starts 1 ms after that record ends. For
     * example, an event at 03:00 on D starts at D-1 12:00, but a record from 10:00 to 13:00 on D-1
     * moves the start to 13:00 plus 1 ms. When several records cross that noon, the last one in
     * query order wins.
     */
    private long computeSyncStartTime(Context context, long eventTime) {

        long dayTimeZero = DateTimeUtil.getDayStartMillis(eventTime);
        long minSleepTime = dayTimeZero;
        // 43200000 ms is 12 hours, so noonTime is 12:00 of the event's day as DateTimeUtil counts
        // days.
        long noonTime = dayTimeZero + (long)43200000;
        if (eventTime < noonTime) { 
            //  Sleep end time is after midnight, need to check start date
            minSleepTime = dayTimeZero - (long)43200000;
        	List<CloudTimelineData> sleepInfo = TimelineDataOperation.querySleepByTime(context.getContentResolver(), 
        			minSleepTime - DateUtils.DAY_IN_MILLIS, 
        			minSleepTime);
        	for (CloudTimelineData sleep : sleepInfo) {
        		if ((sleep.getStartTime() < dayTimeZero - (long)43200000) && (sleep.getTimeEnd() > dayTimeZero - (long)43200000)) {
        			minSleepTime = sleep.getTimeEnd() + 1;
        		}
        	}
        } else if (eventTime >= noonTime) {
        	List<CloudTimelineData> sleepInfo = TimelineDataOperation.querySleepByTime(context.getContentResolver(), 
        			noonTime - DateUtils.DAY_IN_MILLIS, 
        			noonTime);
        	minSleepTime = noonTime;
        	for (CloudTimelineData sleep : sleepInfo) {
        		if ((sleep.getStartTime() < noonTime) && (sleep.getTimeEnd() > noonTime)) {
        			minSleepTime = sleep.getTimeEnd() + 1;
        		}
        	}
        }
        
        return minSleepTime;
    }
    
	/**
	 * Sums the list sizes as they stand now: the last getTotalSyncDataItems result minus whatever
	 * syncDataToCloud has already taken. It neither queries the store nor takes the lock.
	 */
	public boolean isHaveDataToSyncToCloud(){
		int totalSyncDataItems = 0;
        totalSyncDataItems += (pendingHealthItems != null ? pendingHealthItems.size() : 0);
        totalSyncDataItems += (pendingDashboardItems != null ? pendingDashboardItems.size() : 0);
        totalSyncDataItems += (pendingTimelineItems != null ? pendingTimelineItems.size() : 0);
        
        totalSyncDataItems += (healthItems != null ? healthItems.size() : 0);
        totalSyncDataItems += (dashboardItems != null ? dashboardItems.size() : 0);
        totalSyncDataItems += (timelineItems != null ? timelineItems.size() : 0);
        totalSyncDataItems += (achievementItems != null ? achievementItems.size() : 0);
        totalSyncDataItems += (workoutItems != null ? workoutItems.size() : 0);
        totalSyncDataItems += (healthSummaryItems != null ? healthSummaryItems.size() : 0);
        Logger.debug("CloudSyncDataUtil", "isHaveDataToSyncToCloud return " + totalSyncDataItems);  
		return totalSyncDataItems > 0;
	}

	/**
	 * Does nothing if context or handler is null. For each category with data it starts one upload
	 * and removes those items from its list. Dashboard, timeline and health send the whole pending
	 * list when it is non-empty, and otherwise the first 50 of the main list. For example, 120
	 * timeline entries go out as 50, 50 and 20 over three calls. This method does not take the
	 * shared lock.
	 */
	public void syncDataToCloud(final Handler handler, final Context context) {

		Logger.debug("CloudSyncDataUtil", "syncDataTcloud");
		if (context == null || handler == null) {
			Logger.debug("CloudSyncDataUtil", "ContinueSyncData return nothing");
			return;
		}

		int appUid = WifiWatchApp.getAppUid();
		long rxBegin = TrafficStats.getUidRxBytes(appUid);
		long txBegin = TrafficStats.getUidTxBytes(appUid);
		Logger.debug("CloudSyncDataUtil", "ContinueSyncData");
		
		if ( ((pendingDashboardItems != null) && (! pendingDashboardItems.isEmpty())) || ((dashboardItems != null) && (! dashboardItems.isEmpty()))) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud dashboard");
			List<CloudDashboardData> tempDashBoards = new ArrayList<CloudDashboardData>();
			
			// A pending batch is sent whole, with no cap of 50.
			if ((pendingDashboardItems != null) && ! pendingDashboardItems.isEmpty()) {
				tempDashBoards.addAll(pendingDashboardItems);
				pendingDashboardItems.clear();
			} else {
				if( dashboardItems.size() >= 50){
					tempDashBoards.addAll(dashboardItems.subList(0, 50));
				} else {
					tempDashBoards.addAll(dashboardItems.subList(0, dashboardItems.size()));
				}
				// removeAll drops the sent items from the main list, so the next call starts with
				// the following ones.
				dashboardItems.removeAll(tempDashBoards);
			}

        	Logger.debug("CloudSyncDataUtil", "dashboards size" + tempDashBoards.size());
			CloudDashboardRequest.insertCloudDashboardInfoId(handler, context, tempDashBoards);			
		}
		
		if ((pendingTimelineItems != null && !pendingTimelineItems.isEmpty()) || (timelineItems != null && !timelineItems.isEmpty())) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud timeline");
			final List<CloudTimelineData> tempTimelines = new ArrayList<CloudTimelineData>();
			
			if ((pendingTimelineItems != null) && ! pendingTimelineItems.isEmpty()) {
				tempTimelines.addAll(pendingTimelineItems);
				pendingTimelineItems.clear();
			} else {
				if( timelineItems.size() >= 50){
					tempTimelines.addAll(timelineItems.subList(0, 50));
				} else {
					tempTimelines.addAll(timelineItems.subList(0, timelineItems.size()));
				}
				timelineItems.removeAll(tempTimelines);
			}

			CloudTimelineRequest.submitTimelines(handler, context, tempTimelines);			
		}

		if ((pendingHealthItems != null && !pendingHealthItems.isEmpty()) || (healthItems != null && !healthItems.isEmpty())) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud health");
			List<CloudUserHealthInfo> tempHealths = new ArrayList<CloudUserHealthInfo>();
			
			if ((pendingHealthItems != null) && ! pendingHealthItems.isEmpty()) {
				tempHealths.addAll(pendingHealthItems);
				pendingHealthItems.clear();
			} else {
				if( healthItems.size() >= 50){
					tempHealths.addAll(healthItems.subList(0, 50));
				} else {
					tempHealths.addAll(healthItems.subList(0, healthItems.size()));
				}
				healthItems.removeAll(tempHealths);
			}

			CloudUserHealthRequest.requestInsertHealthInfos(handler, context, tempHealths);	
			
		}
		
		// Achievements, workouts and health summaries have no pending list. They are always taken
		// at most 50 at a time from the main list.
		if (achievementItems != null && !achievementItems.isEmpty()) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud achievements");
			List<com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementRecord> temps = new ArrayList<AchievementRecord>();

			if( achievementItems.size() >= 50){
				temps.addAll(achievementItems.subList(0, 50));
			} else {
				temps.addAll(achievementItems.subList(0, achievementItems.size()));
			}

			achievementItems.removeAll(temps);

			AchievementSync.uploadPendingAchievements(handler, temps, context.getContentResolver(), context);
		}
		
		if (workoutItems != null && !workoutItems.isEmpty()) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud workout info");
			List<CloudWorkoutData> temps = new ArrayList<CloudWorkoutData>();
			
			if( workoutItems.size() >= 50){
				temps.addAll(workoutItems.subList(0, 50));
			} else {
				temps.addAll(workoutItems.subList(0, workoutItems.size()));
			}
			workoutItems.removeAll(temps);
			
			CloudWorkoutRequest.insertCloudWorkoutInfo(handler, context, temps);
		}
		
		if (healthSummaryItems != null && !healthSummaryItems.isEmpty()) {
			Logger.debug("CloudSyncDataUtil", "syncDataTcloud healthSummary info");
			List<CloudUserHealthSummaryInfo> temps = new ArrayList<CloudUserHealthSummaryInfo>();
			
			if( healthSummaryItems.size() >= 50){
				temps.addAll(healthSummaryItems.subList(0, 50));
			} else {
				temps.addAll(healthSummaryItems.subList(0, healthSummaryItems.size()));
			}
			healthSummaryItems.removeAll(temps);
			
			CloudUserHealthRequest.uploadHealthSummaries(handler, context, temps);
		}
		
		// The byte counts cover only traffic while this method ran and are only logged.
		long rxEnd = TrafficStats.getUidRxBytes(appUid);
		long txEnd = TrafficStats.getUidTxBytes(appUid);
		long rxByte = 0;
		long txByte = 0;
		rxByte = rxEnd - rxBegin;
		txByte = txEnd - txBegin;
		Logger.debug("CloudSyncDataUtil", "jdoe add, sync data to cloud, RXByte = " + rxByte + " TxByte = " + txByte);

	}
	 
	/**
	 * Removes in place every entry whose start time exactly equals time. A null or empty list is
	 * left alone.
	 */
	private void removeDashboardDataByTime(List<CloudDashboardData> dashboardInfos, long time){
	    if((dashboardInfos != null) && (dashboardInfos.size() > 0)) {
	        int count = dashboardInfos.size();
	        List<Integer> removeList = new ArrayList<Integer>();
	        for(int i = 0; i < count; ++i) {
	            CloudDashboardData info = dashboardInfos.get(i);
	            long dashboardTime = info.getStartTime();
	            if(dashboardTime == time) {
                    removeList.add(Integer.valueOf(i));
	            }
	        }
	        
	        if(removeList.size() > 0) {
	            // Remove from the highest index down so earlier removals don't shift later indices
	            for(int j = removeList.size() - 1; j >= 0; j--) {
	                dashboardInfos.remove(removeList.get(j).intValue());
	            }
	            Logger.debug("CloudSyncDataUtil", "removeCloudDashboardDataList removeList size = " + removeList.size());
	        }
	    }
	}
}
