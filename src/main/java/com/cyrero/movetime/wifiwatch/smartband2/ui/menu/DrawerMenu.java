/*
 * Wires a side navigation drawer into a host Activity, reading views from the host's layout and
 * reacting to their clicks. setupViews must run once the host's content view holds all the
 * referenced ids; it sizes the drawer, looks up each view, attaches click listeners and applies
 * the first item highlight. Each time the drawer opens, the listener reloads the avatar, nickname
 * and user name and re-highlights the items, so all later refreshes go through the same private
 * helpers. Clicking a menu item starts its activity unless the host already is that class, then
 * finishes most hosts and closes the drawer after a delay. The view fields are shared between
 * setupViews, the listeners and the update helpers, which null-check the views so they tolerate
 * running before or without a successful lookup.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.common.view.widget.CircleImageView;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HelpOptionsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.MeActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.PersonalInfoActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.TextUtil;

public class DrawerMenu {
    /**
     * Public view fields stay null until setupViews assigns them, so outside callers must wait
     * until setupViews has run before using them.
     */
    public CircleImageView userIcon;
    public TextView nicknameText;
    public TextView userNameText;
    public ImageView watchIcon;
    /**
     * menuDrawer and drawerView are both looked up from R.id.menu_list_drawer: the first is
     * resized, and the second is the view passed to the DrawerLayout open, close and query calls.
     */
    private LinearLayout menuDrawer;
    private Activity hostActivity;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private RelativeLayout mainMenuList;
    private RelativeLayout dashboardLayout;
    private RelativeLayout recentLayout;
    private RelativeLayout meLayout;
    private RelativeLayout watchLayout;
    private RelativeLayout helpLayout;
    private ImageView dashboardIcon, timelineIcon, meIcon, helpIcon;
    private TextView dashboardText, timelineText, meText, watchText, helpText;
    /**
     * Only the mainMenuList toggle reads this flag; the item click listeners and the
     * DrawerLayout's own gestures ignore it.
     */
    private boolean menuEnabled = true;

    /**
     * The constructor only keeps the activity; no view is looked up until setupViews is called.
     */
    public DrawerMenu(Activity activity) {
        hostActivity = activity;
    }

    /**
     * Returns the value just stored, so the result always equals the argument.
     */
    public boolean setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        return menuEnabled;
    }

    /**
     * Order matters here: each view field is assigned before the helper that fills it (loadAvatar,
     * refreshNickname, refreshUserName) is called, and updateMenuStates runs last so every item
     * view is already found.
     */
    public void setupViews() {
        Log.i("MenuList", "---setupViews---");
        menuDrawer = (LinearLayout) hostActivity.findViewById(R.id.menu_list_drawer);
        // The drawer keeps its other layout params; only the width is replaced with the measured
        // screen width minus the margin.
        ViewGroup.LayoutParams params = menuDrawer.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Height is read only for logging; the width alone drives the drawer size.
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        Log.i("morgan", "H = " + h + " W = " + w);
        // drawer spans the screen width minus a 56dp margin
        float margin = WifiWatchApp.dpToPx(56);
        Log.i("morgan", "index = " + margin);
        // Example: with a screen 1080 pixels wide and dpToPx(56) giving 168, the drawer becomes
        // 912 pixels wide; the int cast drops any fractional pixel.
        params.width = ((int) (w - margin));

        menuDrawer.setLayoutParams(params);
        drawerLayout = (DrawerLayout) hostActivity.findViewById(R.id.flip_drawer_layout);
        // setDrawerListener sets this as the one drawer listener, replacing any listener set
        // earlier on the same DrawerLayout.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                Log.i("MenuList", "---onDrawerOpened---");
                // Refreshing on every open shows any avatar, nickname, login or item state that
                // changed in preferences or the account after setupViews ran.
                loadAvatar();
                refreshNickname();
                refreshUserName();
                updateMenuStates();
            }

            @Override
            public void onDrawerClosed(View drawerView) {}
        });

        drawerView = hostActivity.findViewById(R.id.menu_list_drawer);

        mainMenuList = (RelativeLayout) hostActivity.findViewById(R.id.main_menu_list);
        mainMenuList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the menu is disabled, taps on this view do nothing; otherwise they toggle
                // the drawer based on its current state.
                if (menuEnabled) {
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    } else {
                        drawerLayout.openDrawer(drawerView);
                    }
                }
            }
        });

        userIcon = (CircleImageView) hostActivity.findViewById(R.id.user_icon_image);
        loadAvatar();
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exact class comparison is used, so a subclass of PersonalInfoActivity counts
                // as a different screen and still launches the intent.
                if (!hostActivity.getClass().equals(PersonalInfoActivity.class)) {

                    Intent intent = new Intent(hostActivity.getApplicationContext(), PersonalInfoActivity.class);
                    // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the target in the
                    // task has the activities above it removed and receives the intent itself
                    // instead of a new instance being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Unlike the menu items, this path neither finishes the host nor delays
                    // closing the drawer.
                    hostActivity.startActivity(intent);
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });
        nicknameText = (TextView) hostActivity.findViewById(R.id.user_nickname_text);
        refreshNickname();
        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user is taken to the profile screen, a logged-out one to the login
                // flow; in both cases the drawer is then closed.
                if (AccountModel.getInstance().isLoggedIn()) {
                    if (!hostActivity.getClass().equals(PersonalInfoActivity.class)) {

                        Intent intent = new Intent(hostActivity.getApplicationContext(), PersonalInfoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        hostActivity.startActivity(intent);
                    }
                } else {
                    startLoginActivity();
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });
        userNameText = (TextView) hostActivity.findViewById(R.id.user_name_text);
        refreshUserName();
        dashboardLayout = (RelativeLayout) hostActivity.findViewById(R.id.menu_list_dashboard_layout);
        dashboardIcon = (ImageView) hostActivity.findViewById(R.id.menu_dashboard_icon);
        dashboardText = (TextView) hostActivity.findViewById(R.id.menu_dashboard_text);
        dashboardLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hostActivity.getClass().equals(MoveActivity.class)) {
                    Intent intent = new Intent(hostActivity.getApplicationContext(), MoveActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The dashboard is started with the zoom animation, while the Me, Watch and
                    // Help items use the slide-left animation.
                    ActivityNavigator.startWithZoomAnimation(hostActivity, MoveActivity.class, intent);
                    // The target is started before finishHostAndCloseDrawer finishes this host.
                    finishHostAndCloseDrawer();
                } else {
                    // When the host already is the target, the only effect of the click is closing
                    // an open drawer.
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    }
                }
            }
        });

        recentLayout = (RelativeLayout) hostActivity.findViewById(R.id.menu_list_recent_layout);
        timelineIcon = (ImageView) hostActivity.findViewById(R.id.menu_timeline_icon);
        timelineText = (TextView) hostActivity.findViewById(R.id.menu_timeline_text);
        recentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        meLayout = (RelativeLayout) hostActivity.findViewById(R.id.menu_list_me_layout);
        meIcon = (ImageView) hostActivity.findViewById(R.id.menu_me_icon);
        meText = (TextView) hostActivity.findViewById(R.id.menu_me_text);
        meLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hostActivity.getClass().equals(MeActivity.class)) {
                    Intent intent = new Intent(hostActivity.getApplicationContext(), MeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // After starting MeActivity, finishHostAndCloseDrawer removes this host unless
                    // it is MoveActivity.
                    ActivityNavigator.startWithSlideLeftAnimation(hostActivity, MeActivity.class, intent);
                    finishHostAndCloseDrawer();
                } else {
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    }
                }
            }
        });

        watchLayout = (RelativeLayout) hostActivity.findViewById(R.id.menu_list_watch_layout);
        watchIcon = (ImageView) hostActivity.findViewById(R.id.menu_watch_icon);
        watchText = (TextView) hostActivity.findViewById(R.id.menu_watch_text);
        watchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hostActivity.getClass().equals(WatchActivity.class)) {
                    Intent intent = new Intent(hostActivity.getApplicationContext(), WatchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The same launch-then-finish pattern as the other items; WatchActivity is
                    // compared by exact class.
                    ActivityNavigator.startWithSlideLeftAnimation(hostActivity, WatchActivity.class, intent);
                    finishHostAndCloseDrawer();
                } else {
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    }
                }
            }
        });

        helpLayout = (RelativeLayout) hostActivity.findViewById(R.id.menu_list_help_layout);
        helpIcon = (ImageView) hostActivity.findViewById(R.id.menu_help_icon);
        helpText = (TextView) hostActivity.findViewById(R.id.menu_help_text);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hostActivity.getClass().equals(HelpOptionsActivity.class)) {

                    Intent intent = new Intent(hostActivity.getApplicationContext(), HelpOptionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Help follows the same launch-then-finish pattern with HelpOptionsActivity as
                    // the target.
                    ActivityNavigator.startWithSlideLeftAnimation(hostActivity, HelpOptionsActivity.class, intent);
                    finishHostAndCloseDrawer();
                } else {
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    }
                }
            }
        });
        // Applies the selected or normal look to every item once all item views have been found,
        // before the drawer is first opened.
        updateMenuStates();

    }

    // Finishes the host (unless it is the dashboard) and closes the drawer after a short delay.
    private void finishHostAndCloseDrawer() {

        // A MoveActivity host stays alive after launching another screen; any other host is
        // finished right after its target is started.
        if (!hostActivity.getClass().equals(MoveActivity.class)) {
            hostActivity.finish();
        }

        // The no-argument Handler binds to the calling thread's Looper, here the UI thread that
        // delivered the click, so the delayed close runs on the UI thread.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // The drawer state is checked again when the runnable fires 800 ms later, because
                // it may already have been closed by then.
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }

            }
        }, 800);

    }

    /**
     * Each helper decides between the selected and normal look by comparing the host's class with
     * its own target; the timeline item has no selected state.
     */
    private void updateMenuStates() {
        updateDashboardItem();
        updateTimelineItem();
        updateMeItem();
        updateWatchItem();
        updateHelpItem();

    }

    private void updateDashboardItem() {
        // Selected look: a plain background color, the pressed icon and the selected text color
        // taken as single color resources.
        if (hostActivity.getClass().equals(MoveActivity.class)) {
            if (dashboardLayout != null) {
                dashboardLayout.setBackgroundColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_bg));
            }
            if (dashboardIcon != null) {
                dashboardIcon.setImageResource(R.drawable.home_menu_pressed);
            }
            if (dashboardText != null) {
                dashboardText.setTextColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (dashboardLayout != null) {
                // Normal look: a drawable background and a ColorStateList, so the text color can
                // vary with the view's state.
                dashboardLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (dashboardIcon != null) {
                dashboardIcon.setImageResource(R.drawable.drawer_dashboard_icon);
            }
            if (dashboardText != null) {

                // The color list is parsed from an XML resource; the parser is closed in finally
                // whether or not parsing succeeds.
                XmlResourceParser colorTxt = hostActivity.getApplicationContext().getResources()
                        .getXml(R.drawable.drawer_item_text_color);
                ColorStateList csl = null;
                try {
                    csl = ColorStateList.createFromXml(hostActivity.getApplicationContext().getResources(), colorTxt);
                    dashboardText.setTextColor(csl);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuDashboardView :" + e);
                } finally {
                    colorTxt.close();
                }

            }
        }
    }

    /**
     * The timeline item is always given the normal look, whatever the host activity is.
     */
    private void updateTimelineItem() {
        if (recentLayout != null) {
            recentLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
        }
        if (timelineIcon != null) {
            timelineIcon.setImageResource(R.drawable.drawer_timeline_icon);
        }
        if (timelineText != null) {

            XmlResourceParser colorTxt = hostActivity.getApplicationContext().getResources()
                    .getXml(R.drawable.drawer_item_text_color);
            ColorStateList csl = null;
            try {
                csl = ColorStateList.createFromXml(hostActivity.getApplicationContext().getResources(), colorTxt);
                timelineText.setTextColor(csl);
            } catch (Exception e) {
                Log.i("MenuList", "setMenuTimeLineView :" + e);
            } finally {
                colorTxt.close();
            }

        }

    }

    private void updateMeItem() {
        // MeActivity as host selects this item; every other host gets the normal look.
        if (hostActivity.getClass().equals(MeActivity.class)) {
            if (meLayout != null) {
                meLayout.setBackgroundColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_bg));
            }
            if (meIcon != null) {
                meIcon.setImageResource(R.drawable.me_pressed);
            }
            if (meText != null) {
                meText.setTextColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (meLayout != null) {
                meLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (meIcon != null) {
                meIcon.setImageResource(R.drawable.drawer_me_icon);
            }
            if (meText != null) {

                XmlResourceParser colorTxt = hostActivity.getApplicationContext().getResources()
                        .getXml(R.drawable.drawer_item_text_color);
                ColorStateList csl = null;
                try {
                    csl = ColorStateList.createFromXml(hostActivity.getApplicationContext().getResources(), colorTxt);
                    meText.setTextColor(csl);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuMeView :" + e);
                } finally {
                    colorTxt.close();
                }

            }
        }

    }

    private void updateWatchItem() {

        if (hostActivity.getClass().equals(WatchActivity.class)) {
            if (watchLayout != null) {
                watchLayout.setBackgroundColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_bg));
            }
            if (watchIcon != null) {
                // The icon depends on two things, whether the host is WatchActivity and whether
                // getBleState returns 12, giving four possible images across the two branches.
                if (BtStateManager.getInstance().getBleState() == 12) {
                    watchIcon.setImageResource(R.drawable.watch_pressed);
                } else {
                    watchIcon.setImageResource(R.drawable.watch_disconnected_pressed);
                }
            }
            if (watchText != null) {
                watchText.setTextColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_selected_text));
            }
        } else {

            if (watchLayout != null) {
                watchLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (watchIcon != null) {
                // In the normal look the same getBleState check picks between the two non-pressed
                // watch icons.
                if (BtStateManager.getInstance().getBleState() == 12) {
                    watchIcon.setImageResource(R.drawable.drawer_watch_icon);
                } else {
                    watchIcon.setImageResource(R.drawable.drawer_watch_dis_icon);
                }
            }
            if (watchText != null) {

                XmlResourceParser colorTxt = hostActivity.getApplicationContext().getResources()
                        .getXml(R.drawable.drawer_item_text_color);
                ColorStateList csl = null;
                try {
                    csl = ColorStateList.createFromXml(hostActivity.getApplicationContext().getResources(), colorTxt);
                    watchText.setTextColor(csl);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuWatchView :" + e);
                } finally {
                    colorTxt.close();
                }

            }
        }

    }

    private void updateHelpItem() {
        // HelpOptionsActivity as host selects this item, using the same selected and normal
        // styling as the other items.
        if (hostActivity.getClass().equals(HelpOptionsActivity.class)) {
            if (helpLayout != null) {
                helpLayout.setBackgroundColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_bg));
            }
            if (helpIcon != null) {
                helpIcon.setImageResource(R.drawable.help_menu_pressed);
            }
            if (helpText != null) {
                helpText.setTextColor(hostActivity.getApplicationContext().getResources()
                        .getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (helpLayout != null) {
                helpLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (helpIcon != null) {
                helpIcon.setImageResource(R.drawable.drawer_help_icon);
            }
            if (helpText != null) {

                XmlResourceParser colorTxt = hostActivity.getApplicationContext().getResources()
                        .getXml(R.drawable.drawer_item_text_color);
                ColorStateList csl = null;
                try {
                    csl = ColorStateList.createFromXml(hostActivity.getApplicationContext().getResources(), colorTxt);
                    helpText.setTextColor(csl);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuHelpView :" + e);
                } finally {
                    colorTxt.close();
                }

            }
        }

    }

    /**
     * The avatar id comes from user preferences; ids starting with "http" go through loadImage,
     * while empty ids and all other values go through showImage, both with avata_bg as their two
     * fallback images.
     */
    private void loadAvatar() {
        if (userIcon != null) {
            String fid = UserPreferences.getInstance(hostActivity).getPictureFid();
            Log.d("MenuList", "picture fid :" + fid);
            // Because of short-circuit evaluation, startsWith is only called once isEmpty has
            // returned false for the id.
            if (TextUtil.isEmpty(fid) || !fid.startsWith("http")) {
                ImageUtil.showImage(hostActivity.getApplicationContext(), userIcon, fid, R.drawable.avata_bg,
                        R.drawable.avata_bg);
            } else {
                ImageUtil.loadImage(userIcon, fid, R.drawable.avata_bg, R.drawable.avata_bg);
            }

        }
    }

    // Social-login accounts (prefixed user names) hide the user name line.
    private void refreshUserName() {
        if (userNameText != null) {
            if (AccountModel.getInstance().isLoggedIn()) {
                String userName = CloudRequest.getUserName();
                // Example: a stored user name "tw_1234" hides the line and clears its text, while
                // "alice" is shown as is; an empty name falls to the else branch and is set as
                // visible text.
                if (!TextUtils.isEmpty(userName)
                        && (CloudRequest.getUserName().startsWith("fb_")
                                || CloudRequest.getUserName().startsWith("tw_") || CloudRequest.getUserName().startsWith("qq_") || CloudRequest
                                .getUserName().startsWith("wc_"))) {
                    userNameText.setText("");
                    userNameText.setVisibility(View.GONE);
                } else {
                    userNameText.setText(userName);
                    userNameText.setVisibility(View.VISIBLE);
                }
            } else {
                // When logged out the line is hidden, but its previous text is left in place.
                userNameText.setVisibility(View.GONE);
            }

        }
    }

    private void refreshNickname() {
        if (nicknameText != null) {
            if (AccountModel.getInstance().isLoggedIn()) {
                // A logged-in user sees the stored nickname; when logged out, the login prompt
                // string is shown instead, matching the nickname click handler's branch to the
                // login flow.
                nicknameText.setText(UserPreferences.getInstance(hostActivity).getNickname(""));
            } else {
                nicknameText.setText(hostActivity.getString(R.string.menu_str_login));
            }

        }

    }

    private void startLoginActivity() {
        // The login screen is resolved by its intent action rather than by a class, and NEW_TASK
        // with CLEAR_TASK clears the current task so the login screen becomes its root.
        Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A null class is passed to the navigator here, because the intent itself carries only the
        // action to resolve.
        ActivityNavigator.startWithSlideAnimation(hostActivity, null, intent);
    }

}
