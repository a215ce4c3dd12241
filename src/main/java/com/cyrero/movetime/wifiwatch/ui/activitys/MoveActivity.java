/*
 * Runs the app's main four-tab screen: a dashboard steps page, a timeline, heart-rate history and
 * a sleep page, where the sleep tab reuses the dashboard fragment. Tab clicks, horizontal swipes
 * caught in dispatchTouchEvent, swipe helpers and lifecycle calls all lead into setTabSelection.
 * That method builds and attaches fragments on first use, swaps them in one FragmentTransaction,
 * and recolours the header, tab row, status bar and timeline strip. The timeline scroll view
 * pushes its selection into the visible fragment through timelineUpdater, and fragments call back
 * through fragmentRefresher to resync the header. A broadcast receiver and a main-thread Handler
 * update the connection icon, cached sport summaries and cloud data, and onResume schedules a
 * delayed goal-increase check.
 */
package com.cyrero.movetime.wifiwatch.ui.activitys;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.files.StatusBarUtil;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudGoogleFitRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudTargetRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudUtil;
import com.cyrero.movetime.wifiwatch.smartband2.goal.IncreaseGoalActivity;
import com.cyrero.movetime.wifiwatch.smartband2.googleFit.FitClient;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationsListener;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.PermissionUtil;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NewGoalsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NewGoalsSetActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchUpdateInfoActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.menu.DrawerMenu;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.FontUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionChecker;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.FragmentCallback;
import com.cyrero.movetime.wifiwatch.ui.fragments.HeartHistoryFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.MoveFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.TimelineFragment;
import com.cyrero.movetime.wifiwatch.ui.views.ConfirmDialog;
import com.cyrero.movetime.wifiwatch.ui.views.DashboardHorizontalScrollView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tab indexes 0 to 3 are the dashboard steps page, timeline, heart-rate history and dashboard
 * sleep page; most of the state below is chosen by that index.
 */
