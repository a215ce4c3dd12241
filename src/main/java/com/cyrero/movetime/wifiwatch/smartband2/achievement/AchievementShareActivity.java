/*
 * Shows an earned medal with its image, name, description and earned time, plus a bottom popup of
 * installed apps that accept an image send, which share a screenshot of the medal card. bindViews
 * fills the views, queries share targets and builds parallel name and icon lists, capped at five
 * plus a "more" entry. onResume then posts the runnable that creates and shows the IconGridPopup.
 * A click on a popup item either expands the list to every target or snapshots the card on a
 * background task and sends the saved image to the chosen activity. The popup and the pending
 * runnable are torn down in onDestroy.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.IconGridPopup;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ScreenshotUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Show medal detail and sharing page for sport medals
 */
public class AchievementShareActivity extends BaseActivity {

    private TextView shareTitle;
    private ImageView medalImage;
    private TextView medalName;
    private TextView medalDetail;
    private TextView gotTime;
    private RelativeLayout shareLayout;

    private int position;
    private long getTime;
    private DisplayMetrics metrics;

    private Boolean pending = false;

    private IconGridPopup popupWindow;

    private static int sRequestCode;
    /** Describe whether it has more than 5 items */
    private boolean hasMoreItems = false;
    /** The item count that will show in the popup window */
    private int showCount = 0;
    /** Describe whether it is sent from MyAchievement page */
    private boolean myAchievement = false;

    /** Saved item names for Popup Window */
    private List<String> itemNames = new ArrayList<String>();
    /** Saved item icons for Popup Window */
    private List<Drawable> itemIcons = new ArrayList<Drawable>();
    /** Saved ResolveInfos to match each item in PopUp Window */
    protected List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo> ();

    private Handler handler = new Handler();
    /**
     * Builds the popup from itemNames and itemIcons, which must already be filled by
     * addShareItems. The two branches differ only in that a truncated list asks the popup to take
     * focus when shown.
     */
    private Runnable showPopupRunnable = new Runnable() {

        @Override
        public void run() {
            if (true == hasMoreItems) {
                Logger.d("AchievementShareActivity", "[if] item_names = "+itemNames.size()+" item_images = "+itemIcons.size());
                popupWindow = new IconGridPopup(AchievementShareActivity.this, itemNames,
                        itemIcons, new ShareTargetClickListener(), showCount, metrics);
                popupWindow.setFocusOnShow(true);
            }else {
                Logger.d("AchievementShareActivity", "[else] item_names = "+itemNames.size()+" item_images = "+itemIcons.size());
                popupWindow = new IconGridPopup(AchievementShareActivity.this, itemNames,
                        itemIcons, new ShareTargetClickListener(), showCount, metrics);
            }
            Logger.d("AchievementShareActivity", " mJrdPopUpWindow.showAtLocation ");
            // The popup is anchored to the bottom centre of the main layout with no offset.
            popupWindow.showAtLocation((View) findViewById(R.id.achievement_share_main_layout),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_achievements_share);

        Intent intent = getIntent();
        position = intent.getIntExtra("badges_position", 0);
        getTime= intent.getLongExtra("badges_get_time", 0);
        myAchievement = intent.getBooleanExtra("badges_string_control", false);
        shareLayout = (RelativeLayout) findViewById(R.id.achievement_share_layout);

        bindViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The null check keeps a second popup from being built each time the activity resumes, and
        // the 50 ms post moves creation out of onResume itself.
        if (popupWindow == null) {
            handler.postDelayed(showPopupRunnable, 50);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops a still-pending runnable from creating a popup after
        // destroy, and dismissing an open popup removes its window along with the activity.
        handler.removeCallbacks(showPopupRunnable);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        shareTitle = (TextView)findViewById(R.id.achievement_share_title);

        if (myAchievement) {
            shareTitle.setText(getResources().getString(R.string.string_my_achievement_menu));
        } else {
            shareTitle.setText(getResources().getString(R.string.ahieve_share_string));
        }
        medalImage = (ImageView)findViewById(R.id.achievement_share_medal_imageView);
        medalImage.setImageResource(Achievement.values()[position].getBigImageRes());
        medalName = (TextView)findViewById(R.id.achievement_share_medal_name);
        medalName.setText(Achievement.values()[position].getNameRes());
        medalDetail = (TextView)findViewById(R.id.achievement_share_medal_detail);
        medalDetail.setText(Achievement.values()[position].getDetailRes());
        gotTime = (TextView)findViewById(R.id.achievement_share_medal_gotTime);
        gotTime.setText(DateTimeUtil.formatDateTimeLocalized(this, getTime));

        // For example, 8 matching apps give showCount 5 and hasMoreItems true, so the popup gets 6
        // items with "more" at index 5. 3 apps give 3 items and no "more" entry.
        shareTargets = queryShareTargets(this);
        showCount = shareTargets.size();
        if (showCount > 5) {
            showCount = 5;
            hasMoreItems = true;
        }
        addShareItems();
    }

    // Snapshot the layout in the background, then share the saved image
    private void snapshotAndShare(RelativeLayout view, String packageName, String className) {
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by the user, so it stays up until onPostExecute dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final ScreenshotUtil screenshot = ScreenshotUtil.getInstance(AchievementShareActivity.this);
                // This runs off the UI thread; a null path means the screenshot failed and leads
                // to the failure toast.
                return screenshot.takeScreenshot(view, R.drawable.fitness, R.color.white, 0);
            }

            @Override
            protected void onPostExecute(final String path) {
                if (path != null) {
                    launchShare(packageName, path, className);
                } else {
                    Toast.makeText(AchievementShareActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT)
                            .show();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                super.onPostExecute(path);
            }
        };
        task.execute();
        // The dismiss listener is attached after execute and cancels the task whenever the dialog
        // goes away.
        progressDialog.setOnDismissListener((dialog) -> {
            if (task != null)
                task.cancel(true);
        });
    }

    public List<ResolveInfo> queryShareTargets(Context context) {
        // Matches activities that accept ACTION_SEND in the default category for any image type.
        // The returned order is what positions in the popup refer to.
        final Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        final PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, 0);
    }

