/*
 * Singleton that fetches and uploads TimeLine records for DeviceModel's selected device through
 * TimeLineProxy. Each method copies a TimeLine into a TimeLineEntity with
 * ApiHelper.copyMatchingFields. The call runs on the io scheduler and the result is delivered on
 * the main thread. init must run before getInstance, and DeviceModel must already be initialised
 * with a selected device.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.proxy.TimeLineProxy;
import com.cyrero.smartings.data.repository2.TimeLineRepository;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.TimeLine;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TimeLineModel extends BaseModel {
    private static TimeLineModel instance;
    TimeLineRepository repository;

    public static TimeLineModel getInstance() {
        // Throws UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the BadgeModel initialization");

        return instance;
    }

    public static void init(Context context) {
        // Later calls are ignored; the first Context builds the proxy.
        if (instance == null)
            instance = new TimeLineModel(context);
    }

    private TimeLineModel(Context context) {
        repository = new TimeLineProxy(context);
    }

    public void queryTimeLine(TimeLine tl, DefaultSubscriber<TimeLine> subscriber) {
        // A null tl returns without notifying the subscriber.
        if (tl == null) return;
        // This changes the caller's TimeLine. It is set before the copy so that the fetched entity
        // carries the selected device id.
        tl.setDevice_id(DeviceModel.getInstance().getSelectedDevice().getDevice_id());
        TimeLineEntity entity = new TimeLineEntity();
        ApiHelper.copyMatchingFields(tl, entity);
        repository.fetchTimeLine(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Unlike queryTimeLine, this leaves tl's device id alone. The selected device id is used only
     * as the upload key, so the entity keeps whatever id tl already had.
     */
    public void uploadTimeLine(TimeLine tl, DefaultSubscriber<NetStatus> subscriber) {
        if (tl == null) return;
        TimeLineEntity entity = new TimeLineEntity();
        ApiHelper.copyMatchingFields(tl, entity);
        // A null selected device throws here on the caller's thread, before any request is built.
        repository.addItem(entity, TimeLineEntity.class, DeviceModel.getInstance().getSelectedDevice().getDevice_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
