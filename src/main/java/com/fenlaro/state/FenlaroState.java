package com.fenlaro.state;

import java.io.File;

/**
 * Holds the data the handlers share for the current download. This is the package file, the size
 * text, the info URL and the title.
 */
public class FenlaroState {

	public static boolean active = false;

	/**
	 * Static, so one flag is shared by every FenlaroState instance.
	 */
	public File file;
	public String size;
	public String infoUrl;
	public String title;

	public interface Listener {
	}
}
