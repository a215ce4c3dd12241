package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.repository2.FenceRepository;

public class FenceRepositoryImpl extends BaseRepositoryImpl<FenceEntity> implements FenceRepository {

    public FenceRepositoryImpl(Context context) {
        super(context);
    }
}
