/*
 * Holds the list of watch-face history records that WatchFaceSender writes to disk; setList
 * replaces the reference rather than copying it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceHolder {

    private List<WatchFaceRecord> list = new ArrayList<WatchFaceRecord>();

    public void setList(List<WatchFaceRecord> list) {
        this.list = list;
    }

    public List<WatchFaceRecord> getList() {
        return list;
    }

}
