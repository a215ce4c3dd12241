/*
 * Moves workout records between the local content provider and the cloud in both directions.
 * insertCloudWorkoutInfo converts local CloudWorkoutData to WorkoutInfoEnity, uploads them and, on
 * success, marks them not dirty. checkCloudWorkoutInfoByStartEnd queries a save-time window page
 * by page and hands each page to dealWithWorkoutJsonResult, which inserts the records not yet
 * stored locally. Results reach the caller only as Handler messages: 63744 for uploads, 61607 when
 * a download finishes and 61623 when a download request fails. Database work is moved to the io
 * scheduler.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.entity.tmp.WorkoutInfoEnity;
import com.cyrero.smartings.data.model.WorkoutModel;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

public class CloudWorkoutRequest {
	private static Context appContext;
	private static Handler handler;
	private static List<CloudWorkoutData> workoutDataList;

	public CloudWorkoutRequest() {
		super();
	}

	/**
	 * Copies the fields across one record at a time and keeps list order. A null or empty input
	 * returns null rather than an empty list, so setWorkout then receives null.
	 */
	private static List<WorkoutInfoEnity> toWorkoutInfoEntities(List<CloudWorkoutData> cloudWorkoutDataList) {
		List<WorkoutInfoEnity> workoutInfoEnityList = new ArrayList<>();

		if (cloudWorkoutDataList == null || cloudWorkoutDataList.isEmpty()) {
			return null;
		}
		for (int i = 0; i < cloudWorkoutDataList.size(); i++) {
			WorkoutInfoEnity workoutInfoEnity = new WorkoutInfoEnity();
			workoutInfoEnity.setSaveTime(cloudWorkoutDataList.get(i).getSaveTime());
			workoutInfoEnity.setValue((int) cloudWorkoutDataList.get(i).getElapsedTime());
			workoutInfoEnity.setHeartRate(cloudWorkoutDataList.get(i).getHeartRate());
			workoutInfoEnity.setLapNum(cloudWorkoutDataList.get(i).getLapNum());
			workoutInfoEnity.setStatusEnum(cloudWorkoutDataList.get(i).getStatusEnum());
			// The int cast drops any fraction of the timezone, so 5.5 is sent as 5. Elapsed time
			// is narrowed to int in the same way above.
			workoutInfoEnity.setTimezone((int) cloudWorkoutDataList.get(i).getTimezone());
			workoutInfoEnity.setDaylightSavingTime(cloudWorkoutDataList.get(i).isDaylightSavingTime());
			workoutInfoEnity.setDataType(cloudWorkoutDataList.get(i).getDataType());
			workoutInfoEnity.setWatchType(cloudWorkoutDataList.get(i).getWatchType());
			workoutInfoEnity.setXinfo1(cloudWorkoutDataList.get(i).getXinfo1());
			workoutInfoEnity.setXinfo2(cloudWorkoutDataList.get(i).getXinfo2());
			workoutInfoEnity.setXinfo3(cloudWorkoutDataList.get(i).getXinfo3());
			workoutInfoEnityList.add(workoutInfoEnity);
		}

		return workoutInfoEnityList;
	}

	/**
	 * Both outcomes send message 63744 with arg2 set to the number of records. Only success
	 * attaches a Bundle whose "workout" entry is the first record's save time. A failure leaves
	 * the records dirty, because marking happens only in onNext.
	 */
	public static void insertCloudWorkoutInfo(final Handler handler, final Context context, final List<CloudWorkoutData> workoutDataList) {
		WorkoutModel workoutModel = WorkoutModel.getInstance();
		WorkoutInfo workoutInfo = new WorkoutInfo();
		workoutInfo.setWorkout(toWorkoutInfoEntities(workoutDataList));
		workoutModel.uploadWorkoutInfo(workoutInfo, new DefaultSubscriber<NetStatus>() {

			@Override
			public void onError(Throwable error) {
				if (handler != null) {
					Logger.i("CloudWorkoutRequest", "insertCloudWorkoutInfo send msg");
					handler.sendMessage(handler.obtainMessage(63744, 0, workoutDataList.size()));
				}
			}

			@Override
			public void onNext(NetStatus netStatus) {
				Logger.i("CloudWorkoutRequest", "insertCloudDashboardInfo return success");
				if (handler != null) {
					Logger.i("CloudWorkoutRequest", "insertCloudWorkoutInfo send msg");
					Message message = handler.obtainMessage(63744, 0, workoutDataList.size());
					Bundle bundle = new Bundle();
					bundle.putLong("workout", workoutDataList.get(0).getSaveTime());
					message.setData(bundle);
					handler.sendMessage(message);
				}
        // Marking runs on the io scheduler after the success message is sent, so the handler can
        // receive the message before the rows are updated.
        rx.Observable.just(netStatus).observeOn(Schedulers.io()).subscribe(status -> {
          WorkoutDataOperations.markWorkoutDataNotDirty(context.getContentResolver(), workoutDataList);
        });
			}

			@Override
			public void onCompleted() {
			}
		});
	}

	/**
	 * Fetches one page of up to 100 cloud records with save times between minSaveTime and
	 * maxSaveTime, starting at pageToken. It calls itself with the returned token for further
	 * pages. Message 61607 is sent after the last page is stored. A failed request sends 61623 and
	 * stops the chain, and pages stored before it stay inserted.
	 */
	public static void checkCloudWorkoutInfoByStartEnd(final Handler handler, final ContentResolver resolver, final long minSaveTime, final long maxSaveTime, String pageToken, Context context) {
		Logger.i("CloudWorkoutRequest", "checkCloudWorkoutInfoByStartEnd minSaveTime = ");
		WorkoutModel workoutModel = WorkoutModel.getInstance();
		WorkoutInfo workoutInfo = new WorkoutInfo();
		workoutInfo.setEnd_time(maxSaveTime);
		workoutInfo.setStart_time(minSaveTime);
		workoutInfo.setPage_token(pageToken);
		workoutInfo.setPage_size(100);
		workoutModel.queryWorkoutInfo(workoutInfo, new DefaultSubscriber<WorkoutInfo>() {

			@Override
			public void onError(Throwable e) {
				if (handler != null) {
					Logger.v("CloudWorkoutRequest", "send msg complete");
					handler.sendEmptyMessage(61623);
				}
			}

			@Override
			public void onCompleted() {
			}

			@Override
			public void onNext(final WorkoutInfo workoutInfo) {
        // The page is merged and the next request issued on the io scheduler, because the merge
        // reads and writes the content provider.
        rx.Observable.just(workoutInfo).observeOn(Schedulers.io()).subscribe(workoutInfo1 -> {
          dealWithWorkoutJsonResult(resolver, workoutInfo, minSaveTime, maxSaveTime);
				// The next page is requested while the reported total exceeds the page size of
				// 100. For example, a total of 250 triggers another fetch using new_page_token.
				// The current page is merged before the next request.
				if (100 < workoutInfo.getTotal()) {
					CloudWorkoutRequest.checkCloudWorkoutInfoByStartEnd(handler, resolver, minSaveTime, maxSaveTime, workoutInfo.getNew_page_token(), context);
				} else {
					if (handler != null) {
						Logger.v("CloudWorkoutRequest", "send msg complete");
						handler.sendEmptyMessage(61607);
					}
					Logger.v("CloudWorkoutRequest", "return ok");
				}
        });
			}
		});

	}

	/**
	 * Builds CloudWorkoutData from the page, each marked not dirty and tagged with CloudRequest's
	 * user id. It then drops any record that matches a non-dirty local row in the same window and
	 * inserts the rest. For example, if local rows hold (save time 1000, lap 1) and the page holds
	 * (1000, 1) and (1000, 2), only (1000, 2) is inserted.
	 */
	private static void dealWithWorkoutJsonResult(final ContentResolver resolver, WorkoutInfo workoutInfo, long minSaveTime, long maxSaveTime) {
		List<CloudWorkoutData> workoutInfos = new ArrayList<>();
		List<CloudWorkoutData> LocalworkoutInfos = WorkoutDataOperations.queryUndirtyWorkoutData(resolver, minSaveTime, maxSaveTime);
		// The two lists run in parallel: index j holds the save time and the lap number of the
		// same local row.
		List<Long> LocalSaveTime = new ArrayList<>();
		List<Integer> LocalDateType = new ArrayList<>();
		for (CloudWorkoutData tempcloudWorkoutData : LocalworkoutInfos) {
			LocalSaveTime.add(tempcloudWorkoutData.getSaveTime());
			LocalDateType.add(tempcloudWorkoutData.getLapNum());
		}
		List<WorkoutInfoEnity> workoutInfoEntities = workoutInfo.getWorkout();
		// A page without records returns before any insert, although the local query has already
		// run.
		if (workoutInfoEntities == null || workoutInfoEntities.isEmpty()) {
			return;
		}
		for (int i = 0; i < workoutInfoEntities.size(); i++) {
			CloudWorkoutData cloudWorkoutData = new CloudWorkoutData();
			cloudWorkoutData.setSaveTime(workoutInfoEntities.get(i).getSaveTime());
			cloudWorkoutData.setHeartRate(workoutInfoEntities.get(i).getHeartRate());
			cloudWorkoutData.setElapsedTime(workoutInfoEntities.get(i).getValue());

			// Rows written from cloud data start not dirty, matching the state that a successful
			// upload leaves.
			cloudWorkoutData.setDirty(false);
			cloudWorkoutData.setLapNum(workoutInfoEntities.get(i).getLapNum());
			cloudWorkoutData.setStatusEnum(workoutInfoEntities.get(i).getStatusEnum());
			cloudWorkoutData.setTimezone((float) workoutInfoEntities.get(i).getTimezone());
			cloudWorkoutData.setDaylightSavingTime(workoutInfoEntities.get(i).isDaylightSavingTime());
			cloudWorkoutData.setDataType(workoutInfoEntities.get(i).getDataType());
			cloudWorkoutData.setWatchType(workoutInfoEntities.get(i).getWatchType());
			cloudWorkoutData.setXinfo1(workoutInfoEntities.get(i).getXinfo1());
			cloudWorkoutData.setXinfo2(workoutInfoEntities.get(i).getXinfo2());
			cloudWorkoutData.setXinfo3(workoutInfoEntities.get(i).getXinfo3());
			cloudWorkoutData.setUserId(CloudRequest.getUserId());
			workoutInfos.add(cloudWorkoutData);
		}
		Logger.i("CloudWorkoutRequest", "dealWithWorkoutJsonResult workoutInfos size is  = " + workoutInfos.size());
		List<CloudWorkoutData> tempWorkoutData = new ArrayList<>();
		for (CloudWorkoutData tempcloudWorkoutData : workoutInfos) {
			// A cloud record counts as already stored when its save time and its lap number
			// both match the same local row.
			for (int j = 0; j < LocalSaveTime.size(); j++) {
				if (LocalSaveTime.get(j).longValue() == tempcloudWorkoutData.getSaveTime() && LocalDateType.get(j).intValue() == tempcloudWorkoutData.getLapNum()) {
					tempWorkoutData.add(tempcloudWorkoutData);
					break;
				}
			}
		}
		workoutInfos.removeAll(tempWorkoutData);
		Logger.i("CloudWorkoutRequest", "InsertToLocal_db workoutInfos resize is  = " + workoutInfos.size());
		WorkoutDataOperations.insertWorkoutDataList(resolver, workoutInfos, false);
	}
}
