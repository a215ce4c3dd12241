/*
 * Turns sleep and sport detail records read through the content resolver into dashboard totals per
 * 15-minute slot, and writes those totals into the dashboard table. A sync call aligns its range
 * to whole hours. For each hour it runs a merge step, which fills the shared items list, and then
 * an update step, which compares those items with existing dashboard rows, updates or
 * batch-inserts records and clears the list. A detail that crosses a slot boundary is split by the
 * fraction of its time inside each slot. Both sync methods and clear hold one lock, so the range
 * fields and the items list serve one call at a time.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDuration;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MergeData {
	private static final String TAG = "MergeData";
	/**
	 * Held by the sync methods and by clear; the range fields and items below are only meaningful
	 * while it is held.
	 */
	private final Object lock = new Object();
	/**
	 * Always taken from the application object; the constructor argument is not stored.
	 */
	private final Context context = WifiWatchApp.getApplication().getApplicationContext();
	/**
	 * Hour-aligned range of the sync in progress, in epoch milliseconds; set back to 0 when a sync
	 * finishes without an exception.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Filled by mergeSleepData or mergeSportData, then read and cleared by updateDashboardTable,
	 * so for each hour the merge must run before the update.
	 */
	private List<DashboardItem> items;
	
	public MergeData(Context context){
		
	}
	
	/**
	 * One dashboard entry for a single action in a single 15-minute slot; timeStart and timeEnd
	 * are epoch seconds, and action is the name of a SleepState or ActivityType constant.
	 */
	public class DashboardItem{
		public String action;
		public int steps = 0;
		public int calories = 0;
		public float distance = 0f;
		public int duration = 0;
		public long timeStart = 0L;
		public long timeEnd = 0L;
		/**
		 * Watch type of the detail that created this item.
		 */
		public int sourceType = 0;
		
		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("Item:");
			builder.append(action);
			builder.append("[");
			builder.append(timeStart);
			builder.append(",");
			builder.append(timeEnd);
			builder.append("],[");
			builder.append(steps);
			builder.append(",");
			builder.append(calories);
			builder.append(",");
			builder.append(distance);
			builder.append(",");
			builder.append(duration);
			builder.append("]");
			
			return builder.toString();
		}
	}
	
	/**
	 * Processes sleep details between two epoch-millisecond times. Example: 22:40 to 01:05 aligns
	 * to 22:00 and 02:00 and runs as four one-hour passes, each merge followed by its dashboard
	 * update. Any exception is logged and swallowed, and the range fields then keep their values.
	 */
	public void syncSleepData(long startTime,long endTime) {
		synchronized(lock) {
			try{
			long startTs = System.currentTimeMillis();
			// The start is rounded down to the hour and the end up to the next hour; an end
			// already on the hour still moves one hour later.
			this.startTime = alignToHour(startTime, false);
			this.endTime = alignToHour(endTime, true);
			if(this.endTime - this.startTime>3600*1000L){
				
				for(long ts = this.startTime;ts < this.endTime;){
					// Clamps the end of the pass to the aligned range end.
					long t_end = ts + 3600*1000L>this.endTime?this.endTime:ts + 3600*1000;
					mergeSleepData(ts,t_end);
					updateDashboardTable(ts,t_end);
					ts = t_end;
				}
			}else{
			this.mergeSleepData(this.startTime, this.endTime);
			updateDashboardTable(this.startTime,this.endTime);
			}
			// Called once for the whole aligned range, after every hour has been written.
			SportSummary.clearOverlapping(this.startTime,this.endTime);
			this.startTime = 0;
			this.endTime = 0;
			Logger.info(TAG, "onSyncSleepDataEnd complete " + (System.currentTimeMillis() - startTs));
			}catch(Exception e){
				Logger.error(TAG,""+e.toString(), e);
			}
		}
	}
	
	/**
	 * Same hour-by-hour flow as syncSleepData, with mergeSportData filling the items list.
	 */
	public void syncSportData(long startTime,long endTime) {
		synchronized(lock) {
			try{
			long startTs = System.currentTimeMillis();
			this.startTime = alignToHour(startTime, false);
			this.endTime = alignToHour(endTime, true);
			if(this.endTime - this.startTime > 3600*1000L){
				for(long ts = this.startTime;ts < this.endTime;){
					long t_end = ts + 3600*1000L>this.endTime?this.endTime:ts + 3600*1000;
					mergeSportData(ts,t_end);
					updateDashboardTable(ts,t_end);
					ts = t_end;
				}
			}else{
				this.mergeSportData(this.startTime, this.endTime);
				updateDashboardTable(this.startTime,this.endTime);
			}
			SportSummary.clearOverlapping(this.startTime,this.endTime);
			this.startTime = 0;
			this.endTime = 0;
			Logger.info(TAG, "onSyncSportDataEnd complete " + (System.currentTimeMillis() - startTs));
			}catch(Exception e){
				Logger.error(TAG,""+e.toString(), e);
			}
		}
	}
	
	/**
	 * Truncates to the start of the hour in the default time zone, and adds one hour when backward
	 * is set. Example: 10:37:12.500 gives 10:00:00.000, or 11:00:00.000 with backward; 10:00
	 * exactly with backward also gives 11:00.
	 */
	public static long alignToHour(long milliSeconds,boolean backward) {
		
		   Calendar cal = Calendar.getInstance();
		   cal.setTimeInMillis(milliSeconds);

		   int year = cal.get(Calendar.YEAR);
		   int month = cal.get(Calendar.MONTH);
		   int day = cal.get(Calendar.DAY_OF_MONTH);
		   int hour = cal.get(Calendar.HOUR_OF_DAY);
		   int minute = cal.get(Calendar.MINUTE);

		   // Resetting minutes and seconds here, and milliseconds next, drops everything below the
		   // hour.
		   cal.set(year, month, day, hour, 0, 0);
		   cal.set(Calendar.MILLISECOND, 0);
		   if(backward){
			   cal.add(Calendar.HOUR_OF_DAY, 1);
		   }
		   return cal.getTimeInMillis();
	}
	
	/**
	 * Width of one dashboard slot; each merge builds its items slot by slot.
	 */
	private static final long QUTER_HOUR_MILLISECONDS = 15*60*1000;
	/**
	 * Rebuilds items from sleep details, giving each slot one item per sleep state with the
	 * seconds of that state inside the slot. On a query error or when there are no details it
	 * returns with items empty, so the following update does nothing.
	 */
	private void mergeSleepData(long startTime,long endTime) {
		
		Logger.info(TAG, "mergeSleepData start "+DateTimeUtil.formatLogTimestamp(startTime) + " - > " + DateTimeUtil.formatLogTimestamp(endTime) );
		long timeStart = System.currentTimeMillis();
		// A one-hour range gives 4 slots; integer division drops any partial slot at the end.
		int count = (int) ((endTime - startTime)/QUTER_HOUR_MILLISECONDS);
		items = new ArrayList<DashboardItem>();
		
		List<CloudSleepDetail> list = null;
		
		try{
			CloudSleepDuration duration = new CloudSleepDuration();
			duration.setUserId(CloudRequest.getUserId());
			duration.setStartTime(startTime);
			duration.setEndTime(endTime);
			
			List<CloudSleepDetail> _list = SleepDataInterface.selectSleepDetailsByEndTime(context.getContentResolver(), duration);;
			list = new ArrayList<CloudSleepDetail>();
			// Drops repeated details, judged by the detail class's equals through contains.
			for(CloudSleepDetail item : _list){
				if(list.contains(item))continue;
				list.add(item);
			}
			
		}catch(SQLiteException e){
			Logger.error(TAG, "mergeData return " + e.toString(), e);
			return;
		}
		String exceptionMessage = null;
		
		if(list==null||list.size()==0){
			Logger.info(TAG, "mergeData none data ");
			return;
		}
		Logger.info(TAG, "mergeData data list size = "+list.size()+" , count = " + count);
		
		for(int idx=0;idx<count;idx++){
			long startTs = startTime + idx * QUTER_HOUR_MILLISECONDS;
			List<DashboardItem> tmpItems = new ArrayList<DashboardItem>();
			for( CloudSleepDetail data : list ){
				
				boolean halt = false;
				float weight = 0f;
				SleepState state = SleepState.fromCode(data.getState());
				// 将业务层中带有唤醒的睡眠状态直接改为清醒
				if(data.getState()==(SleepState.END_SLEEP.getCode())
						|| data.getState()==(SleepState.START_SLEEP.getCode())){
					state = SleepState.AWAKE;
				}
				
				// Details whose state is unknown, not counted as sleep or not available add
				// nothing; START_SLEEP and END_SLEEP are judged as AWAKE at this point.
				if (state==null||!state.isCountedAsSleep()||!state.isAvailable()) {
					continue;
				}
				
				try{
					// Weight is the share of the detail inside [startTs, startTs + 15 min). A
					// detail wholly inside gives 1; one covering the whole slot gives 15 minutes
					// over its length; one that ends inside gives its part after startTs, and halt
					// marks this tail case; one that starts inside gives its part before the slot
					// end. Any other detail has no overlap and is skipped.
					if(data.getTimestamp() >= startTs && data.getTimeEnd() <= startTs + QUTER_HOUR_MILLISECONDS){
						halt = false;
						weight = 1f;
					}else if(data.getTimestamp() < startTs && data.getTimeEnd() > startTs + QUTER_HOUR_MILLISECONDS){	
						halt = false;
						weight = (float)QUTER_HOUR_MILLISECONDS/(float)(data.getTimeEnd() - data.getTimestamp());
						
					}else if (data.getTimestamp() < startTs && data.getTimeEnd() <= startTs + QUTER_HOUR_MILLISECONDS && data.getTimeEnd() > startTs){
						halt = true;
						weight = (float)(data.getTimeEnd()-startTs)/(float)(data.getTimeEnd() - data.getTimestamp());
						
					}else if (data.getTimestamp() >= startTs && data.getTimestamp() < startTs + QUTER_HOUR_MILLISECONDS && data.getTimeEnd() > startTs + QUTER_HOUR_MILLISECONDS){
						halt = false;
						weight = (float)(startTs + QUTER_HOUR_MILLISECONDS - data.getTimestamp())/(float)(data.getTimeEnd() - data.getTimestamp());
					}else{
						continue;
					}
					
				}catch(Exception e){
					// A failing getter skips only this detail; the last such message is logged
					// when the merge ends.
					exceptionMessage = e.toString();
					continue;
				}
				
				// Detail length in seconds; for example, 10:10 to 10:20 gives 600.
				long timePeriod = (data.getTimeEnd() - data.getTimestamp())/1000;
				int watchType = data.getWatchType() ;
				int count_item = 0;
				// The tail piece is the total minus the truncated share before the slot, so
				// rounding loss lands in the last slot. With the 600 s detail above, the 10:00
				// slot (weight 0.5) gets 300 and the 10:15 slot (halt, weight 0.5) gets 600 - 300
				// = 300. Adding 0.001 keeps a product such as 299.9999 from truncating to 299.
				if(halt){
					count_item = (int)(timePeriod - (int)(timePeriod * (1f - weight) + 0.001f));
				}else{
					count_item = (int)(timePeriod * weight + 0.001f);
				}
				
				if(count_item == 0)continue;
				
				DashboardItem item = null;
				
				// Details with the same state in one slot add into a single item.
				if(tmpItems.size() > 0){
					for(DashboardItem _item : tmpItems){
						if(_item.action.equals(state.name())){
							item = _item;
							break;
						}
					}
				}
				
				if(item == null){
					item = new DashboardItem();
					item.sourceType = watchType;
					item.action = state.name();
					item.timeStart = startTs/1000;
					item.timeEnd = (startTs + QUTER_HOUR_MILLISECONDS)/1000;
					tmpItems.add(item);
				}
				
				item.duration += count_item;
				
				
			}
			// Items are appended slot by slot in time order; the remainder carry-over in
			// updateDashboardTable depends on that order.
			items.addAll(tmpItems);
		}
		Logger.info(TAG, "mergeSleepData end "+items.size()+" "+exceptionMessage + " " + (System.currentTimeMillis() - timeStart));
	}
	
