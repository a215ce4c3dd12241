/*
 * Lists entity classes by their simple class names and maps such a name back to its constant, so a
 * string like "WorkoutEntity" turns into WORKOUT_ENITITY. The strings come from getSimpleName when
 * the enum loads, so renaming an entity class changes its key without any edit here. WorkoutEntity
 * and TodayInfoEntity return that same simple name from getEntityDefaultFileName, so those values
 * match these keys.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.ActInfoEntity;
import com.cyrero.smartings.data.entity.AgendaEntity;
import com.cyrero.smartings.data.entity.BadgeEntity;
import com.cyrero.smartings.data.entity.CmsEntity;
import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.entity.DailyGoalInfoEntity;
import com.cyrero.smartings.data.entity.DeviceEntity;
import com.cyrero.smartings.data.entity.DeviceSettingsEntity;
import com.cyrero.smartings.data.entity.FenceEntity;
import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.entity.HealthInfoEntity;
import com.cyrero.smartings.data.entity.HealthSummaryInfoEntity;
import com.cyrero.smartings.data.entity.LbsEntity;
import com.cyrero.smartings.data.entity.SportDataTimeStampEntity;
import com.cyrero.smartings.data.entity.TimeLineEntity;
import com.cyrero.smartings.data.entity.TodayInfoEntity;
import com.cyrero.smartings.data.entity.VcsEntity;
import com.cyrero.smartings.data.entity.WorkoutEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Note:该类的枚举值为实体类的类名,
 *      表明对应的数据模型属于哪个实体类
 */
public enum EntityClazz {
    ACCOUNT_ENTITY(AccountEntity.class.getSimpleName()),
    ACT_INFO_ENTITY(ActInfoEntity.class.getSimpleName()),
    AGENDA_ENTITY(AgendaEntity.class.getSimpleName()),
    BADGE_ENTITY(BadgeEntity.class.getSimpleName()),
    CMS_ENTITY(CmsEntity.class.getSimpleName()),
    CURRENT_UID_ENTITY(CurrentUidEntity.class.getSimpleName()),
    CONTACT_ENTITY(ContactEntity.class.getSimpleName()),
    DAILYGOAL_ENITITY(DailyGoalInfoEntity.class.getSimpleName()),
    DEVICE_ENTITY(DeviceEntity.class.getSimpleName()),
    DEVICE_SETTINGS_ENTITY(DeviceSettingsEntity.class.getSimpleName()),
    FENCE_ENTITY(FenceEntity.class.getSimpleName()),
    FILE_ENTITY(FileEntity.class.getSimpleName()),
    HEART_INFO_ENTITY(HealthInfoEntity.class.getSimpleName()),
    HEALTH_SUMMARY_INFO_ENTITY(HealthSummaryInfoEntity.class.getSimpleName()),
    LBS_ENTITY(LbsEntity.class.getSimpleName()),
    SPORT_DATA_TIME_STAMP(SportDataTimeStampEntity.class.getSimpleName()),
    TIMELINE_ENTITY(TimeLineEntity.class.getSimpleName()),
    VCS_ENTITY(VcsEntity.class.getSimpleName()),
    WORKOUT_ENITITY(WorkoutEntity.class.getSimpleName()),
    /**
     * Each constant needs a class with a distinct simple name; if two shared one, the later
     * constant would overwrite the earlier in the lookup map, since EnumSet iterates in
     * declaration order.
     */
    TODAY_INFO_ENTITY(TodayInfoEntity.class.getSimpleName());

    private static final Map<String, EntityClazz> lookup = new HashMap<>();

    static {
        // Built in a static block because the map field is initialised only after all constants
        // are constructed.
        for (EntityClazz type : EnumSet.allOf(EntityClazz.class)) {
            lookup.put(type.getValue(), type);
        }
    }

    private String name;

    EntityClazz(String name) {
        this.name = name;
    }

    public String getValue() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive; an unknown name such as "workoutentity" returns null.
     */
    public static EntityClazz lookup(String name) {
        return lookup.get(name);
    }
}
