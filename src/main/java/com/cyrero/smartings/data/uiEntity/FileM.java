package com.cyrero.smartings.data.uiEntity;

import java.io.File;

/**
 * A file of the cloud file store: its id, type and duration, and the local file it is read from
 * or saved to; the same fields as FileEntity.
 */
public class FileM extends BaseUiEntity {

	private String fid;
	private String type;
	private int duration;
	private File file;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
