/*
 * The field has no SerializedName, so Gson reads key badges; getListT returns it as is, null if
 * absent.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.entity.BaseListEntity;

import java.util.List;

/**
 * List of badges
 */
public class BadgeListEntity implements BaseListEntity<BadgeEntity> {

    private List<BadgeEntity> badges;

    @Override
    public List<BadgeEntity> getListT() {
        return badges;
    }
}
