/*
 * Shows a grid of watch face thumbnails and, below it, a horizontal strip of watch faces applied
 * before. Each onResume rebuilds both: the grid from WallpaperUtil.typeThumbnails with the current
 * face marked, and the strip from WatchFaceSender's saved history in reverse order, followed by
 * one blank item. A watch-face-changed broadcast rebuilds the grid and scrolls the strip back to
 * the start. When the user lifts a finger from the strip, delayed checks wait for scrolling to
 * stop and then snap to the nearest whole item.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 表盘首页
 */
public class WatchFaceActivity extends BaseActivity {
    private LayoutInflater inflater;
    /**
     * Grid position of the watch face currently set on the device, converted from the stored type
     * by WallpaperUtil.indexOfType.
     */
    private int currentWatchFace = 0;
    private GridView gridView;
    private WallpaperAdapter adapter;
    private ImageButton backButton;
    private RelativeLayout historyContainer;// 历史记录布局
    private LinearLayout historyLayout;// 缩略图布局
    /**
     * Static, so this value and the next two are shared by every instance of the activity. Holds
     * the last scroll X that NeedleScrollRunnable saw, used to tell when scrolling has stopped.
     */
    private static int scrollPosition;// 滚动位置
    private static int itemWidth;// 缩略图宽度
    private static int historyCount;// 缩略图数
    private HorizontalScrollView historyScrollView;// 滚动视图

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchface);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.grid_view);

        //监听表盘改变
        IntentFilter filter = new IntentFilter("action.wearable.smartband2.watchface.changed");
        ReceiverUtil.registerAppReceiver(this, watchFaceChangedReceiver, filter);

        historyScrollView = (HorizontalScrollView) findViewById(R.id.scrollViewHistoryWatchFace);
    }

    protected void onResume() {
        super.onResume();
        Log.i("WallpaperActivity", "=== onResume ===");
        // The history strip is rebuilt on each resume, so records saved while another screen was
        // open appear on return.
        WifiWatchApp.sendUpdateBroadcast(this);
        refreshWatchFaces();
        loadHistory();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(watchFaceChangedReceiver);
    }

    private BroadcastReceiver watchFaceChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("WallpaperActivity", "BroadcastReceiver:" + intent);
            // Only the grid is rebuilt here; the strip is scrolled back to its first item 200 ms
            // later through uiHandler.
            if ("action.wearable.smartband2.watchface.changed".equals(action)) {
                refreshWatchFaces();
                uiHandler.sendEmptyMessageDelayed(HISTORY_SCROLL, 200);
            }
        }
    };

    /**
     * Reads the stored watch face type, maps it to a grid index, and replaces the adapter, so the
     * grid marks the current face again.
     */
    private void refreshWatchFaces() {
        WatchSettings watchSettings = WatchSettings.getInstance(this);
        currentWatchFace = watchSettings.getGoCurrentWatchfaceType();
        currentWatchFace = WallpaperUtil.indexOfType(currentWatchFace);
        Logger.log("WallpaperActivity", "mCurrentWatchFaceData = " + currentWatchFace);
        adapter = new WallpaperAdapter(this, createWatchFaceList(), currentWatchFace);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Intent intent = new Intent(WatchFaceActivity.this, WatchFaceApplyActivityNew.class);
            // Grid positions start at 0 and the extra is position plus one, so the first thumbnail
            // sends 1.
            intent.putExtra("watchfaceType", pos+1);
            startActivity(intent);
        }
    };

    /**
     * One item per entry in WallpaperUtil.typeThumbnails, in the same order, each with flag 0.
     */
    private List<WatchFaceItem> createWatchFaceList() {
        List<WatchFaceItem> wpList = new ArrayList<WatchFaceItem>();
        int[] typeThumbnails = WallpaperUtil.typeThumbnails;
        for (int i = 0; i < typeThumbnails.length; i++) {
            WatchFaceItem wp = new WatchFaceItem();
            wp.resourceId = typeThumbnails[i];
            wp.flag = 0;
            wpList.add(wp);
        }
        return wpList;
    }

    //历史记录部分
    private static final int HISTORY_SCROLL = 2;
    private static final int NEEDLE_SCROLL_CHECK = 1;
    /**
     * Separate plain handler that runs scrollCheckRunnable; uiHandler only schedules it.
     */
    private Handler handler = new Handler();
    private NeedleScrollRunnable scrollCheckRunnable = new NeedleScrollRunnable();
    private List<WatchFaceRecord> historyList = null;

    /**
     * Rounds half away from zero. For example, 125 dp at density 2.625 gives 328.125 + 0.5, which
     * truncates to 328 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + (dp >= 0 ? 0.5f : -0.5f));
    }

    private void loadHistory() {
        // 125 dp is the fixed item width that the snapping arithmetic in NeedleScrollRunnable
        // divides by.
        itemWidth = dpToPx(125);
        historyList = WatchFaceSender.getInstance(this).loadHistory();
        historyContainer = (RelativeLayout) findViewById(R.id.watch_face_history_layout);
        // With no history the whole strip is hidden, and no touch listener or views are set up.
        if (historyList == null || historyList.size() == 0) {
            historyContainer.setVisibility(View.GONE);
            return;
        }
        historyContainer.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        historyScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Waits 100 ms after the finger lifts, then uiHandler posts the first stop
                    // check 500 ms later. Returning false lets the scroll view still handle the
                    // touch and fling.
                    uiHandler.sendEmptyMessageDelayed(NEEDLE_SCROLL_CHECK, 100);
                }
                return false;
            }
        });
        buildHistoryViews();
    }

    /**
     * Inflates one strip item from a saved record and tags it with its position i in the reversed
     * list. The record's text is parsed into watch type, needle, wallpaper index, wallpaper kind
     * and home-time flag. The needle and home-time overlays are set in every branch.
     */
    private void addHistoryItem(LinearLayout pagerLayout, WatchFaceRecord record, int i) {
        View view = inflater.inflate(R.layout.history_source_view_pager_layout, null);
        ImageView paperImage = (ImageView) view.findViewById(R.id.paper_image);
        ImageView paperOtherImage = (ImageView) view.findViewById(R.id.paper_other_image);
        ImageView needleImage = (ImageView) view.findViewById(R.id.needle_image);
        ImageView hometimeImage = (ImageView) view.findViewById(R.id.hometime_image);

        String data = record.getWatchFaceInfo();
        Logger.log("WallpaperActivity", " data = " + data);
        int watchTypeByData = WallpaperUtil.parseWatchfaceType(data);
        int needleSelected = WallpaperUtil.parseWatchfaceNeedle(data);
        int wallpaperSelectedIndex = WallpaperUtil.parseWallpaperIndex(data);
        int wallpaperTypeIndex = WallpaperUtil.parseWallpaperType(data);
        int hometime_flag = WallpaperUtil.parseHomeTimeState(data);
        int selectedWatchType = WallpaperUtil.indexOfType(watchTypeByData);

        // Wallpaper kind 2 with index -1 marks a custom image. It is loaded from the file path
        // built from the watch type and the record's custom id, and is skipped when that id is -1
        // or the file does not load.
        if (wallpaperTypeIndex == 2 && wallpaperSelectedIndex == -1) {
            //托管图片
            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            int extralIndex = record.getCustomWallpaperId();
            if (extralIndex != -1) {
                String path = WatchFaceSender.buildPath(selectedWatchType, extralIndex);
                Bitmap bitmap = WallpaperUtil.loadExternalBitmap(path);
                if (bitmap != null) {
                    paperOtherImage.setImageDrawable(getBitmapDrawable(bitmap));
                }
            }
            needleImage.setImageDrawable(getNeedleDrawable(needleSelected, selectedWatchType));
            hometimeImage.setVisibility(hometime_flag == 1 ? View.VISIBLE : View.GONE);
        } else if (wallpaperTypeIndex == 1) {
            //色卡
            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            paperOtherImage.setImageDrawable(getColorDrawable(wallpaperSelectedIndex, selectedWatchType));
            needleImage.setImageDrawable(getNeedleDrawable(needleSelected, selectedWatchType));
            hometimeImage.setVisibility(hometime_flag == 1 ? View.VISIBLE : View.GONE);
        } else {
            //大背景
            paperOtherImage.setVisibility(View.GONE);
            paperImage.setVisibility(View.VISIBLE);
            paperImage.setImageDrawable(getWallpaperDrawable(wallpaperSelectedIndex, selectedWatchType));
            needleImage.setImageDrawable(getNeedleDrawable(needleSelected, selectedWatchType));
            hometimeImage.setVisibility(hometime_flag == 1 ? View.VISIBLE : View.GONE);
        }
        view.setTag(i);
        view.setOnClickListener(historyPageClickListener);
        pagerLayout.addView(view);
    }

    private View.OnClickListener historyPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v){
        // The tag is the item's index in the reversed list, so 0 is the last record stored.
        int num = (Integer) v.getTag();
        Intent intent = new Intent(WatchFaceActivity.this, HistoryWatchFaceActivity.class);
        intent.putExtra("EXTRA_WALLPAPER_LIST_NUMBER", num);
        startActivity(intent);
    }
    };

    /**
     * Clears and refills the strip each time, so repeated resumes do not stack duplicate items.
     */
    private void buildHistoryViews() {
        historyLayout = (LinearLayout) findViewById(R.id.linearLayout_HistoryWatchFace);
        historyLayout.removeAllViews();
        List<WatchFaceRecord> orderedHistory = getOrderedHistory(1);
        // Also read by NeedleScrollRunnable, which stops the snap from rounding up past the last
        // real record.
        historyCount = orderedHistory.size();
        for (int i = 0; i < orderedHistory.size(); i++) {
            addHistoryItem(historyLayout, orderedHistory.get(i), i);
        }
        //add end page
        historyLayout.addView(createSpacerView());
    }

    /**
     * Type 1 returns historyList reversed, so its last entry comes first; any other type returns
     * an empty list.
     */
    private List<WatchFaceRecord> getOrderedHistory(int type) {
        List<WatchFaceRecord> orderedHistory = new ArrayList<WatchFaceRecord>();
        if (type == 1) {
            for (int i = 0; i < historyList.size(); i++) {
                orderedHistory.add(historyList.get(historyList.size() - i - 1));
            }
            return orderedHistory;
        }
        return orderedHistory;
    }

    /**
     * Builds an item from the same layout with every image hidden, so it takes one item's width
     * after the last record without showing anything.
     */
    private View createSpacerView() {
        View view = inflater.inflate(R.layout.history_source_view_pager_layout, null);
        ImageView paperImage = (ImageView) view.findViewById(R.id.paper_image);
        ImageView paperOtherImage = (ImageView) view.findViewById(R.id.paper_other_image);
        ImageView needleImage = (ImageView) view.findViewById(R.id.needle_image);
        ImageView hometimeImage = (ImageView) view.findViewById(R.id.hometime_image);

        paperImage.setVisibility(View.INVISIBLE);
        paperOtherImage.setVisibility(View.INVISIBLE);
        needleImage.setVisibility(View.INVISIBLE);
        hometimeImage.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Runs every 500 ms while the scroll X keeps changing. Once two checks see the same X, it
     * snaps to an item edge: with itemWidth 328 and X 500, page is 1 and offset 172 is more than
     * 164, so it scrolls to 656. It rounds down when page is the last record.
     */
    private class NeedleScrollRunnable implements Runnable {
        @Override
        public void run() {
            int currentX = historyScrollView.getScrollX();
            if (scrollPosition != currentX) {
                scrollPosition = currentX;
                handler.postDelayed(scrollCheckRunnable, 500);
            } else {
                scrollPosition = historyScrollView.getScrollX();
                int page = scrollPosition / itemWidth;
                int offset = scrollPosition % itemWidth;
                Logger.log("WallpaperActivity", "UpdateNeedleRunable stop -----------> needle pos = " + page);
                if (offset > itemWidth / 2 && page != historyCount - 1) {
                    historyScrollView.smoothScrollTo(itemWidth * (1 + page), 0);
                } else {
                    historyScrollView.smoothScrollTo(itemWidth * page, 0);
                }
            }
        }
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEEDLE_SCROLL_CHECK:
                    if (handler != null) {
                        handler.postDelayed(scrollCheckRunnable, 500);
                    }
                    break;
                case HISTORY_SCROLL:
                    if (historyScrollView != null) {
                        historyScrollView.smoothScrollTo(0, 0);
                    }
                    break;
            }
        }
    };

    /**
     * Takes a grid index, not a raw type. Some needle numbers are remapped: 3 becomes 2 for
     * indexes 0 and 3, and for index 2, 3 becomes 1 and 4 becomes 2. A value of -1, or one past
     * the end of that type's set, then falls back to needle 0.
     */
    private Drawable getNeedleDrawable(int needleSelected, int type) {
        //值转换
        if ((type == 0) && needleSelected == 3) {
            needleSelected = 2;
        }
        if ((type == 3) && needleSelected == 3) {
            needleSelected = 2;
        }
        if ((type == 2) && (needleSelected == 3)) {
            needleSelected = 1;
        } else if ((type == 2) && (needleSelected == 4)) {
            needleSelected = 2;
        }
        if ((WallpaperUtil.bigNeedleSetsByType[type].length <= needleSelected) || (needleSelected == -1)) {
            needleSelected = 0;
        }
        Logger.log("WallpaperActivity", "Needle selected=" + needleSelected + " type=" + type);
        int wp = WallpaperUtil.bigNeedleSetsByType[type][needleSelected];
        return getResources().getDrawable(wp);
    }

    /**
     * Stored wallpaper indexes start at 1, so 3 selects array entry 2. A stored 0 becomes -1 and,
     * like an out-of-range value, falls back to the first wallpaper.
     */
    private Drawable getWallpaperDrawable(int wpIndex, int type) {
        wpIndex -= 1;
        if ((WallpaperUtil.wallpaperBigByType[type].length <= wpIndex) || (wpIndex == -1)) {
            wpIndex = 0;
        }
        Logger.log("WallpaperActivity", "Wallpaper selected=" + wpIndex + " type=" + type);
        int wp = WallpaperUtil.wallpaperBigByType[type][wpIndex];
        return getResources().getDrawable(wp);
    }

    /**
     * Colour indexes are used as stored, starting at 0; -1 or an out-of-range value picks the
     * first colour.
     */
    private Drawable getColorDrawable(int i, int type) {
        int count = WallpaperUtil.wallpaperColorSetsByType[type].length;
        if ((count <= i) || (i == -1)) {
            i = 0;
        }
        int resId = WallpaperUtil.wallpaperColorSetsByType[type][i];
        Bitmap bitmap = WallpaperUtil.createColorBitmap(getResources().getColor(resId), false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private Drawable getBitmapDrawable(Bitmap bitmap) {
        // The cast requires WallpaperUtil.toCircleDrawable to return a BitmapDrawable.
        Drawable drawable = WallpaperUtil.toCircleDrawable(bitmap);
        return (BitmapDrawable) drawable;
    }
}
