package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.IconGridPopup;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ScreenshotUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {

    /**
     * Handles taps in the share popup; the view tag is read as the item position.
     */
    public class ShareAppClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            int pos = (Integer)view.getTag();
            // While the list is capped, position 5 is the appended 'more' item. Tapping it shows
            // all apps, clears the flag, rebuilds both lists and refreshes the popup. For example,
            // with 8 apps, slots 0-4 are apps and slot 5 expands the list to 8.
            if(true == hasMoreApps && pos == 5 ){
                visibleAppCount = mShareApps.size();
                hasMoreApps = false;
                appIcons.clear();
                appLabels.clear();
                populateShareItems();
                sharePopup.updateItems(appLabels, appIcons, new ShareAppClickListener());
                sharePopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopup.update();
            }else{
                Logger.i("ShareActivityTag", "activityInfo:"+mShareApps.get(pos).activityInfo.toString());
                takeSnpashotAndShare(shareLayout, mShareApps.get(pos).activityInfo.packageName, mShareApps.get(pos).activityInfo.name);
            }
        }
    } 
    
    private TextView titleView;
    private TextView dateView;
    private RelativeLayout shareLayout;
    private ImageView sharePicture;
    protected List<ResolveInfo> mShareApps = new ArrayList<ResolveInfo>();	
    private String picturePath;
    private int summaryType;
    private ViewGroup mainLayout;
    private String textValue;
    private DisplayMetrics metrics;
    private IconGridPopup sharePopup;
    private Handler handler = new Handler();

    /**
     * Number of apps listed in the popup; onCreate caps it at 5 and the 'more' tap raises it to
     * all apps.
     */
    private int visibleAppCount = 0;
    /**
     * True while the list is capped and a 'more' item follows the visible apps.
     */
    private boolean hasMoreApps = false;
    private List<String> appLabels;
    private List<Drawable> appIcons;
    
    private Runnable showPopupTask = new Runnable() {
        @Override
        public void run() {
            // The count passed to the popup includes the 'more' item when there is one, matching
            // the size of appLabels (e.g. 5 + 1 = 6).
            if (true == hasMoreApps) {
                sharePopup = new IconGridPopup(ShareActivity.this, appLabels, appIcons,
                        new ShareAppClickListener(), visibleAppCount + 1, metrics);
                sharePopup.setFocusOnShow(true);
            } else {
                sharePopup = new IconGridPopup(ShareActivity.this, appLabels, appIcons,
                        new ShareAppClickListener(), visibleAppCount, metrics);
            }
            sharePopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            
        }
    };
    /**
     * Set on the first onPause and never cleared; onBackPressed reads it.
     */
    private boolean paused = false;
    
    /**
     * Non-null while a snapshot is running; onPostExecute clears it.
     */
    private ProgressDialog progressDialog = null;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mShareApps = queryShareApps(this);
        Logger.d("ShareActivityTag",  "Oncreate mShareApps size is "+mShareApps.size());
        // getExtras() must be non-null, so the starting intent is expected to carry pic_path,
        // summary_type and text_value.
        picturePath = getIntent().getExtras().getString("pic_path");
        summaryType = getIntent().getExtras().getInt("summary_type");
        textValue = getIntent().getExtras().getString("text_value");
        Log.i("ShareLog", "mShareTextValue = " + textValue);
        setContentView(R.layout.activity_share_main);
        
        ImageView connectStatusImgView = (ImageView) findViewById(R.id.connect_status_icon);
        // Any state other than 12 swaps in the disconnected icon; otherwise the layout's own icon
        // stays.
        if (BtStateManager.getInstance().getBleState() != 12) {
            connectStatusImgView.setImageResource(R.drawable.watch_disconnected_withe);
        }
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);
        applyBackgroundForType(summaryType);

        shareLayout = (RelativeLayout) findViewById(R.id.share_pic_layout);
        sharePicture = (ImageView) findViewById(R.id.share_pic);
        // The picture view takes the screenshot dimensions from ScreenshotUtil.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sharePicture.getLayoutParams();
        params.width = ScreenshotUtil.getScreenshotWidth();
        params.height = ScreenshotUtil.getScreenshotHeight();
        sharePicture.setLayoutParams(params);
        titleView = (TextView) findViewById(R.id.share_content_title);
        dateView = (TextView) findViewById(R.id.share_content_date);

        // Caps the popup at five apps; e.g. 8 matching apps give 5 shown plus 'more'.
        visibleAppCount = mShareApps.size();
        if (visibleAppCount > 5) {
            visibleAppCount = 5;
            hasMoreApps = true;
        }
        
        appIcons = new ArrayList<Drawable>();
        appLabels = new ArrayList<String>();
        populateShareItems();
        
        // display the share picture
        if (picturePath != null)
        {
            // Without pic_path the picture view stays empty.
            File shareFile = new File(picturePath);
            sharePicture.setImageURI(Uri.fromFile(shareFile));
        }
	}
	
    /**
     * Background colour by summary type; types 1 and 6 share one colour, and unknown types leave
     * the layout's own background.
     */
    private void applyBackgroundForType(int type) {
        switch (type) {
        case 1:
        case 6:
            mainLayout.setBackgroundColor(Color.argb(0xff, 0xf8, 0x97, 0x1a));
            break;
        case 2:
            mainLayout.setBackgroundColor(Color.argb(0xff, 0xcb, 0x70, 0xf1));
            break;
        case 3:
            mainLayout.setBackgroundColor(Color.argb(0xff, 0x46, 0xbd, 0x65));
            break;
        case 4:
            mainLayout.setBackgroundColor(Color.argb(0xff, 0xee, 0x68, 0x6c));
            break;
        case 5:
            mainLayout.setBackgroundColor(Color.argb(0xff, 0x23, 0xbb, 0xe8));
            break;
        default:
            break;
        }
    }
	
	/**
	 * Appends visibleAppCount icons and labels in mShareApps order, then the 'more' entry. Callers
	 * clear both lists first, as the 'more' handler does, or entries are duplicated.
	 */
	private void populateShareItems(){
	    PackageManager packMgr = getPackageManager();
	    for(int count =0; count <visibleAppCount; count++){
	        appIcons.add(mShareApps.get(count).loadIcon(packMgr));
	        appLabels.add(mShareApps.get(count).loadLabel(packMgr).toString());
	    }  
	    if(true == hasMoreApps){
	        appIcons.add(this.getResources().getDrawable(R.drawable.social_icons_more));
	        appLabels.add(this.getResources().getString(R.string.string_add_more));
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onBackPressed() {		
		// Once the activity has been paused, e.g. while the chosen app was in front, back first
		// starts MoveActivity with CLEAR_TOP. The popup and any progress dialog are then dismissed
		// before the normal back handling.
		if (paused)
		{
			Intent intent = new Intent(this, MoveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (null != sharePopup) {
		    sharePopup.dismiss();
		}
		if (progressDialog != null) {
		    progressDialog.dismiss();
		}
		Logger.i("ShareActivityTag", "onBackPressed"+ (sharePopup==null)+",isPause:"+paused);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
	    updateHeader();
		super.onResume();
		// Only the first resume schedules the popup, 50 ms later; after that sharePopup is set and
		// later resumes skip this step.
		if (sharePopup == null) {
		    handler.postDelayed(showPopupTask, 50);
		}
	}
	
	private void updateHeader() { 
        // The title is the 'I took' string followed by text_value; the date is the start of the
        // current day, refreshed on each resume.
        String titleStr = getString(R.string.str_share_title_i_took) + " " + textValue;
        titleView.setText(titleStr);
        String DateStr = DateTimeUtil.formatLocaleDate(DateTimeUtil.getCurrentDayStartMillis());
        dateView.setText(DateStr);	    
	}
	
	public List<ResolveInfo> queryShareApps(Context context){
		// Matches activities that accept a shared image; the order of the returned list sets the
		// popup order.
		Intent filterIntent = new Intent(Intent.ACTION_SEND, null);
		filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filterIntent.setType("image/*");
		return context.getPackageManager().queryIntentActivities(filterIntent, 0);
	}
	
	private void shareImage(String pkgName, String snapshotPath, String clsName){
	    Log.i("zed", "zed DashboardActivity2 onClickShare");
	    // Broadcasts the share action before launching the target.
	    sendBroadcast(new Intent(IntentActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION));
	    
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File file = new File(snapshotPath);
        // API 24 and up get a content URI from the app's FileProvider authority (package name +
        // .fileprovider); older versions send a file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }else{
        	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        intent.setType("image/*");
        // Package and class pin the intent to the activity the user tapped, so no chooser appears.
        intent.setPackage(pkgName);
        intent.setClassName(pkgName, clsName);
        startActivity(intent);
	}
	
    private void takeSnpashotAndShare(final View view, final String pkgName, final String clsName) {
        // The non-cancelable dialog blocks the screen while the screenshot is taken off the UI
        // thread.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();
        final AsyncTask<Void, Void, String> fTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String snapShotPath = ScreenshotUtil.getInstance(ShareActivity.this).takeScreenshot(view,
                        R.drawable.fitness, R.color.dashboard_bg, 0);
                return snapShotPath;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null path means the screenshot failed, so a toast is shown instead of sharing.
                if (result != null) {
                    shareImage(pkgName, result, clsName);
                } else {
                    Toast.makeText(ShareActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                }
                // Dismissing here also fires the dismiss listener, which cancels the task that has
                // already finished.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                super.onPostExecute(result);
            }
        };
        fTask.execute();
        // Registered after execute. Any dismissal, including the one in onBackPressed, cancels the
        // task with interruption. A cancelled AsyncTask skips onPostExecute, so nothing is shared.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fTask != null) {
                    fTask.cancel(true);
                }
            }
        });
    }
}
