/*
 * A repository for BadgeEntity that adds nothing. All list, item, add, update, patch and delete
 * calls use the inherited store factory.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.repository2.BadgeRepository;

public class BadgeRepositoryImpl extends BaseRepositoryImpl<BadgeEntity> implements BadgeRepository {

    public BadgeRepositoryImpl(Context context) {
        super(context);
    }
}