/**
 * Rebuilds items from sport details. Each slot gets one item per action, with steps, calories,
 * duration and distance apportioned by the same overlap weights as in mergeSleepData. The first
 * slot that starts after the current time ends the loop.
 */
private void mergeSportData(long startTime,long endTime) {
		
		Logger.info(TAG, "mergeData start "+DateTimeUtil.formatLogTimestamp(startTime) + " - > " + DateTimeUtil.formatLogTimestamp(endTime) );
		long timeStart = System.currentTimeMillis();
		int count = (int) ((endTime - startTime)/QUTER_HOUR_MILLISECONDS);
		items = new ArrayList<DashboardItem>();
		
		List<CloudSportDetail> list = null;
		try{
			list = SportDataInterface.getSportDetails(context.getContentResolver(), startTime, endTime);
		}catch(SQLiteException e){
			Logger.error(TAG, "mergeData return " + e.toString(), e);
			return;
		}
		String exceptionMessage = null;
		
		if(list==null||list.size()==0){
			Logger.info(TAG, "mergeData none data ");
			return;
		}
		Logger.info(TAG, "mergeData data list size = "+list.size()+" , count = " + count);
		boolean sportState = false;
		for(int idx=0;idx<count;idx++){
			long startTs = startTime + idx * QUTER_HOUR_MILLISECONDS;
			long currentTimestamp= startTs;
			if(currentTimestamp>System.currentTimeMillis()){
				Logger.debug(TAG,"currentTimestamp:"+currentTimestamp+">"+System.currentTimeMillis());
				break;//不计算未来的运动数据
			}
			List<DashboardItem> tmpItems = new ArrayList<DashboardItem>();
			// Action that non-sport details in this slot are credited to: WALK until a sport-type
			// detail appears in list order, then that detail's type.
			ActivityType sporstActivityType = ActivityType.WALK;
			for( CloudSportDetail data : list ){
				ActivityType activityType = ActivityType.fromLocalizedName(context, data.getSportType()); 
				// Details whose type string does not map to an enabled ActivityType are ignored.
				if(activityType==null || !activityType.isEnabled() ){
					continue;
				}
				if(activityType.isSport()){
					sportState = true;
					sporstActivityType = activityType;
				}else{
					sportState = false;
				}
				if(!sportState && sporstActivityType == null){
					continue;
				}
				
				// A record with more than 999999 steps is dropped whole.
				if(data.getSteps() > 999999)continue;
				boolean halt = false;
				float weight = 0f;
				try{
					// Same four overlap cases and weights as in mergeSleepData.
					if(data.getTimestamp() >= startTs && data.getTimeEnd() <= startTs + QUTER_HOUR_MILLISECONDS){
						halt = false;
						weight = 1f;
					}else if(data.getTimestamp() < startTs && data.getTimeEnd() > startTs + QUTER_HOUR_MILLISECONDS){	
						halt = false;
						weight = (float)QUTER_HOUR_MILLISECONDS/(float)(data.getTimeEnd() - data.getTimestamp());
						
					}else if (data.getTimestamp() < startTs && data.getTimeEnd() <= startTs + QUTER_HOUR_MILLISECONDS && data.getTimeEnd() > startTs){
						halt = true;
						weight = (float)(data.getTimeEnd()-startTs)/(float)(data.getTimeEnd() - data.getTimestamp());
						
					}else if (data.getTimestamp() >= startTs && data.getTimestamp() < startTs + QUTER_HOUR_MILLISECONDS && data.getTimeEnd() > startTs + QUTER_HOUR_MILLISECONDS){
						halt = false;
						weight = (float)(startTs + QUTER_HOUR_MILLISECONDS - data.getTimestamp())/(float)(data.getTimeEnd() - data.getTimestamp());
					}else{
						continue;
					}
					
				}catch(Exception e){
					exceptionMessage = e.toString();
					continue;
				}
				
				int steps = 0;
				int calories = 0;
				int duration = 0 ;
				float distance = 0f;
				
				// The tail piece of each value is its total minus the truncated share before the
				// slot; distance stays a float and is scaled without truncation.
				if(halt){
					steps =(int)(data.getSteps() - (int)(data.getSteps() * (1f - weight) + 0.001f));
					calories = (int)(data.getCalories() - (int)(data.getCalories() * (1f - weight) + 0.001f));
					duration = (int)(data.getDurations() - (int)(data.getDurations() * (1f - weight) + 0.001f));
					distance = data.getDistance() - data.getDistance() * (1f - weight);
				}else{
					steps =(int) (data.getSteps() * weight + 0.001f);
					calories = (int)(data.getCalories() * weight + 0.001f);
					duration = (int) (data.getDurations() * weight + 0.001f);
					distance = data.getDistance() * weight;
				}
				
				// A piece that rounds to nothing creates no item.
				if(steps==0&&calories==0&&duration==0&&distance==0){
					continue;
				}
				
				String actionType = null;
				
				// Sport details keep their own type. Non-sport details take the running sport
				// type, and when the piece has no steps its duration is dropped.
				if(activityType.isSport()){
					actionType = activityType.name();
				}else{
					// 在非运动状态下
					actionType = sporstActivityType.name();
					if(steps==0){
						duration=0;
					}
				}
				
				DashboardItem item = null;
				
				if(tmpItems.size() > 0){
					for(DashboardItem _item : tmpItems){
						if(_item.action.equals(actionType)){
							item = _item;
							break;
						}
					}
				}
				
				// The first detail of an action in a slot creates the item with the slot bounds in
				// seconds.
				if(item == null){
					item = new DashboardItem();
					item.sourceType = data.getWatchType();
					item.action = actionType;
					item.timeStart = startTs/1000;
					item.timeEnd = (startTs + QUTER_HOUR_MILLISECONDS)/1000;
					if(item.timeEnd>(System.currentTimeMillis()/1000)){//结束时间不超过当前时间
						item.timeEnd = (System.currentTimeMillis()/1000);
					}
					tmpItems.add(item);
				}
				
				item.steps += steps;
				item.calories += calories;
				item.duration += duration;
				item.distance += distance;
			}
			items.addAll(tmpItems);
		}
		// Each detail is recycled after the slot loop, the last point that reads them.
		if (list != null) {
			for (CloudSportDetail item : list) {
				item.recycle();
			}
		}
		Logger.debug(TAG, "mergeData end "+items.size()+" "+exceptionMessage + " " + (System.currentTimeMillis() - timeStart));
	}
	
	/**
	 * Sums the stored dashboard rows for one action whose start equals startTime (epoch seconds as
	 * passed by updateDashboardTable) into a newly obtained record, or returns null when none
	 * match. A row is passed over on the flag test only when both its dirty flag differs from
	 * isDirty and its extraInfo1 differs from extraInfo1. With false and 1, it totals rows that
	 * are clean or have extraInfo1 equal to 1.
	 */
	private CloudDashboardData selectDashboardData(long startTime,long endTime,boolean isDirty,int extraInfo1, String actionType) {
		
		DateTimeUtil.getUtcOffsetHours();

		List<CloudDashboardData> list = null;
		try{
			list = DashboardDataOperations.selectDashboardData(context.getContentResolver(), startTime, endTime);
		}catch(SQLiteException e){
			Logger.warn(TAG, "selectDashboardData " + e.toString(), e);
			list = null;
		}
		
		CloudDashboardData data = null;
		// The single-pass do-while lets break skip the summing and still reach the recycling
		// below.
		do{
			if(list==null || list.size()<=0){
				
				break;
			}
			for( CloudDashboardData item : list ){
				if (item.isDirty() != isDirty && item.getExtraInfo1() != extraInfo1){
					continue;
				}
				if( !item.getActionType().equals(actionType)){
					continue;
				} 
				if( item.getStartTime() != startTime ){
					continue;
				}
				// The first matching row supplies watch type, time zone, bounds and user id; every
				// match adds its four values.
				if(data == null){
					data = CloudDashboardData.obtain();
					data.setWatchType(item.getWatchType());
					data.setTimezone(item.getTimezone());
					data.setStartTime(item.getStartTime());
					data.setEndTime(item.getEndTime());
					data.setUserId(item.getUserId());
					data.setActionType(actionType);
				}
				data.setDistance(data.getDistance() + item.getDistance());
				data.setDurations(data.getDurations() + item.getDurations());
				data.setSteps(data.getSteps() + item.getSteps());
				data.setCalories(data.getCalories() + item.getCalories());
			}
		}while(false);

		// The queried rows are recycled here, so only the summed record leaves the method.
		if(list!=null){
			for (CloudDashboardData item : list) {
				item.recycle();
			}
			list.clear();
		}
		
		return data;
	}
	
	/**
	 * Writes the current items into the dashboard table for [startTs, endTime) in milliseconds,
	 * then clears items. Each item is matched to a stored row by action and start second. When
	 * that row is clean or has a nonzero extraInfo1, only the increase over the rows summed by
	 * selectDashboardData goes into a dirty record; otherwise the item's totals are written
	 * directly. Matched rows are updated one at a time, and new records are inserted as one batch
	 * at the end.
	 */
	private void updateDashboardTable(long startTs,long endTime) {
		if(items==null||items.size()<=0){
			Logger.info(TAG, "[updateDashboardTable] no data return");
			return;
		}
		long startTime = startTs;
		long timeStart = System.currentTimeMillis();
		float timezone = DateTimeUtil.getUtcOffsetHours();
		Logger.info(TAG, "[updateDashboardTable] start "+items.size()+" "+ ( endTime - startTime ));
		
		List<CloudDashboardData> list = null;
		// Negative remainders waiting to be taken from a later slot of the same action; they exist
		// only for this call, so any left at its end are dropped.
		List<DashboardItem> tempItems = new ArrayList<DashboardItem>();
		List<CloudDashboardData> insertDataList = new ArrayList<CloudDashboardData>();

		try{
			// Item times are in seconds, so the millisecond range is divided to match.
			list = DashboardDataOperations.selectDashboardData(context.getContentResolver(), startTime/1000, endTime/1000);
		}catch(SQLiteException e){
			Logger.warn(TAG, "[updateDashboardTable]" + e.toString(), e);
			list = null;
		}
		
		Logger.debug(TAG, "[updateDashboardTable] List<CloudDashboardData> size = " 
				+ (list!=null?list.size():0) + " " + (System.currentTimeMillis() - timeStart));
		
		int updateCount = 0;
		int insertCount = 0;
		
		for( DashboardItem item : items ){
			CloudDashboardData data = null;
			Logger.info(TAG, "xzw dashboard item.steps=" +item.steps+" item.timeStart="+item.timeStart+" item.timeEnd="+item.timeEnd+" item.action="+item.action);
            if (tempItems.size() > 0) {
                for (DashboardItem tempItem : tempItems) {
                    // Folds in a remainder recorded for a slot at least 15 minutes earlier; for
                    // example, a -50 step remainder from the 10:00 slot turns a 10:15 item of 80
                    // steps into 30. The remainder is then blanked with an empty action so it
                    // cannot match again.
                    if (item.action.equals(tempItem.action) && item.timeStart-15*60>=tempItem.timeStart){
                    	item.steps += tempItem.steps;
                    	item.distance += tempItem.distance;
                    	item.duration += tempItem.duration;
                    	item.calories +=tempItem.calories;
                    	
                		Logger.info(TAG, "found tempItem " + tempItem.toString());
                		Logger.info(TAG, "new item: " + item.toString());
                		
                    	tempItem.action = "";
                    	tempItem.timeStart = 0;
                    	tempItem.timeEnd = 0;
                    	tempItem.steps = 0;
                    	tempItem.distance = 0;
                    	tempItem.duration = 0;
                    	tempItem.calories = 0;
                    }
				}
            }
            boolean foundDirty = false;
            boolean foundItem = false;
            // Looks for the stored row with the same action and start second; foundItem selects an
            // update instead of an insert.
            if (list != null && list.size() > 0) {
                for (CloudDashboardData item1 : list) {
					if (item1.getActionType().equals(item.action)) {
						if(item1.getStartTime() == item.timeStart ){
							Logger.info(TAG, "xzw cloudDashboardData old cloudDashboardData.getSteps()= "+ item1.getSteps()+" new steps="+item.steps+" cloudDashboardData.isDirty()="+item1.isDirty());
							data = item1;
							foundItem = true;
							break;
						}
					}
				}
            }
                
			// Entered when the matching row is clean or has a nonzero extraInfo1; a dirty row with
			// extraInfo1 0, or no row at all, takes the else branch.
			if(data != null && (!data.isDirty() || data.getExtraInfo1()!=0)){
					Logger.info(TAG, "xzw cloudDashboardData not dirty old cloudDashboardData.getSteps()= "+ data.getSteps()+" new steps="+item.steps);
					// Totals of the clean or extraInfo1 1 rows for this slot and action, used as
					// the baseline the new values are compared against.
					CloudDashboardData dashboardData = selectDashboardData(item.timeStart,item.timeEnd,false,1,item.action);
					if (dashboardData != null) {
					    Logger.info(TAG, "xzw need insert dashboardData!=null new steps="+item.steps);
						// Reuses a dirty row with extraInfo1 0 for the same slot and action if one
						// exists; otherwise a new record is created and inserted later, because
						// foundItem is cleared.
						if (list != null && list.size() > 0) {
							for (CloudDashboardData item1 : list) {
								if (item1.isDirty() && item1.getExtraInfo1()==0 && item1.getActionType().equals(item.action)) {
									if(item1.getStartTime() == item.timeStart){
										Logger.info(TAG, "xzw found dirty old cloudDashboardData.getSteps()= "+ item1.getSteps());
										data = item1;
										foundDirty = true;
										break;
									}
								}
							}
						}
						if (!foundDirty) {
							foundItem = false;
							data = CloudDashboardData.obtain();
						}
						
						data.setWatchType(item.sourceType);
						data.setTimezone(timezone);
						data.setStartTime(item.timeStart);
						data.setEndTime(item.timeEnd);
						data.setUserId(CloudRequest.getUserId());
						data.setActionType(item.action);
						data.setDirty(true);
						
						DashboardItem item2 = new DashboardItem();
						item2.sourceType = item.sourceType;
						item2.action = item.action;
						item2.timeStart = item.timeStart;
						item2.timeEnd = item.timeEnd;
						// Delta over the baseline. If any part is negative, the positive parts are
						// zeroed and the negatives are kept in tempItems to be taken from a later
						// slot. Example: 450 steps and 30 calories against a baseline of 500 and
						// 20 leave a remainder of -50 steps and 0 calories.
						item2.calories = (item.calories - dashboardData.getCalories());
						item2.distance = (item.distance - dashboardData.getDistance());
						item2.duration = (item.duration - dashboardData.getDurations());
						item2.steps = (item.steps - dashboardData.getSteps());
						if(item2.distance<0||item2.duration<0||item2.calories<0||item2.steps<0){
							if(item2.distance>0){
								item2.distance = 0;
							}
							if(item2.duration>0){
								item2.duration = 0;
							}
							if(item2.calories>0){
								item2.calories = 0;
							}
							if(item2.steps>0){
								item2.steps = 0;
							}
						tempItems.add(item2);
						Logger.info(TAG, "add " +
								"newItem " + item2.toString());
						}
						
						// The written record holds only increases, each floored at 0; the example
						// above stores 0 steps and 10 calories.
						data.setDistance(item.distance > dashboardData.getDistance() ? (item.distance - dashboardData
								.getDistance()) : 0);
						data.setDurations(item.duration > dashboardData.getDurations() ? (item.duration - dashboardData
								.getDurations()) : 0);
						data.setCalories(item.calories > dashboardData.getCalories() ? (item.calories - dashboardData
								.getCalories()) : 0);
						data.setSteps(item.steps > dashboardData.getSteps() ? (item.steps - dashboardData.getSteps())
								: 0);
						dashboardData.recycle();
						if(!data.isDirty()){
						    Logger.debug(TAG, "isDirty =false,continue");
				              continue;
				        }
					} else {
					    // With no baseline rows, the matched row takes the item's totals.
					    Logger.info(TAG, "xzw need update dashboardData==null new steps="+item.steps);
						data.setDistance(item.distance);
						data.setDurations(item.duration);
						data.setCalories(item.calories);
						data.setSteps(item.steps);
						data.setUserId(CloudRequest.getUserId());
						data.setActionType(item.action);
						data.setStartTime(item.timeStart);
						data.setEndTime(item.timeEnd);
					}
				}else{
				    Logger.info(TAG, "xzw cloudDashboardData is dirty " + " new steps="+item.steps);
					// data is null when no row matched, so a new record is created and queued for
					// insertion.
					if (data == null) {
						data = CloudDashboardData.obtain();
					}
					data.setTimezone(timezone);
					data.setWatchType(item.sourceType);
					
					// If any value is negative after folding, the item itself becomes a remainder
					// with its positive parts zeroed, and nothing is written for this slot.
					if(item.distance<0||item.duration<0||item.calories<0||item.steps<0){
						if(item.distance>0){
							item.distance = 0;
						}
						if(item.duration>0){
							item.duration = 0;
						}
						if(item.calories>0){
							item.calories = 0;
						}
						if(item.steps>0){
							item.steps = 0;
						}
						tempItems.add(item);
						Logger.info(TAG, "add " +
								"newItem " + item.toString());
						continue;
						}
					
					data.setDistance(item.distance);
					data.setDurations(item.duration);
					data.setCalories(item.calories);
					data.setSteps(item.steps);
					data.setUserId(CloudRequest.getUserId());
					data.setActionType(item.action);
					data.setStartTime(item.timeStart);
					data.setEndTime(item.timeEnd);
				}

                // A row found by the query is updated now; any other record is queued for the
                // batch insert.
                if (foundItem || foundDirty) {
                	Logger.info(TAG, "xzw found so to update dashborad table steps=" + data.getSteps()+" type="+data.getActionType()+" time="+data.getStartTime());
                	DashboardDataOperations.updateDashboardData(context.getContentResolver(),data);
                    updateCount++;
                } else {
                	Logger.info(TAG, "xzw not found so to add new to  dashborad table steps=" + data.getSteps()+" type="+data.getActionType()+" time="+data.getStartTime());
                	insertDataList.add(data); 
                	insertCount++;
                } 
            }
		
		
        if (insertDataList.size() > 0) {

            // Inserts all new records for this hour in one call.
            DashboardDataOperations.updateDirtyFlagAndInsert(context.getContentResolver(),
                    insertDataList, true);

        }
	    
		Logger.info(TAG, "[updateDashboardTable] end ,"
				+ "mItems size= " + items.size()+ " list.size=" + (list != null ? list.size() : 0)
				+ " updateCount=" + updateCount + " insertCount=" + insertCount + 
				" " + ( System.currentTimeMillis() - timeStart ));
		
		// Clearing items keeps the next hourly pass from writing this hour's items again.
		items.clear();
		
		if(list!=null){
			for (CloudDashboardData data : list) {
				data.recycle();
			}
			list.clear();
		}
		// Queued records are recycled after the insert call.
		if (insertDataList != null) {
			for (CloudDashboardData data : insertDataList) {
				data.recycle();
			}
			insertDataList.clear();
		}
	}

	/**
	 * Deletes the dashboard rows that start in [startTime, endTime) (milliseconds), so that the
	 * range can be merged again from its details without adding to the old values.
	 */
	public void clear(long startTime, long endTime) {
		// Shares the sync lock, so a delete never runs in the middle of a merge on this object.
		synchronized (lock) {
			// The dashboard table holds seconds.
			DashboardDataOperations.deleteDashboardDatas(context.getContentResolver(), startTime / 1000, endTime / 1000);
		}
	}
}
