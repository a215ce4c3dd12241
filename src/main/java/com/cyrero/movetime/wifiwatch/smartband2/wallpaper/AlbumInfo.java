/*
 * Holds one image bucket from the media store: its display name, the media id and Uri of one image
 * in it, the bucket id, the folder path and an optional thumbnail bitmap.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;
import java.util.Objects;

public class AlbumInfo {
	String itemCount = "";
	String name = "";
	int id = 0;
	String bucketId = "";
	String path = "";
	String label = "";
	Bitmap bitmap;
	List<Object> tags = null;
	Uri uri;

	public AlbumInfo(String itemCount, String name, int id, String bucketId, String path, Uri uri) {
		this.itemCount = itemCount;
		this.name = name;
		this.id = id;
		this.bucketId = bucketId;
		this.path = path;
		this.uri = uri;
	}

	public String getItemCount() {
		return itemCount;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getBucketId() {
		return bucketId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Only bucketId is compared, so two entries built from different images of one bucket are
	 * equal; AlbumLoader relies on this with List.contains to keep one entry per bucket.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AlbumInfo))
			return false;
		AlbumInfo info = (AlbumInfo) o;
		return Objects.equals(info.bucketId, bucketId);
	}
}
