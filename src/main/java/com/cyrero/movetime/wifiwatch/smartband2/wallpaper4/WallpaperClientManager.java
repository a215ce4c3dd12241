/*
 * Pushes wallpaper and watch data to a band through CommandManager and stores or reads wallpaper
 * rows through a ContentResolver. An upload is a chain of commands: sendWallpaper issues a start
 * command carrying the length and then the first chunk, and each chunk's success callback calls
 * sendNextChunk, which sends the next slice or, once nothing is left, the end command. The fields
 * sentBytes, totalBytes and startTime track a single upload and feed getProgress and currentSpeed.
 * Results and progress go out as broadcasts through the static context, and static helpers turn
 * assets, drawables and bitmaps into JPEG bytes and query, insert or delete rows.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleUtils;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.WallpaperInforColumns;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class WallpaperClientManager {
    /**
     * Static, so it is shared by every instance and by the static bitmapToBytes, and each
     * constructor call overwrites it.
     */
    static Context context;
    private static WallpaperClientManager instance;
    /**
     * Offset of the next chunk within the wallpaper; it is reset to 0 when an upload ends or a
     * chunk fails.
     */
    private int sentBytes = 0;
    private int totalBytes = 0;
    private long startTime;
    HashMap<String, String> extras = null;
    private static int packetSize;

    public WallpaperClientManager(Context context) {
        WallpaperClientManager.context = context;
    }

    /**
     * The context reaches the constructor only on the first call, and later calls return the same
     * instance unchanged.
     */
    public static WallpaperClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new WallpaperClientManager(context);
        }
        return instance;
    }

    public void sendColorData(byte[] colorData) {
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_COLOR_DATA, colorData, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long id) {
                broadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
            }

            @Override
            public void onFailure(long id, int reason) {
                broadcastAction("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
    }

    /**
     * Both callbacks are empty, so the outcome of this command produces no broadcast.
     */
    public void sendWatchData(byte[] watchData) {
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SET_WATCH_DATA, watchData, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long id) {
            }

            @Override
            public void onFailure(long id, int reason) {
            }
        });
    }

    public void sendWallpaper(byte[] wallpaper) {

        int size = BleUtils.maxPayloadLength();
        packetSize = size;
        int chunkSize = packetSize;
        // With a 180-byte payload limit and a 500-byte image at offset 0, the first chunk is 180
        // bytes; an image shorter than the limit is sent as one chunk, and an empty one sends
        // nothing at all, not even the start command.
        if ((sentBytes + packetSize) > wallpaper.length) {
            chunkSize = wallpaper.length - sentBytes;
        }
        if (chunkSize > 0) {
            // The start command goes first, and sendStart also sets totalBytes and startTime,
            // which progress and speed read.
            sendStart(wallpaper);
            sendChunk(chunkSize, wallpaper);
        }
    }

    private void sendStart(final byte[] wallpaper) {
        BleCmdManager.getInstance();
        // The total length travels as four little-endian bytes.
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_START, longToBytes(wallpaper.length), new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long id) {
            }

            @Override
            public void onFailure(long id, int reason) {
                broadcastAction("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
        totalBytes = wallpaper.length;
        startTime = System.currentTimeMillis();
    }

    private void sendChunk(int chunkSize, final byte[] wallpaper) {
        if (wallpaper == null) {
            return;
        }
        byte[] wallpaperData = new byte[chunkSize];

        // The slice is copied from the current offset, and sentBytes only advances once the
        // command has been issued.
        System.arraycopy(wallpaper, sentBytes, wallpaperData, 0, wallpaperData.length);
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_DATA, wallpaperData, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long id) {
                sendNextChunk(wallpaper);
            }

            @Override
            public void onFailure(long id, int reason) {
                // Resetting the counters lets the next sendWallpaper begin again at offset 0.
                sentBytes = 0;
                totalBytes = 0;
                Log.i("mys","sendFileBuf:---------");
                broadcastAction("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
        sentBytes += wallpaperData.length;
    }

    protected void sendNextChunk(byte[] wallpaper) {
        if (wallpaper == null) {
            return;
        }

        int size = BleUtils.maxPayloadLength();
        packetSize = size;
        int chunkSize = packetSize;
        // Continuing with 500 bytes and a 180-byte limit, after two chunks the offset is 360, so
        // 360 + 180 exceeds 500 and the third chunk is 140 bytes; at offset 500 the size is 0 and
        // sendEnd follows.
        if ((sentBytes + packetSize) > wallpaper.length) {
            chunkSize = wallpaper.length - sentBytes;

        }
        //if chunkSize<=0, the wallpaper data has been sent completely,
        //so we call sendEnd.
        if (chunkSize > 0) {
            sendChunk(chunkSize, wallpaper);
            // Each chunk starts a separate thread to broadcast progress and speed.
            new Thread() {
                @Override
                public void run() {
                    sendProgress(getProgress(), currentSpeed());
                }
            }.start();
        } else {
            sendEnd();
        }

    }

    private void sendEnd() {
        BleCmdManager.getInstance();
        // The speed is read before the counters are zeroed, because currentSpeed depends on
        // sentBytes.
        float finalSpeed = currentSpeed();
        sentBytes = 0;
        totalBytes = 0;
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_END, null, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long id) {
                broadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
            }

            @Override
            public void onFailure(long id, int reason) {
                broadcastAction("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
        // 100 percent is reported as soon as the end command is issued, before its callback
        // reports success or failure.
        sendProgress(100, finalSpeed);
    }

    // lowest four bytes, little-endian
    private static byte[] longToBytes(long num) {
        // For example, 500 (0x1F4) becomes F4 01 00 00; bits above the lowest 32 are dropped.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (num >> 0);
        bytes[1] = (byte) (num >> 8);
        bytes[2] = (byte) (num >> 16);
        bytes[3] = (byte) (num >> 24);
        return bytes;
    }


    public static Uri insertWallpaper(ContentResolver resolver, byte[] wallPaperData, int selected, int type) {
        ContentValues values = buildValues(wallPaperData, selected, type);

        return resolver.insert(WallpaperInforColumns.contentUri, values);
    }

    public static byte[] resourceIdToBytes(Resources res, int resId) {
        // The resource id itself is packed into four bytes, not the image it names.
        return longToBytes(resId);
    }

    public static byte[] assetToBytes(Resources res, String file) {
        byte[] bytes = null;
        Bitmap bitmap = null;
        BufferedInputStream in = null;

        try {
            in = new BufferedInputStream(res.getAssets().open(file + ".png"));
            bitmap = BitmapFactory.decodeStream(in);
            bytes = bitmapToBytes(bitmap);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The decoded bitmap is only needed long enough to compress it, so it is recycled before
        // the bytes are returned.
        if (bitmap != null)
            bitmap.recycle();

        return bytes;
    }

    public static byte[] drawableToBytes(Resources res, Drawable drawable) {
        byte[] bytes = null;
        Bitmap bitmap = null;
        try {
            // A drawable that is not a BitmapDrawable makes this cast throw, and the method then
            // returns null.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            bytes = bitmapToBytes(bitmap);
        } catch (Exception e) {
        }
        if (bitmap != null)
            bitmap.recycle();

        return bytes;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int compParam;
        // firmware older than 14J gets a lower JPEG quality
        String mainVersion = VersionUtil.getVersionSegment(WatchSettings.getInstance(context).getRomMainCodeVersion());
        // Firmware whose main version compares below "14J" gets JPEG quality 75, and newer
        // firmware gets 100.
        if (VersionUtil.compareVersion(mainVersion, "14J") < 0) {
            compParam = 75;
        } else {
            compParam = 100;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compParam, baos);
        return baos.toByteArray();
    }



    public static boolean deleteWallpaper(ContentResolver resolver, Uri uri) {
        // Returns true only when exactly one row was deleted.
        return 1 == resolver.delete(uri, "", null);
    }


    public static ContentValues buildValues(byte[] dataBlob, int selected, int type) {
        ContentValues values = new ContentValues(3);
        // The data column is left out of the values when no bytes are given.
        if (dataBlob != null)
            values.put("wallpaper_data", dataBlob);

        values.put("selected", selected);
        values.put("wallpaper_type", type);
        return values;
    }

    /**
     * Rows flagged selected = 1 are deleted outright, not unflagged, and any error is silently
     * ignored.
     */
    public static void clearSelected(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(WallpaperInforColumns.contentUri, null,
                    "selected = 1", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    Uri deleteUri = buildUri(id);
                    deleteWallpaper(resolver, deleteUri);
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the id of the first row flagged selected, or -1 when there is none or the query
     * fails.
     */
    public static long querySelectedId(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(WallpaperInforColumns.contentUri, null,
                    "selected = 1", null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(WallpaperInforColumns.contentUri, id);
    }

    private static Bitmap decodeBitmap(Bitmap decoded, byte[] array) {
        // Decodes the whole blob, giving null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    public static Bitmap loadBitmap(ContentResolver resolver, long id) {
        Cursor cursor = null;
        Bitmap decoded = null;
        String[] idstr = new String[1];
        idstr[0] = "" + id;
        try {
            cursor = resolver.query(WallpaperInforColumns.contentUri, null, "_id=?", idstr, null);
            if (cursor == null)
                return decoded;

            // If several rows matched, the last decoded blob would be the one returned.
            while (cursor.moveToNext())
                decoded = decodeBitmap(decoded, cursor.getBlob(cursor.getColumnIndex("wallpaper_data")));
        } catch (Exception e) {
            Log.i("WallpaperClientManager", "get bitmap error!");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return decoded;
    }

    /**
     * Returns the stored type, or -1 when no row matches or the query fails.
     */
    public static int loadType(ContentResolver resolver, long id) {
        Cursor cursor = null;
        int type = -1;
        String[] idstr = new String[1];
        idstr[0] = "" + id;
        try {
            cursor = resolver.query(WallpaperInforColumns.contentUri, null, "_id=?", idstr, null);
            if (cursor != null && cursor.moveToNext()) {
                type = cursor.getInt(cursor.getColumnIndex("wallpaper_type"));
            }
        } catch (Exception e) {
            Log.i("WallpaperClientManager", "get bitmap error!");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return type;
    }

    /**
     * progress is a whole percentage from 0 to 100; speed is in KB per second.
     */
    public void sendProgress(int progress, float currentSpeed) {

        Intent intent = new Intent("action.wearable.smartband2.wallpaper.Progress");
        // The progress percentage is stored under the "command" extra key.
        intent.putExtra("extra.wearable.smartband2.wallpaper.command", progress);
        intent.putExtra("extra.wearable.smartband2.wallpaper.speed", currentSpeed);
        context.sendBroadcast(intent);
    }

    public void broadcastAction(String action) {

        Intent intent = new Intent(action);
        context.sendBroadcast(intent);

    }

    // KB per second since the transfer started
    private float currentSpeed() {
        long timeUsedMs = System.currentTimeMillis() - startTime;
        long speed = 0;
        if (timeUsedMs > 0) {
            // For example, 90000 bytes in 2000 ms gives 45000 bytes per second, which is 43.9 KB
            // per second; the integer division drops fractions of a byte per second before the KB
            // conversion.
            speed = ((sentBytes * 1000L) / timeUsedMs);
        }
        return speed / 1024.0f;
    }

    public synchronized int getProgress() {
        if (totalBytes == 0) {
            return 0;
        } else {
            // For example, 360 of 500 bytes gives 72 percent, with integer division rounding down.
            return (sentBytes * 100) / totalBytes;
        }
    }
}
