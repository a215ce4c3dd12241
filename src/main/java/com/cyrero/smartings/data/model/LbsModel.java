/*
 * Singleton with an LbsRepository and a listener. The listener attaches each successful Lbs result
 * to every device in DeviceModel whose id matches, ignoring case. init must run before
 * getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.proxy.LbsRepositoryImpl;
import com.cyrero.smartings.data.repository2.LbsRepository;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.Lbs;

import rx.functions.Action1;

public class LbsModel extends BaseModel {
    private static LbsModel instance;


    LbsRepository repository;

    Action1<Lbs> lbsListener = new Action1<Lbs>() {
        @Override
        public void call(Lbs lbs) {
            // Only error_id 0 is applied; any other value leaves all devices untouched. A null
            // lbs, or a null device id on it, throws NullPointerException.
            if (lbs.getError_id() == 0) {
                for (Device d : DeviceModel.getInstance().getAllDevices()) {
                    if (lbs.getDevice_id().equalsIgnoreCase(d.getDevice_id())) {
                        // The same Lbs instance is set on every matching device.
                        d.setLbs(lbs);
                    }
                }
            }
        }
    };

    public static LbsModel getInstance() {
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the LbsModel initialization");

        return instance;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new LbsModel(context);
    }

    private LbsModel(Context context) {
        repository = new LbsRepositoryImpl(context);
    }

}
