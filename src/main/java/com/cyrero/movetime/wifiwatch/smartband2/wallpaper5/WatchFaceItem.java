/*
 * Serializable holder for a thumbnail resource id and an int flag.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import java.io.Serializable;

public class WatchFaceItem implements Serializable {
	public int resourceId; //resource image id
	public int flag;
}
