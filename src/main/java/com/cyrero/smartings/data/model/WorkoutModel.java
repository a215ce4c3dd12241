/*
 * Singleton that fetches and uploads WorkoutInfo for DeviceModel's selected device through
 * WorkoutProxy. Both methods stamp the selected device id onto the caller's WorkoutInfo and then
 * copy it into a WorkoutEntity. The call runs on the io scheduler and the result is delivered on
 * the main thread. init must run before getInstance, and DeviceModel must already be initialised
 * with a selected device.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.WorkoutEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.WorkoutProxy;
import com.cyrero.smartings.data.repository2.WorkoutRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WorkoutModel extends BaseModel {
    private static WorkoutModel instance;
    WorkoutRepository repository;

    public static WorkoutModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the BadgeModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the proxy.
        if (instance == null)
            instance = new WorkoutModel(context);
    }

    private WorkoutModel(Context context) {
        repository = new WorkoutProxy(context);
    }

    public void queryWorkoutInfo(WorkoutInfo workoutInfo, DefaultSubscriber<WorkoutInfo> subscriber) {
        if (workoutInfo == null) return;
        // This changes the caller's WorkoutInfo; it is set before the copy so the entity carries
        // the selected device id.
        workoutInfo.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        WorkoutEntity entity = new WorkoutEntity();
        ApiHelper.copyMatchingFields(workoutInfo, entity);
        repository.fetchWorkout(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void uploadWorkoutInfo(WorkoutInfo workoutInfo, DefaultSubscriber<NetStatus> subscriber) {
        if (workoutInfo == null) return;
        // Same side effect as in queryWorkoutInfo: the caller's object keeps the selected device
        // id after the call.
        workoutInfo.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        WorkoutEntity entity = new WorkoutEntity();
        ApiHelper.copyMatchingFields(workoutInfo, entity);
        // The selected device is read again for the key, so the key matches the entity's device id
        // only if the selection does not change between the two reads.
        repository.addItem(entity, WorkoutEntity.class,  DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
