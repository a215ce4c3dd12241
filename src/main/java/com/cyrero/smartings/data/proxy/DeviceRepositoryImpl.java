/*
 * A repository for DeviceEntity with only the inherited operations. It keeps its own Context copy,
 * which nothing here reads.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.repository2.DeviceRepository;

public class DeviceRepositoryImpl extends BaseRepositoryImpl<DeviceEntity> implements DeviceRepository {
    private Context context;

    public DeviceRepositoryImpl(Context context) {
        super(context);
        this.context = context;
    }
}
