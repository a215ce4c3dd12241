package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.CmsEntity;

import java.util.List;

/*
 * A page of cms items: the query (uid, the prev or next cursor, count, direction) and the reply
 * (messages or notifications).
 */
public class CmsListEntity implements BaseListEntity<CmsEntity> {

    private String uid;
    private String prev;
    private String next;
    private int count;
    /**
     * True to page forward from next, false to page back from prev.
     */
    private boolean toNext;
    private List<CmsEntity> messages;
    private List<CmsEntity> notifications;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPrev() {
        return prev;
    }

    public String getNext() {
        return next;
    }

    public int getCount() {
        return count;
    }

    public boolean isToNext() {
        return toNext;
    }

    public List<CmsEntity> getMessages() {
        return messages;
    }

    public List<CmsEntity> getNotifications() {
        return notifications;
    }

    /**
     * A reply holds either messages or notifications; this returns the one that is there.
     */
    @Override
    public List<CmsEntity> getListT() {
        return messages != null ? messages : notifications;
    }
}