    private void launchShare(String packageName, String path, String className) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File file = new File(path);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        shareIntent.setType("image/*");
        // setClassName sends the intent straight to the activity picked in the popup, with no
        // chooser.
        shareIntent.setPackage(packageName);
        shareIntent.setClassName(packageName, className);
        startActivity(shareIntent);
    }

    private void addShareItems() {
        Logger.d("AchievementShareActivity", "[addItems] mShowCount = "+showCount);
        PackageManager pm = getPackageManager();
        // Icons and names are appended in shareTargets order, so list position i is shareTargets
        // index i for every real target.
        for (int i = 0; i < showCount; i++) {
            itemIcons.add(shareTargets.get(i).loadIcon(pm));
            itemNames.add(shareTargets.get(i).loadLabel(pm).toString());
        }

        // The "more" entry is appended last and lands at index 5, because showCount is 5 whenever
        // hasMoreItems is true.
        if (true == hasMoreItems) {
            itemIcons.add(getResources().getDrawable(R.drawable.social_icons_more));
            itemNames.add(getResources().getString(R.string.string_add_more));
        }
    }

    /** Handles clicks on the share targets shown in the popup window */
    public class ShareTargetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //Identify which item is clicked
            Integer index = (Integer)v.getTag();

            // Index 5 means "more" only while the list is truncated; once expanded, index 5 is an
            // ordinary sixth target.
            if (true == hasMoreItems && index == 5) {
                // Clear current showing items and add all available items
                showCount = shareTargets.size();
                hasMoreItems = false;
                itemIcons.clear();
                itemNames.clear();
                addShareItems();

                popupWindow.updateItems(itemNames, itemIcons, new ShareTargetClickListener());
                popupWindow.showAtLocation((View) findViewById(R.id.achievement_share_main_layout),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                popupWindow.update();
            } else {
                Logger.i("AchievementShareActivity", "activityInfo:" + shareTargets.get(index).activityInfo.toString());
                // Any other index maps directly to shareTargets, and its package and activity name
                // become the explicit share destination.
                snapshotAndShare(shareLayout, shareTargets.get(index).activityInfo.packageName, shareTargets.get(index).activityInfo.name);
            }
        }
    }
}
