/*
 * Repository for TodayInfoEntity whose behaviour all comes from BaseRepositoryImpl; the
 * constructor only passes the Context up.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.repository2.TodayInfoRepository;

public class TodayInfoProxy extends BaseRepositoryImpl<TodayInfoEntity> implements TodayInfoRepository {

    public TodayInfoProxy(Context context) {
        super(context);

    }
}
