/*
 * Pushes a wallpaper image to the band in payload-sized slices and keeps a local history of sent
 * watch faces. A transfer starts with sendWallpaperChunk, which sends the wallpaper command and
 * then the first slice. Each success callback calls sendNext for the following slice until no
 * bytes remain, and then sendEnd closes the transfer. Progress, speed and outcome are broadcast
 * through the shared static context, so an instance must exist before any broadcast or
 * compressBitmap call. Path helpers name rotating slot folders under .temp, and addHistory keeps
 * at most ten records in a serialized file.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleUtils;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WatchFaceSender {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static WatchFaceSender instance;
    /**
     * Static and set by every constructor call, so it is shared by all instances and by the static
     * compressBitmap, which reads the ROM version through it.
     */
    static Context context;
    /**
     * loadHistory, saveHistory and deleteHistoryFile all use this one path for the serialized
     * records.
     */
    private final static String historyFile = Logger.getFilePath("WatchFace.dat");

    public WatchFaceSender(Context mContext) {
        this.context = mContext;
    }

    /**
     * Later calls return the first instance and ignore the context passed in.
     */
    public static WatchFaceSender getInstance(Context aContext) {
        if (instance == null) {
            instance = new WatchFaceSender(aContext);
        }
        return instance;
    }

    /**
     * Only a wallpaperNumper of 2 broadcasts success from here, while any failure broadcasts the
     * failure action. sendWallpaperChunk passes 1, so success is announced only after the end
     * command.
     */
    public void sendWatchFace(byte[] wallpapercommand, final int wallpaperNumper) {
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WATCH_FACE_DATA,
                wallpapercommand, new CommandManager.CommandCallback() {

                    @Override
                    public void onSuccess(long time) {
                        if (wallpaperNumper == 2) {
                            sendBroadcast("action.wearable.smartband2.wallpaper.SetSuccess");
                        }
                    }

                    @Override
                    public void onFailure(long time, int value) {
                        sendBroadcast("action.wearable.smartband2.wallpaper.setFiled");
                    }
                });
    }

    // ----------------------------------------------------
    //  wallpaper start
    // ----------------------------------------------------
    private int sentOffset = 0;
    /**
     * The full image length of the transfer in progress; together with sentOffset it drives
     * getProgress, and it is reset to 0 on failure and at the end.
     */
    private int totalSize = 0;
    /**
     * Refreshed from BleUtils.maxPayloadLength before each slice, so every slice uses the limit
     * current at that moment.
     */
    private static int PACKET_SIZE = 0;
    /**
     * Set when a transfer begins; getSpeed measures elapsed time from here.
     */
    private long startTime;

    HashMap<String, String> settings = null;

    /**
     * Example: a 500-byte image with a 200-byte payload limit sends slices of 200, 200 and 100,
     * then the next sendNext finds 0 bytes left and calls sendEnd. Empty input sends nothing and
     * broadcasts nothing. The first slice is read from sentOffset, which is 0 after a finished or
     * failed transfer.
     */
    public void sendWallpaperChunk(byte[] wallpapercommand, byte[] input) {
        int packetSize = BleUtils.maxPayloadLength();
        PACKET_SIZE = packetSize;

        // Clamps the last slice to the bytes that remain.
        if ((sentOffset + PACKET_SIZE) > input.length) {
            packetSize = input.length - sentOffset;
        }

        if (packetSize > 0) {
            sendWatchFace(wallpapercommand, 1);
            totalSize = input.length;
            startTime = System.currentTimeMillis();
            sendFileBuf(packetSize, input);
        }
    }

    /**
     * Copies packetSize bytes starting at sentOffset into a new packet and sends it; the next
     * slice is chained from the success callback rather than from a loop.
     */
    private void sendFileBuf(int packetSize, final byte[] array) {
        if (array == null) {
            return;
        }

        byte[] packet = new byte[packetSize];
        System.arraycopy(array, sentOffset, packet, 0, packet.length);

        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_DATA, packet, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long time) {
                sendNext(array);
            }

            @Override
            public void onFailure(long time, int value) {
                // Reset so that a later transfer starts again from the first byte.
                sentOffset = 0;
                totalSize = 0;
                Log.i("mys", "sendFileBuf:---------");
                sendBroadcast("action.wearable.smartband2.wallpaper.setFiled");
            }
        });

        // Advanced after the command is issued, so the slice that sendNext takes on success begins
        // right after this one.
        sentOffset += packet.length;
    }

    protected void sendNext(final byte[] array) {
        if (array == null) {
            return;
        }

        int packetSize = BleUtils.maxPayloadLength();
        PACKET_SIZE = packetSize;
        if ((sentOffset + PACKET_SIZE) > array.length) {
            packetSize = array.length - sentOffset;
        }

        // If bytes remain, sends the next slice and starts a thread that broadcasts progress and
        // speed; otherwise the transfer finishes with sendEnd.
        if (packetSize > 0) {
            sendFileBuf(packetSize, array);
            // report progress
            new Thread() {
                @Override
                public void run() {
                    sendProgress(getProgress(), getSpeed());
                }
            }.start();
        } else {
            sendEnd();
        }
    }

    private void sendEnd() {
        // Speed is read before sentOffset is reset, because getSpeed divides sentOffset by the
        // elapsed time and would report 0 afterwards.
        float speed = getSpeed();
        sentOffset = 0;
        totalSize = 0;
        // The end command carries no payload; its result decides the final success or failure
        // broadcast.
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_WALLPAPER_END, null, new CommandManager.CommandCallback() {

            @Override
            public void onSuccess(long time) {
                sendBroadcast("action.wearable.smartband2.wallpaper.SetSuccess");
            }

            @Override
            public void onFailure(long time, int value) {
                sendBroadcast("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
        // 100 is reported whatever the end command's outcome.
        sendProgress(100, speed);
    }

    /**
     * Keeps only the low 32 bits, least significant byte first: 0x12345678 becomes 78 56 34 12,
     * and any higher bits of the long are dropped.
     */
    public static byte[] longToBytes(long value) {
        return new byte[] { (byte) (int) (value >> 0), (byte) (int) (value >> 8), (byte) (int) (value >> 16), (byte) (int) (value >> 24) };
    }

    /**
     * Widens to long and reuses the same four-byte little-endian layout.
     */
    public static byte[] intToBytes(int value) {
        return longToBytes(value);
    }

    /**
     * Reads the 240 asset for the given number, for example 3 gives watchface/wallpaper3_240.png,
     * decodes it and re-encodes it as JPEG. A missing or undecodable asset, or any other
     * exception, yields null. The decoded bitmap is recycled in every case.
     */
    public static byte[] loadWallpaperBytes(Resources resource, int wallpaperNumber) {
        Bitmap bitmap = null;
        byte[] wallpaperBytes = null;
        try {
            BufferedInputStream in = new BufferedInputStream(resource.getAssets().open("watchface/wallpaper" + wallpaperNumber + "_240.png"));
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            wallpaperBytes = compressBitmap(bitmap);
        } catch (Exception e) {
            wallpaperBytes = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        return wallpaperBytes;
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        int min = 100;
        // ROM versions whose segment compares below 14J get quality 75, and later ones get 100;
        // this needs the context set by a constructor call.
        if (VersionUtil.compareVersion(VersionUtil.getVersionSegment(WatchSettings.getInstance(context).getRomMainCodeVersion()), "14J") < 0) {
            min = 75;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, min, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to <external storage>/<bitName>.jpg. A failure to
     * open the file is rethrown, while flush and close errors are only printed.
     */
    public static void saveBitmap(String bitName, Bitmap bm) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + bitName + ".jpg");
        f.createNewFile();

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress travels in the extra named ...command, alongside the speed in KB per second.
     */
    public void sendProgress(int progress, float speed) {
        final Intent mIntent = new Intent("action.wearable.smartband2.wallpaper.Progress");
        mIntent.putExtra("extra.wearable.smartband2.wallpaper.command", progress);
        mIntent.putExtra("extra.wearable.smartband2.wallpaper.speed", speed);
        context.sendBroadcast(mIntent);
    }

    public void sendBroadcast(final String action) {
        final Intent mIntent = new Intent(action);
        context.sendBroadcast(mIntent);
    }

    /**
     * Bytes sent per second since startTime, divided by 1024: 20480 bytes after 2000 ms gives
     * 10240 B/s and 10.0. The byte rate uses whole-number division, and an elapsed time of 0
     * reports 0.
     */
    private float getSpeed() {
        float speed;
        final long timeEllapse = System.currentTimeMillis() - this.startTime;
        if (timeEllapse > 0) {
            speed = (sentOffset * 1000L) / timeEllapse;
        } else {
            speed = 0;
        }
        return speed / 1024;
    }

    /**
     * Percent of totalSize sent, truncated: 200 of 500 bytes gives 40. It returns 0 when no
     * transfer is active.
     */
    public synchronized int getProgress() {
        int progress = 0;
        if (totalSize == 0) {
            progress = 0;
        } else {
            progress = (sentOffset * 100) / totalSize;
        }
        return progress;
    }

    /**
     * Creates the .temp/<watchType> folder on external storage if needed, advances the stored slot
     * number and returns the relative path of the new slot.
     */
    public static String nextPath(final int watchType, Context mContext) {
        String path = "";
        File customPictureDir = new File(Environment.getExternalStorageDirectory()
                .getPath() + File.separatorChar + ".temp"
                + File.separatorChar + watchType);
        if (!customPictureDir.exists()) {// 本地自定义样式存放文件夹不存在
            boolean createDirFlag = customPictureDir.mkdirs();
            Logger.d("HistoryWatchFace", "create local custom pictures dir " + createDirFlag);
        }

        WatchSettings watchSettings = WatchSettings.getInstance(mContext);

        int previousNumber = watchSettings.getWatchType(watchType);
        Logger.d("HistoryWatchFace", "previousNumber =  " + previousNumber);
        // Slots cycle from 1 to 11. A stored -1 or 11 restarts at 1, and anything else increments,
        // so 9 becomes 10 and gives .temp/<type>/10.
        final int currentNumber = (-1 == previousNumber || 11 == previousNumber) ? 1 : previousNumber + 1;
        // Stored before returning, so a later currentPath call names this same slot.
        watchSettings.setWatchType(watchType, currentNumber);

        // zero-pad to two digits
        String strCurrentNumber = String.valueOf(currentNumber);
        if (strCurrentNumber.length() == 1) {
            strCurrentNumber = "0" + currentNumber;
        }
        path = ".temp" + File.separatorChar + watchType
                + File.separatorChar + strCurrentNumber;
        return path;

    }

    /**
     * Same layout as nextPath, but it reads the stored number without changing it. A stored -1 is
     * two characters long, so it yields .temp/<type>/-1.
     */
    public static String currentPath(final int wallPaperType, Context context) {
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        int currentNumber = watchSettings.getWatchType(wallPaperType);
        String strCurrentNumber = String.valueOf(currentNumber);
        if (strCurrentNumber.length() == 1) {
            strCurrentNumber = "0" + currentNumber;
        }
        return ".temp" + File.separatorChar + wallPaperType
                + File.separatorChar + strCurrentNumber;
    }

    /**
     * Builds the slot path from an explicit number: type 2 and number 7 give .temp/2/07.
     */
    public static String buildPath(final int wallPaperType, int watchTypeNumber) {

        String previousNumber = String.valueOf(watchTypeNumber);
        if (previousNumber.length() == 1) {
            previousNumber = "0" + watchTypeNumber;
        }
        return ".temp" + File.separatorChar + wallPaperType
                + File.separatorChar + previousNumber;
    }

    /**
     * Reads the records written by saveHistory, stopping early at end of file. Returns null when
     * the file does not exist, when a record's class cannot be resolved or on any other error, so
     * callers must handle null as well as an empty list.
     */
    public List<WatchFaceRecord> loadHistory() {
        List<WatchFaceRecord> list = new ArrayList<WatchFaceRecord>();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            if (list != null) {
                list.clear();
            }
            File file = new File(historyFile);
            if (!file.exists()) {
                return null;
            }

            fis = new FileInputStream(historyFile);
            ois = new ObjectInputStream(fis);
            int i = 0;
            // Reading stops after ten records, the same count that addHistory keeps.
            while (i++ < 10) {
                try {
                    WatchFaceRecord watchFaceRecord = (WatchFaceRecord) ois.readObject();
                    list.add(watchFaceRecord);
                } catch (EOFException e) {
                    break;
                } catch (ClassNotFoundException e) {
                    Logger.w("HistoryWatchFace", "loadFromFile [error1] " + e.toString());
                    return null;
                }
            }

            ois.close();
            fis.close();
        } catch (Exception e) {
            Logger.w("HistoryWatchFace", "loadFromFile [error2] " + e.toString());
            return null;
        } finally {
            closeQuietly(ois);
            closeQuietly(fis);
        }
        Logger.i("HistoryWatchFace", "mWatchFaceList size = " + list.size());
        for (int i = 0; i < list.size(); i++) {

            Logger.w("HistoryWatchFace", " mWatchFaceInfo[" + i + "] = "
                    + list.get(i).getWatchFaceInfo()
                    + " mCustomWallpaperID[" + i + "]" + list.get(i).getCustomWallpaperId());

        }
        return list;
    }

    private void deleteHistoryFile() {
        File file = new File(historyFile);
        if (file.exists()) {
            file.delete();
        }
        Logger.w("HistoryWatchFace", "deleteFile");
    }

    /**
     * Used in finally blocks after the explicit close calls; a repeated or failed close is
     * ignored.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Writes every record from historyHolder in order through one object stream, matching the
     * sequential reads in loadHistory. An I/O error is only logged; since the old file is deleted
     * first, it leaves a partial file or none.
     */
    private void saveHistory() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            deleteHistoryFile();
            List<WatchFaceRecord> list = historyHolder.getList();
            Logger.w("HistoryWatchFace", "saveToFile");
            fos = new FileOutputStream(historyFile);
            oos = new ObjectOutputStream(fos);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                oos.writeObject(list.get(i));
            }

            oos.close();
            fos.close();
        } catch (IOException ex) {
            Logger.e("HistoryWatchFace", "WatchFaceToFile ", ex);
        } finally {
            closeQuietly(oos);
            closeQuietly(fos);
        }
    }

    /**
     * Carries the list that saveHistory writes; addHistory replaces it before each save.
     */
    private WatchFaceHolder historyHolder = new WatchFaceHolder();

    /**
     * Appends a record built from the encoded data and slot number, unless it equals the most
     * recent record. Only the last record is compared, so an older duplicate can still be added.
     */
    public void addHistory(byte[] data, int wallpaperCurrentNumber) {
        List<WatchFaceRecord> list = loadHistory();
        List<WatchFaceRecord> newList = new ArrayList<WatchFaceRecord>();

        String stringData = WallpaperUtil.encodeState(data);
        WatchFaceRecord watchFace = new WatchFaceRecord(stringData, wallpaperCurrentNumber);

        Logger.w("HistoryWatchFace", " data = " + stringData + " wallpaperCurrentNumber " + wallpaperCurrentNumber);

        // A missing or unreadable file is treated as an empty history.
        if (list == null) {
            list = new ArrayList<WatchFaceRecord>();
        }
        if (list.size() == 0) {
            newList.add(watchFace);
            historyHolder.setList(newList);
            saveHistory();
        } else if (list.size() > 0) {

            Logger.w("HistoryWatchFace", " mOldList[" + (list.size() - 1) + "] = "
                    + list.get(list.size() - 1).getWatchFaceInfo()
                    + " mCustomWallpaperID[" + (list.size() - 1) + "]" + list.get(list.size() - 1).getCustomWallpaperId());
            Logger.w("HistoryWatchFace", "mOldList.get(mOldList.size() - 1).equals(mWatchFace) = " + list.get(list.size() - 1).equals(watchFace));
            // Equality is decided by WatchFaceRecord.equals; an identical repeat leaves the file
            // untouched.
            if (!list.get(list.size() - 1).equals(watchFace)) {
                // At ten records the oldest, at index 0, is dropped: A..J plus K becomes B..K,
                // which keeps the count at ten.
                if (list.size() == 10) {
                    for (int i = 1; i < 10; i++) {
                        newList.add(list.get(i));
                    }
                    newList.add(watchFace);
                } else {
                    for (WatchFaceRecord watchFaceRecord : list) {
                        newList.add(watchFaceRecord);
                    }

                    newList.add(watchFace);
                }

                historyHolder.setList(newList);
                saveHistory();
            }
        }
    }
}
