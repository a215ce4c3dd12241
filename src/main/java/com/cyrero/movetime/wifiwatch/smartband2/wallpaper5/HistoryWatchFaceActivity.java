/*
 * Shows a watch face saved in the history list and sends it back to the watch when the apply
 * button is pressed. onCreate picks one record from WatchFaceSender's history and decodes its
 * settings string into the style, needle, paper, type and home-time fields. setupPreview draws the
 * preview and also caches the bytes to send, either imageData or colorData. applyWallpaper packs
 * those fields into a command and hands it to WatchFaceSender, and the result comes back as
 * broadcasts to statusReceiver. One Timer field is shared by the send wait and the disconnect
 * wait; when it expires it posts what 1 to timeoutHandler, which swaps any open dialog for the
 * retry dialog.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.WallpaperProgressDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryWatchFaceActivity extends BaseActivity {
    private WallpaperProgressDialog progressDialog;
    private ImageButton backButton;
    private TextView typeText;
    private TextView nameText;
    private ImageView paperImage;
    private ImageView paperOtherImage;
    private ImageView needleImage;
    private ImageView homeTimeImage;
    private ImageButton applyButton;
    private int wallpaperType;
    private int needleStyle;
    private int paperStyle;
    private int showHomeTime;
    /**
     * Mode passed to applyWallpaper for picture faces; mode 1 sends the image bytes as chunks.
     */
    private final int defaultMode = 1;
    /**
     * Face byte sent first in the command, indexed by styleIndex; as written, each entry equals
     * its own index.
     */
    private int[] faceIds = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05};
    /**
     * Stays -1 unless a history record is found in onCreate.
     */
    private int styleIndex = -1;
    /**
     * Static, so the last loaded id is shared by every instance; it is recorded with the history
     * entry when a custom picture face is applied.
     */
    private static int currentWallpaperId = 0;
    /**
     * Filled by getColorPaperDrawable and appended to mode 2 commands.
     */
    byte[] colorData;
    private Bitmap previewBitmap = null;
    private AlertDialog failedDialog;
    private AlertDialog disconnectDialog;
    /**
     * The six settings bytes of the last command, saved to history and settings when SetSuccess
     * arrives.
     */
    private byte[] settingsPayload = null;
    private Timer timer;
    /**
     * Filled by getPaperDrawable or getImageDrawable during setupPreview and sent by mode 1
     * commands, so the preview must be built before apply.
     */
    byte[] imageData;
    private List<WatchFaceRecord> wallpaperList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_wallpaper5);
        int listNum = getIntent().getIntExtra("EXTRA_WALLPAPER_LIST_NUMBER", -1);
        Logger.info("HistoryWatchFaceActivity", "listNum = " + listNum);
        if (listNum != -1) {
            wallpaperList = WatchFaceSender.getInstance(this).loadHistory();
            if (wallpaperList != null && wallpaperList.size() != 0) {
                int num = wallpaperList.size();
                // listNum counts back from the end of the loaded list: with 5 records, listNum 0
                // reads index 4 and listNum 4 reads index 0.
                WatchFaceRecord w = wallpaperList.get(num - listNum - 1);
                if (w != null) {
                    String settings = w.getWatchFaceInfo();
                    currentWallpaperId = w.getCustomWallpaperId();
                    Logger.info("HistoryWatchFaceActivity", " mID = " + currentWallpaperId);
                    int styleType = WallpaperUtil.parseWatchfaceType(settings);
                    needleStyle = WallpaperUtil.parseWatchfaceNeedle(settings);
                    paperStyle = WallpaperUtil.parseWallpaperIndex(settings);
                    wallpaperType = WallpaperUtil.parseWallpaperType(settings);
                    showHomeTime = WallpaperUtil.parseHomeTimeState(settings);
                    // indexOfType turns the face type into the row index used for every
                    // WallpaperUtil table and for faceIds.
                    styleIndex = WallpaperUtil.indexOfType(styleType);
                    // setupPreview runs only when a record was found; it also creates the dialogs
                    // and attaches the apply listener.
                    setupPreview(currentWallpaperId);
                }
            }
        }
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Progress, success and failure actions come from the send path; the BLE action reports
        // connection changes while a send or disconnect wait is open.
        IntentFilter statusFilter = new IntentFilter("action.wearable.smartband2.wallpaper.Progress");
        statusFilter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        statusFilter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        statusFilter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        statusFilter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        statusFilter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        ReceiverUtil.registerAppReceiver(this, statusReceiver, statusFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiWatchApp.sendUpdateBroadcast(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        // Cancelling stops a pending timeout from posting to timeoutHandler after the screen is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void setupPreview(int id) {
        failedDialog = createFailedDialog(this);
        disconnectDialog = createDisconnectDialog(this);
        // Dismissing the disconnect dialog, whether on reconnection or on timeout, cancels the
        // shared timer so the 20 s wait cannot fire later.
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
        paperImage = (ImageView) findViewById(R.id.paper_image);
        paperOtherImage = (ImageView) findViewById(R.id.paper_other_image);
        needleImage = (ImageView) findViewById(R.id.needle_image);
        homeTimeImage = (ImageView) findViewById(R.id.home_time_image);
        // Three preview cases: a custom picture (type 2 with paperStyle -1) loaded from external
        // storage, a solid color (type 1), and otherwise a built-in picture resource. Each case
        // also caches what applyWallpaper will send.
        if (this.wallpaperType == 2 && paperStyle == -1) {
            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            // An id of -1 leaves the preview image and imageData unset.
            if (id != -1) {
                Bitmap sdWallpaperBitmap = WallpaperUtil.loadExternalBitmap(WatchFaceSender.buildPath(styleIndex, id));
                paperOtherImage.setImageDrawable(getImageDrawable(sdWallpaperBitmap));
            }
            needleImage.setImageDrawable(getNeedleDrawable(needleStyle));
            homeTimeImage.setVisibility(showHomeTime == 1 ? View.VISIBLE : View.GONE);
        } else if (this.wallpaperType == 1) {
            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            paperOtherImage.setImageDrawable(getColorPaperDrawable(paperStyle));
            needleImage.setImageDrawable(getNeedleDrawable(needleStyle));
            homeTimeImage.setVisibility(showHomeTime == 1 ? View.VISIBLE : View.GONE);
        } else {
            paperOtherImage.setVisibility(View.GONE);
            paperImage.setVisibility(View.VISIBLE);
            paperImage.setImageDrawable(getPaperDrawable(paperStyle));
            needleImage.setImageDrawable(getNeedleDrawable(needleStyle));
            homeTimeImage.setVisibility(showHomeTime == 1 ? View.VISIBLE : View.GONE);
        }
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Resources resources = HistoryWatchFaceActivity.this.getResources();
                // Sending starts only when getBleState returns 12; any other value shows the
                // disconnect dialog and starts a 20 s wait instead.
                if (BtStateManager.getInstance().getBleState() == 12) {
                    Intent achievementInfent = new Intent(IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(achievementInfent);
                    // Type 2 sends picture bytes with a progress dialog and the 30 s timeout;
                    // other types send a mode 2 color command with no progress dialog or timeout,
                    // relying on the success or failure broadcasts.
                    if (wallpaperType == 2) {
                        applyWallpaper(defaultMode);
                        // The progress dialog is created once and reused until a success, failure
                        // or timeout sets it back to null.
                        if (progressDialog == null) {
                            progressDialog = WallpaperProgressDialog.create(HistoryWatchFaceActivity.this);
                            progressDialog.setTipText(resources
                                    .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                            progressDialog.setMaxProgress(100);
                        }
                        progressDialog.show();
                        startSendTimeout();
                    } else {
                        applyWallpaper(2);
                    }
                } else {
                    disconnectDialog.show();
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timeoutHandler.sendEmptyMessage(1);
                        }
                    };
                    // If no reconnect broadcast dismisses the disconnect dialog within 20 s,
                    // timeoutHandler replaces it with the retry dialog.
                    timer.schedule(timerTask, 20000);
                }
            }
        });
        typeText = (TextView) findViewById(R.id.watchface_type_text);
        nameText = (TextView) findViewById(R.id.watch_face_name);
        // Both text views show the same style name resource, chosen by styleIndex.
        int nameRes = WallpaperUtil.styleNameRes[styleIndex];
        typeText.setText(getResources().getString(nameRes));
        nameText.setText(getResources().getString(nameRes));
    }

    /**
     * The stored needle number is remapped to a column of the style's needle table: for styleIndex
     * 2, needle 3 reads column 1 and needle 4 reads column 2; for styleIndex 0 or 3, needle 3
     * reads column 2. Other values use the needle number as the column.
     */
    private Drawable getNeedleDrawable(int needle) {
        int needleColumn = needle;
        if (styleIndex == 0 && needle == 3) {
            needleColumn = 2;
        }
        if (styleIndex == 3 && needle == 3) {
            needleColumn = 2;
        }

        if (styleIndex == 2 && needle == 3) {
            needleColumn = 1;
        } else if (styleIndex == 2 && needle == 4) {
            needleColumn = 2;
        }
        int needleRes = WallpaperUtil.bigNeedleSetsByType[styleIndex][needleColumn];
        return getResources().getDrawable(needleRes);
    }

    /**
     * Paper styles are 1-based here: style 5 reads column 4, while styles 0 and 1 both clamp to
     * column 0. The same index picks the theme resource whose bytes become imageData.
     */
    private Drawable getPaperDrawable(int style) {
        int index = style - 1;
        if (index < 0) {
            index = 0;
        }
        int wallpaperRes = WallpaperUtil.wallpaperBigByType[styleIndex][index];
        Drawable drawable = getResources().getDrawable(wallpaperRes);
        int arrayRes = WallpaperUtil.wallpaperArrayRes[styleIndex];
        int[] themes = getResources().getIntArray(arrayRes);
        imageData = WatchFaceSender.loadWallpaperBytes(getResources(), themes[index]);
        return drawable;
    }

    /**
     * The style's color resource yields both the preview bitmap and colorData, the color as bytes
     * for the mode 2 command.
     */
    private Drawable getColorPaperDrawable(int style) {
        int colorRes = WallpaperUtil.wallpaperColorSetsByType[styleIndex][style];
        colorData = WatchFaceSender.intToBytes(getResources().getColor(colorRes));
        Bitmap colorBitmap = WallpaperUtil.createColorBitmap(getResources().getColor(colorRes), false);
        return new BitmapDrawable(getResources(), colorBitmap);
    }

    /**
     * The circular drawable is only for the preview; the watch gets the compressed full bitmap as
     * imageData.
     */
    private Drawable getImageDrawable(Bitmap bitmap) {
        Drawable drawable = (BitmapDrawable) WallpaperUtil.toCircleDrawable(bitmap);
        imageData = WatchFaceSender.compressBitmap(bitmap);
        return drawable;
    }

    private AlertDialog createDisconnectDialog(Context context) {
        // The spinner shows that a reconnect is being awaited; the dialog has no buttons, so it
        // closes through the BLE broadcast, the timeout or the back key.
        ProgressBar progressBar = new ProgressBar(context);
        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_context))
                .setView(progressBar)
                .create();
    }

    /**
     * Only one timeout is kept. A running one is cancelled before it is replaced. The first timeout
     * is 30 s; each progress broadcast then restarts it at 60 s.
     */
    private void startSendTimeout() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the dialog work goes through timeoutHandler.
                timeoutHandler.sendEmptyMessage(1);
                Logger.error("HistoryWatchFaceActivity", "run:30 watchfacefailed");
            }
        };
        timer.schedule(timerTask, 30000);
    }

    /**
     * Retry repeats the apply path, its 30 s timeout included.
     */
    private AlertDialog createFailedDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(context.getResources()
                        .getString(R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Resources resources = HistoryWatchFaceActivity.this.getResources();
                                // Unlike the apply button, retry sends no achievement broadcast.
                                if (BtStateManager.getInstance().getBleState() == 12) {
                                    if (wallpaperType == 2) {
                                        applyWallpaper(defaultMode);
                                        if (progressDialog == null) {
                                            progressDialog = WallpaperProgressDialog
                                                    .create(HistoryWatchFaceActivity.this);
                                            progressDialog.setTipText(resources
                                                    .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                        }
                                        progressDialog.show();
                                        startSendTimeout();
                                    } else {
                                        applyWallpaper(2);
                                    }
                                } else {
                                    disconnectDialog.show();
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    timer = new Timer(true);
                                    TimerTask timerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            timeoutHandler.sendEmptyMessage(1);
                                        }
                                    };
                                    timer.schedule(timerTask, 20000);
                                }
                            }
                        })
                .setNegativeButton(context.getResources()
                        .getString(R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
    }

    private void applyWallpaper(int mode) {
        // A paperStyle of -1 marks a custom picture and gives 2, the listed style and color pairs
        // give 0, and everything else gives 1. Example: styleIndex 3, type 1, paper 9 gives 0,
        // while paper 8 gives 1.
        int sendMode = 1;
        if (paperStyle == -1) {
            sendMode = 2;
        } else if ((styleIndex == 1 && wallpaperType == 1 && paperStyle == 0) ||
                (styleIndex == 2 && wallpaperType == 1 && paperStyle == 0) ||
                (styleIndex == 3 && wallpaperType == 1 && paperStyle == 9) ||
                (styleIndex == 4 && wallpaperType == 1 && paperStyle == 0)) {
            sendMode = 0;
        }
        // Each value is narrowed to a byte, so only the low 8 bits go out; a paperStyle of -1 is
        // sent as 0xFF.
        byte style = (byte) faceIds[styleIndex];
        byte needle = (byte) needleStyle;
        byte type = (byte) wallpaperType;
        byte paper = (byte) paperStyle;
        byte smode = (byte) sendMode;
        byte show = (byte) showHomeTime;
        // A separate 6-byte copy is kept because SetSuccess stores these settings without the
        // command tail.
        settingsPayload = new byte[6];
        settingsPayload[0] = style;
        settingsPayload[1] = needle;
        settingsPayload[2] = type;
        settingsPayload[3] = paper;
        settingsPayload[4] = smode;
        settingsPayload[5] = show;
        // Layout: six settings bytes, two zero bytes, then the mode tail in the remaining four of
        // the twelve bytes; array() returns the whole backing array, including any unfilled bytes.
        ByteBuffer commandSet = ByteBuffer.allocate(12);
        commandSet.put(style)
                .put(needle)
                .put(type)
                .put(paper)
                .put(smode)
                .put(show)
                .put((byte) 0x00)
                .put((byte) 0x00);
        // mode 2 appends the color bytes, mode 1 appends the image length and sends the image
        if (mode == 2) {
            commandSet.put(colorData);
            WatchFaceSender.getInstance(this).sendWatchFace(commandSet.array(), mode);
        } else if (mode == 1) {
            // The mode 1 tail is the image length; the image itself goes separately as chunks.
            commandSet.put(WatchFaceSender.longToBytes((long) imageData.length));
            WatchFaceSender.getInstance(this).sendWallpaperChunk(commandSet.array(), imageData);
        }
    }

    /**
     * Created on the UI thread, so timer tasks can touch dialogs through it; only what 1 is
     * handled, and it ends any wait with the retry dialog.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Both waits end here, so whichever dialog is open closes before the retry dialog
                // shows.
                disconnectDialog.dismiss();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                failedDialog.show();
            }
            super.handleMessage(msg);
        }
    };
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("HistoryWatchFaceActivity", "BroadcastReceiver:" + intent);
            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
                int command = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0);
                // Progress counts only while a send progress dialog is open; each update replaces
                // the pending timeout with a 60 s one, so a send fails only after 60 s without
                // progress.
                if (progressDialog != null) {
                    progressDialog.setProgress(command);
                    if (timer != null) {
                        timer.cancel();
                        timer = new Timer(true);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                timeoutHandler.sendEmptyMessage(1);
                                Logger.error("HistoryWatchFaceActivity", "run:60 watchfacefailed");
                            }
                        };
                        timer.schedule(timerTask, 60000);
                    }
                }
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
                // Custom pictures are recorded with their picture id, which onCreate later reads
                // back through getCustomWallpaperId into buildPath; other faces store -1.
                if (paperStyle == -1) {
                    WatchFaceSender.getInstance(HistoryWatchFaceActivity.this).addHistory(settingsPayload, currentWallpaperId);
                } else {
                    WatchFaceSender.getInstance(HistoryWatchFaceActivity.this).addHistory(settingsPayload, -1);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The face byte becomes the current face type, and the encoded settings are stored
                // under that face byte before the screen closes.
                WatchSettings watchSettings = WatchSettings.getInstance(HistoryWatchFaceActivity.this);
                watchSettings.setGoCurrentWatchfaceType(settingsPayload[0]);
                String data = WallpaperUtil.encodeState(settingsPayload);
                watchSettings.setGoWatchfaceData(settingsPayload[0], data);
                finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                failedDialog.show();
            } else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                final int state = intent.getIntExtra("extra.connect.status", -1);
                // A state of 1 during an open send turns the send into a failure; 12 closes the
                // disconnect dialog, which also cancels its 20 s timer.
                if (state == 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        failedDialog.show();
                    }
                } else if (state == 12) {
                    disconnectDialog.dismiss();
                }
            }
        }
    };
}
