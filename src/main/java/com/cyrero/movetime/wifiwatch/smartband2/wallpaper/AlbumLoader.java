/*
 * Queries the external image store, newest first, and reduces the rows to one AlbumInfo per
 * bucket, with the image id, folder and bucket name of the row kept. Returns null only when no
 * context was given; otherwise returns a list, empty when the query yields nothing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import java.util.ArrayList;
import java.util.List;

public class AlbumLoader {
    private Context context;
    public AlbumLoader(Context context) {
        this.context = context;
    }

    public List<AlbumInfo> loadAlbums() {
        List<AlbumInfo> albums = null;
        if (context == null) {
            return albums;
        }
        String[] projection = new String[]{
                ImageColumns._ID,  // 0
                ImageColumns.TITLE,  // 1
                ImageColumns.DATA, // 2
                ImageColumns.DISPLAY_NAME, // 3
                ImageColumns.MIME_TYPE, // 4
                ImageColumns.BUCKET_DISPLAY_NAME,// 5
                ImageColumns.BUCKET_ID
        };
        String selection = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The resolver wraps the selection in parentheses, so this text closes the WHERE
            // clause with an always-true test and appends GROUP BY bucket id, giving one row per
            // bucket before Q.
            selection = "0==0) Group by ("+ImageColumns.BUCKET_ID;
        }

       
        Cursor c = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, ImageColumns.DATE_TAKEN + " desc");

        albums = new ArrayList<AlbumInfo>();
        if (c != null) {
            try {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow(ImageColumns._ID));
                String path = c.getString(c.getColumnIndexOrThrow(ImageColumns.DATA));
                String name = c.getString(c.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME));
                if (path.lastIndexOf("/") != -1) {
                    // Keeps the containing folder, e.g. /DCIM/Camera/a.jpg becomes /DCIM/Camera.
                    path = path.substring(0, path.lastIndexOf("/"));
                }
				String bucketId = c.getString(c.getColumnIndexOrThrow(ImageColumns.BUCKET_ID));

				Uri uri = Uri.parse(Images.Media.EXTERNAL_CONTENT_URI + "/" + String.valueOf(id));

                AlbumInfo album = new AlbumInfo("", name, id, bucketId, path, uri);
                // Without grouping every image of a bucket arrives; since equals compares
                // bucketId, only the first and newest row of each bucket is kept.
                if (albums.contains(album)) {
					continue;
				}
                albums.add(album);
            }
            } finally {
                c.close();
            }
        }
        return albums;
    }
}
