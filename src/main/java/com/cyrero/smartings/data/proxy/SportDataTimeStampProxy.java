/*
 * Repository for SportDataTimeStampEntity that defines no behaviour of its own. Everything comes
 * from BaseRepositoryImpl, and the constructor only passes the Context up.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.repository2.SportDataTimeStampRepository;

public class SportDataTimeStampProxy extends BaseRepositoryImpl<SportDataTimeStampEntity> implements SportDataTimeStampRepository {

    public SportDataTimeStampProxy(Context context) {
        super(context);

    }
}