public class MoveActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG =
            "Move/" + MoveActivity.class.getSimpleName() + "Tag";
    private ViewGroup mainMenuListLayout;
    private FrameLayout headAndTagLayout;
    private FrameLayout moveContainer;
    private DrawerMenu menuController;
    private View timeLineLayout;
    private MoreMenu moreMenu;
    private ConfirmDialog firmwareDialog;
    /**
     * These heights are captured by updateHeaderForState on the first call where the view has been
     * laid out. A value of 0 means not yet measured, so a call made before layout simply tries
     * again on the next call.
     */
    private int mainLayoutHeight;
    private int summaryLayoutHeight;
    private int headHeight;
    private ImageView summaryShadow;
    private ImageView shareIcon;
    private View selectedTabIndicator;
    /**
     * Index 0 to 3 of the tab shown. It is saved under mCurrentFragmentIndex across recreation and
     * picks the fragment container and accent colours. It is updated only at the end of
     * setTabSelection, so during a switch it still names the previous tab.
     */
    private int currentTabIndex;
    private DashboardHorizontalScrollView timeLineScrollView;
    private int screenWidth;
    private int screenHeight;

    /**
     * Both maps are filled by addSummaryTips and keyed by tab index 0 to 3. tabIcons holds each
     * summary tab's icon, and tabViews holds the tab's root view, whose background
     * updateTabBackgrounds replaces.
     */
    private HashMap<Integer, ImageView> tabIcons;
    private HashMap<Integer, View> tabViews;

    private int titleBgColor;
    private int heartChooseBgColor;
    private int heartActionBarColor;
    private int sleepBorderColor;
    private int dashboardBgColor;
    /**
     * Eight-value radii arrays for GradientDrawable, filled in findViews. The first tab rounds its
     * left side, the last tab its right side, and the middle tabs use no rounding.
     */
    private float[] cornerRadiiFirst;
    private float[] cornerRadiiLast;
    private float[] cornerRadiiNone;
    private int strokeWidth;

    private int caloriesColor;
    private int durationColor;
    private int distanceColor;

    private TextView titleText;

    /**
     * The fragment now shown, or null until the first successful switch. Tabs 0 and 3 share one
     * DashboardFragment, so this field alone does not tell which of those two tabs is active.
     */
    private Fragment currentFragment;

    /**
     * Keyed by fragment class, not by tab index. DashboardFragment is listed twice in
     * tabFragmentClasses, so the map holds three fragments and tabs 0 and 3 resolve to the same
     * instance. It stays null until initFragments runs, and onResume uses that to retry tab setup.
     */
    private Map<Class, Fragment> fragmentCache;

    /**
     * One container per tab index, used by initFragmentAt to place fragments. The tab 3 fragment
     * is already attached to the first container through tab 0, so setTabSelection maps index 3 to
     * fragmentContainerIds[0] when toggling visibility.
     */
    private final int[] fragmentContainerIds = {
            R.id.fragment_container1,
            R.id.fragment_container2,
            R.id.fragment_container3,
            R.id.fragment_container4};

    /**
     * Maps tab index to fragment class. Its length of 4 bounds the valid indexes in
     * setTabSelection and initFragmentAt and sets how many summary tabs findViews builds.
     */
    private final Class[] tabFragmentClasses = {
            DashboardFragment.class,
            TimelineFragment.class,
            HeartHistoryFragment.class,
            DashboardFragment.class};

    /**
     * Only element 0 is read, by addSummaryTips for the tab selected at start. The other tabs
     * start with the matching entry of inactiveTabIcons, and updateTabIcons later replaces all of
     * them.
     */
    private final int[] activeTabIcons = {
            R.drawable.tab_home,
            R.drawable.tab_time_line,
            R.drawable.tab_heart,
            R.drawable.tab_sleep
    };
    
    private final int[] inactiveTabIcons = {
            R.drawable.tab_home,
            R.drawable.tab_time_line1,
            R.drawable.tab_heart1,
            R.drawable.tab_sleep1
    };

    private boolean isInitialized = false;
    private boolean showHistoryBefore = false;
    private RelativeLayout mainLayout;
    private ImageButton menuListButton;
    private ActionReceiver actionReceiver;
    private ImageView goToTodayButton;
    private RelativeLayout mainTitleLayout;
    private LinearLayout summaryLayoutSecond;
    private LinearLayout summaryLayout;
    private ImageView connectStatusIcon;
    private ImageView goalIcon;
    private Context appContext;
    private Handler mainHandler;
    private FitClient fitClient;
    private String latestFirmwareVersion;
    /**
     * Pointer coordinates at ACTION_DOWN and ACTION_UP, compared in dispatchTouchEvent to detect a
     * horizontal swipe.
     */
    private float touchDownX;
    private float touchDownY;
    private float touchUpX;
    private float touchUpY;
    /**
     * Set by loadSportSum just before needShowIncreaseGoalsDialog reads it through
     * getLast7DaysAverage.
     */
    private SportSummary sportSumDb = null;

    /**
     * Result of the latest onRequestPermissionsResult pass; when true, the settings dialog is
     * shown.
     */
    private boolean permissionDenied = false;
    /**
     * Becomes non-null once showPermissionDialog has run. This stops the dialog from being built
     * and shown again until onDestroy clears it.
     */
    private AlertDialog.Builder permissionDialogBuilder;

    /**
     * Soft reference to the go-to-today arrow drawable so tintArrowDrawable can reuse it. The
     * garbage collector may clear it, in which case the drawable is loaded again.
     */
    private SoftReference<Drawable> arrowDrawableRef;

    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms of it
     * leaves the app.
     */
    private long lastBackPressTime = 0;

    /**
     * True from onSaveInstanceState until the next onResume. While it is true, setTabSelection and
     * initFragmentAt do nothing, because committing a FragmentTransaction with commit() after the
     * state is saved throws IllegalStateException.
     */
    private boolean savedState;

    /**
     * Popup menu opened from the header's more button, offering the goals and share items.
     * Clicking the button opens the popup. Choosing an item forwards to onClickGoals or
     * onClickShare on the activity and then dismisses, and each dismissal resets the button image.
     */
    private class MoreMenu implements View.OnClickListener, PopupWindow.OnDismissListener {
        private PopupWindow popupWindow;

        private Context context;

        private View goalsMenuItem;
        private View shareMenuItem;
        private ImageView shareButton;

        public void hideShareButton() {
            shareButton.setVisibility(View.GONE);
        }

        public void hideShareButtonOnReturn() {
            shareButton.setVisibility(View.GONE);
        }

        /**
         * Inflates the menu layout, applies font style 3 and sizes the window from dimension
         * resources. It registers this object as both item-click and dismiss listener, so the
         * activity only has to construct it.
         */
        public MoreMenu(Context context, ImageView shareButton) {
            this.context = context;
            this.shareButton = shareButton;
            View contentView = LayoutInflater.from(context).inflate(R.layout.dashboard_pop_menu, null);
            FontUtil.applyFont(contentView, context, 3);
            goalsMenuItem = contentView.findViewById(R.id.menu_1);
            shareMenuItem = contentView.findViewById(R.id.menu_2);
            popupWindow = new PopupWindow(
                    contentView,
                    context.getResources().getDimensionPixelSize(R.dimen.dashboard_popmenu_width),
                    context.getResources().getDimensionPixelSize(R.dimen.dashboard_popmenu_height));

            // An empty ColorDrawable is set as the window background; PopupWindow relies on a
            // background to dismiss on outside touches on older platform versions.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            setMenuClickListener(this);
            setDismissListener(this);
            this.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the popup and sets the button image; onDismiss later sets that same
                    // image back.
                    showAt(MoreMenu.this.shareButton);
                    MoreMenu.this.shareButton.setImageResource(R.drawable.more);
                }
            });
        }

        public void setMenuClickListener(View.OnClickListener listener) {
            goalsMenuItem.setOnClickListener(listener);
            shareMenuItem.setOnClickListener(listener);
        }

        public void setDismissListener(PopupWindow.OnDismissListener listener) {
            popupWindow.setOnDismissListener(listener);
        }

        /**
         * Places the popup at the window's top-right corner, offset by popmenu_x and popmenu_y;
         * the anchor view only supplies the window token. Focusable and outside-touchable are
         * switched on after showing, so update() is needed for the open popup to pick them up.
         */
        public void showAt(View v) {
            popupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT,
                    context.getResources().getDimensionPixelSize(R.dimen.popmenu_x),
                    context.getResources().getDimensionPixelSize(R.dimen.popmenu_y));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();
        }

        public void dismissMenu() {
            popupWindow.dismiss();
        }

        @Override
        public void onClick(View v) {
            // Items are told apart by view id: menu_1 is goals and menu_2 is share. The popup
            // closes after any click, including ids that match neither case.
            switch (v.getId()) {
                case R.id.menu_1:
                    onClickGoals(v);
                    break;
                case R.id.menu_2:
                    onClickShare(v);
                    break;
            }
            dismissMenu();
        }

        @Override
        public void onDismiss() {
            shareButton.setImageResource(R.drawable.more);
        }
    }

    /**
     * Compares the firmware version last reported by the OTA service with the segment of the watch
     * ROM version returned by VersionUtil.getVersionSegment. It opens the update dialog when
     * VersionUtil.compareVersion returns a positive value. onCreate calls it once.
     */
    public void checkFirmwareUpdate() {
        WatchSettings watchSettings = WatchSettings.getInstance(this);
        String localVersion = watchSettings.getRomMainCodeVersion();
        boolean result = false;
        localVersion = VersionUtil.getVersionSegment(localVersion);
        latestFirmwareVersion = watchSettings.getOtaServiceVersion();

        if (VersionUtil.compareVersion(latestFirmwareVersion, localVersion) > 0) {
            result = true;
        }

        if (result) {
            showFirmwareUpdateDialog(latestFirmwareVersion);
        }
    }

    /**
     * The ConfirmDialog is built once and kept in firmwareDialog; later calls only show it again.
     * Its message and the version passed to WatchUpdateInfoActivity therefore stay those from the
     * first call. It is not cancelable, so one of its two buttons has to close it.
     */
    private void showFirmwareUpdateDialog(String version) {
        if (firmwareDialog == null) {
            firmwareDialog = new ConfirmDialog(this);

            firmwareDialog.setTitle(R.string.new_firmware_version_title)
                    .setMessage("V" + version + " " + getResources().getString(R.string.new_firmware_version_content))
                    .setNegativeButton(R.string.smartband_setting_wallpaper_later, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            firmwareDialog.dismiss();
                        }
                    }).setPositiveButton(R.string.str_apk_update, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The positive button opens the update screen, passing the version under
                    // key_setting_rom_fota_version, and then dismisses the dialog.
                    Intent intent = new Intent(MoveActivity.this, WatchUpdateInfoActivity.class);
                    intent.putExtra("key_setting_rom_fota_version", version);
                    startActivity(intent);
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }
                }
            });
            firmwareDialog.setCancelable(false);
        }

        firmwareDialog.show();
    }

    /**
     * Picks icon drawables for all four summary tabs from the tab being shown. Tabs 1 to 3 each
     * use an icon set coloured for that tab, while tab 0 follows the dashboard's current sub-tab.
     * For type 0 the other icons change only when currentFragment is set and is neither the
     * timeline nor heart history. Values outside 0 to 3 change nothing.
     */
    public void updateTabIcons(int type) {

        switch (type){
            case 0://dashboard
                tabIcons.get(type).setImageResource(R.drawable.tab_home);
                // The colour variant follows DashboardFragment.getCurrentTab: STEPS gives the
                // plain icons, CALORIES the _r set, DISTANCE the _g set, and any other value the
                // _o set.
                if (currentFragment != null && !(currentFragment instanceof TimelineFragment) && !(currentFragment instanceof HeartHistoryFragment)) {
                    String currentTab = ((DashboardFragment) currentFragment).getCurrentTab();
                    if (currentTab.equals("STEPS")) {
                        tabIcons.get(1).setImageResource(R.drawable.tab_time_line1);
                        tabIcons.get(2).setImageResource(R.drawable.tab_heart1);
                        tabIcons.get(3).setImageResource(R.drawable.tab_sleep1);
                    }else if (currentTab.equals("CALORIES")){
                        tabIcons.get(1).setImageResource(R.drawable.timeline_r);
                        tabIcons.get(2).setImageResource(R.drawable.heartrate_r);
                        tabIcons.get(3).setImageResource(R.drawable.sleep_r);
                    }else if (currentTab.equals("DISTANCE")){
                        tabIcons.get(1).setImageResource(R.drawable.timeline_g);
                        tabIcons.get(2).setImageResource(R.drawable.heartrate_g);
                        tabIcons.get(3).setImageResource(R.drawable.sleep_g);
                    }else {
                        tabIcons.get(1).setImageResource(R.drawable.timeline_o);
                        tabIcons.get(2).setImageResource(R.drawable.heartrate_o);
                        tabIcons.get(3).setImageResource(R.drawable.sleep_o);
                    }
                }
                break;
            case 1://timeline
                tabIcons.get(0).setImageResource(R.drawable.tab_home_grey);
                tabIcons.get(type).setImageResource(R.drawable.tab_time_line);
                tabIcons.get(2).setImageResource(R.drawable.tab_heart_grey);
                tabIcons.get(3).setImageResource(R.drawable.tab_sleep_grey);
                break;
            case 2://heart rate
                tabIcons.get(0).setImageResource(R.drawable.tab_home_red);
                tabIcons.get(1).setImageResource(R.drawable.tab_timeline_red);
                tabIcons.get(type).setImageResource(R.drawable.tab_heart);
                tabIcons.get(3).setImageResource(R.drawable.tab_sleep_red);
                break;
            case 3://sleep
                tabIcons.get(0).setImageResource(R.drawable.tab_home_purple);
                tabIcons.get(1).setImageResource(R.drawable.tab_timeline_purple);
                tabIcons.get(2).setImageResource(R.drawable.tab_heart_purple);
                tabIcons.get(type).setImageResource(R.drawable.tab_sleep);
                break;


            default:break;

        }
    }

    /**
     * Builds the screen in this order: window and layout, screen metrics, optional token refresh,
     * drawer, views, then the saved or default tab. requestWindowFeature must come before
     * setContentView. findViews must run before setTabSelection, because the tab switch reads the
     * views, maps and colours it sets up. It also starts the firmware and app version checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_move);

        moveContainer = (FrameLayout) findViewById(R.id.frameLayout_move);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moveContainer.setFitsSystemWindows(true);
        }

        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        appContext = getApplicationContext();
        // MainHandler is created here on the main thread, so its messages and the delayed retries
        // in setTabSelection and initFragments run on the UI thread.
        mainHandler = new MainHandler();

        // Full display size in pixels. dispatchTouchEvent uses screenHeight to find whether a
        // touch ended inside the timeline strip at the bottom.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        // The token refresh is handed mainHandler and starts only when an account is logged in and
        // a network is available.
        if (AccountModel.getInstance().isLoggedIn() && NetworkUtil.isNetworkAvailable(MoveActivity.this)) {
            CloudUtil.sendRefreshToken(mainHandler);
        }

        menuController = new DrawerMenu(this);
        menuController.setupViews();
        findViews();

        // After recreation, the tab index saved by onSaveInstanceState is restored; otherwise the
        // field's default 0, the dashboard steps page, is used.
        if (savedInstanceState != null) {
            currentTabIndex = savedInstanceState.getInt("mCurrentFragmentIndex", 0);
        }

        setTabSelection(currentTabIndex);
        WatchSettings.getInstance(this).setGifEnabled(false);

        // The receiver registers itself for its actions in its own constructor, and onDestroy
        // unregisters it.
        actionReceiver = new ActionReceiver(this);
        fitClient = FitClient.getInstance(this);
        checkFirmwareUpdate();

        VersionChecker.getInstance(this).requestVersionCheck();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // savedState is set before super saves the fragment state, so no later setTabSelection
        // call commits a transaction after this point.
        outState.putInt("mCurrentFragmentIndex", this.currentTabIndex);
        savedState = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Lets the current fragment consume back first and returns true when it did. On the dashboard
     * an open panel is closed. On heart-rate history a multi-choice selection is cancelled;
     * otherwise the header is made visible again and dismissChartPanel's result is returned. The
     * timeline never consumes back. backClickListener also calls this for the header back arrow.
     */
    public boolean handleBackPress() {

        if (currentFragment instanceof DashboardFragment){
            DashboardFragment dashboardHome = ((DashboardFragment) currentFragment);
            if (dashboardHome.hasOpenPanel()) {
                dashboardHome.closePanel(null);
                return true;
            }
        }else if (currentFragment instanceof HeartHistoryFragment) {
            HeartHistoryFragment heartHistoryFragment = (HeartHistoryFragment) currentFragment;
            if (heartHistoryFragment.isMultiChoice()){
                heartHistoryFragment.cancelMultiChoice();
                return true;
            }else {
                headAndTagLayout.setVisibility(View.VISIBLE);
                return heartHistoryFragment.dismissChartPanel();
            }
        }
        return false;
    }

    /**
     * Requires two presses within 2000 ms to leave. A press more than 2000 ms after the last
     * recorded one shows a toast and records its time. For example, presses at 0 ms and 1500 ms
     * exit, while a second press at 2500 ms only shows the toast again. Exiting finishes every
     * activity tracked by ActivityTracker, not just this one.
     */
    @Override
    public void onBackPressed() {
        if (handleBackPress()) {
            return;
        }

        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.click_again_exit_MoveTime, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            ActivityTracker.getInstance().finishAllActivities();
        }
    }

    /**
     * Sends the sticky background broadcast that pairs with the foreground one from onResume. It
     * also cancels message 8705, so the goal check only runs if the activity stayed resumed for
     * the full second.
     */
    @Override
    public void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        sendStickyBroadcast(new Intent(IntentActions.GET_DATA_BACKGROUND_ACTION));
        mainHandler.removeMessages(8705);
        super.onPause();
    }

    /**
     * Clears savedState so tab switches are allowed again and announces the foreground with a
     * sticky broadcast. It then sets the connection icon from the BLE state, rebuilds tabs if no
     * fragment cache exists and schedules a timeline refresh. Last come the once-a-day Bluetooth
     * notice, the delayed goal check and the notification listener restart.
     */
    @Override
    public void onResume() {
        Logger.debug(LOG_TAG, "onResume");
        super.onResume();
        savedState = false;
        Intent intent = new Intent(IntentActions.GET_DATA_FOREGROUND_ACTION);
        // goalIcon and shareIcon stay null until the first onResume, and setTabSelection and
        // updateHeaderForState dereference them, so a tab switch must not complete before this
        // point.
        goalIcon=(ImageView) findViewById(R.id.icon_set_goal2);
        shareIcon = (ImageView) findViewById(R.id.icon_set_share1);

        sendStickyBroadcast(intent);
        // A BLE state of 12 selects the connected watch icon; any other state shows the
        // disconnected one.
        if (BtStateManager.getInstance().getBleState() == 12) {
            connectStatusIcon.setImageResource(R.drawable.watch_dashboard);
        } else {
            connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
        }

        // fragmentCache is still null only when no earlier setTabSelection call got as far as
        // initFragments; this call retries the selection.
        if (fragmentCache == null) {
            setTabSelection(currentTabIndex);
        }

        timeLineScrollView.scheduleRefresh();

        // The Bluetooth notice appears at most once every 24 hours (86,400,000 ms) and only while
        // connected. The time it was last shown is kept in private preferences named after this
        // class. For example, if it last appeared 23 hours ago nothing happens; at 25 hours it
        // appears and the stored time is reset to now.
        SharedPreferences moveSP = getSharedPreferences(MoveActivity.class.getName(), MODE_PRIVATE);
        if (BtStateManager.getInstance().isBleConnected()) {
            long day = 24 * 3600 * 1000L;
            long btIssuesDialogUpdateTime = moveSP.getLong("BtIssuesDialogUpdateTime", 0);

            if (System.currentTimeMillis() - btIssuesDialogUpdateTime > day) {
                showBtIssuesDialog();
                SharedPreferences.Editor ed = moveSP.edit();
                ed.putLong("BtIssuesDialogUpdateTime", System.currentTimeMillis());
                ed.apply();
            }
        }

        // Message 8705 runs showIncreaseGoalDialogIfNeeded after one second; onPause removes it.
        mainHandler.sendEmptyMessageDelayed(8705, 1000);

        // Only when the BLE state is 12: if this package has notification access but
        // NotificationsListener is not among the running services, the component is toggled and
        // started again.
        if (BtStateManager.getInstance().getBleState() == 12) {
            if (isNotificationListenerEnabled(this) && !AppProcessUtils.getRunningServiceClassNames(MoveActivity.this).contains(NotificationsListener.class.getName())) {
                toggleNotificationListener();
            }
        }
    }

    /**
     * Unregisters the receiver before dropping view references. It then releases the cached arrow
     * drawable and permission dialog builder and clears SportSummary's instances.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(actionReceiver);
        clearViews();
        arrowDrawableRef = null;
        permissionDialogBuilder = null;
        SportSummary.clearInstances();
        super.onDestroy();
    }

    /**
     * A plain one-button notice; the OK button has no listener, so it only closes the dialog.
     */
    private void showBtIssuesDialog() {
        AlertDialog btIssuesAlertDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.string_bt_issues))
                .setPositiveButton(R.string.button_ok, null)
                .create();
        btIssuesAlertDialog.show();
    }

    /**
     * Sees every touch before the views do and turns a horizontal swipe into a tab change. A swipe
     * needs more than 50 px of horizontal travel, and that travel must exceed the vertical travel.
     * For example, dx = -80, dy = 30 goes to the next tab, while dx = 60, dy = 70 does nothing.
     * The event always continues to super, so each break only skips the tab change.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();

                break;
            case MotionEvent.ACTION_UP:
                touchUpX = ev.getX();
                touchUpY = ev.getY();
                float dx = (touchUpX - touchDownX);
                float dy = (touchUpY - touchDownY);

                // no tab swipe while the heart rate page is in multi-choice or the touch ends in its panel/time line
                if (currentTabIndex == 2 && currentFragment instanceof HeartHistoryFragment) {
                    HeartHistoryFragment hhf = (HeartHistoryFragment) currentFragment;
                    // View state 2 blocks every swipe. State 1 blocks swipes that end lower than
                    // twice the header height. State 0 blocks swipes that end in the timeline
                    // strip, whose top lies at screenHeight minus the strip's height.
                    int state = hhf.getViewState();
                    if (2 == state) {
                        break;
                    } else if (1 == state) {
                        if (touchUpY > headAndTagLayout.getHeight() * 2) {
                            break;
                        }
                    } else if (0 == state) {
                        if (touchUpY > screenHeight - timeLineScrollView.getHeight()) {
                            break;
                        }
                    }
                }

                // On tabs 0 and 3 a swipe is ignored while the timeline shows history, or when it
                // ends within the strip's height from the bottom of the screen.
                if (currentTabIndex == 0 || currentTabIndex ==3) {

                    if (timeLineScrollView.isShowHistory() || touchUpY > screenHeight - timeLineScrollView.getHeight()) {
                        break;
                    }
                }
                if (dx < -50 && Math.abs(dx) > Math.abs(dy)) {
                    showNextTab();
                } else if (dx > 50 && Math.abs(dx) > Math.abs(dy)) {
                    showPreviousTab();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called from onDestroy so these fields no longer hold the destroyed activity's go-to-today
     * button, popup menu and timeline views.
     */
    private void clearViews() {
        goToTodayButton = null;
        moreMenu = null;
        timeLineLayout = null;
        timeLineScrollView = null;
    }

    /**
     * Looks up the header, summary and timeline views, builds the four summary tabs and the trend
     * row, and creates the popup menu. It also reads the colour resources used for tab
     * backgrounds. It must run before the first setTabSelection, which relies on tabIcons,
     * tabViews, these colours and timeLineScrollView.
     */
    private void findViews() {
        headAndTagLayout = (FrameLayout) findViewById(R.id.head_and_tag);
        summaryShadow = (ImageView) findViewById(R.id.summary_shadow_layout);
        mainMenuListLayout = (ViewGroup) findViewById(R.id.main_menu_list_layout);
        menuListButton = (ImageButton) findViewById(R.id.main_menu_list_button);
        titleText = (TextView) findViewById(R.id.main_menu_title);
        mainTitleLayout = (RelativeLayout) findViewById(R.id.main_title1);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        goToTodayButton = (ImageView) findViewById(R.id.goto_today);
        summaryLayoutSecond = (LinearLayout) findViewById(R.id.summery_layout_second);
        summaryLayout = (LinearLayout) findViewById(R.id.summery_layout);
        addSummaryTips(summaryLayout, tabFragmentClasses.length);
        addTrendTextViews(summaryLayoutSecond, 4);
        connectStatusIcon = (ImageView) findViewById(R.id.connect_status_icon);
        moreMenu = new MoreMenu(this, (ImageView) findViewById(R.id.share_icon));

        timeLineLayout = findViewById(R.id.time_line_layout);

        timeLineScrollView = (DashboardHorizontalScrollView) findViewById(R.id.time_line_scroll_view);
        String language = LocaleUtil.getDefaultLocale().getLanguage();
        // For Arabic and Persian locales the timeline scroll view is forced to left-to-right
        // layout, regardless of the locale's right-to-left direction.
        if (language.equals("ar") || language.equals("fa")) {
            Logger.warn(LOG_TAG, "changeTimeLineColor:mCurrentItem =  left" + timeLineScrollView.getLayoutDirection());
            timeLineScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The scroll view is initialised with the screen width and given timelineUpdater as its
        // update runnable.
        timeLineScrollView.init(this,dm.widthPixels);
        timeLineScrollView.setUpdateView(timelineUpdater);
        titleBgColor = appContext.getResources().getColor(R.color.dashboard_title_bg);
        heartChooseBgColor = appContext.getResources().getColor(R.color.heart_rate_action_bar_choose_bg);
        heartActionBarColor =appContext.getResources().getColor(R.color.heart_rate_action_bar_bg);
        sleepBorderColor =appContext.getResources().getColor(R.color.color_border_sleep);
        dashboardBgColor = appContext.getResources().getColor(R.color.dashboard_bg);
        caloriesColor = appContext.getResources().getColor(R.color.color_trend_calorise);
        durationColor = appContext.getResources().getColor(R.color.color_trend_durations);
        distanceColor=appContext.getResources().getColor(R.color.color_trend_distance);
        //指定四个角不同的圆角弧度
        cornerRadiiFirst = new float[]{20, 20, 0, 0, 0, 0, 20, 20};//四个角的弧度 ，

        cornerRadiiLast = new float[]{0, 0, 20, 20, 20, 20, 0, 0};//四个角的弧度 ，

        cornerRadiiNone = new float[]{0, 0, 0, 0, 0, 0, 0, 0};//四个角的弧度 ，

        // Border width in pixels for every tab drawable.
        strokeWidth=2;


    }

    @Override
    public void onClick(View v) {
        onTabSelectionClick(v);
    }

    /**
     * Pushes the timeline's current period tag, selected item and history flag into the visible
     * fragment. Move fragments get all three through updateData; heart history gets only the tag
     * and item. In the first second after local midnight, when getCurrentDayStartMillis has just
     * moved to the new day, the fragment is also refreshed or redrawn. Exceptions are logged and
     * swallowed.
     */
    private Runnable timelineUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentFragment instanceof MoveFragment) {
                    MoveFragment moveFragment = (MoveFragment) currentFragment;
                    moveFragment.updateData(timeLineScrollView.getCurrentTimeTag(), timeLineScrollView.getCurrentItem(), timeLineScrollView.isShowHistory());
                    long todayStartMillis = DateTimeUtil.getCurrentDayStartMillis();
                    if (System.currentTimeMillis() - todayStartMillis < 1000) {
                        moveFragment.refresh();
                    }

                } else if (currentFragment instanceof HeartHistoryFragment) {
                    HeartHistoryFragment heartHistoryFragment = (HeartHistoryFragment) currentFragment;
                    //设置时间数据
                    heartHistoryFragment.setTimeTag(timeLineScrollView.getCurrentTimeTag(), timeLineScrollView.getCurrentItem());
                    long todayStartMillis = DateTimeUtil.getCurrentDayStartMillis();
                    if (System.currentTimeMillis() - todayStartMillis < 1000) {
                        heartHistoryFragment.updateView();
                    }
                }
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "", e);

            }
        }
    };

    /**
     * The central tab switch. It returns without change for an out-of-range index, a saved
     * instance state, a switch already in progress or a finishing activity. A fragment not yet
     * attached is attached, and the whole selection is retried 200 ms later. Otherwise one
     * transaction hides the old fragment and shows the new one, the header and colours are
     * restyled for the tab, and its container is made visible. The transaction is committed in
     * finally, even after an exception.
     */
    private void setTabSelection(Integer index) {
        if(index >= tabFragmentClasses.length || index < 0){
            return;
        }
        if(savedState){
            return;
        }
        boolean isDestroyed = isDestroyed()||isFinishing();
        Logger.info(LOG_TAG, "setTabSelection " + index + " " + isTabSwitching+" "+isDestroyed);
        if (isTabSwitching||isDestroyed) {
            return;
        }
        initFragments();
        // Tabs 0 and 3 both map to the DashboardFragment class, and so to the same instance.
        Fragment fragment = fragmentCache.get(tabFragmentClasses[index]);
        if (fragment == null) {
            return;
        }
        if (!fragment.isAdded()) {
            // the fragment is added asynchronously; retry the selection shortly
            initFragmentAt(index);
            // pendingTabIndex keeps the requested index for the retry. While isTabSwitching is
            // true, other calls return early, so the retry wins over them; for example, a click on
            // tab 2 before tab 0 is attached is simply dropped.
            pendingTabIndex = index;
            isTabSwitching = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTabSwitching = false;
                    if(savedState){
                        return;
                    }
                    MoveActivity.this.setTabSelection(pendingTabIndex);
                }
            }, 200);
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        try {
            // A switch happens when either the fragment or the index changes. Moving between tabs
            // 0 and 3 keeps the same fragment but still restyles. Reselecting the current tab
            // skips straight to making its container visible.
            if (currentFragment != fragment || index != currentTabIndex) {
                // Each real switch asks for data at once through this broadcast.
                sendBroadcast(new Intent(IntentActions.GET_DATA_AT_ONCE_ACTION));
                if (currentFragment != null) {
                    // hide is skipped when the same fragment stays, as in a switch between
                    // tabs 0 and 3.
                    if (currentFragment instanceof FragmentCallback && currentFragment != fragment) {
                        ((FragmentCallback) currentFragment).hide();
                    }
                    // For the shared dashboard, this hide and the later show act on the same
                    // fragment in the same transaction, so the fragment ends up shown.
                    transaction.hide(currentFragment);
                }

                // The old container is hidden only when the fragment changes. Index 3 maps to the
                // first container because the sleep page lives in the dashboard's container.
                if (currentFragment != fragment) {
                    if (currentTabIndex == 3) {
                        findViewById(fragmentContainerIds[0]).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(fragmentContainerIds[currentTabIndex]).setVisibility(View.INVISIBLE);
                    }
                }
                if (fragment.isAdded()) {
                    transaction.show(fragment);
                }

                // Going from a non-move fragment into a move fragment while the timeline is on the
                // DAY period turns history off.
                if (!(currentFragment instanceof MoveFragment) && fragment instanceof MoveFragment) {
                    if (DashboardFragment.Period.DAY.name().equals(timeLineScrollView.getCurrentTimeTag())) {
                        timeLineScrollView.setShowHistory(false);
                    }
                }

                currentFragment = fragment;

                if (currentFragment instanceof MoveFragment) {
                    if (currentFragment instanceof DashboardFragment) {
                        DashboardFragment dashboardFragment = (DashboardFragment) currentFragment;
                        // The shared dashboard is switched to its sleep or steps page here; this
                        // is what makes tabs 0 and 3 look different.
                        if (index == 3) {

                            titleText.setText(R.string.string_goals_sleep);
                            dashboardFragment.showSleepPage();
                            updateTabBackgrounds(index);
                        } else if (index == 0) {

                            titleText.setText(R.string.string_goals_steps);

                            dashboardFragment.showStepsPage();
                            updateTabBackgrounds(index);

                        }
                    }
                    MoveFragment moveFragment = (MoveFragment) currentFragment;
                    // The fragment's background colour becomes the accent for the timeline
                    // highlight, arrow, main layout, status bar and trend row.
                    timeLineScrollView.setHighlightColor(moveFragment.getBackgroundColor());
                    tintArrowDrawable(moveFragment.getBackgroundColor());
                    mainLayout.setBackgroundColor(moveFragment.getBackgroundColor());
                    setStatusBarColor(moveFragment.getBackgroundColor());
                    summaryLayoutSecond.setBackgroundColor(moveFragment.getBackgroundColor());

                    // Registering fragmentRefresher lets the fragment ask the activity to restyle
                    // the header later. timelineUpdater then runs once so the fragment starts on
                    // the timeline's current selection before onShown and refresh.
                    moveFragment.setRefreshCallback(fragmentRefresher);
                    timelineUpdater.run();
                    moveFragment.onShown();
                    moveFragment.refresh();
                    timeLineLayout.setVisibility(View.VISIBLE);

                    // Tab 3 hides the goal and share icons and the other move tabs show them; both
                    // branches hide the popup's share button.
                    if(index==3){
                        goalIcon.setVisibility(View.INVISIBLE);
                        shareIcon.setVisibility(View.INVISIBLE);
                        moreMenu.hideShareButtonOnReturn();
                    }else {
                        goalIcon.setVisibility(View.VISIBLE);
                        shareIcon.setVisibility(View.VISIBLE);
                        moreMenu.hideShareButton();
                    }
                } else if (currentFragment instanceof HeartHistoryFragment) {
                    HeartHistoryFragment heartHistoryFragment = (HeartHistoryFragment) currentFragment;
                    titleText.setText(R.string.str_health_type_heart_rate);
                    heartHistoryFragment.setVisibilityCallback(fragmentRefresher);

                    // The timeline's history flag is saved in showHistoryBefore and then forced on
                    // while heart-rate history is shown.
                    showHistoryBefore = timeLineScrollView.isShowHistory();
                    timeLineScrollView.setShowHistory(true);

                    timeLineScrollView.setHighlightColor(heartHistoryFragment.getThemeColor());

                    tintArrowDrawable(heartHistoryFragment.getThemeColor());
                    mainLayout.setBackgroundColor(heartHistoryFragment.getThemeColor());
                    setStatusBarColor(heartHistoryFragment.getThemeColor());
                    summaryLayoutSecond.setBackgroundColor(heartHistoryFragment.getThemeColor());
                    updateTabBackgrounds(2);

                    timelineUpdater.run();
                    timeLineLayout.setVisibility(View.VISIBLE);
                    moreMenu.hideShareButtonOnReturn();
                    // The header follows the fragment's chart panel state, so an open panel keeps
                    // the header hidden after returning to this tab.
                    updateHeaderForState(heartHistoryFragment.isChartPanelShown());
                    heartHistoryFragment.show();
                    heartHistoryFragment.updateView();
                } else if (currentFragment instanceof TimelineFragment) {
                    TimelineFragment timelineFragment = (TimelineFragment) currentFragment;
                    titleText.setText(R.string.menu_list_recent);
                    timelineFragment.setTopText("");
                    timelineFragment.setShown();
                    timelineFragment.updateView();
                    // The timeline tab uses a fixed grey, argb(255, 135, 144, 151), instead of a
                    // colour supplied by the fragment, and hides the timeline strip.
                    mainLayout.setBackgroundColor(Color.argb(255, 135, 144, 151));

                    summaryLayoutSecond.setBackgroundColor(Color.argb(255, 135, 144, 151));
                    setStatusBarColor(Color.argb(255, 135, 144, 151));
                    updateTabBackgrounds(1);
                    timeLineLayout.setVisibility(View.INVISIBLE);
                    moreMenu.hideShareButtonOnReturn();
                    updateHeaderForState(false);
                }
                // Tab icons are recoloured only on a real switch.
                updateTabIcons(index);
            }
                // Runs whether or not a switch happened, so reselecting a tab still makes its
                // container visible.
                currentTabIndex = index;
                if (index == 3) {
                    findViewById(fragmentContainerIds[0]).setVisibility(View.VISIBLE);
                } else {
                    findViewById(fragmentContainerIds[index]).setVisibility(View.VISIBLE);
                }

        } catch (Exception e) {
            Logger.error(LOG_TAG, "setTabSelection " + e.toString(), e);
        }finally {
            // Uses commit() rather than commitAllowingStateLoss; the savedState checks above keep
            // it from running after onSaveInstanceState.
            transaction.commit();
        }
    }

    /**
     * Callback handed to move fragments through setRefreshCallback and to heart history through
     * setVisibilityCallback. For a move fragment it copies the fragment's history flag to the
     * timeline, reapplies the accent colours, redraws the tab backgrounds on tab 0 and switches
     * the header between normal and history mode. For heart history it only updates the header
     * from the chart panel state.
     */
    private Runnable fragmentRefresher = new Runnable() {
        @Override
        public void run() {
            if (currentFragment instanceof MoveFragment) {
                MoveFragment moveFragment = (MoveFragment) currentFragment;
                boolean isShowHistory = moveFragment.isShowHistory();
                timeLineScrollView.setShowHistory(isShowHistory);
                timeLineScrollView.setHighlightColor(moveFragment.getBackgroundColor());
                tintArrowDrawable(moveFragment.getBackgroundColor());
                mainLayout.setBackgroundColor(moveFragment.getBackgroundColor());
                setStatusBarColor(moveFragment.getBackgroundColor());
                if (currentTabIndex==0){
                    updateTabBackgrounds(0);
                }
                // Unlike setTabSelection, this gives the trend row the plain dashboard background.
                summaryLayoutSecond.setBackgroundColor(getResources().getColor(R.color.dashboard_bg));
                updateHeaderForState(isShowHistory);
            } else if (currentFragment instanceof HeartHistoryFragment) {
                HeartHistoryFragment heartHistoryFragment = (HeartHistoryFragment) currentFragment;
                updateHeaderForState(heartHistoryFragment.isChartPanelShown());
            }
        }
    };

    /**
     * The index that the 200 ms retry in setTabSelection selects.
     */
    private int pendingTabIndex = 0;

    /**
     * True while that retry is pending; setTabSelection refuses every call in the meantime.
     */
    private boolean isTabSwitching = false;

    /**
     * Gives each of the four summary tabs a new GradientDrawable. The selected tab is filled with
     * the accent colour; the others are filled with the dashboard background and get a 2 px border
     * in the accent. The first tab always has rounded left corners and the last rounded right
     * corners. Indexes outside 0 to 3 change nothing.
     */
    public void updateTabBackgrounds(int index) {

        switch (index){
            case 0://dashboard
                // For tab 0 the accent is the title background unless the current fragment is the
                // dashboard; then its sub-tab picks the colour, with STEPS also using the title
                // background. For example, on CALORIES tab 0 is filled with caloriesColor and tabs
                // 1 to 3 are outlined in it.
                if (currentFragment == null || currentFragment instanceof TimelineFragment || currentFragment instanceof HeartHistoryFragment) {
                    tabViews.get(index).setBackground(createTabDrawable(titleBgColor, titleBgColor,strokeWidth,cornerRadiiFirst));
                    tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiNone));
                    tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiNone));
                    tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiLast));
                }else {
                    String currentTab = ((DashboardFragment) currentFragment).getCurrentTab();
                    if (currentTab.equals("STEPS")) {
                        tabViews.get(index).setBackground(createTabDrawable(titleBgColor, titleBgColor,strokeWidth,cornerRadiiFirst));
                        tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, titleBgColor,strokeWidth,cornerRadiiLast));
                    }else if (currentTab.equals("CALORIES")){
                        tabViews.get(index).setBackground(createTabDrawable(caloriesColor, caloriesColor,strokeWidth,cornerRadiiFirst));
                        tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, caloriesColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, caloriesColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, caloriesColor,strokeWidth,cornerRadiiLast));
                    }else if (currentTab.equals("DISTANCE")){
                        tabViews.get(index).setBackground(createTabDrawable(distanceColor, distanceColor,strokeWidth,cornerRadiiFirst));
                        tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, distanceColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, distanceColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, distanceColor,strokeWidth,cornerRadiiLast));
                    }else {
                        tabViews.get(index).setBackground(createTabDrawable(durationColor, durationColor,strokeWidth,cornerRadiiFirst));
                        tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, durationColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, durationColor,strokeWidth,cornerRadiiNone));
                        tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, durationColor,strokeWidth,cornerRadiiLast));
                    }
                }

                break;
            case 1://timeline
                tabViews.get(0).setBackground(createTabDrawable(dashboardBgColor, heartChooseBgColor,strokeWidth,cornerRadiiFirst));
                tabViews.get(index).setBackground(createTabDrawable(heartChooseBgColor, heartChooseBgColor,strokeWidth,cornerRadiiNone));
                tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, heartChooseBgColor,strokeWidth,cornerRadiiNone));
                tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, heartChooseBgColor,strokeWidth,cornerRadiiLast));
                break;
            case 2://heart rate
                tabViews.get(0).setBackground(createTabDrawable(dashboardBgColor, heartActionBarColor,strokeWidth,cornerRadiiFirst));
                tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, heartActionBarColor,strokeWidth,cornerRadiiNone));
                tabViews.get(index).setBackground(createTabDrawable(heartActionBarColor, heartActionBarColor,strokeWidth,cornerRadiiNone));
                tabViews.get(3).setBackground(createTabDrawable(dashboardBgColor, heartActionBarColor,strokeWidth,cornerRadiiLast));
                break;
            case 3://sleep
                tabViews.get(0).setBackground(createTabDrawable(dashboardBgColor, sleepBorderColor,strokeWidth,cornerRadiiFirst));
                tabViews.get(1).setBackground(createTabDrawable(dashboardBgColor, sleepBorderColor,strokeWidth,cornerRadiiNone));
                tabViews.get(2).setBackground(createTabDrawable(dashboardBgColor, sleepBorderColor,strokeWidth,cornerRadiiNone));
                tabViews.get(index).setBackground(createTabDrawable(sleepBorderColor, sleepBorderColor,strokeWidth,cornerRadiiLast));
                break;

            default:
                break;
        }
    }
    /**
     * Builds a fresh drawable on each call, so changing one tab's background cannot affect another
     * tab's.
     */
    private GradientDrawable createTabDrawable(int  bgColor, int  borderColor, int  strokeWidth, float[] cornerRadii) {
        GradientDrawable drawable = new GradientDrawable();
        //设置背景颜色
        drawable.setColor(bgColor);//背景色
        //设置边框颜色
        drawable.setStroke(strokeWidth, borderColor);//边框色
        //设置四个角不同的圆角弧度
        drawable.setCornerRadii(cornerRadii);
        return drawable;
    }

    /**
     * Passes a colour value, not a resource id, on to StatusBarUtil.
     */
    private void setStatusBarColor(int colorId) {
        StatusBarUtil.setStatusBarColor(this, colorId);
    }

    /**
     * Reuses the arrow drawable while the soft reference still holds it, clears any earlier filter
     * and tints it with SRC_ATOP, which keeps the arrow's shape and paints it in the given colour.
     * goToTodayButton must still be set, so this cannot run after clearViews.
     */
    private void tintArrowDrawable(int color) {
        Drawable drawable = null;
        if (arrowDrawableRef != null)
            drawable = arrowDrawableRef.get();
        if (drawable == null) {
            drawable = getResources().getDrawable(R.drawable.arrows1);
            arrowDrawableRef = new SoftReference<>(drawable);
        }
        drawable.clearColorFilter();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        goToTodayButton.setImageDrawable(drawable);
    }

    /**
     * Switches the header between normal mode and data-panel mode. The first branch runs when the
     * current fragment is a move fragment on tab 0, or whenever tab 3 is current, because && binds
     * tighter than ||. In panel mode the menu button becomes a back arrow whose clicks go through
     * handleBackPress, and the drawer is disabled. Normal mode restores the menu icon, the drawer
     * and the connection icon.
     */
    private void updateHeaderForState(boolean isDataPanelShown) {
        if (mainLayoutHeight == 0)
            mainLayoutHeight = mainLayout.getHeight();
        if (summaryLayoutHeight == 0)
            summaryLayoutHeight = summaryLayout.getHeight();
        if (headHeight == 0)
            headHeight = headAndTagLayout.getHeight();
        if (currentFragment instanceof MoveFragment && currentTabIndex == 0|| currentTabIndex ==3) {
            if (isDataPanelShown) {
                mainTitleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                mainMenuListLayout.setOnClickListener(backClickListener);
                mainMenuListLayout.setClickable(true);
                menuController.setMenuEnabled(false);

                goalIcon.setVisibility(View.INVISIBLE);
                shareIcon.setVisibility(View.INVISIBLE);

                menuListButton.setBackground(getResources().getDrawable(R.drawable.icons_24_dp_back_icon));
                if (currentTabIndex == 0) {
                    titleText.setText(R.string.string_history);
                    summaryLayout.setVisibility(View.INVISIBLE);
                    // In history mode on tab 0, the trend entry whose tag equals the dashboard's
                    // current sub-tab gets the indicator and the accent colour, and the rest get
                    // the secondary text colour. The tags are the SummaryType names set in
                    // addTrendTextViews.
                    for (int i = summaryLayoutSecond.getChildCount() - 1; i >= 0; i--) {
                        View view = summaryLayoutSecond.getChildAt(i);
                        if (view == null)
                            continue;
                        String currentTab = ((DashboardFragment) currentFragment).getCurrentTab();

                        ImageView pitchOn = (ImageView) view.findViewById(R.id.pitch_on);
                        TextView textView = (TextView) view.findViewById(R.id.text_view);
                        if (currentTab.equals(view.getTag())) {
                            pitchOn.setVisibility(View.VISIBLE);
                            MoveFragment moveFragment = (MoveFragment) currentFragment;
                            pitchOn.setColorFilter(moveFragment.getBackgroundColor());
                            textView.setTextColor(moveFragment.getBackgroundColor());
                        } else {
                            pitchOn.setVisibility(View.INVISIBLE);
                            textView.setTextColor(getResources().getColor(R.color.text_color_sub_color));
                        }
                    }

                    updateTabIcons(currentTabIndex);
                    updateTabBackgrounds(currentTabIndex);

                    summaryLayoutSecond.setVisibility(View.VISIBLE);
                    moreMenu.hideShareButtonOnReturn();
                } else if (currentTabIndex == 3) {
                    titleText.setText(((DashboardFragment) currentFragment).getTitle());
                    summaryLayout.setVisibility(View.GONE);

                    summaryLayoutSecond.setVisibility(View.GONE);
                    // Heights are applied only once they have been measured; on tab 3 the header
                    // is stretched to the main layout's height.
                    if (mainLayoutHeight > 0) {
                        setViewHeight(mainLayout, mainLayoutHeight);
                        setViewHeight(headAndTagLayout, mainLayoutHeight);
                        summaryShadow.setVisibility(View.GONE);
                    }

                }
                connectStatusIcon.setVisibility(View.INVISIBLE);


            } else {
                mainTitleLayout.setGravity(Gravity.CENTER);
                menuListButton.setBackground(getResources().getDrawable(R.drawable.menu2));
                summaryLayoutSecond.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);
                mainMenuListLayout.setOnClickListener(null);
                mainMenuListLayout.setClickable(false);
                menuController.setMenuEnabled(true);
                if (currentTabIndex == 0) {
                    titleText.setText(R.string.string_goals_steps);
                    goalIcon.setVisibility(View.VISIBLE);
                    shareIcon.setVisibility(View.VISIBLE);
                    moreMenu.hideShareButton();
                }else if (currentTabIndex ==3) {
                    goalIcon.setVisibility(View.INVISIBLE);
                    shareIcon.setVisibility(View.INVISIBLE);

                    // Leaving panel mode on tab 3 restores the main layout and header to their
                    // first measured heights.
                    if (mainLayoutHeight > 0) {
                        setViewHeight(mainLayout, mainLayoutHeight);
                    }
                    if (headHeight > 0) {
                        setViewHeight(headAndTagLayout, headHeight);
                    }
                    summaryShadow.setVisibility(View.GONE);
                }
                connectStatusIcon.setVisibility(View.VISIBLE);
            }
        } else if (currentFragment instanceof HeartHistoryFragment) {
            titleText.setText(R.string.str_health_type_heart_rate);
            if (isDataPanelShown) {
                headAndTagLayout.setVisibility(View.GONE);
            } else {
                menuListButton.setBackground(getResources().getDrawable(R.drawable.menu2));
                summaryLayoutSecond.setVisibility(View.INVISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
                mainMenuListLayout.setOnClickListener(null);
                mainMenuListLayout.setClickable(false);
                menuController.setMenuEnabled(true);
            }
        } else {
            menuListButton.setBackground(getResources().getDrawable(R.drawable.menu2));
            summaryLayoutSecond.setVisibility(View.INVISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            mainMenuListLayout.setOnClickListener(null);
            mainMenuListLayout.setClickable(false);
            menuController.setMenuEnabled(true);
        }
    }


    /**
     * Installed on the menu area in panel mode; the boolean that handleBackPress returns is
     * ignored here.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackPress();

        }
    };

    /**
     * Writes into the view's existing layout params, so the view must already have them, and
     * reapplies them so the new height takes effect.
     */
    private static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Click handler of the summary tabs, reached through onClick. The view's tag is the Integer
     * index set in addSummaryTips, and a view with a non-Integer tag would fail the cast. The last
     * tab's indicator is hidden and this tab's becomes the remembered one; both end up invisible.
     */
    public void onTabSelectionClick(View v) {
        setTabSelection((Integer) v.getTag());
        View pitchOn = v.findViewById(R.id.pitch_on);
        if (selectedTabIndicator != null) {
            selectedTabIndicator.setVisibility(View.INVISIBLE);
        }
        if (pitchOn != null) {
            pitchOn.setVisibility(View.INVISIBLE);
            selectedTabIndicator = pitchOn;
        }

    }

    /**
     * Used for swipes. getChildAt returns null for an index outside the summary row, so from tab 3
     * a next swipe (index 4) and from tab 0 a previous swipe (index -1) do nothing; there is no
     * wrap-around.
     */
    public void selectTabFromSummary(Integer index) {
        View layout = summaryLayout.getChildAt(index);
        if (layout == null)
            return;
        setTabSelection((Integer) layout.getTag());
        View pitchOn = layout.findViewById(R.id.pitch_on);
        if (selectedTabIndicator != null) {
            selectedTabIndicator.setVisibility(View.INVISIBLE);
        }
        if (pitchOn != null) {
            pitchOn.setVisibility(View.INVISIBLE);
            selectedTabIndicator = pitchOn;
        }
    }

    /**
     * Creates the fragment for one tab if the cache lacks it and attaches it, hidden, to that
     * tab's container. Replace followed by hide in one transaction leaves the fragment added but
     * invisible until setTabSelection shows it. It returns early once state is saved or the
     * activity is finishing, and needs fragmentCache to exist. For index 3 it does nothing once
     * the shared dashboard is added.
     */
    private void initFragmentAt(int index) {
        boolean isDestroyed = isDestroyed()||isFinishing();

        if(index >= tabFragmentClasses.length || isDestroyed || savedState){
            return;
        }
        Fragment fragment = fragmentCache.get(tabFragmentClasses[index]);
        if (fragment == null) {
            try {
                // Fragments are created reflectively through their no-argument constructor. A
                // failure is logged and leaves the tab without a fragment, which setTabSelection
                // then ignores.
                fragment = (Fragment) tabFragmentClasses[index].newInstance();
                if (fragment instanceof DashboardFragment) {
                    ((DashboardFragment) fragment).init();
                } else if (fragment instanceof TimelineFragment) {
                    ((TimelineFragment) fragment).clearView();
                }
                fragmentCache.put(tabFragmentClasses[index], fragment);
            } catch (InstantiationException e) {
                Logger.error(LOG_TAG, "initFragments " + e.toString(), e);
                return;
            } catch (IllegalAccessException e) {
                Logger.error(LOG_TAG, "initFragments " + e.toString(), e);
                return;
            }
        }

        if (fragment != null&&!fragment.isAdded()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(fragmentContainerIds[index], fragment);
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        }


    }

    /**
     * Runs its body only once, while fragmentCache is null. It creates one fragment per entry of
     * tabFragmentClasses; the DashboardFragment created for index 3 replaces the one created for
     * index 0 in the map, so only that one is used. Tab 0 is attached at once, and tabs 1 to 3 are
     * attached after 3000 ms on mainHandler.
     */
    private void initFragments() {
        if (fragmentCache == null) {
            fragmentCache = new HashMap<>();
            for (int i = 0; i < tabFragmentClasses.length; i++) {
                try {
                    Fragment fragment = (Fragment) tabFragmentClasses[i].newInstance();
                    if (fragment instanceof DashboardFragment) {
                        ((DashboardFragment) fragment).init();
                    } else if (fragment instanceof TimelineFragment) {
                        ((TimelineFragment) fragment).clearView();
                    }
                    fragmentCache.put(tabFragmentClasses[i], fragment);
                } catch (InstantiationException e) {
                    Logger.error(LOG_TAG, "initFragments " + e.toString(), e);
                } catch (IllegalAccessException e) {
                    Logger.error(LOG_TAG, "initFragments " + e.toString(), e);
                }
            }
            initFragmentAt(0);
            // the remaining tabs are attached later to keep startup light
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i < tabFragmentClasses.length; i++) {
                        initFragmentAt(i);
                    }
                }
            }, 3000);

            Logger.info(LOG_TAG, "initFragments complete");
        }
    }

    /**
     * Adds one entry per NewGoalsActivity.SummaryType value, tagged with the tab name that updateHeaderForState
     * compares against. Each entry is a quarter of the screen wide, for example 1080 / 4 = 270 px.
     */
    private void addTrendTextViews(LinearLayout layout, int length) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Trend entries act only on tab 0 with the dashboard shown: the entry's tag, a SummaryType
        // name, selects the matching dashboard sub-tab.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTabIndex==0&& currentFragment instanceof DashboardFragment) {
                    ((DashboardFragment)currentFragment).selectTab((String) v.getTag(), true);
                }
            }
        };
        for (NewGoalsActivity.SummaryType tab : NewGoalsActivity.SummaryType.values()) {
            View tips = inflater.inflate(R.layout.dashboard_trends_textview, null);
            TextView textView = (TextView)tips.findViewById(R.id.text_view);
            textView.setText(tab.getLabel());
            tips.setTag(tab.name());
            tips.setOnClickListener(clickListener);
            layout.addView(tips);
            ViewGroup.LayoutParams flp = tips.getLayoutParams();
            flp.width = screenWidth / length;
            tips.setLayoutParams(flp);
        }
        FontUtil.applyFont(layout, this, 3);
    }

    /**
     * Builds the tab row, one view per tab index, each tagged with that Integer index and clicked
     * through this activity's onClick. Each view is the screen width divided by length, minus 25
     * px, wide; for example 1080 / 4 - 25 = 245 px. Tab 0 gets the active home icon and its
     * indicator becomes selectedTabIndicator. The other tabs get inactive icons.
     */
    private void addSummaryTips(LinearLayout layout, int length) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        LayoutInflater inflater = LayoutInflater.from(this);
        tabIcons = new HashMap<>();
        tabViews = new HashMap<>();
        // The tag stored below is an Integer, the type onTabSelectionClick casts it back to.
        for (Integer i = 0; i < length; i++) {
            View tips = inflater.inflate(R.layout.dashboard_summary_tips, null);
            ImageView tipsImage = (ImageView) tips.findViewById(R.id.tips_image);
             if (i == 0){
                 tipsImage.setImageDrawable(getResources().getDrawable(activeTabIcons[i]));
             }else {
                 tipsImage.setImageDrawable(getResources().getDrawable(inactiveTabIcons[i]));
            }
            tabIcons.put(i, tipsImage);
            tabViews.put(i, tips);
            tips.setTag(i);
            tips.setOnClickListener(this);
            if (i == 0) {
                tips.setBackground(ContextCompat.getDrawable(this, R.drawable.border_blue1));
                View pitchOn = tips.findViewById(R.id.pitch_on);
                pitchOn.setVisibility(View.INVISIBLE);
                selectedTabIndicator = pitchOn;
            }
            layout.addView(tips);
            ViewGroup.LayoutParams flp = tips.getLayoutParams();
            flp.width = screenWidth / length - 25;
            tips.setLayoutParams(flp);
            // These border drawables stay in place until updateTabBackgrounds replaces all four
            // backgrounds.
            if (i==3){
                tips.setBackground(ContextCompat.getDrawable(this, R.drawable.border_blue4));
            }else if (i==1){
                tips.setBackground(ContextCompat.getDrawable(this, R.drawable.border_blue2));
            }else if (i==2){
                tips.setBackground(ContextCompat.getDrawable(this, R.drawable.border_blue3));
            }

        }
        FontUtil.applyFont(layout, this, 3);
    }

    /**
     * Share and goals requests from the popup reach only a DashboardFragment; on other tabs they
     * do nothing.
     */
    public void onClickShare(View view) {
        if (currentFragment != null) {
            if (currentFragment instanceof DashboardFragment) {
                ((DashboardFragment)currentFragment).onClickShare(view);
            }
        }
    }

    /**
     * Sleep goal setting is accepted only on tab 3, where the dashboard shows its sleep page.
     */
    public void onSleepSetGoal(View view) {
        if (currentFragment != null) {
            if (currentTabIndex==3&&currentFragment instanceof DashboardFragment) {
                ((DashboardFragment)currentFragment).onSetGoal(view);
            }
        }
    }


    public void onClickGoals(View view) {
        if (currentFragment != null) {
            if (currentFragment instanceof DashboardFragment) {
                ((DashboardFragment)currentFragment).onSetGoal(view);
            }
        }
    }

    /**
     * Both forward to the timeline scroll view, which moves its own selection.
     */
    public void onClickGoToday(View view) {
        timeLineScrollView.onClickGoToday(view);
    }

    public void onClickGoOneDay(View view) {
        timeLineScrollView.onClickGoOneDay(view);
    }

    public void goMyDeviceClick(View view) {
        startActivity(new Intent(this, WatchActivity.class));
    }

    /**
     * Receives Bluetooth, connection, reminder, time-change and sync-complete broadcasts and
     * updates the connection icon, the cached sport summaries and the visible fragment. It
     * registers one IntentFilter per action through ReceiverUtil while it is being constructed.
     */
    class ActionReceiver extends BroadcastReceiver {
        Context context;

        public ActionReceiver(Context context) {
            this.context = context;
            registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
            registerAction(IntentActions.SNS_REMINDER_SWITCH_ACTION);
            registerAction(Intent.ACTION_TIME_CHANGED);
            registerAction(IntentActions.SYNC_DATA_COMPLETE_ACTION);
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(context, this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.info(LOG_TAG, ActionReceiver.class.getName() + " onReceive action:" + action);

            // After a sync, cached summaries that overlap the synced range (start and end extras,
            // each defaulting to 0) are dropped before the fragment reloads. The dashboard gets
            // refreshData(false), and other move fragments get refresh().
            if (action.equals(IntentActions.SYNC_DATA_COMPLETE_ACTION)) {
                long startTime = intent.getLongExtra("start", 0);
                long endTime = intent.getLongExtra("end", 0);
                SportSummary.clearOverlapping(startTime, endTime);

                if (currentFragment instanceof DashboardFragment) {
                    ((DashboardFragment) currentFragment).refreshData(false);
                } else if (currentFragment instanceof MoveFragment) {
                    ((MoveFragment) currentFragment).refresh();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The adapter's current state is read directly rather than from the intent. Only
                // the off state is handled, by showing the disconnected icon.
                final int btState = BluetoothAdapter.getDefaultAdapter().getState();
                if (btState == BluetoothAdapter.STATE_OFF) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                        }
                    });
                }
            } else if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                // Status values 1, 3 and 6 show the disconnected icon. Status 12 shows the
                // connected icon and also makes heart history show its no-data image. Other
                // values, including the default -1, are ignored. Icon updates are posted with
                // runOnUiThread.
                int btConnectStatus = intent.getIntExtra("extra.connect.status", -1);
                switch (btConnectStatus) {
                    case 1:
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;
                    case 12:
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_dashboard);
                                if (currentFragment instanceof HeartHistoryFragment) {
                                    HeartHistoryFragment heartFragment = (HeartHistoryFragment) currentFragment;
                                    heartFragment.showNoDataImage();
                                }
                            }
                        });
                        break;
                    case 3:
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;
                    case 6:
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;
                }
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // A wall-clock change resets the summaries for 4 by 7 indexes built as (i << 16) +
                // j; for example, i = 2, j = 5 gives 131077. A timeline refresh is then scheduled.
                // An exception at any index stops the remaining resets and the refresh, and is
                // logged.
                try {
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 7; j++) {
                            int index = (i << 16) + j;
                            SportSummary.getInstanceForIndex(this.context, index).resetSums();
                        }
                    }
                    timeLineScrollView.scheduleRefresh();
                }catch (Exception e){
                    Logger.error(LOG_TAG, "ACTION_TIME_CHANGED " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Dispatches by message code on the main thread. Each failure is logged, so a bad message
     * cannot crash the activity, and unknown codes are logged as warnings.
     */
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 8738: // forced logout
                        Logger.debug(LOG_TAG, "account force logout");
                        CloudLoginState.clearLoginData(appContext);
                        break;
                    case 26214: // cloud data sync
                        // Needs a logged-in account. It syncs timestamps, personal config and
                        // targets and saves the current access token. The Google Fit account
                        // status is checked at most once every six hours (21,600,000 ms): with the
                        // last check 5 hours ago it is skipped, and at 7 hours it runs and the
                        // time is stored.
                        if (appContext != null && AccountModel.getInstance().isLoggedIn()) {
                            CloudUtil.syncCloudTimestamps(null);
                            CloudPersonalConfigManager.checkCloudPersonalConfigInfo(null, appContext);
                            CloudTargetRequest.fetchCloudTarget(appContext);
                            SyncPreferences syncPreferences = SyncPreferences.getInstance(appContext);
                            syncPreferences.setAccessToken(CloudRequest.getAccessToken());

                            long now = System.currentTimeMillis();
                            long lastSync = fitClient.getLastSyncTime();
                            long sixHours = 6 * 3600 * 1000L;
                            if (now - lastSync > sixHours) {
                                CloudGoogleFitRequest.fetchGoogleAccountStatus(fitClient, MoveActivity.this, null);
                                fitClient.setLastSyncTime(now);
                            }
                        }
                        break;
                    case 8705: // activity in foreground
                        showIncreaseGoalDialogIfNeeded();
                        break;
                    default:
                        Logger.warn(LOG_TAG, "unknown MainHandler msg " + msg.what);
                        break;
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Exception MainHandler  " + e.toString()+" "+msg.what, e);
            }
        }
    }

    /**
     * Next and previous both go through selectTabFromSummary, so indexes past either end are
     * ignored.
     */
    public void showNextTab() {
        selectTabFromSummary(currentTabIndex + 1);
    }

    public void showPreviousTab() {
        selectTabFromSummary(currentTabIndex - 1);
    }

    /**
     * Reloads the summary source, then opens the goal-increase screen when
     * needShowIncreaseGoalsDialog returns true.
     */
    private void showIncreaseGoalDialogIfNeeded() {
        loadSportSum();
        if (needShowIncreaseGoalsDialog()) {
            showIncreaseGoalActivity();
        }
    }

    /**
     * Sums the metric from DateTimeUtil.getMillisDaysAgo(6) to now, scales steps, calories and
     * sleep by their SummaryType divisor, then divides by 7. For example, a scaled step sum of
     * 56,000 gives 8,000. Duration and distance are divided by 1d only to make the result a
     * double. Any exception, including a null sportSumDb, returns 0, and an unhandled tab gives 0
     * / 7 = 0.
     */
    private double getLast7DaysAverage(NewGoalsActivity.SummaryType tab) {
        Logger.debug(LOG_TAG, "getLast7DaysAverageValue");
        double targetValue = 0;
        try {
            if (tab == NewGoalsActivity.SummaryType.STEPS) {
                targetValue = sportSumDb.getSteps(DateTimeUtil.getMillisDaysAgo(6), System.currentTimeMillis()) / NewGoalsActivity.SummaryType.STEPS.divisor;
            } else if (tab == NewGoalsActivity.SummaryType.CALORIES) {
                targetValue = sportSumDb.getCalories(DateTimeUtil.getMillisDaysAgo(6), System.currentTimeMillis()) / NewGoalsActivity.SummaryType.CALORIES.divisor;
            } else if (tab == NewGoalsActivity.SummaryType.DURATION) {
                targetValue = sportSumDb.getDuration(DateTimeUtil.getMillisDaysAgo(6), System.currentTimeMillis()) / 1d;
            } else if (tab == NewGoalsActivity.SummaryType.DISTANCE) {
                targetValue = sportSumDb.getDistance(DateTimeUtil.getMillisDaysAgo(6), System.currentTimeMillis()) / 1d;
            } else if (tab == NewGoalsActivity.SummaryType.SLEEP) {
                targetValue = sportSumDb.getSleepTotal(DateTimeUtil.getMillisDaysAgo(6), System.currentTimeMillis()) / NewGoalsActivity.SummaryType.SLEEP.divisor;
            }
            Logger.debug(LOG_TAG, tab.name() + " targetValue:" + targetValue);
            targetValue = targetValue / 7;
            Logger.debug(LOG_TAG, tab.name() + " targetValue / 7 = " + targetValue);
            return targetValue;
        } catch (Exception e) {
            Logger.warn(LOG_TAG, e.toString(), e);
            return 0;
        }
    }

    /**
     * True only when this activity is on top, the step goal is below the maximum, the screen has
     * not appeared in the last seven days, and the seven-day averages of steps, calories, distance
     * and duration all exceed their goals. && stops at the first failing average, so later
     * averages are not read. Sleep is not part of the test, and the duration goal is divided by
     * 1000 before comparing.
     */
    private boolean needShowIncreaseGoalsDialog() {
        Logger.debug(LOG_TAG, "checkNeedShowIncreaseGoalsDialog");
        boolean ret = false;
        GoalsPreferences planPreference = GoalsPreferences.getInstance(appContext);
        if (isMoveActivityOnTop() && !hasAccessedMaxGoals() && hasPassed7Days()) {
            Logger.info(LOG_TAG, "planPreference = " + planPreference);
            //goalSteps
            double goalSteps = planPreference.getDailySteps();
            //goalCalories
            double goalCalories = planPreference.getDailyCalories();
            //goalDistance
            double goalDistance = planPreference.getDailyDistance();
            //goalDuration
            double goalDuration = planPreference.getDailyDuration() / 1000;
            Logger.debug(LOG_TAG, "goalSteps = " + goalSteps + "goalCalories = " + goalCalories + "goalDistance = " + goalDistance + "goalDuration = " + goalDuration);

            if ((getLast7DaysAverage(NewGoalsActivity.SummaryType.STEPS) > goalSteps)
                    && (getLast7DaysAverage(NewGoalsActivity.SummaryType.CALORIES) > goalCalories)
                    && (getLast7DaysAverage(NewGoalsActivity.SummaryType.DISTANCE) > goalDistance)
                    && (getLast7DaysAverage(NewGoalsActivity.SummaryType.DURATION) > goalDuration)) {
                ret = true;
            }
        }
        Logger.debug(LOG_TAG, "checkNeedShowIncreaseGoalsDialog ret = " + ret);
        return ret;
    }

    /**
     * Reads the top activity of the first task from getRunningTasks(1) and compares its class name
     * with this class's full name written as a string literal. The literal must therefore match
     * the package and class name.
     */
    private boolean isMoveActivityOnTop() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        ComponentName topActivity = manager.getRunningTasks(1).get(0).topActivity;
        Logger.debug(LOG_TAG, "Top activity is " + topActivity.getClassName());
        if ("com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity".equals(topActivity.getClassName())) {
            Logger.debug(LOG_TAG, "isMoveActivityOn : true");
            return true;
        } else {
            Logger.debug(LOG_TAG, "isMoveActivityOn : false");
            return false;
        }
    }

    /**
     * True if no showing was recorded (time 0), or if the start of today is at least 604,800,000
     * ms (seven days) after the start of the day of the last showing. Comparing day starts ignores
     * the time of day: shown on a Monday at 23:00, it returns true from 00:00 on the following
     * Monday.
     */
    private boolean hasPassed7Days() {
        Logger.debug(LOG_TAG, "---hasPassed7Days()---");
        boolean hasPassed7Days = false;
        Logger.info(LOG_TAG, "System.currentTimeMillis() : " +  System.currentTimeMillis());
        long lastTime = WatchSettings.getInstance(this).getDailyGoalLastShowDialogTime();
        Logger.info(LOG_TAG, "getDayStartTimestamp : " +  DateTimeUtil.getCurrentDayStartMillis());
        Logger.info(LOG_TAG, "getDayStartTimestamp : " +  DateTimeUtil.formatIsoDate(DateTimeUtil.getCurrentDayStartMillis()));
        Logger.info(LOG_TAG, "lastShowDialogTimeDayStartTime : " +  DateTimeUtil.getDayStartMillis(lastTime));
        Logger.info(LOG_TAG, "lastShowDialogTime : " +  lastTime);
        if (lastTime == 0 || (DateTimeUtil.getCurrentDayStartMillis() - DateTimeUtil.getDayStartMillis(lastTime) >= 604800000)) {
            hasPassed7Days = true;
        }
        Logger.debug(LOG_TAG, "hasPassed7Days() return ret = " + hasPassed7Days);
        return hasPassed7Days;
    }

    /**
     * True when the daily step goal already reaches NewGoalsSetActivity.getMaxStepsGoal(), which
     * stops the goal-increase screen; the other goals are not checked.
     */
    private boolean hasAccessedMaxGoals() {
        Logger.debug(LOG_TAG, "---hasAccessedMaxGoalsValue()---");
        boolean hasAccessedMaxGoals;
        GoalsPreferences planPreference = GoalsPreferences.getInstance(appContext);
        if (planPreference.getDailySteps() >= NewGoalsSetActivity.getMaxStepsGoal()) {
            hasAccessedMaxGoals = true;
        } else {
            hasAccessedMaxGoals = false;
        }
        Logger.debug(LOG_TAG, "hasAccessedMaxGoalsValue() return ret = " + hasAccessedMaxGoals);
        return hasAccessedMaxGoals;
    }

    /**
     * Uses SportSummary instance index 0, which in the (i << 16) + j scheme of ActionReceiver is i
     * = 0, j = 0.
     */
    private void loadSportSum() {
        sportSumDb = SportSummary.getInstanceForIndex(appContext, 0);
        Logger.info(LOG_TAG, "getSportSum=" + sportSumDb);
    }

    /**
     * Stores the current time as the last showing right after starting the screen, which restarts
     * the seven-day wait in hasPassed7Days.
     */
    private void showIncreaseGoalActivity() {

        Logger.debug(LOG_TAG, "showIncreaseGoalActivity");
        Intent intent = new Intent(getApplicationContext(), IncreaseGoalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        WatchSettings.getInstance(appContext).setDailyGoalLastShowDialogTime(System.currentTimeMillis());
    }

    /**
     * Shown only while permissionDialogBuilder is null, so at most once per activity instance.
     * Both buttons end by finishing every tracked activity; the positive one first opens this
     * app's details page in system settings as a new, cleared task. The dialog cannot be
     * cancelled.
     */
    private void showPermissionDialog() {
        if (permissionDialogBuilder == null) {
            permissionDialogBuilder = new AlertDialog.Builder(this);
            permissionDialogBuilder.setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.permission_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    dialog.dismiss();
                                    ActivityTracker.getInstance().finishAllActivities();
                                }
                            })
                    .setNegativeButton(R.string.permission_cancle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityTracker.getInstance().finishAllActivities();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Walks the permissions in order. A denied permission whose rationale should not be shown sets
     * permissionDenied and stops the loop, while a denied one with a rationale leaves the flag as
     * it was. A granted permission clears the flag and, if permissionMap has an entry for this
     * class, requests the missing ones again with request code 3. For example, [A granted, B
     * denied without rationale] ends with the flag true and the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permission : permissions) {

            if (PermissionChecker.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permissionDenied = true;
                    break;
                }
            } else {
                if (permissionMap.get(getClass().getName()) != null) {
                    PermissionUtil.requestMissingPermissions(this, permissions, 3);
                }
                permissionDenied = false;
            }
        }
        if (permissionDenied) {
            showPermissionDialog();
        }
    }

    /**
     * Disables and then re-enables the NotificationsListener component without killing the app,
     * then starts it as a service. onResume calls this when notification access is granted but the
     * service is not running.
     */
    private void toggleNotificationListener() {
        Logger.debug(LOG_TAG, "isNotificationListenerServiceEnabled toggle");
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationsListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationsListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        startService(new Intent(this, NotificationsListener.class));
    }

    /**
     * True when this app's package is in the system's list of enabled notification listener
     * packages; each listed package is logged first.
     */
    private static boolean isNotificationListenerEnabled(Context context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);

        Logger.debug(LOG_TAG, "isNotificationListenerServiceEnabled");
        for (String s : packageNames) {
            Logger.debug(LOG_TAG, "isNotificationListenerServiceEnabled:" + s);
        }
        if (packageNames.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

}
