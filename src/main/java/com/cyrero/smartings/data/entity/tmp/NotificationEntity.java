package com.cyrero.smartings.data.entity.tmp;

/**
 * The notification part of a cms item. No code reads or writes its contents, so it declares no
 * field; it only carries the "notification" key of CmsEntity.
 */
public class NotificationEntity {
}
