/*
 * Shows the user's profile and settings screen, sends each row to its own screen, and runs logout,
 * which can first upload pending sport data to the cloud before calling
 * CloudLoginState.revokeToken. Broadcasts, cloud callbacks, the version check's result and all
 * timeouts are turned into numbered messages on syncHandler, so the sync state, item counters and
 * timestamp snapshot are read and written on the main thread. Logout goes confirmLogout, message
 * 61691, then controlSyncData, which picks either startSnapshot or a data sync through
 * confirmSyncData and syncDataBeforeLogout. A sync advances by progress messages, each followed by
 * continueSyncData, until every counted item is sent or a 20 second timeout fires; both endings
 * revoke the token and, 15 seconds later, refresh the profile views. Separately, each time
 * connectivity returns, a background request reads the store listing and shows the update button
 * if the listed version is newer than the installed one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.cyrero.movetime.common.view.widget.CircleImageView;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementActivity;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudProfileRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudSyncDataUtil;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ota.ApkOtaManager;
import com.cyrero.movetime.wifiwatch.smartband2.googleFit.FitClient;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.menu.DrawerMenu;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionChecker;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.ui.views.ConfirmDialog;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.SportDataTimeStampModel;
import com.cyrero.smartings.data.uiEntity.SportDataTimeStamp;
import com.cyrero.smartings.util.TextUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The logout sync's UI state (counters, timestamp snapshot, progress dialogs) lives in fields
 * changed by the handler messages and the dialog callbacks below.
 */
