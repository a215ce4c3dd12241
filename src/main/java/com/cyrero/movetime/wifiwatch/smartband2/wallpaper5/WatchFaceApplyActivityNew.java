/*
 * Lets the user pick a watch-face style, hand (needle) and wallpaper for one watch-face type,
 * previews the result, and sends it to the watch over BLE. onCreate turns the saved state string
 * from WatchSettings into list positions, builds the horizontal item lists and queues a first
 * refresh. Item taps change the positions and post delayed messages to eventHandler, whose switch
 * falls through from a start case so that lists, highlights and the preview are refreshed in
 * order. The preview pass also fills the byte payload that applyWatchFace later sends through
 * WatchFaceSender. Progress, success, failure and connection broadcasts come back to
 * wallpaperReceiver, while one shared Timer posts WATCH_FACE_SEND_TIMEOUT if the watch goes quiet.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.WallpaperProgressDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WatchFaceApplyActivityNew extends BaseActivity {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "WatchFaceApplyActivity";

    /**
     * Wallpaper type codes, read from the saved state and written to byte 2 of the apply data;
     * DEFAULT has Java's default value 0. These are public, static and not final, so any code can
     * reassign them.
     */
    public static int WALLPAPER_TYPE_DEFAULT;
    public static int WALLPAPER_TYPE_COLOR = 1;
    public static int WALLPAPER_TYPE_IMAGE = 2;
    /**
     * Info type codes written to byte 4 of the apply data: PRESET marks a built-in wallpaper and
     * CUSTOM marks a user image; NONE is 0.
     */
    public static int INFO_TYPE_NONE;
    public static int INFO_TYPE_PRESET = 1;
    public static int INFO_TYPE_CUSTOM = 2;
    
    /**
     * Set in onCreate. itemPixelWidth is one 95 dp list slot in pixels, and maxVisibleItems is how
     * many slots fit in the screen width less 32 dp. The snap runnables and both scroll helpers
     * use them to turn scroll offsets into item positions.
     */
    private static int itemPixelWidth = 0;
    private static int maxVisibleItems = 0;
    private static int displayWidthDp = 0;

    /**
     * Message codes for eventHandler. Codes 10, 1, 3 and 4 enter the switch at different points
     * and fall through toward 2, the preview redraw. Codes 1 and 2 are also passed to
     * applyWatchFace, where 1 sends an image payload and 2 sends a color payload.
     */
    public static final int UPDATE_WALLPAPER_VIEW = 1;
    public static final int UPDATE_PREVIEW_IMAGE = 2;
    public static final int UPDATE_WALLPAPER_AND_COLOR_VIEW = 4;
    public static final int UPDATE_NEEDLE_VIEW = 3;
    /**
     * Posted by the Timer tasks when no success or failure broadcast arrives in time; it closes
     * any open dialog and shows the failure dialog.
     */
    public static final int WATCH_FACE_SEND_TIMEOUT = 5;
    public static final int INITIAL_WIDGETS_VALUE = 6;
    /**
     * Touch-up codes, one per list. Each posts its snap runnable; while the list still moves, the
     * runnable posts the same code again.
     */
    public static final int NEEDLE_TOUCH_UP = 7;
    public static final int WALLPAPER_TOUCH_UP = 8;
    public static final int COLOR_TOUCH_UP = 9;
    public static final int STYLE_UPDATE_NEEDLE_AND_WALLPAPER_VIEW = 10;
    public static final int STYLE_TOUCH_UP = 11;

    // ===========================================================
    // UI Variables
    // ===========================================================
    private ImageButton backButton;
    private ImageButton applyButton;
    /**
     * Created in setupViews and set to null after a result broadcast, so the apply paths create a
     * new one when needed.
     */
    private WallpaperProgressDialog progressDialog;
    private AlertDialog disconnectDialog;
    private AlertDialog applyFailedDialog;
    private ScrollView scrollView;

    private Button moreButton;
    private TextView needleTitleView;
    private ImageView dividerImage;
    private RelativeLayout showHometimeLayout;
    private Switch showHometimeSwitch;
    private ImageView hometimeImage;
    private TextView watchFaceTypeText;
    private TextView faceTipView;

    /**
     * The four horizontal lists; each one's first child is the LinearLayout of item frames that
     * updateSelection and the load methods fill and index.
     */
    private WatchFaceHorizontalScrollView styleScrollView;
    private WatchFaceHorizontalScrollView needleScrollView;
    private WatchFaceHorizontalScrollView wallpaperScrollView;
    private WatchFaceHorizontalScrollView colorScrollView;

    private LinearLayout styleContainer;
    private LinearLayout needleContainer;
    private LinearLayout wallpaperContainer;

    /**
     * The frame that currently shows the highlight in each list, kept so that the next selection
     * can clear it. addItemView sets it while building a list, and updateSelection replaces it.
     */
    private View styleSelectedView;
    private View needleSelectedView;
    private View wallpaperSelectedView;
    private View colorSelectedView;

    /**
     * Scroll offset from the last snap-runnable pass; a new reading that differs from it means the
     * list is still moving.
     */
    private int styleScrollX;
    private int needleScrollX;
    private int wallpaperScrollX;
    private int colorScrollX;
    /**
     * Number of real items in each list. It does not count the trailing spacer view, so the
     * container holds one more child than this.
     */
    private int styleCount;
    private int needleCount;
    private int wallpaperCount;
    private int colorCount;

    // ===========================================================
    // Widget Actual Variables
    // ===========================================================

    private int styleSelectedPosition = 0;
    /**
     * Positions inside the lists. When wallpaperSelectedPosition and colorSelectedPosition are
     * both -1, the custom bitmap is the wallpaper; color -1 with wallpaper at 0 or above means a
     * preset image.
     */
    private int needleSelectedPosition = 0;
    private int wallpaperSelectedPosition = -1;
    private int colorSelectedPosition = -1;

    private boolean needleTitleVisible = true;

    /**
     * The user's own wallpaper image, loaded from the saved file in onCreate or from
     * MoreWallpaperActivity in onActivityResult. After a successful send it is saved to disk for
     * the history.
     */
    private Bitmap customBitmap = null;
    private LayoutInflater inflater;

    /**
     * styleGroupIndex is the flat row used to index WallpaperUtil.needleIcons, wallpaperIds,
     * needleSlots and needleGroupSizes. wallpaperValue and needleValue are the ids that the saved
     * state string and the apply data hold, not list positions.
     */
    private int styleGroupIndex = 0; // mStyleSelected
    private int wallpaperValue = -1; // mWallpaperSelected
    private int needleValue = 0; // mNeedleSelected

    /**
     * The "watchfaceType" extra minus one. It indexes every per-type WallpaperUtil table and
     * watchFaceTypeMap, so an extra of 1 selects row 0.
     */
    private int watchFaceTypeIndex = -1;
    private WallpaperImageLoader imageLoader;
    /**
     * Maps the type index to the type byte that is stored and sent; each entry equals its own
     * index.
     */
    private int[] watchFaceTypeMap = new int[] {0, 1, 2, 3, 4, 5};
    /**
     * Six-byte state built by applyWatchFace and read by the success handler to write history and
     * settings. It stays null until the first apply.
     */
    private byte[] applyData = null;
    /**
     * True only for the first refresh after onCreate, so that pass highlights both the wallpaper
     * and the color lists; the handler clears it.
     */
    private boolean ready = false;

    // ===========================================================
    // UI Helper & Listener & Receiver Variables
    // ===========================================================
    private Handler uiHandler = new Handler();
    private Handler delayHandler = new Handler();
    private NeedleScrollRunnable needleRunnable = new NeedleScrollRunnable();
    private WallpaperScrollRunnable wallpaperRunnable = new WallpaperScrollRunnable();
    private ColorScrollRunnable colorRunnable = new ColorScrollRunnable();
    private StyleScrollRunnable styleRunnable = new StyleScrollRunnable();
    /**
     * One timer shared by the apply paths, the progress broadcasts and the dialog dismiss
     * listeners. Each path cancels any earlier timer before starting a new one, so only one
     * timeout is pending at a time.
     */
    private Timer timeoutTimer;
    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "BroadcastReceiver:" + intent);
            // The "command" extra is the progress value shown in the dialog. Each progress step
            // restarts the timeout at 60 s while a timer is running. If the timer was cancelled
            // and set to null by a dismiss, progress no longer arms a timeout.
            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
                int command = intent.getIntExtra(
                        "extra.wearable.smartband2.wallpaper.command", 0);
                if (progressDialog != null) {
                    progressDialog.setProgress(command);
                    if (timeoutTimer != null) { // if can't received apply action
                        timeoutTimer.cancel();
                        timeoutTimer = new Timer(true);
                        TimerTask timeoutTask = new TimerTask() {
                            @Override
                            public void run() {
                                eventHandler
                                        .sendEmptyMessage(WATCH_FACE_SEND_TIMEOUT);
                                Logger.error(TAG, "run:" + "60 watchfacefailed");
                            }
                        };
                        timeoutTimer.schedule(timeoutTask, 60000L);
                    }
                }
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess"
                    .equals(action)) {
                if (wallpaperSelectedPosition == -1
                        && colorSelectedPosition == -1) {
                    String path = WatchFaceSender.nextPath(
                    		watchFaceTypeIndex, WatchFaceApplyActivityNew.this);
                    // A failed save is logged, and no history entry is added.
                    boolean saved = true;
                    try {
						WatchFaceSender.saveBitmap(path,customBitmap);
					} catch (IOException e) {
						saved = false;
						Logger.error(TAG, "onReceive: saveBitmap failed " + e);
					}
                    if (saved) {
                    int number=Integer.valueOf(path.substring(path.length()-2)).intValue();
                    Logger.debug(TAG,"number = "+number);
                    WatchFaceSender.getInstance(WatchFaceApplyActivityNew.this).addHistory(applyData,number);
                    }
                } else {
                    WatchFaceSender.getInstance(WatchFaceApplyActivityNew.this).addHistory(applyData,-1);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Byte 0 of applyData is the type byte, so the encoded state is stored under that
                // type, and the next onCreate for the same type reads it back.
                WatchSettings watchSettings = WatchSettings.getInstance(WatchFaceApplyActivityNew.this);
                watchSettings.setGoCurrentWatchfaceType(applyData[0]);
                String watchfacedata =  WallpaperUtil.encodeState(applyData);
                watchSettings
                    .setGoWatchfaceData(applyData[0], watchfacedata);
                finish();   
            } else if ("action.wearable.smartband2.wallpaper.setFiled"
                    .equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Logger.error(TAG, "onReceive:" + " set failed watchfacefailed");
                applyFailedDialog.show();
            } else if (BtStateManager.ACTION_BLE_CONNECT_STATUS
                    .equals(action)) {
                int state = intent.getIntExtra(
                        "extra.connect.status", -1);
                Logger.debug(TAG, "state :" + state);
                if (state == 1) {
                    if (progressDialog != null
                            && progressDialog.isShowing() == true) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        Logger.error(TAG, "onReceive:"
                                + " disconncetd watchfacefailed");
                        applyFailedDialog.show();
                    }
                } else if (state == 12) {
                    disconnectDialog.dismiss();
                }
            }
        }
    };

    /**
     * needleChanged and wallpaperChanged choose which highlight passes the shared handler cases
     * run. The three pending-scroll flags ask for one scroll to the selection after the next
     * highlight; the handler clears each flag when it uses it.
     */
    private boolean needleChanged = false;
    private boolean wallpaperChanged = false;
    private boolean styleChanged = false;
    private boolean needlePendingScroll = false;
    private boolean wallpaperPendingScroll = false;
    private boolean colorPendingScroll = false;
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A style tap recomputes the flat group from the chosen style, resets needle and
            // wallpaper to their first items, rebuilds both lists and highlights the style (mode
            // 3) before falling through.
            case STYLE_UPDATE_NEEDLE_AND_WALLPAPER_VIEW:
                styleGroupIndex = WallpaperUtil.getFlatNeedleIndex(
                        watchFaceTypeIndex, styleSelectedPosition);
                needleSelectedPosition = 0;
                wallpaperSelectedPosition = 0;
                colorSelectedPosition = -1;
                loadNeedleItems();
                loadWallpaperItems();
                updateSelection(3);
                // falls through: the following cases refresh the lists and the preview
            case UPDATE_WALLPAPER_VIEW:
                // Reached from a needle tap, from the style case and from the first pass in
                // onCreate. The wallpaper list depends on the needle position, so it is rebuilt
                // before the needle highlight (mode 0) is moved.
                loadWallpaperItems();
                updateSelection(0);
                if (needlePendingScroll) {
                    needlePendingScroll = false;
                    scrollToSelected(needleSelectedPosition,
                            needleCount, needleScrollView);
                }
                if (!needleTitleVisible) {
                    needleScrollView.setVisibility(View.GONE);
                    needleTitleView.setVisibility(View.GONE);
                } else {
                    needleScrollView.setVisibility(View.VISIBLE);
                    needleTitleView.setVisibility(View.VISIBLE);
                }
                // After a needle change, the wallpaper goes back to the first preset and a scroll
                // is queued, which the wallpaper block below carries out.
                resetWallpaperSelection();
            case UPDATE_NEEDLE_VIEW:
                // Setting this flag makes the next case compute wallpaperChanged as false and run
                // the mode 1 highlight; a color tap enters one case lower with the flag false and
                // runs mode 2.
                needleChanged = true;
            case UPDATE_WALLPAPER_AND_COLOR_VIEW:
                wallpaperChanged = !needleChanged;
                // Modes 1 and 2 do the same work in updateSelection, so either branch refreshes
                // both the wallpaper and the color highlights. On the first pass, ready makes both
                // run.
                if (needleChanged == true || ready == true) {
                    updateSelection(1);
                    if (wallpaperPendingScroll == true) {
                        wallpaperPendingScroll = false;
                        scrollToSelected(wallpaperSelectedPosition,
                                wallpaperCount, wallpaperScrollView);
                    }
                }
                if (wallpaperChanged == true || ready == true) {
                    updateSelection(2);
                    if (colorPendingScroll == true) {
                        colorPendingScroll = false;
                        scrollToSelected(colorSelectedPosition, colorCount,
                                colorScrollView);
                    }
                }
                // Flags are cleared before the preview so that the next message starts from a
                // clean state.
                needleChanged = false;
                ready = false;
                wallpaperChanged = false;
            case UPDATE_PREVIEW_IMAGE:
                // Chooses the preview background. A preset (wallpaper 0 or above, color -1) gives
                // type 0; a color (wallpaper -1, color 0 or above) gives type 1; both -1 with a
                // custom bitmap gives type 2; anything else falls back to the first preset. The
                // drawable getters also store the bytes that applyWatchFace sends, so a preview
                // must come before any apply.
                int whichType = 0;
                Drawable previewImage = getNeedleDrawable(needleSelectedPosition);
                Drawable bottomImage;
                if (wallpaperSelectedPosition > -1
                        && colorSelectedPosition == -1) {
                    bottomImage = getWallpaperDrawable(wallpaperSelectedPosition);
                } else if (wallpaperSelectedPosition == -1
                        && colorSelectedPosition > -1) {
                    whichType = 1;
                    bottomImage = getColorDrawable(colorSelectedPosition);
                } else if (customBitmap != null) {
                    whichType = 2;
                    bottomImage = getCustomDrawable(customBitmap);
                } else {
                    bottomImage = getWallpaperDrawable(0);
                }
                setPreviewImages(previewImage, bottomImage, whichType);
                break;
            case WATCH_FACE_SEND_TIMEOUT:
                // The progress dialog is dismissed but left assigned here, so the next apply shows
                // the same instance again.
                if (disconnectDialog != null
                        && disconnectDialog.isShowing() == true) {
                    disconnectDialog.dismiss();
                }
                if (progressDialog != null
                        && progressDialog.isShowing() == true) {
                    progressDialog.dismiss();
                }
                Logger.error(TAG, "handleMessage:"
                        + " apply watch watchfacefailed");
                applyFailedDialog.show();
                break;
            case INITIAL_WIDGETS_VALUE:
                break;
            case NEEDLE_TOUCH_UP:
                // The 200 ms delay, on top of the 300 ms from the touch listener, gives a fling
                // time to settle before the first offset is compared.
                uiHandler.postDelayed(needleRunnable, 200);
                break;
            case WALLPAPER_TOUCH_UP:
                uiHandler.postDelayed(wallpaperRunnable, 200);
                break;
            case COLOR_TOUCH_UP:
                uiHandler.postDelayed(colorRunnable, 200);
                break;
            case STYLE_TOUCH_UP:
                uiHandler.postDelayed(styleRunnable, 200);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Snaps the needle list to whole slots once scrolling has stopped. With itemPixelWidth 285,
     * offset 700 gives item 2 with remainder 130, which is not over 142, so the list snaps back to
     * 570. Offset 800 leaves remainder 230, so it moves on to 855, unless item 2 already equals
     * needleCount minus (maxVisibleItems minus 1), in which case it stays at 570.
     */
    private class NeedleScrollRunnable implements Runnable {

        @Override
        public void run() {
            int currentX = needleScrollView.getScrollX();
            // A read that differs from the last one re-posts NEEDLE_TOUCH_UP, so the snap waits until the
            // view stops moving.
            if (needleScrollX != currentX) {
                needleScrollX = currentX;
                Logger.warn(TAG, "UpdateNeedleRunable different ----------->");
                eventHandler.sendEmptyMessage(NEEDLE_TOUCH_UP);
                return;
            }
            needleScrollX = needleScrollView.getScrollX();
            int needlefirstItemPosition = needleScrollX / itemPixelWidth;
            int needleRemainder = needleScrollX % itemPixelWidth;
            Logger.warn(TAG,
                    "UpdateNeedleRunable stop -----------> needle pos = "
                            + needlefirstItemPosition);
            if ((needleRemainder > itemPixelWidth / 2)
                    && (needlefirstItemPosition != needleCount
                            - (maxVisibleItems - 1))) {
                needleScrollView.smoothScrollTo(itemPixelWidth
                        * (needlefirstItemPosition + 1), 0);
            } else {
                needleScrollView.smoothScrollTo(itemPixelWidth
                        * needlefirstItemPosition, 0);
            }
        }

    }

    /**
     * Same stop check and half-slot snap as the needle runnable, applied to the wallpaper list and
     * wallpaperCount.
     */
    private class WallpaperScrollRunnable implements Runnable {

        @Override
        public void run() {
            int currentX = wallpaperScrollView.getScrollX();
            if (wallpaperScrollX != currentX) {
                wallpaperScrollX = currentX;
                Logger.warn(TAG,
                        "UpdateWallpaperRunable different ----------->");
                eventHandler.sendEmptyMessage(WALLPAPER_TOUCH_UP);
                return;
            }
            wallpaperScrollX = wallpaperScrollView.getScrollX();
            int wallpaperfirstPosition = wallpaperScrollX / itemPixelWidth;
            int wallpaperRemainder = wallpaperScrollX % itemPixelWidth;
            Logger.warn(TAG,
                    "UpdateWallpaperRunable stop -----------> wallpaper pos = "
                            + wallpaperfirstPosition);
            if ((wallpaperRemainder > itemPixelWidth / 2)
                    && (wallpaperfirstPosition != wallpaperCount
                            - (maxVisibleItems - 1))) {
                wallpaperScrollView.smoothScrollTo(itemPixelWidth
                        * (wallpaperfirstPosition + 1), 0);
            } else {
                wallpaperScrollView.smoothScrollTo(itemPixelWidth
                        * wallpaperfirstPosition, 0);
            }
        }

    }

    /**
     * Same stop check and half-slot snap, applied to the color list and colorCount.
     */
    private class ColorScrollRunnable implements Runnable {
        @Override
        public void run() {
            int currentX = colorScrollView.getScrollX();
            if (colorScrollX != currentX) {
                colorScrollX = currentX;
                Logger.warn(TAG, "UpdateColorRunable different ----------->");
                eventHandler.sendEmptyMessage(COLOR_TOUCH_UP);
                return;
            }
            colorScrollX = colorScrollView.getScrollX();
            int colorfirstPosition = colorScrollX / itemPixelWidth;
            int colorRemainder = colorScrollX % itemPixelWidth;
            Logger.warn(TAG, "UpdateColorRunable stop -----------> color pos = "
                    + colorfirstPosition);
            if ((colorRemainder > itemPixelWidth / 2)
                    && (colorfirstPosition != colorCount
                            - (maxVisibleItems - 1))) {
                colorScrollView.smoothScrollTo(itemPixelWidth
                        * (colorfirstPosition + 1), 0);
            } else {
                colorScrollView.smoothScrollTo(itemPixelWidth
                        * colorfirstPosition, 0);
            }
        }
    }

    /**
     * Same stop check and half-slot snap, applied to the style list and styleCount.
     */
    private class StyleScrollRunnable implements Runnable {
        @Override
        public void run() {
            int currentX = styleScrollView.getScrollX();
            if (styleScrollX != currentX) {
                styleScrollX = currentX;
                Logger.warn(TAG, "UpdateStyleRunable different ----------->");
                eventHandler.sendEmptyMessage(STYLE_TOUCH_UP);
                return;
            }
            styleScrollX = styleScrollView.getScrollX();
            int stylefirstPosition = styleScrollX / itemPixelWidth;
            int styleRemainder = styleScrollX % itemPixelWidth;
            Logger.warn(TAG, "UpdateStyleRunable stop -----------> color pos = "
                    + stylefirstPosition);
            if ((styleRemainder > itemPixelWidth / 2)
                    && (stylefirstPosition != styleCount
                            - (maxVisibleItems - 1))) {
                styleScrollView.smoothScrollTo(itemPixelWidth
                        * (stylefirstPosition + 1), 0);
            } else {
                styleScrollView.smoothScrollTo(itemPixelWidth
                        * stylefirstPosition, 0);
            }

        }
    }

    // ===========================================================
    // UI Init & Setup Methods
    // ===========================================================
    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // One 95 dp slot in pixels; at density 2 this gives 190.
        itemPixelWidth = dpToPx(95);
        Logger.debug(TAG, "viewPiexValue = " + itemPixelWidth);
        // Screen width in dp less 32 dp of margins. A 360 dp screen leaves 328 dp, which gives 3
        // whole slots with 43 dp left over; since 43 is more than 2, maxVisibleItems becomes 4 and
        // counts the partly shown slot.
        displayWidthDp = pxToDp(getResources().getDisplayMetrics().widthPixels) - 32;
        Logger.debug(TAG, "displayDipValue = " + displayWidthDp);
        maxVisibleItems = displayWidthDp / 95;
        if (displayWidthDp - (maxVisibleItems * 95) > 2){
        	maxVisibleItems ++;
            Logger.warn(TAG, "MAX_VIEW_LENGTH = " + maxVisibleItems);
        }
        watchFaceTypeIndex = getIntent().getExtras().getInt("watchfaceType") - 1;
        setContentView(R.layout.activity_wallpaper5_new);
        WatchSettings watchSettings = WatchSettings
                .getInstance(this);
        String goWatchFaceData = watchSettings
                .getGoWatchfaceData(watchFaceTypeMap[watchFaceTypeIndex]);
        Logger.warn(TAG, "watchFaceData:" + goWatchFaceData);
        
        needleValue = WallpaperUtil
        		.parseWatchfaceNeedle(goWatchFaceData);
        // Turns the saved needle id into a style position and a needle position inside that style,
        // then into the flat group row. The wallpaper slot lookup below needs that flat row.
        styleSelectedPosition = WallpaperUtil
        		.findNeedleGroup(watchFaceTypeIndex, needleValue);
        needleSelectedPosition = WallpaperUtil
        		.findNeedleIndex(watchFaceTypeIndex, needleValue);
        styleGroupIndex = WallpaperUtil
        		.getFlatNeedleIndex(watchFaceTypeIndex, styleSelectedPosition);
        wallpaperValue = WallpaperUtil
        		.parseWallpaperIndex(goWatchFaceData);
        int hometimeState = WallpaperUtil
        		.parseHomeTimeState(goWatchFaceData);
        // The home-time switch setting is written back from the saved state, where 1 means on.
        watchSettings.setHomeTimeSwitcher(hometimeState == 1);
        wallpaperSelectedPosition = WallpaperUtil
        		.findNeedleSlotIndex(styleGroupIndex, wallpaperValue);
        int wallType = WallpaperUtil
        		.parseWallpaperType(goWatchFaceData);
        // A saved color type is treated as an image. In the image branch, wallpaper position -1
        // means the custom file is used; if that file cannot be loaded, the first preset is used
        // instead.
        if(wallType == WALLPAPER_TYPE_COLOR){
        	wallType = WALLPAPER_TYPE_IMAGE;
        }
        if (wallType == WALLPAPER_TYPE_IMAGE) {
        	colorSelectedPosition = -1;
            if(wallpaperSelectedPosition == -1 ){
            	customBitmap = WallpaperUtil
            			.loadExternalBitmap(WatchFaceSender.currentPath(
            					watchFaceTypeIndex,this));
	            	if(customBitmap == null){
	            		wallpaperSelectedPosition = 0;
	            		colorSelectedPosition = -1;	
	            	}
            }
        } else if (wallType == WALLPAPER_TYPE_COLOR) {
        	wallpaperSelectedPosition = 0;
        	colorSelectedPosition = 0;
        } else if (wallType == WALLPAPER_TYPE_DEFAULT) {
        	wallpaperSelectedPosition = 0;
        	colorSelectedPosition = -1;
        }
        Logger.warn(TAG, "wallType:" + wallType + "mWallpaperSelectedPosition:" + wallpaperSelectedPosition
                + "mColorSelectedPosition:" + colorSelectedPosition);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setupViews must run before the switch and hometime image are used below, since it looks
        // them up and creates the dialogs that the receiver shows.
        setupViews();
        showHometimeSwitch.setChecked(false);
        boolean isChecked = showHometimeSwitch.isChecked();
        hometimeImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // Created before the lists are built, because addItemView loads every item whose flag is
        // not 0 through this loader.
        imageLoader = new WallpaperImageLoader(this);

        IntentFilter filter = new IntentFilter(
                "action.wearable.smartband2.wallpaper.Progress");
        filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        // Registered before the first apply can happen, and unregistered in onDestroy.
        ReceiverUtil.registerAppReceiver(this, wallpaperReceiver, filter);
        ready = true;
        
		// The scroll views must be assigned before the load methods run, because those methods
		// call scrollToSelectedWithDuration on them.
		styleScrollView = (WatchFaceHorizontalScrollView) this
				.findViewById(R.id.scrollViewPreStyle);// pre-style

		needleScrollView = (WatchFaceHorizontalScrollView) this
				.findViewById(R.id.scrollViewNeedle);// NEEDLE
		wallpaperScrollView = (WatchFaceHorizontalScrollView) this
				.findViewById(R.id.scrollViewWatchWallpaper);// WALLPAPER
		colorScrollView = (WatchFaceHorizontalScrollView) this
				.findViewById(R.id.scrollViewWatchColor);// color
		
		styleScrollView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returns false so the scroll view still handles the gesture itself; on
						// finger-up, the snap check is queued 300 ms later.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Logger.debug(TAG,"mStyleHoriScrollView MotionEvent.ACTION_UP");
							eventHandler.sendEmptyMessageDelayed(STYLE_TOUCH_UP,
									300L);
						}
						return false;
					}
				});
		needleScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug(TAG,
							"mNeedleHoriScrollView MotionEvent.ACTION_UP");
					eventHandler.sendEmptyMessageDelayed(NEEDLE_TOUCH_UP,
							300L);
				}
				return false;
			}
		});
		wallpaperScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug(TAG,"mWallpaperHoriScrollView MotionEvent.ACTION_UP");
					eventHandler.sendEmptyMessageDelayed(WALLPAPER_TOUCH_UP,
							300L);
				}
				return false;
			}
		});
		colorScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug(TAG,"mColorHoriScrollView MotionEvent.ACTION_UP");
					eventHandler.sendEmptyMessageDelayed(COLOR_TOUCH_UP,
							300L);
				}
				return false;
			}
		});

        // The style list is built only here. Needle and wallpaper lists are rebuilt later by the
        // handler, and the first refresh is posted so it runs after onCreate returns, with every
        // view in place.
        loadStyleItems();
        loadNeedleItems();
        loadWallpaperItems();
        eventHandler.sendEmptyMessage(UPDATE_WALLPAPER_VIEW);
        eventHandler.sendEmptyMessage(INITIAL_WIDGETS_VALUE);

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

    /**
     * Result from MoreWallpaperActivity (request 1). The file at "data-path" is decoded into
     * customBitmap and then deleted. A loaded bitmap switches to custom mode with both positions
     * at -1 and redraws through UPDATE_NEEDLE_VIEW; otherwise the first preset is selected. If
     * decoding fails, the file is deleted and the current selection is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if ((1 == requestCode) && (bundle != null)) {
            String path = data.getStringExtra("data-path");
            if (!TextUtil.isBlank(path)) {
                File tmp = new File(path);
                try {
                    customBitmap = MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), Uri.fromFile(tmp));
                    if (tmp.exists())
                        tmp.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (tmp.exists())
                        tmp.delete();
                    return;
                }
            }
            // When the returned path is blank, customBitmap keeps its earlier value, so a bitmap
            // loaded from the saved file still switches the activity to custom mode.
            if (null != customBitmap) {
                wallpaperSelectedPosition = -1;
                colorSelectedPosition = -1;
                scrollView.fullScroll(View.FOCUS_UP);
                eventHandler.sendEmptyMessage(UPDATE_NEEDLE_VIEW);
            } else {
                wallpaperSelectedPosition = 0;
                colorSelectedPosition = -1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here keeps a late timeout from posting to the handler after the
        // activity is gone.
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        unregisterReceiver(wallpaperReceiver);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void setupViews() {

        applyFailedDialog = createApplyFailedDialog(this);
        disconnectDialog = createDisconnectDialog(this);
        // Both dismiss listeners cancel the shared timer, so closing either dialog for any reason
        // stops the pending timeout.
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
        
        if (progressDialog == null) {
            progressDialog = WallpaperProgressDialog.create(this);
            progressDialog
                    .setTipText(getString(R.string.smartband_setting_wallpaper_apply_to_watch));
            progressDialog.setMaxProgress(100);
        }
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Resources res = getResources();
                // BLE state 12 is treated as connected. The send starts first; then the progress
                // dialog is shown with a 30 s timeout, which later progress broadcasts replace
                // with 60 s.
                if (BtStateManager.getInstance().getBleState() == 12) {
                    Intent intent = new Intent(
                            IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);
                    colorSelectedPosition = -1;
                    if (colorSelectedPosition == -1) {
                        // Passing UPDATE_WALLPAPER_VIEW (1) selects the image-payload path in
                        // applyWatchFace.
                        applyWatchFace(UPDATE_WALLPAPER_VIEW);
                        if (progressDialog == null) {
                            progressDialog = WallpaperProgressDialog.create(WatchFaceApplyActivityNew.this);
                            progressDialog.setTipText(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                            progressDialog.setMaxProgress(100);
                            cancelTimeoutOnDismiss(progressDialog);
                        }
                        progressDialog.show();
                        startSendTimeout();
                    } else {
                        applyWatchFace(UPDATE_PREVIEW_IMAGE);
                    }
                } else {
                    // While disconnected, only the waiting dialog opens, with a 20 s limit. A
                    // later status 12 closes it, and the user then has to tap apply again to send.
                    disconnectDialog.show();
                    timeoutTimer = new Timer(true);
                    TimerTask timeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            eventHandler
                                    .sendEmptyMessage(WATCH_FACE_SEND_TIMEOUT);
                            Logger.error(TAG, "run: " + "20 watchfacefailed");
                        }
                    };
                    timeoutTimer.schedule(timeoutTask, 20 * 1000);
                }
            }
        });
        needleTitleView = (TextView) findViewById(R.id.needle_title);
        faceTipView = (TextView) findViewById(R.id.face_tip);
        dividerImage = (ImageView) findViewById(R.id.dividline);
        watchFaceTypeText = (TextView) findViewById(R.id.watchface_type_text);
        hometimeImage = (ImageView) findViewById(R.id.hometime_image);
        showHometimeLayout = (RelativeLayout) findViewById(R.id.showhometime_layout);
        showHometimeSwitch = (Switch) findViewById(R.id.showhometime_switch);
        showHometimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WatchSettings watchSettings = WatchSettings
                        .getInstance(WatchFaceApplyActivityNew.this);
                watchSettings.setHomeTimeSwitcher(isChecked);
                hometimeImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        if (watchFaceTypeIndex == 0x03) {
            hometimeImage.setVisibility(View.GONE);
            showHometimeLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        }else{
            hometimeImage.setVisibility(View.GONE);
            showHometimeLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        }
        moreButton = (Button) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WatchFaceApplyActivityNew.this, MoreWallpaperActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        
        // The style name is looked up by type index, so the extra must lie within
        // WallpaperUtil.styleNameRes.
        int styleNameResId = WallpaperUtil.styleNameRes[watchFaceTypeIndex];
        faceTipView.setText(getResources().getString(styleNameResId));
        watchFaceTypeText.setText(getResources().getString(styleNameResId));
    }

    /**
     * Both image views get the same background. Type 0 shows paper_image, types 1 and 2 show
     * paper_other_image, and any other value hides both; the needle drawable is always drawn on
     * top.
     */
    private void setPreviewImages(Drawable top, Drawable bottom, int whichType) {
        ImageView paperImageView = (ImageView) findViewById(R.id.paper_image);
        ImageView needleImageView = (ImageView) findViewById(R.id.needle_image);
        ImageView paperOtherImageView = (ImageView) findViewById(R.id.paper_other_image);
        paperOtherImageView.setImageDrawable(bottom);
        paperImageView.setImageDrawable(bottom);
        needleImageView.setImageDrawable(top);
        hometimeImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_hometime));

        switch (whichType) {
            case 0:
                paperImageView.setVisibility(View.VISIBLE);
                paperOtherImageView.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                paperImageView.setVisibility(View.GONE);
                paperOtherImageView.setVisibility(View.VISIBLE);
                break;
            default:
                paperImageView.setVisibility(View.GONE);
                paperOtherImageView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Moves highlights after a selection change. The code relies on child 0 of each item frame
     * being the mask, child 1 the border, child 2 the picture and child 3 an overlay that is
     * hidden. Mode 0 moves the needle highlight through the picture's selected state; modes 1 and
     * 2 redo the wallpaper and color masks; mode 3 redoes the style mask.
     */
    private void updateSelection(int mode) {
        if (mode == 0) {
            // needleSelectedView must already be set, by addItemView or an earlier call, because
            // it is cast and used without a null check.
            FrameLayout layout = (FrameLayout) needleSelectedView;
            layout.getChildAt(0).setVisibility(View.INVISIBLE);
            layout.getChildAt(1).setVisibility(View.INVISIBLE);
            layout.getChildAt(2).setSelected(false);
            layout.getChildAt(3).setVisibility(View.GONE);
            
            LinearLayout container = (LinearLayout) this.needleScrollView.getChildAt(0);
            // A needle position greater than the number of children goes back to the first item
            // before the frame is read.
            if (container.getChildCount() < needleSelectedPosition) {
            	needleSelectedPosition = 0;
			}
            FrameLayout frame = (FrameLayout) container .getChildAt(needleSelectedPosition);
            frame.getChildAt(0).setVisibility(View.INVISIBLE);
            frame.getChildAt(1).setVisibility(View.INVISIBLE);
            frame.getChildAt(2).setSelected(true);
            frame.getChildAt(3).setVisibility(View.GONE);
            needleSelectedView = frame;
            return;
        }
        // The old wallpaper and color frames are cleared first, so after this only the frames at
        // the current non-negative positions show a mask.
        if ((mode == 1) || (mode == 2)) {
            if (wallpaperSelectedView != null) {
                FrameLayout layout = (FrameLayout) wallpaperSelectedView;
                layout.getChildAt(0).setVisibility(View.INVISIBLE);
                layout.getChildAt(1).setVisibility(View.INVISIBLE);
                layout.getChildAt(3).setVisibility(View.GONE);
            }
            if (wallpaperSelectedPosition >= 0) {
                LinearLayout wallpaperContainer = (LinearLayout) this.wallpaperScrollView.getChildAt(0);
                if (wallpaperContainer.getChildCount() < wallpaperSelectedPosition) {
                	wallpaperSelectedPosition = 0;
				}
                FrameLayout wallpaperFrame = (FrameLayout) wallpaperContainer .getChildAt(wallpaperSelectedPosition);
                if ((wallpaperContainer != null)
                        && (wallpaperFrame.getChildCount() > 0)) {
                    ImageView maskImageView = (ImageView) wallpaperFrame
                            .getChildAt(0);
                    maskImageView.setImageResource(R.drawable.bg_mask_sel2);
                    wallpaperFrame.getChildAt(0).setVisibility(View.VISIBLE);
                    ImageView borderImageView = (ImageView) wallpaperFrame
                            .getChildAt(1);
                    borderImageView
                            .setImageResource(R.drawable.bg_watchface2);
                    wallpaperFrame.getChildAt(1).setVisibility(
                            View.VISIBLE);
                    wallpaperFrame.getChildAt(3).setVisibility(View.GONE);

                    wallpaperSelectedView = wallpaperFrame;
                }
            }
            if (colorSelectedView != null) {
                FrameLayout colorFrame = (FrameLayout) colorSelectedView;
                colorFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                colorFrame.getChildAt(1).setVisibility(View.INVISIBLE);
                colorFrame.getChildAt(3).setVisibility(View.GONE);
            }
            if (colorSelectedPosition >= 0) {
                LinearLayout colorContainer = (LinearLayout) this.colorScrollView.getChildAt(0);
                // A color position greater than the number of children clears the color choice and
                // ends the pass early.
                if (colorContainer.getChildCount() < colorSelectedPosition) {
                	colorSelectedPosition = -1;
                	return;
				}
                FrameLayout colorFrame = (FrameLayout) colorContainer .getChildAt(colorSelectedPosition);
                if ((colorFrame != null)
                        && (colorFrame.getChildCount() > 0)) {
                    ImageView maskImageView = (ImageView) colorFrame
                            .getChildAt(0);
                    maskImageView.setImageResource(R.drawable.bg_mask_sel2);
                    maskImageView.setVisibility(View.VISIBLE);
                    ImageView borderImageView = (ImageView) colorFrame
                            .getChildAt(1);
                    borderImageView
                            .setImageResource(R.drawable.bg_watchface2);
                    borderImageView.setVisibility(View.VISIBLE);
                    colorFrame.getChildAt(3).setVisibility(View.GONE);
                    colorSelectedView = colorFrame;
                }
            }
        } else if (mode == 3) {
            // Mode 3 is reached only from the style case, which has just set the wallpaper
            // position to 0, so the guard passes and the frame at the style position is
            // highlighted.
            if (styleSelectedView != null) {
                FrameLayout layout = (FrameLayout) styleSelectedView;
                layout.getChildAt(0).setVisibility(View.INVISIBLE);
                layout.getChildAt(1).setVisibility(View.INVISIBLE);
                layout.getChildAt(3).setVisibility(View.GONE);
            }
            if(wallpaperSelectedPosition >= 0){
                LinearLayout container = (LinearLayout) this.styleScrollView.getChildAt(0);
                FrameLayout frame = (FrameLayout) container .getChildAt(styleSelectedPosition);
                ImageView maskImageView = (ImageView) frame
                        .getChildAt(0);
                maskImageView.setImageResource(R.drawable.bg_mask_sel2);
                frame.getChildAt(0).setVisibility(View.VISIBLE);
                ImageView borderImageView = (ImageView) frame
                        .getChildAt(1);
                borderImageView.setImageResource(R.drawable.bg_watchface2);
                frame.getChildAt(1).setVisibility(View.VISIBLE);
                frame.getChildAt(3).setVisibility(View.GONE);
                styleSelectedView = frame;
            }
        }
    }

    /**
     * Inflates one list item and sets its picture. Needles (flag 0) use the resource directly, and
     * all other flags load through the image loader. If index equals selectPosition, the item
     * shows the selected mask and border and becomes that list's selected view; needles instead
     * show selection through the picture's selected state. A Bundle tag holding type and position
     * drives the click handler.
     */
    private void addItemView(LinearLayout container, WatchFaceItem item, int index, int selectPosition, int whichType) {
        View view = inflater.inflate(R.layout.source_view_pager_layout_new, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.paper_image);
        ImageView downloadImageView = (ImageView) view.findViewById(R.id.wathface_highlight);
        ImageView maskImageView = (ImageView) view.findViewById(R.id.bg_mask);
        ImageView borderImageView = (ImageView) view.findViewById(R.id.bg_watchface);
        if (item.flag != 0) {
            imageLoader.loadImage(imageView, item.resourceId, item.flag);
        } else {
            imageView.setImageResource(item.resourceId);
        }
        if (index == selectPosition) {
            downloadImageView.setVisibility(View.GONE);
            maskImageView.setImageResource(R.drawable.bg_mask_sel2);
            maskImageView.setVisibility(View.VISIBLE);
            borderImageView.setVisibility(View.VISIBLE);
            borderImageView.setImageResource(R.drawable.bg_watchface2);
            if (item.flag == 0) {
                imageView.setSelected(true);
                maskImageView.setVisibility(View.INVISIBLE);
                borderImageView.setVisibility(View.INVISIBLE);
                this.needleSelectedView = view;
            } else if (item.flag == 1) {
                this.wallpaperSelectedView = view;
            } else if (item.flag == 2) {
                this.colorSelectedView = view;
            } else if(item.flag == 3){
                this.styleSelectedView = view;
            }
        } else {
            downloadImageView.setVisibility(View.GONE);
            maskImageView.setImageResource(R.drawable.bg_mask_unsel);
            maskImageView.setVisibility(View.INVISIBLE);
            borderImageView.setVisibility(View.INVISIBLE);
            if (item.flag == 0) {
                imageView.setSelected(false);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", whichType);
        bundle.putInt("curPosition", index);
        view.setTag(bundle);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = (Bundle) view.getTag();
                int curType = bundle.getInt("type", -1);
                // Needle tap: the new needle id comes from needleIndexes by type, style and
                // position, and the 100 ms delayed message then rebuilds the wallpaper list for
                // this needle.
                if (curType == 0) {
                    needleSelectedPosition = bundle.getInt("curPosition", -1);
                    needleValue = WallpaperUtil.needleIndexes
                    		[watchFaceTypeIndex][styleSelectedPosition][needleSelectedPosition];
                    Logger.warn(TAG, "Now " + "mNeedleSelectedPosition = " + needleSelectedPosition 
                             + " mNeedleSelected:" + needleValue);
                    needlePendingScroll = true;
                    eventHandler.sendEmptyMessageDelayed(UPDATE_WALLPAPER_VIEW, 100);
                } else if (curType == 1) {
                    wallpaperSelectedPosition = bundle.getInt("curPosition", -1);
                    colorSelectedPosition = -1;
                    wallpaperValue = WallpaperUtil.needleSlots
                    		[styleGroupIndex][needleSelectedPosition][wallpaperSelectedPosition];
                    Logger.warn(TAG, "Now " + "mWallpaperSelectedPosition = " + wallpaperSelectedPosition 
                             + " mWallpaperSelected:" + wallpaperValue);
                    wallpaperPendingScroll = true;
                    eventHandler.sendEmptyMessageDelayed(UPDATE_NEEDLE_VIEW, 100);
                } else if (curType == 2) {
                    wallpaperSelectedPosition = -1;
                    colorSelectedPosition = bundle.getInt("curPosition", -1);
                    Logger.warn(TAG, "Now " + "mColorSelectedPosition = " 
                    			+ colorSelectedPosition);
                    colorPendingScroll = true;
                    eventHandler.sendEmptyMessageDelayed(UPDATE_WALLPAPER_AND_COLOR_VIEW, 100);
                } else if (curType == 3) {
                    int lastStyleSelectedPosition = styleSelectedPosition;
                    styleSelectedPosition = bundle.getInt("curPosition", -1);
                    // The flat group moves by the same step as the style position; with group 5
                    // and style 1, tapping style 3 gives 7. The style case then recomputes the
                    // group from getFlatNeedleIndex.
                    styleGroupIndex = styleGroupIndex + styleSelectedPosition 
                    		- lastStyleSelectedPosition;
                    Logger.warn(TAG, "Now " + "mStyleSelectedPosition = " + styleSelectedPosition 
                             + " mStyleSelected:" + styleGroupIndex);
                    colorPendingScroll = true;
                    eventHandler.sendEmptyMessageDelayed(STYLE_UPDATE_NEEDLE_AND_WALLPAPER_VIEW, 100);
                }
            }
        });
        container.addView(view);
    }
    
    /**
     * Converts density pixel(dip) to pixel(px)
     */
    public int dpToPx(int valueDp) {
    	// Rounds to the nearest pixel by adding half before truncating; at density 2, 95 dp gives
    	// 190.5, which becomes 190.
    	int sign = valueDp >= 0 ? 1 : -1;
    	float value = valueDp * getResources().getDisplayMetrics().density + sign * 0.5f;
		return (int)value;
	}
    
    /**
     * Converts device specific pixels to density independent pixels. 
     */
    public int pxToDp(int valuePx) {
    	// The reverse conversion, with the same rounding: 1080 px at density 3 gives 360.5, which
    	// becomes 360 dp.
    	int sign = valuePx >= 0 ? 1 : -1;
    	float value = valuePx / getResources().getDisplayMetrics().density + sign * 0.5f;
    	return (int)value;
	}

    /**
     * Scrolls so the selected item sits second from the left. It does nothing for no selection,
     * for the first item, or for a list shorter than the visible slots. With 10 items and 4 slots,
     * position 5 scrolls 4 slots, position 8 scrolls 6, and position 9 scrolls 7, using the
     * trailing spacer.
     */
    private void scrollToSelected(int currentPosition, int length, WatchFaceHorizontalScrollView scrollView) {
        if (currentPosition == -1 || length < maxVisibleItems 
        						  || currentPosition <= 0)
            return;
        int limit = length - currentPosition;

        if (limit < maxVisibleItems) {
            if (limit == 1)
                // the last item: scroll one more item so it is fully visible
                scrollView.smoothScrollTo(itemPixelWidth * (length - maxVisibleItems + 1), 0);
            else
                scrollView.smoothScrollTo(itemPixelWidth * (length - maxVisibleItems), 0);
        } else {
            scrollView.smoothScrollTo(itemPixelWidth * (currentPosition - 1), 0);
        }
    }

    /**
     * Same target offsets as scrollToSelected, but hands the offset and the given duration to the
     * view's scheduleScroll. The load methods use it while views are being added.
     */
    private void scrollToSelectedWithDuration(int currentPosition, int length, WatchFaceHorizontalScrollView scrollView, int duration) {
        if (currentPosition == -1 || length < maxVisibleItems || currentPosition <= 0)
            return;
        int limit = length - currentPosition;

        if (limit < maxVisibleItems) {
            if (limit == 1)
                // the last item: scroll one more item so it is fully visible
                scrollView.scheduleScroll(itemPixelWidth * (length - maxVisibleItems + 1), duration);
            else
                scrollView.scheduleScroll(itemPixelWidth * (length - maxVisibleItems), duration);
        } else {
            scrollView.scheduleScroll(itemPixelWidth * (currentPosition - 1), duration);
        }
    }
    
    /**
     * Trailing spacer with no tag or click listener. Adding one extra slot gives the scroll
     * helpers room to bring the last real item fully into view.
     */
    private View createEmptyItemView() {
    	View view = inflater.inflate(R.layout.source_view_pager_layout_new, null);
    	ImageView imageView = (ImageView) view.findViewById(R.id.paper_image);
    	ImageView downloadImageView = (ImageView) view.findViewById(R.id.wathface_highlight);
    	ImageView maskImageView = (ImageView) view.findViewById(R.id.bg_mask);
    	ImageView borderImageView = (ImageView) view.findViewById(R.id.bg_watchface);
    	downloadImageView.setVisibility(View.GONE);
        maskImageView.setImageResource(R.drawable.bg_mask_unsel);
        maskImageView.setVisibility(View.INVISIBLE);
        borderImageView.setVisibility(View.INVISIBLE);
        imageView.setSelected(false);
		return view;
    }
    
    /**
     * Runs only from onCreate, so it appends to the container without clearing it first. Style
     * items come from typeDrawables for the type, not from the group passed in.
     */
    private void loadStyleItems() {
    	this.styleContainer = (LinearLayout) findViewById(R.id.linearLayout_PreStyle);
    	//pre-style values
    	List<WatchFaceItem> tempSourceList = buildItemList(3, this.styleGroupIndex);
    	this.styleCount = tempSourceList.size();
        for (int i = 0; i < tempSourceList.size(); i++) {
        	addItemView(this.styleContainer, tempSourceList.get(i), i, this.styleSelectedPosition, 3);
        }
        View childView = createEmptyItemView();
        this.styleContainer.addView(childView);
        Logger.warn(TAG, "getGeneralPreStyleSourcelistviews 0 ---->mStyleSelectedPosition : " + this.styleSelectedPosition);
        scrollToSelectedWithDuration(this.styleSelectedPosition, this.styleCount,
                this.styleScrollView,3);
    }
    
    /**
     * Clears and rebuilds the needle list for the current group; the style case calls it again
     * after a style change.
     */
    private void loadNeedleItems() {
    	this.needleContainer = (LinearLayout) findViewById(R.id.linearLayout_Needle);
    	// needle values
    	List<WatchFaceItem> tempSourceList = buildItemList(0, this.styleGroupIndex);
    	this.needleCount = tempSourceList.size();
    	this.needleContainer.removeAllViews();
        for (int i = 0; i < tempSourceList.size(); i++) {
        	addItemView(this.needleContainer, tempSourceList.get(i), i, this.needleSelectedPosition, 0);
        }
        View childView = createEmptyItemView();
        this.needleContainer.addView(childView);
        Logger.warn(TAG, "getGeneralNeedleSourcelistviews 1 ---->mNeedleSelectedPosition : " + this.needleSelectedPosition);
        scrollToSelectedWithDuration(this.needleSelectedPosition, this.needleCount,
                this.needleScrollView,0);
    }
    
    /**
     * The wallpaper row depends on the current needle position, so this must run after any change
     * to needleSelectedPosition for the list to match.
     */
    private void loadWallpaperItems() {
    	this.wallpaperContainer = (LinearLayout) findViewById(R.id.linearLayout_WatchWallpaper);
    	// wallpaper
    	List<WatchFaceItem> tempSourceList = buildItemList(1, this.styleGroupIndex);
        this.wallpaperCount = tempSourceList.size();
        this.wallpaperContainer.removeAllViews();
        for (int i = 0; i < tempSourceList.size(); i++) {
        	addItemView(this.wallpaperContainer, tempSourceList.get(i), i, this.wallpaperSelectedPosition, 1);
        }
        View childView = createEmptyItemView();
        this.wallpaperContainer.addView(childView);
        Logger.warn(TAG, "getGeneralWallpaperSourcelistviews 2 ---->mWallpaperSelectedPosition : " + this.wallpaperSelectedPosition);
        scrollToSelectedWithDuration(this.wallpaperSelectedPosition, this.wallpaperCount,
                this.wallpaperScrollView,1);
    }

    /**
     * Picks the resource row by list type: needles by group, wallpapers by group and current
     * needle, colors and styles by watch-face type. Any other type gives an empty list.
     */
    private List<WatchFaceItem> buildItemList(int whichType, int goodStyle) {

        ArrayList<WatchFaceItem> list = new ArrayList<WatchFaceItem>();
        int[] resourceIds;
        if (whichType == 0) {
            resourceIds = WallpaperUtil.needleIcons[goodStyle];
            for (int i = 0; i < resourceIds.length; i++) {
                WatchFaceItem item = new WatchFaceItem();
                item.resourceId = resourceIds[i];
                item.flag = 0;
                list.add(item);
            }
        } else if (whichType == 1) {
            resourceIds = WallpaperUtil.wallpaperIds[goodStyle][needleSelectedPosition];
            for (int i = 0; i < resourceIds.length; i++) {
                WatchFaceItem item = new WatchFaceItem();
                item.resourceId = resourceIds[i];
                item.flag = 1;
                list.add(item);
            }
        } else if (whichType == 2) {
            resourceIds = WallpaperUtil.wallpaperColorSetsByType[watchFaceTypeIndex];
            for (int i = 0; i < resourceIds.length; i++) {
                WatchFaceItem item = new WatchFaceItem();
                item.resourceId = resourceIds[i];
                item.flag = 2;
                list.add(item);
            }
        }else if (whichType == 3) {
            resourceIds = WallpaperUtil.typeDrawables[watchFaceTypeIndex];
            for (int i = 0; i < resourceIds.length; i++) {
                WatchFaceItem item = new WatchFaceItem();
                item.resourceId = resourceIds[i];
                item.flag = 3;
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Large needle image for the preview. A position past the end of the row resets the stored
     * needle position to 0 as a side effect.
     */
    private Drawable getNeedleDrawable(int needleSelected) {
        int[] resourceIds = WallpaperUtil.bigNeedleGroups[watchFaceTypeIndex][styleSelectedPosition];
        if (resourceIds.length <= needleSelected) {
            needleSelectedPosition = 0;
            needleSelected = 0;
        }
        int assetId = resourceIds[needleSelected];
        return getResources().getDrawable(assetId);
    }

    /**
     * Image payload for the next send, set by getWallpaperDrawable or getCustomDrawable during a
     * preview pass.
     */
    byte[] wallpaperGeneralBytes;
    private Drawable getWallpaperDrawable(int wallpaperSelected) {
        Logger.debug(TAG, "mWatchFaceTypeArrayIndex :" + watchFaceTypeIndex + "selected :"
                        + wallpaperSelected);
        // The preview uses the large wallpaper table, while the bytes to send come from
        // wallpaperIds at the same group, needle and position; a position out of range resets the
        // stored position to 0 first.
        int[] resourceIds = WallpaperUtil.wallpaperBigGroups[watchFaceTypeIndex][styleSelectedPosition][needleSelectedPosition];
        if (resourceIds.length <= wallpaperSelected) {
            wallpaperSelectedPosition = 0;
            wallpaperSelected = 0;
        }  
        int assetId = resourceIds[wallpaperSelected];
        Drawable d = getResources().getDrawable(assetId);
        wallpaperGeneralBytes = WatchFaceSender
                .loadWallpaperBytes(getResources(), WallpaperUtil.wallpaperIds[styleGroupIndex][needleSelectedPosition][wallpaperSelected]);
        return d;
    }

    /**
     * Color payload used when applyWatchFace is called with type 2; set only by getColorDrawable.
     */
    byte[] wallpaperColorBytes; 
    private Drawable getColorDrawable(int colorSelected) {
        int[] colorSetsByType = WallpaperUtil.wallpaperColorSetsByType[watchFaceTypeIndex];
        if (colorSetsByType.length <= colorSelected) {
        	colorSelected = 0;
        }
        int assetId = colorSetsByType[colorSelected];
        // The same color value is turned into bytes for sending and into a bitmap for the preview.
        wallpaperColorBytes = WatchFaceSender
                .intToBytes(getResources().getColor(assetId));
        Bitmap bitmap = WallpaperUtil.createColorBitmap(getResources()
                .getColor(assetId), false);
        return new BitmapDrawable(getResources(), bitmap);
    }
    
    /**
     * The preview shows the bitmap as a circle, while the full bitmap is compressed to make the
     * payload.
     */
    private Drawable getCustomDrawable(Bitmap bitmap) {
        BitmapDrawable d = (BitmapDrawable) WallpaperUtil.toCircleDrawable(bitmap);
        wallpaperGeneralBytes = WatchFaceSender
                .compressBitmap(bitmap);
        return d;
    }

    /**
     * A spinner dialog with no buttons; it closes when a status 12 broadcast arrives or the send
     * timeout fires.
     */
    private AlertDialog createDisconnectDialog(Context context) {
        ProgressBar bar = new ProgressBar(context);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context
                        .getResources()
                        .getString(
                                R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_discon_context))
                .setView(bar).create();
        return dialog;
    }

    /**
     * The retry button runs the same connect check, send and timeout steps as the apply button.
     * The cancel button does nothing beyond the dialog closing.
     */
    private AlertDialog createApplyFailedDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)                
                .setMessage(
                        context.getResources()
                                .getString(
                                        R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Resources res = getResources();
                                if (BtStateManager.getInstance()
                                        .getBleState() == 12) {

                                    colorSelectedPosition = -1;
                                    if (colorSelectedPosition == -1) {
                                        applyWatchFace(UPDATE_WALLPAPER_VIEW);
                                        if (progressDialog == null) {
                                            progressDialog = WallpaperProgressDialog
                                                    .create(WatchFaceApplyActivityNew.this);
                                            progressDialog
                                                    .setTipText(res
                                                            .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                            cancelTimeoutOnDismiss(progressDialog);
                                        }
                                        progressDialog.show();
                                        startSendTimeout();
                                    } else {
                                        applyWatchFace(UPDATE_PREVIEW_IMAGE);
                                    }
                                } else {
                                    disconnectDialog.show();
                                    timeoutTimer = new Timer(true);
                                    TimerTask timeoutTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            eventHandler
                                                    .sendEmptyMessage(WATCH_FACE_SEND_TIMEOUT);
                                            Logger.error(
                                                    TAG,
                                                    "run: "
                                                            + "20 watchfacefailed");
                                        }
                                    };
                                    timeoutTimer.schedule(timeoutTask, 20 * 1000);
                                }                                
                            }
                        })
                .setNegativeButton(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                    int which) {

                            }
                        }).create();
        return dialog;
    }

    /**
     * TimerTask runs on the timer's own thread, so it only posts a message and leaves all UI work
     * to eventHandler.
     */
    private void startSendTimeout() {
        if (timeoutTimer != null) {// if can't received apply action
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer(true);
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                eventHandler.sendEmptyMessage(WATCH_FACE_SEND_TIMEOUT);
                Logger.error(TAG, "run:" + "30 watchfacefailed");
            }
        };
        timeoutTimer.schedule(timeoutTask, 30 * 1000);
    }

    /**
     * Newly created progress dialogs get the same timer-cancelling dismiss listener that
     * setupViews sets on the first one.
     */
    private void cancelTimeoutOnDismiss(WallpaperProgressDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
    }

    /**
     * Builds the six-byte state: type, needle id, wallpaper type, wallpaper id, info type, home
     * time. The header copies those bytes and adds two zero bytes. For infoType 1 it then appends
     * the payload length and sends the image bytes in chunks; for infoType 2 it appends the color
     * bytes. A custom image stores wallpaper id -1, which is sent as byte 0xFF.
     */
    private void applyWatchFace(int infoType) {
        WatchSettings settings = WatchSettings
                .getInstance(this);
        int hometimeswitch = settings.isHomeTimeSwitcher() ? 1 : 0;
        colorSelectedPosition = -1;
        int wallpaperType;
        int wallpaperIndex;
        int infoSelected;
        if (wallpaperSelectedPosition > -1) {
            wallpaperType = WALLPAPER_TYPE_IMAGE;
            wallpaperIndex = WallpaperUtil.needleSlots
            		[styleGroupIndex][needleSelectedPosition][wallpaperSelectedPosition];
            this.wallpaperValue = wallpaperIndex;
            infoSelected = INFO_TYPE_PRESET;
        } else {
            wallpaperType = WALLPAPER_TYPE_IMAGE;
            infoSelected = INFO_TYPE_CUSTOM;
            wallpaperIndex = -1;
        }
        Logger.warn(TAG, "mStyleSelected=" + styleGroupIndex + " mWallpaperSelectedPosition="
                + wallpaperSelectedPosition + " mWatchFaceTypeArrayIndex=" + watchFaceTypeIndex);
        // The needle id is read again from the current positions, so the sent value matches what
        // the lists show; the casts below keep only the low byte of each value.
        needleValue = WallpaperUtil.needleIndexes
        		[watchFaceTypeIndex][styleSelectedPosition][needleSelectedPosition];
        byte watchFaceType = (byte) watchFaceTypeMap[watchFaceTypeIndex];
        byte watchFaceValue = (byte) needleValue;
        byte wallType = (byte) wallpaperType;
        byte wallValue = (byte) wallpaperIndex;
        byte infoType_1 = (byte) infoSelected;
        byte hometimSwitcher = (byte) hometimeswitch;
        Logger.warn(TAG, "selectNeedle :" + needleValue + " typeMap[mWatchFaceTypeArrayIndex] "
                        + watchFaceTypeMap[watchFaceTypeIndex] + " wallpaperIndex :"
                        + wallpaperIndex + " wallpaperType :" + wallpaperType);
        applyData = new byte[6];
        applyData[0] = watchFaceType;
        applyData[1] = watchFaceValue;
        applyData[2] = wallType;
        applyData[3] = wallValue;
        applyData[4] = infoType_1;
        applyData[5] = hometimSwitcher;        
        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.put(watchFaceType); // type
        byteBuffer.put(watchFaceValue); // watchface
        byteBuffer.put(wallType); // wallpaper type
        byteBuffer.put(wallValue); // wallpaper
        byteBuffer.put(infoType_1);
        byteBuffer.put(hometimSwitcher); 
        byteBuffer.put((byte)0x00); 
        byteBuffer.put((byte)0x00);
        if (infoType == 2) {
            byteBuffer.put(wallpaperColorBytes);  
            WatchFaceSender.getInstance(this)
                    .sendWatchFace(byteBuffer.array(), infoType);
        } else if (infoType == 1){
            // wallpaperGeneralBytes must already have been set by a preview pass, because its
            // length is read here without a null check.
            Logger.warn(TAG, "mWallpaperGeneralByte.length :" + wallpaperGeneralBytes.length);
            byteBuffer.put(WatchFaceSender.longToBytes(
                    (long) wallpaperGeneralBytes.length));
            WatchFaceSender.getInstance(WatchFaceApplyActivityNew.this)
                    .sendWallpaperChunk(byteBuffer.array(), wallpaperGeneralBytes);
        }
    }

    /**
     * Sets the first preset and clears the color. The wallpaper id is refreshed only when the
     * group's needleGroupSizes row has at least one entry. The queued scroll is carried out by the
     * next wallpaper highlight in the handler.
     */
    private void resetWallpaperSelection() {
    	this.wallpaperSelectedPosition = 0;
    	this.colorSelectedPosition = -1;
        if(WallpaperUtil.needleGroupSizes[this.styleGroupIndex].length 
                    >= wallpaperSelectedPosition +1){
        	this.wallpaperValue = WallpaperUtil.needleSlots
                    [this.styleGroupIndex][this.needleSelectedPosition][this.wallpaperSelectedPosition];
        }
        Logger.warn(TAG, "Now " + "mWallpaperSelectedPosition = "
                + wallpaperSelectedPosition + " mWallpaperSelected:"
                + wallpaperValue);
        wallpaperPendingScroll = true;
    }

}
