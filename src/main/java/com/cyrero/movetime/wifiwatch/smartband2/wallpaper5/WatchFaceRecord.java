package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import java.io.Serializable;

/**
 * One entry of the watch-face history (kept serialized in WatchFace.dat): the encoded watch-face
 * state that was sent and the number of its custom wallpaper. Equal when both are.
 */
public class WatchFaceRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String watchFaceInfo;
    private final int customWallpaperId;

    public WatchFaceRecord(String watchFaceInfo, int customWallpaperId) {
        this.watchFaceInfo = watchFaceInfo;
        this.customWallpaperId = customWallpaperId;
    }

    public String getWatchFaceInfo() {
        return watchFaceInfo;
    }

    public int getCustomWallpaperId() {
        return customWallpaperId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WatchFaceRecord)) {
            return false;
        }
        WatchFaceRecord other = (WatchFaceRecord) o;
        return customWallpaperId == other.customWallpaperId
                && (watchFaceInfo == null ? other.watchFaceInfo == null : watchFaceInfo.equals(other.watchFaceInfo));
    }

    @Override
    public int hashCode() {
        return 31 * (watchFaceInfo == null ? 0 : watchFaceInfo.hashCode()) + customWallpaperId;
    }
}