public class MeActivity extends BaseActivity {
    /**
     * Set to this in onCreate, so anonymous listeners and the handler can pass the activity as a
     * Context without writing MeActivity.this.
     */
    private Activity activity;
    private CircleImageView userIconImage;
    private TextView nicknameText;
    private RelativeLayout accountLayout;
    private RelativeLayout goalsLayout;
    private RelativeLayout achievementLayout;
    private RelativeLayout languageLayout;
    private RelativeLayout synchronizationLayout;
    private RelativeLayout rateLayout;
    private LinearLayout onetouchFitLayout;
    private TextView onetouchFitText;
    private Button versionUpdateButton;
    private TextView versionText;
    /**
     * Count of pending items taken when the upload starts; continueSyncData treats the sync as
     * done once currentSendItems reaches it. Both counters go back to zero when a sync ends or
     * times out.
     */
    private int totalSyncItems = 0;
    /**
     * Running total of sent items, increased by arg2 of each 63744 progress message.
     */
    private int currentSendItems = 0;
    /**
     * Upload timestamps per data kind, copied from CloudRequest when an upload starts and advanced
     * by progress messages. It is null when nothing is pending, so uploadTimeStamp saves it at
     * most once per sync.
     */
    private SportDataTimeStamp syncTimeStamp;
    /**
     * Reused across syncs by syncDataBeforeLogout; set back to null only when dismissed while
     * showing.
     */
    private ProgressDialog syncProgress;
    private ProgressDialog snapshotProgress;
    private RelativeLayout helpLayout;
    private RelativeLayout logoutLayout;
    /**
     * Taps counted toward the ten-tap debug dialog; see the listener in initViews.
     */
    private int lotteryClickCount = 0;
    /**
     * Time of the last counted tap in milliseconds, or 0 when no tap chain is running.
     */
    private long lastClickTime = 0L;
    /**
     * Uploader for the current logout sync. While it is non-null, the receiver forwards the
     * sync-complete broadcast as message 61692.
     */
    private CloudSyncDataUtil mSyncTask;
    /**
     * 0 before any sync, firstState once syncDataBeforeLogout is waiting for the sync-complete
     * broadcast, secondState after message 61692 has acted, so a second broadcast cannot start the
     * upload again.
     */
    private int syncState = 0;
    private final int firstState = 1;
    private final int secondState = 2;
    /**
     * Queried by the nickname and account rows to choose between their screens and the login
     * screen.
     */
    AccountModel loginManager = AccountModel.getInstance();
    /**
     * Created in onCreate and cleared in onDestroy; the post helpers check it for null, so their
     * posts after destroy are dropped.
     */
    private Handler syncHandler = null;
    private WatchSettings settings;
    /**
     * Screen size and density, used to resize the version text when the update button is shown or
     * hidden.
     */
    private DisplayMetrics displayMetrics;
    private TextView languageInfoText;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Static, so all instances share it; each onCreate replaces it, and message 61691 clears its
     * account on logout.
     */
    private static FitClient fitManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        settings = WatchSettings.getInstance(this);
        // Created on the main thread with the no-argument constructor, so messages are handled on
        // the main looper.
        syncHandler = new SyncMessageHandler();
        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics once; later rotations are not re-read here.
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        activity = this;
        // Must follow setContentView, because initViews looks up every row with findViewById.
        initViews();
        // Registered after syncHandler exists, because a connectivity broadcast received from here
        // on posts message 2 through it. Each registerAction call builds a fresh filter holding
        // one action.
        networkReceiver = new NetworkChangeReceiver(this);
        networkReceiver.registerAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver.registerAction(IntentActions.SYNC_DATA_COMPLETE_ACTION);
        // No logout sync is pending in a new instance; message 61692 acts only after
        // syncDataBeforeLogout sets firstState.
        syncState = 0;
        fitManager = FitClient.getInstance(this);
    }

    /**
     * Returns the installed versionName, or "" when the package lookup throws or the name is null
     * or empty, so callers can compare it without a null check.
     */
    private String getVersionName() {
        String curVersion = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            curVersion = packageInfo.versionName;
            if (null == curVersion || curVersion.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            return curVersion;
        }
        return curVersion;
    }

    /**
     * Runs checkNewVersion on a new thread. Message 2 calls this on every regained connection, so
     * two checks can overlap.
     */
    private void checkNewVersionAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkNewVersion();
            }
        }).start();
    }

    // Reads the published version from the Play Store page and compares it with the installed one
    private void checkNewVersion() {
        Log.d("MeActivityTag", "====checkNewVersion by a child Thread====");
        // The store's server is the "store.server" setting, as in VersionChecker.
        final String url = System.getProperty("store.server", "https://play.google.com") + "/store/apps/details?id=com.cyrero.movetime";

        // Two second connect and read limits keep a slow store from holding the request. A failure
        // only logs, so the update button stays hidden.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(2000L, TimeUnit.MILLISECONDS)
                .readTimeout(2000L, TimeUnit.MILLISECONDS)
                .build();
        // The store page is requested as a POST with an empty JSON-typed body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // enqueue runs the callbacks on OkHttp's own threads, so the result reaches the views only
        // through a syncHandler message.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("MeActivityTag", "request onFailure ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("call = [" + call + "], response = [" + response + "]");
                // The body is read in full before the status check; a 404 page is read too and
                // then discarded.
                final String htmlVersionInfo = response.body().string();
                Log.d("MeActivityTag", "response.code()==" + response.code());
                // Message 4 has an empty case in the handler, so a missing page changes nothing on
                // screen. Other status codes go on to the parse below.
                if (response.code() == 404) {
                    postEmptyMessage(4);
                    return;
                }
                String startTag = "softwareVersion";
                // The version is the text between the first '>' after the tag and the next '<'.
                // For softwareVersion">2.3.1 </div>, '>' is found, '<' follows, and the trimmed
                // text is 2.3.1.
                int startIndex = htmlVersionInfo.indexOf(startTag);
                if (-1 != startIndex) {
                    String sub = htmlVersionInfo.substring(startIndex);
                    Log.d("MeActivityTag", "====" + sub);

                    int startTagIndex = sub.indexOf(">");
                    int endIndex = sub.indexOf("<", startTagIndex + 1);
                    // If either bracket is missing, no message is posted and the update button
                    // stays hidden.
                    if (startTagIndex == -1 || endIndex == -1) {
                        return;
                    }
                    String storeVersion = sub.substring(startTagIndex + 1, endIndex).trim();
                    Bundle bundle = new Bundle();
                    bundle.putString("version", storeVersion);
                    // Dot-separated parts are compared numerically, so "1.9" is older than "1.10".
                    if (VersionChecker.compareVersions(getVersionName(), storeVersion) < 0) {
                        // Message 1 carries the bundle as obj. Nothing is sent when the store
                        // version is equal or older, or when the activity is already destroyed.
                        if (syncHandler != null) {
                            Message msg = syncHandler.obtainMessage(1, bundle);
                            syncHandler.sendMessage(msg);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the store version from the bundle of message 1, using "" when the key is absent, and
     * logs it beside the installed version.
     */
    private void compareVersions(Message message) {
        Bundle bundle = (Bundle) message.obj;
        String googleplayStr = "";
        if (bundle.get("version") != null) {
            googleplayStr = bundle.get("version").toString();
        }
        String installedVersion = getVersionName();
        Log.d("MeActivityTag", "curVersion ==" + installedVersion + "---- googleplay version==" + googleplayStr);
        installedVersion.compareToIgnoreCase(googleplayStr);
    }

    /**
     * The market scheme opens the listing in the store app, unlike the https link used by the rate
     * row.
     */
    private void openPlayStore() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=com.cyrero.movetime");
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Static, so code without an instance can show a short toast; here it backs the no-network
     * message in confirmLogout.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wires every row's click listener. The nickname and account rows check login state and send
     * logged-out users to launchLogin, while the avatar opens personal info without that check.
     */
    private void initViews() {
        userIconImage = (CircleImageView) findViewById(R.id.me_user_icon_image);
        userIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        nicknameText = (TextView) findViewById(R.id.me_user_nickname_text);
        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginManager.isLoggedIn()) {
                    Intent intent = new Intent(MeActivity.this, PersonalInfoActivity.class);
                    startActivity(intent);
                } else {
                    launchLogin(MeActivity.this);
                }
            }
        });
        accountLayout = (RelativeLayout) findViewById(R.id.my_account_layout);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginManager.isLoggedIn()) {
                    Intent intent = new Intent(MeActivity.this, CloudAccountActivity.class);
                    startActivity(intent);
                } else {
                    launchLogin(MeActivity.this);
                }
            }
        });
        goalsLayout = (RelativeLayout) findViewById(R.id.my_goals_layout);
        goalsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, NewGoalsActivity.class);
                // Starts the goal screen on the steps goal by passing the enum constant's name as
                // a string extra.
                intent.putExtra("summary_type_tag", NewGoalsSetActivity.GoalType.STEPS.name());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        findViewById(R.id.today_goals_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MeActivity.this, GoalsActivity.class));
            }
        });
        achievementLayout = (RelativeLayout) findViewById(R.id.my_achievement_layout);
        achievementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, AchievementActivity.class);
                startActivity(intent);
            }
        });
        languageLayout = (RelativeLayout) findViewById(R.id.language_layout);
        languageInfoText = (TextView) findViewById(R.id.language_info);
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, LanguageSettingsActivity.class);
                intent.putExtra("watch_or_phone", "phone");
                startActivity(intent);
            }
        });
        synchronizationLayout = (RelativeLayout) findViewById(R.id.synchronization_layout);
        synchronizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, CloudSyncDataSettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        rateLayout = (RelativeLayout) findViewById(R.id.rate_onetouch_fit_layout);
        // Hidden from the start; the click listener below still opens the https store link if the
        // row is made visible again.
        rateLayout.setVisibility(View.GONE);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.cyrero.movetime.wifiwatch.smartband2");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        onetouchFitLayout = (LinearLayout) findViewById(R.id.onetouch_fit_layout);
        // Ten taps, each within a second of the previous one, open the debug screen
        onetouchFitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("MeActivityTag", "Version textview click");

                // The first tap of a chain starts the count at one and records its time.
                if (lastClickTime == 0L) {
                    lastClickTime = System.currentTimeMillis();
                    lotteryClickCount = 1;
                } else {
                    Log.d("MeActivityTag", "Version textview continuous click mLotteryClickCount = " + lotteryClickCount);
                    // A tap within 1000 ms of the previous counted tap extends the chain and moves
                    // lastClickTime forward.
                    if (System.currentTimeMillis() - lastClickTime <= 1000L) {
                        lastClickTime = System.currentTimeMillis();
                        lotteryClickCount++;
                    } else {
                        // A slower tap only clears lastClickTime and is not counted, so the tap
                        // after it starts again at one. Example: six quick taps, a two second
                        // pause, then the seventh tap clears and the eighth counts as one.
                        lastClickTime = 0L;
                    }
                    // Checked on every tap except the first, so the dialog opens on the tenth
                    // quick tap: counts 1 to 10 over taps 1 to 10.
                    if (lotteryClickCount >= 10) {
                        Log.d("MeActivityTag", "Version textview continuous 10s click");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle("Test mode");
                        alertDialogBuilder
                                .setPositiveButton("Go to debug activity", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(MeActivity.this, DebugLogActivity.class);
                                        startActivity(intent);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Tapping outside does not close the dialog; only the back key or the
                        // button leaves it.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        // The count restarts at zero but lastClickTime is kept, so ten more quick
                        // taps reopen the dialog.
                        lotteryClickCount = 0;
                    }
                }
            }
        });
        onetouchFitText = (TextView) findViewById(R.id.onetouch_fit_text);
        versionText = (TextView) findViewById(R.id.onetouch_fit_version_text);
        // Shows the installed version before any store check; message 1 later replaces this text
        // when a newer version is listed.
        versionText.setText("V" + VersionUtil.getApkVersionName(this));
        versionUpdateButton = (Button) findViewById(R.id.version_update_key);
        versionUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the toast is shown and the store is not opened.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, R.string.download_network_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                openPlayStore();
            }
        });
        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, HelpOptionsActivity.class);
                startActivity(intent);
            }
        });
        logoutLayout = (RelativeLayout) findViewById(R.id.log_out_layout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MeActivityTag", "click quit");
                confirmLogout();
            }
        });
        // Builds the shared navigation drawer on this activity's layout after the rows are wired.
        new DrawerMenu(this).setupViews();
    }

    /**
     * Saves the snapshot through SportDataTimeStampModel with a DefaultSubscriber, then clears it.
     * It clears even when nothing was saved, so the several end paths that call it save the
     * snapshot only once.
     */
    private void uploadTimeStamp() {
        if (syncTimeStamp != null) {
            SportDataTimeStampModel.getInstance().saveSportDataTimeStamp(syncTimeStamp, new DefaultSubscriber<NetStatus>());
        }
        syncTimeStamp = null;
    }

    /**
     * Drops the post when syncHandler is null, so timeouts armed after onDestroy never run.
     */
    private void postEmptyMessageDelayed(int what, long delayMillis) {
        if (syncHandler != null) {
            syncHandler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    /**
     * Cancels every queued message with this what, not just one.
     */
    private void removeMessage(int what) {
        if (syncHandler != null) {
            syncHandler.removeMessages(what);
        }
    }

    /**
     * super is not called, so back cancels any ApkOtaManager download and opens the move screen
     * through WifiWatchApp instead of simply finishing.
     */
    @Override
    public void onBackPressed() {
        ApkOtaManager.getInstance(this).cancelDownload();
        WifiWatchApp.startMoveActivity(this);
    }

    /**
     * An avatar starting with http is loaded as a remote image; any other value, including empty,
     * goes to ImageUtil.showImage. Both use avata_bg as placeholder and fallback.
     */
    private void refreshUserInfo() {
        if (userIconImage != null) {
            String iconUrl = UserPreferences.getInstance(this).getAvatar();
            Log.i("MeActivityTag", "picture fid :" + iconUrl);
            if (!TextUtil.isEmpty(iconUrl) && iconUrl.startsWith("http")) {
                ImageUtil.loadImage(userIconImage, iconUrl, R.drawable.avata_bg, R.drawable.avata_bg);
            } else {
                ImageUtil.showImage(getApplicationContext(), userIconImage, iconUrl, R.drawable.avata_bg, R.drawable.avata_bg);
            }
        }
        if (nicknameText != null) {
            nicknameText.setText(UserPreferences.getInstance(this).getNickname(""));
        }
    }

    /**
     * The logout row shows only while the account is logged in, so refreshProfile hides it after
     * the token is revoked.
     */
    private void updateLogoutVisibility() {
        if (logoutLayout != null) {
            if (AccountModel.getInstance().isLoggedIn()) {
                logoutLayout.setVisibility(View.VISIBLE);
            } else {
                logoutLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every return to this screen, so changes made on the personal info or language
     * screens appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
        updateLogoutVisibility();
        // The stored phone language is matched against resource strings: one selects the bundled
        // Tamil font, one the Padauk font, and anything else the platform sans-serif.
        String languageString = settings.getPhoneLanguage().toString();
        if (languageString.equals(getResources().getString(R.string.language_typeface_lohit))) {
            Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Lohit-Tamil.ttf");
            languageInfoText.setTypeface(myTypeface);
        } else if (languageString.equals(getResources().getString(R.string.language_typeface_padauk))) {
            Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Padauk.ttf");
            languageInfoText.setTypeface(myTypeface, Typeface.NORMAL);
        } else {
            Typeface myTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            languageInfoText.setTypeface(myTypeface);
        }
        // For the matching language the label comes from LocaleUtil.getKhmerName rather than the
        // stored string.
        if (languageString.equals(getResources().getString(R.string.language_typeface_support))) {
            languageInfoText.setText(LocaleUtil.getKhmerName());
        } else {
            languageInfoText.setText(languageString);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // If unregistering throws, the assignment below is skipped and syncHandler stays set;
            // either way the exception is logged and super.onDestroy still runs.
            unregisterReceiver(networkReceiver);
            // After this, posts through postEmptyMessage, postEmptyMessageDelayed and removeMessage do
            // nothing. Messages already queued are still delivered.
            syncHandler = null;
        } catch (Exception e) {
            Logger.error("MeActivityTag", "", e);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both the cloud check and the network check show the same no-network toast and stop before
     * the dialog appears.
     */
    public void confirmLogout() {
        Log.d("MeActivityTag", "ConfirmLogout");
        if (!CloudSyncDataSettingActivity.isCloudAvailable(activity)) {
            showToast(this, getString(R.string.download_network_not_available));
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            showToast(this, getString(R.string.download_network_not_available));
            return;
        }
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setCancelable(true);
        confirmDialog.setTitle(activity.getResources().getString(R.string.login_state_logout))
                .setMessage(activity.getResources().getString(R.string.str_confirm_logout_notice))
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Message 61691 runs the rest of logout on the handler; with no handler,
                        // the tap is only logged.
                        postEmptyMessage(61691);
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Unlike the delayed variant, a missing handler is logged here.
     */
    private void postEmptyMessage(int what) {
        if (syncHandler != null) {
            syncHandler.sendEmptyMessage(what);
        } else {
            Logger.debug("MeActivityTag", "mHandler is null when sendEmptyMessage " + what);
        }
    }

    /**
     * Chooses the logout path. With Bluetooth on it asks to sync without counting items.
     * Otherwise, pending items with CloudService or the settings screen already syncing go to
     * startSnapshot, pending items with no sync running ask via confirmSyncData, and zero items go
     * to startSnapshot. Example: Bluetooth off, 3 items, nothing running, so the dialog appears.
     */
    public void controlSyncData() {
        Log.d("MeActivityTag", "controlSyncData");
        if (!CloudSyncDataSettingActivity.isCloudAvailable(activity)) {
            return;
        } else {
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                // Message 61568 refreshes the profile and closes both dialogs; the token is not
                // revoked.
                postEmptyMessage(61568);
                Log.d("MeActivityTag", "Network error return nothing");
                return;
            }
            // Dropping the old task stops the receiver from forwarding sync-complete broadcasts
            // until syncDataBeforeLogout creates a new one; the Bluetooth-off branch below assigns
            // a fresh task only to count items.
            if (mSyncTask != null) {
                mSyncTask = null;
            }
            if (BtStateManager.getInstance().getBleState() == BluetoothAdapter.STATE_ON) {
                confirmSyncData();
            } else {
                mSyncTask = new CloudSyncDataUtil();
                int numToBeSync = mSyncTask.getTotalSyncDataItems(activity, false);
                if (numToBeSync > 0) {
                    if (CloudService.isAutoSyncRunning() || CloudSyncDataSettingActivity.isSyncRunning()) {
                        startSnapshot();
                    } else {
                        confirmSyncData();
                    }
                } else {
                    startSnapshot();
                }
            }
        }
    }

    /**
     * Wi-Fi leads straight to the sync, any other connection asks again through confirmSyncNow,
     * and cancel skips the upload and goes to startSnapshot.
     */
    public void confirmSyncData() {
        Log.d("MeActivityTag", "confirmSyncData");
        if (!CloudSyncDataSettingActivity.isCloudAvailable(activity)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.login_sync_data_setting);
        builder.setMessage(R.string.str_logout_sync_data_notice);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (NetworkUtil.isWifiConnected(activity)) {
                    syncDataBeforeLogout(activity);
                } else {
                    confirmSyncNow(activity);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSnapshot();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Now starts the sync with the activity field rather than the passed context; later skips it
     * through startSnapshot.
     */
    private void confirmSyncNow(Context context) {
        Log.d("MeActivityTag", "confirmSyncNow");
        if (context == null || !CloudSyncDataSettingActivity.isCloudAvailable(context)) {
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getResources().getString(R.string.str_sync_without_wifi))
                .setMessage(context.getResources().getString(R.string.str_sync_data_without_wifi_notice))
                .setPositiveButton(R.string.str_button_now, ((dialog, which) -> syncDataBeforeLogout(activity)))
                .setNegativeButton(R.string.str_sync_later, ((dialog, which) -> startSnapshot()))
                .create()
                .show();
    }

    /**
     * Shows the progress dialog, reusing it if one exists, and arms a 20 second 63489 timeout.
     * That timeout ends in the token revoke even if no sync-complete broadcast arrives.
     */
    private void syncDataBeforeLogout(Context context) {
        Logger.info("MeActivityTag", "syncDataBeforeLogout");
        if (context == null || !CloudSyncDataSettingActivity.isCloudAvailable(context)) {
            return;
        }

        if (syncProgress == null) {
            syncProgress = new ProgressDialog(context);
        }

        syncProgress.setTitle(context.getResources().getString(R.string.login_sync_data_setting));
        syncProgress.setMessage(context.getResources().getString(R.string.str_sync_is_running));
        syncProgress.show();
        postEmptyMessageDelayed(63489, 20000L);
        // Set before the broadcast below, so the 61692 message that follows the sync-complete
        // broadcast finds firstState.
        syncState = firstState;
        mSyncTask = new CloudSyncDataUtil();
        // This request is answered by SYNC_DATA_COMPLETE_ACTION, which the receiver turns into
        // message 61692 because mSyncTask is now set.
        this.sendBroadcast(new Intent(IntentActions.GET_DATA_AT_ONCE_ACTION));
        CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(this);
    }

    /**
     * Skips the upload: it shows its own waiting dialog, sends the personal config and passes
     * syncHandler to CloudProfileRequest.checkCloudProfile with the activity.
     */
    private void startSnapshot() {
        snapshotProgress = ProgressDialog.show(this, null, getResources().getString(R.string.str_snapshot_waitting));
        CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(activity);
        CloudProfileRequest.checkCloudProfile(syncHandler, activity);
    }

    /**
     * Only the dialogs are closed; queued sync, retry and timeout messages keep running while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissSnapshotProgress();
        dismissSyncProgress();
    }

    /**
     * Nulls the field only when the dialog was showing; a dialog already closed stays referenced.
     */
    private void dismissSnapshotProgress() {
        if (snapshotProgress != null && snapshotProgress.isShowing()) {
            snapshotProgress.dismiss();
            snapshotProgress = null;
        }
    }

    private void dismissSyncProgress() {
        if (syncProgress != null && syncProgress.isShowing()) {
            syncProgress.dismiss();
            syncProgress = null;
        }
    }

    /**
     * Cancels the pending timeout, retry and finish messages first, so at most one of each is
     * armed afterwards.
     */
    private void continueSyncData() {
        Log.d("MeActivityTag", "ContinueSyncData");
        removeMessage(63489);
        removeMessage(63492);
        removeMessage(61578);
        Logger.verbose("MeActivityTag", "mTotalSyncDataItems>>>>>>>>>>>>>>>>>>" + totalSyncItems + "\n" +
                "mCurrentSendItems  >>>>>>>>>>>>>>>>>>" + currentSendItems);
        // Example: total 5. A report of 2 makes 2 < 5, so the retry 63492 is armed at 15 s and the
        // timeout 63489 at 20 s. A later report of 3 makes 5 >= 5, which saves the timestamps,
        // posts 61578 and records the sync time.
        if (currentSendItems >= totalSyncItems) {
            uploadTimeStamp();
            postEmptyMessage(61578);
            CloudSyncPreference preference = CloudSyncPreference.getInstance(this);
            preference.setLastSyncTime(System.currentTimeMillis());
            totalSyncItems = 0;
            currentSendItems = 0;
        } else {
            // The retry is due 5 s before the timeout, so it gets a chance to send more before the
            // sync is given up.
            postEmptyMessageDelayed(63492, 15000L);
            postEmptyMessageDelayed(63489, 20000L);
        }
    }

    /**
     * Redraws the avatar, nickname and logout row together after any sync or logout ending.
     */
    private void refreshProfile() {
        refreshUserInfo();
        updateLogoutVisibility();
    }

    /**
     * Marks the fit client disconnected and clears its account, account name and email.
     */
    public static void resetFitSettings(FitClient fitClient) {
        fitClient.setConnected(Boolean.valueOf(false));
        fitClient.setAccount(null);
        fitClient.setAccountName(null);
        fitClient.setAccountEmail(null);
    }

    /**
     * Starts the login screen by its action string. NEW_TASK with CLEAR_TASK clears the current
     * task, so back from login does not return here.
     */
    static void launchLogin(Activity activity) {
        Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityNavigator.startWithSlideAnimation(activity, null, intent);
    }

    /**
     * Inner class, so it posts through the activity's syncHandler and uses the activity's
     * getSystemService; the stored context is used only for registration.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        private Context context;

        public NetworkChangeReceiver(Context context) {
            this.context = context;
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(context, this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("MeActivityTag", "action = " + action);
            // Only a regained network posts message 2 and so starts a version check; losing the
            // network does nothing.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    postEmptyMessage(2);
                }
            } else if (IntentActions.SYNC_DATA_COMPLETE_ACTION.equals(action)) {
                // The sync-complete broadcast is forwarded only while a logout sync task exists,
                // which keeps other syncs from starting the logout upload.
                if (syncHandler != null && mSyncTask != null) {
                    postEmptyMessage(61692);
                }
            }
        }
    }

    /**
     * Each numbered case is one step of the version check or of the logout sync. An exception in
     * any case is logged and swallowed, so the looper keeps running.
     */
    class SyncMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                Logger.info("MeActivityTag", "handleMessage == " + msg.what);
                Bundle bundle;
                switch (msg.what) {
                    // No network at logout: refresh and close the dialogs without syncing or
                    // revoking.
                    case 61568:
                        refreshProfile();
                        dismissSyncProgress();
                        dismissSnapshotProgress();
                        break;
                    case 61692:
                        // Acts once per sync; see syncState.
                        if (syncState == firstState) {
                            // The broadcast arrived, so the wait timeout armed by
                            // syncDataBeforeLogout is cancelled.
                            removeMessages(63489);
                            totalSyncItems = mSyncTask.getTotalSyncDataItems(activity, false);
                            // The timestamp snapshot starts from CloudRequest's current values, so
                            // any kind without a progress report keeps its previous upload time.
                            if (totalSyncItems > 0) {
                                syncTimeStamp = new SportDataTimeStamp();
                                syncTimeStamp.setActivity_latest_upload_timestamp(CloudRequest.getActivityUploadTimestamp());
                                syncTimeStamp.setHealth_latest_upload_timestamp(CloudRequest.getHealthUploadTimestamp());
                                syncTimeStamp.setTimeline_data_latest_upload_timestamp(CloudRequest.getTimelineUploadTimestamp());
                                syncTimeStamp.setWorkout_data_latest_upload_timestamp(CloudRequest.getWorkoutUploadTimestamp());
                                syncTimeStamp.setHealthsummary_data_latest_upload_timestamp(CloudRequest.getHealthSummaryUploadTimestamp());
                                // A fresh 20 second timeout covers the upload itself;
                                // continueSyncData moves it forward after each report.
                                sendEmptyMessageDelayed(63489, 20000L);
                                mSyncTask.syncDataToCloud(syncHandler, activity);
                            } else {
                                // Nothing to upload, so it goes straight to the profile check
                                // without the waiting dialog that startSnapshot shows.
                                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(activity);
                                CloudProfileRequest.checkCloudProfile(syncHandler, activity);
                            }
                            syncState = secondState;
                        } else {
                            Logger.info("MeActivityTag", "mSyncState =" + syncState);
                        }
                        break;
                    // Same ending as 61578 except the counters are left as they are.
                    case 63491:
                        uploadTimeStamp();
                        CloudLoginState.revokeToken(syncHandler, activity);
                        sendEmptyMessageDelayed(63490, 15000L);
                        break;
                    // Final step, 15 seconds after the revoke call: the logout row hides if the
                    // account is no longer logged in.
                    case 63490:
                        refreshProfile();
                        dismissSyncProgress();
                        dismissSnapshotProgress();
                        break;
                    case 61691:
                        resetFitSettings(fitManager);
                        controlSyncData();
                        break;
                    // Cancels the pending 63490 so the views are not refreshed twice, then opens
                    // login.
                    case 65424:
                        refreshProfile();
                        dismissSyncProgress();
                        dismissSnapshotProgress();
                        removeMessages(63490);
                        launchLogin(MeActivity.this);
                        break;
                    // Shared ending for a finished upload (61578) and a timeout (63489): counters
                    // reset, snapshot saved if still pending, token revoked, refresh queued.
                    case 61578:
                    case 63489:
                        totalSyncItems = 0;
                        currentSendItems = 0;
                        uploadTimeStamp();
                        CloudLoginState.revokeToken(syncHandler, activity);
                        sendEmptyMessageDelayed(63490, 15000L);
                        break;
                    // Retry step: if the uploader still has data it sends again with this handler;
                    // otherwise the timeout is cancelled and the sync ends through 61578.
                    case 63492:
                        removeMessages(63492);
                        if (mSyncTask.isHaveDataToSyncToCloud()) {
                            mSyncTask.syncDataToCloud(this, activity);
                        } else {
                            removeMessages(63489);
                            sendEmptyMessage(61578);
                        }
                        break;
                    case 63744:
                        // Only positive counts are added, so a report with arg2 of 0 still
                        // advances the sync without changing the tally.
                        if (msg.arg2 > 0) {
                            currentSendItems = currentSendItems + msg.arg2;
                        }
                        if (syncTimeStamp != null) {
                            bundle = msg.getData();
                            if (bundle != null) {
                                long healthTimeStamp = bundle.getLong("health", 0L);
                                long healthSummaryTimeStamp = bundle.getLong("healthSummary", 0L);
                                long achievementTimeStamp = bundle.getLong("achievement", 0L);
                                long activityTimeStamp = bundle.getLong("dashboard", 0L);
                                long timelineTimeStamp = bundle.getLong("timeline", 0L);
                                long workoutTimeStamp = bundle.getLong("workout", 0L);

                                // Only the first non-zero key in this order is applied. Example:
                                // health 1000 and workout 2000 update the health time only; a
                                // non-zero achievement key also blocks the later keys.
                                if (healthTimeStamp != 0L) {
                                    syncTimeStamp.setHealth_latest_upload_timestamp(healthTimeStamp);
                                } else if (healthSummaryTimeStamp != 0L) {
                                    syncTimeStamp.setHealthsummary_data_latest_upload_timestamp(healthSummaryTimeStamp);
                                } else if (achievementTimeStamp != 0L) {
                                    // achievement uploads have no timestamp to record
                                } else if (activityTimeStamp != 0L) {
                                    syncTimeStamp.setActivity_latest_upload_timestamp(activityTimeStamp);
                                } else if (timelineTimeStamp != 0L) {
                                    syncTimeStamp.setTimeline_data_latest_upload_timestamp(timelineTimeStamp);
                                } else if (workoutTimeStamp != 0L) {
                                    syncTimeStamp.setWorkout_data_latest_upload_timestamp(workoutTimeStamp);
                                }
                            }

                        }
                        // Runs after every progress message, with or without a bundle, so each
                        // report either finishes the sync or re-arms the retry and timeout.
                        continueSyncData();
                        break;
                    case 0:
                        ApkOtaManager.getInstance(activity).cancelDownload();
                        break;
                    case 1:
                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(getResources().getString(R.string.version_update_item));
                        onetouchFitText.setVisibility(View.VISIBLE);
                        // Half the screen width leaves room for the update button beside the text.
                        versionText.setWidth(displayMetrics.widthPixels / 2);
                        // Takes the text between the first '=' and the first '}' of the bundle's
                        // string form; for a bundle holding only version, such as
                        // Bundle[{version=2.1.0}], this gives 2.1.0.
                        String layoutLine = msg.obj.toString();
                        int i = layoutLine.indexOf("=");
                        int j = layoutLine.indexOf("}");
                        String newVersion = layoutLine.substring(i + 1, j).trim();
                        String newFirmwareString = getResources().getString(R.string.dfu_upgrade_new_firmware, "(v" + newVersion + ")");
                        versionText.setText(newFirmwareString);
                        compareVersions(msg);
                        break;
                    case 4:
                        break;
                    case 3:
                        if (versionUpdateButton != null) {
                            // 16 dp in pixels. Example: density 3.0 and width 1080 give 48, so the
                            // text spans 1032 px once the button is gone.
                            int leftPadding = (int) (displayMetrics.density * 16.0F);
                            versionText.setWidth(displayMetrics.widthPixels - leftPadding);
                            versionUpdateButton.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        checkNewVersionAsync();
                        break;
                    // Shows a language label passed as a String in obj; a null obj leaves the
                    // label unchanged.
                    case 5:
                        if (msg.obj != null) {
                            String languageString = (String) msg.obj;
                            languageInfoText.setText(languageString);
                        }
                        break;
                }
            } catch (Exception e) {
                // Logged at warn level, so a failing message is skipped and later messages are
                // still handled.
                Logger.warn("MeActivityTag", "MyHandler Exception", e);
            }
        }
    }
}
