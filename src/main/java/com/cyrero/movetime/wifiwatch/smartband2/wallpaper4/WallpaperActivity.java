/*
 * Shows the wallpaper currently selected for the watch and previews it behind each of three watch
 * faces. refreshWallpaper reads the selected id from WallpaperClientManager and the face keys from
 * WatchSettings. It then either builds three gallery pages with setupPages or shows a placeholder
 * when the id is -1. The refresh runs on every resume and whenever the watch-changed broadcast
 * arrives; that receiver is registered in onCreate and unregistered in onDestroy. The choose
 * button opens a separate screen for picking a new wallpaper.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends BaseActivity {
    private ImageButton backButton;

    private WatchFacePagerAdapter adapter;
    private List<View> pageViews;
    private View pageView;
    private ImageView pageImage;
    private Gallery gallery;
    private TextView faceTip;
    private ImageView currentEmptyImage;
    private TextView wallpaperTips;
    private Button chooseButton;
    /**
     * A value of -1 from WallpaperClientManager.querySelectedId means no wallpaper is selected,
     * and refreshWallpaper then shows the placeholder.
     */
    private Long currentWallpaperId;
    private ImageView highlight;
    private ImageView bgMask;
    private ImageView paperImage;
    private FrameLayout emptyWallpaperLayout;
    private LayoutInflater inflater;


    /**
     * The three icon arrays and faceNames are indexed by face position 0 to 2. The watch face key
     * from WatchSettings is 1-based, so face 1 maps to index 0.
     */
    int[] watchfaceWhiteIcons = new int[]{
            R.drawable.ic_watchface1_white,
            R.drawable.ic_watchface2_white,
            R.drawable.ic_watchface3_white
    };
    int[] watchfaceBlackIcons = new int[]{
            R.drawable.ic_watchface1_black,
            R.drawable.ic_watchface2_black,
            R.drawable.ic_watchface3_black
    };
    int[] wallpaperIcons = new int[]{
            R.drawable.ic_watchface1_wallpaper,
            R.drawable.ic_watchface2_wallpaper,
            R.drawable.ic_watchface3_wallpaper
    };



    /**
     * Indexed by the 1-based wallpaper type from loadType minus one, so type 1 selects the first
     * label.
     */
    int[] modeLabels = new int[]{
            R.string.smartband_setting_wallpaper_predefined_lower,
            R.string.smartband_setting_wallpaper_color_lower,
            R.string.smartband_setting_wallpaper_custom_lower};

    int[] faceNames = new int[]{
            R.string.wallpaper_watchface_name_classic,
            R.string.wallpaper_watchface_name_minimalistic,
            R.string.wallpaper_watchface_name_digital
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper4);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(getIntent().getBooleanExtra("show_back_key", true)){
            backButton.setVisibility(View.VISIBLE);
        }else {
            backButton.setVisibility(View.INVISIBLE);
        }
        inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        chooseButton = (Button)findViewById(R.id.choose_new_wallpaper);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WallpaperActivity.this,AlcatelWallpaperApplyActivity.class);
                startActivity(intent);
            }
        });

        // Registered for the whole activity lifetime, not only while visible, so a change that
        // arrives while another screen is on top still rebuilds this one.
        IntentFilter filter = new IntentFilter("action.wearable.smartband2.watch.changed");
        ReceiverUtil.registerAppReceiver(this, watchChangedReceiver, filter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a wallpaper chosen in the screen opened by
        // chooseButton appears here.
        WifiWatchApp.sendUpdateBroadcast(this);
        refreshWallpaper();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(watchChangedReceiver);
    }

    /**
     * Rebuilds the screen from stored state on each call: a selected wallpaper gives the
     * three-page gallery, and -1 gives the placeholder with the current face's black icon.
     */
    private void refreshWallpaper() {
        gallery = (Gallery) findViewById(R.id.viewPager);
        faceTip = (TextView) findViewById(R.id.face_tip);
        emptyWallpaperLayout = (FrameLayout) findViewById(R.id.item_wallpaper_empty);
        wallpaperTips = (TextView) findViewById(R.id.wallpaper_tips);
        currentEmptyImage = (ImageView) findViewById(R.id.current_wallpaper_empty);
        paperImage = (ImageView) findViewById(R.id.paper_image);
        currentWallpaperId = WallpaperClientManager.querySelectedId(this.getContentResolver());
        WatchSettings settings = WatchSettings.getInstance(this);
        int currentFace = settings.getWatchFaceKey();
        Log.i("WallpaperApplyActivity","currentFace:" + currentFace);
        settings.getWatchFaceTypeKey();
        if (-1 != currentWallpaperId) {
            Bitmap currentImage = WallpaperClientManager.loadBitmap(this.getContentResolver(),
                    currentWallpaperId);
            setupPages(currentImage);
            faceTip.setVisibility(View.VISIBLE);
            emptyWallpaperLayout.setVisibility(View.GONE);
            gallery.setVisibility(View.VISIBLE);
            wallpaperTips.setVisibility(View.VISIBLE);
            int mode = WallpaperClientManager.loadType(this.getContentResolver(), currentWallpaperId);
            // For example, type 2 reads modeLabels[1], the color label, appended after the
            // "current" text.
            wallpaperTips.setText(getResources().getString(R.string.smartband_setting_wallpaper_current) + " - " + getResources().getString(modeLabels[mode - 1]));
            // A new adapter is built on each refresh around the pages that setupPages has just
            // inflated.
            adapter = new WatchFacePagerAdapter(this, pageViews);

            gallery.setAdapter(adapter);
            // currentFace is 1-based, so face 3 selects gallery position 2.
            gallery.setSelection(currentFace - 1);
            // The modulo keeps the faceNames index within the page count, whatever position the
            // gallery reports.
            faceTip.setText(getResources().getString(faceNames[
                    (gallery.getSelectedItemPosition() % pageViews.size())]));
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // For example, position 4 with three pages gives index 1. Every page hides its
                    // highlight, and only the page at the index gets the selected mask.
                    int index = position % pageViews.size();
                    for (int i=0;i<pageViews.size();i++) {
                        highlight = (ImageView)pageViews.get(i).findViewById(R.id.wathface_highlight);
                        bgMask = (ImageView)pageViews.get(i).findViewById(R.id.bg_mask);
                        if (index == i) {
                            highlight.setVisibility(View.GONE);
                            bgMask.setImageResource(R.drawable.bg_mask_sel);
                        } else {
                            highlight.setVisibility(View.GONE);
                            bgMask.setImageResource(R.drawable.bg_mask_unsel);
                        }
                    }
                    faceTip.setText(getResources().getString(faceNames[index]));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            adapter.notifyDataSetChanged();

        } else {
            faceTip.setVisibility(View.VISIBLE);
            emptyWallpaperLayout.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            wallpaperTips.setVisibility(View.GONE);
            currentEmptyImage.setVisibility(View.VISIBLE);
            // With no wallpaper, currentFace - 1 picks the current face's black icon; face 2 uses
            // index 1.
            paperImage.setImageResource(watchfaceBlackIcons[currentFace-1]);
            faceTip.setText(getResources().getString(R.string.smartband_setting_wallpaper_default));
        }

    }

    /**
     * Inflates three pages that share one rounded drawable made from the wallpaper as background.
     * The face icons come from the face type: 0 gives black, 1 gives white, and any other value
     * the wallpaper variant.
     */
    private void setupPages(Bitmap image) {
        pageViews = new ArrayList<View>();
        Drawable drawable = BitmapLoader.toRoundDrawable(image);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        int pageType = WatchSettings.getInstance(this).getWatchFaceTypeKey();

        for (int i = 0; i < 3; i++) {

            pageView = inflater.inflate(R.layout.view_pager_layout, null);
            pageImage = (ImageView) pageView.findViewById(R.id.paper_image);
            // Only the first page starts with the selected mask, matching position 0 until
            // setSelection and the selection listener update the masks.
            if (0 == i) {
                highlight = (ImageView)pageView.findViewById(R.id.wathface_highlight);
                bgMask = (ImageView)pageView.findViewById(R.id.bg_mask);
                highlight.setVisibility(View.GONE);
                bgMask.setImageResource(R.drawable.bg_mask_sel);
            }
            pageImage.setBackgroundDrawable(bitmapDrawable);
            if (pageType == 0) {
                pageImage.setImageResource(watchfaceBlackIcons[i]);
            } else if (pageType == 1) {
                pageImage.setImageResource(watchfaceWhiteIcons[i]);
            } else {
                pageImage.setImageResource(wallpaperIcons[i]);
            }
            pageViews.add(pageView);
        }
    }

    /**
     * Each refresh it triggers reloads the bitmap and rebuilds the pages and the adapter from
     * scratch.
     */
    private BroadcastReceiver watchChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WallpaperApplyActivity", "BroadcastReceiver:" + intent);
            if ("action.wearable.smartband2.watch.changed".equals(action)) {
                refreshWallpaper();
            }
        }
    };
}
