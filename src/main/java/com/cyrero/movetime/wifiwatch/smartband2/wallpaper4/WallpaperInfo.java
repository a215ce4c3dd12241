/*
 * A serializable holder for a public text string and an integer type.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import java.io.Serializable;

public class WallpaperInfo implements Serializable{
	public String text;
	public int type;
}
