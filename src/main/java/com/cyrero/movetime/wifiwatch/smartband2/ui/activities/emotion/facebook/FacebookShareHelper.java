/*
 * Shares a single photo to Facebook in one of two ways. share() opens a ShareDialog bound to the
 * host fragment or activity. run()/doShare() posts directly through ShareApi when the current
 * token holds publish_actions. When that permission is missing, doShare requests it and uses an
 * AccessTokenTracker to call doShare again once the new token arrives. Success, cancel, error and
 * rejected permission all end in finishShare, which stops the tracker, deactivates app event
 * logging and may finish the host activity. The host must forward onActivityResult so the
 * CallbackManager can deliver results. shareStarted keeps the share from running twice.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.emotion.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Set;

public class FacebookShareHelper implements Runnable {

    private static final String TAG = "a";

    private Activity activity;

    private Fragment fragment;
    private Context context;
    private CallbackManager callbackManager;

    private Uri photoUri;

    private Bitmap photoBitmap;

    private final boolean shareEnabled = true;

    /**
     * Every outcome calls finishShare; Graph errors are first passed to handleGraphError, and
     * finishShare still runs even if that handed the error to LoginManager.
     */
    private FacebookCallback<Sharer.Result> shareCallback;

    /**
     * When true, finishShare ends the host activity after the share completes.
     */
    private boolean finishActivity = true;

    private AccessTokenTracker tokenTracker;

    /**
     * True while a publish_actions request is pending; it stops onActivityResult from finishing
     * before the token change arrives.
     */
    private boolean awaitingPublishPermission = false;

    /**
     * Set once a dialog is shown or a direct post is sent; doShare returns early when it is set.
     */
    boolean shareStarted = false;

    public FacebookShareHelper(Uri photoUri) {
        shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                handleSuccess(result);
            }

            public void handleSuccess(Sharer.Result result) {
                Logger.info(TAG, "shareCallback onSuccess " + result.getPostId());
                finishShare();
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "shareCallback onCancel");
                finishShare();
            }

            @Override
            public void onError(FacebookException error) {
                Logger.info(TAG, "shareCallback onError ");
                if (error instanceof FacebookGraphResponseException) {
                    FacebookGraphResponseException graphError = (FacebookGraphResponseException) error;
                    if (graphError.getGraphResponse() != null) {
                        handleGraphError(graphError.getGraphResponse());
                        finishShare();
                        return;
                    }
                }

                Logger.info(TAG, "error message :" + error.getLocalizedMessage());
                finishShare();
            }
        };

        // init must run before anything else here touches callbackManager or tokenTracker.
        init();

        this.photoUri = photoUri;
        this.photoBitmap = null;
    }

    public FacebookShareHelper(Fragment fragment, boolean finishActivity, Uri photoUri) {
        this(photoUri);
        this.fragment = fragment;
        this.finishActivity = finishActivity;
    }

    public void init(){
        // Uses the application's context so it can still check the installed app, check the
        // network and deactivate app events when no host is attached.
        context = WifiWatchApp.getApplication().getBaseContext();
        callbackManager = CallbackManager.Factory.create();
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                onTokenChanged(currentAccessToken);
            }
        };
    }

    @Override
    public void run() {
        doShare();
    }

    private Fragment getFragment() {
        return fragment;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Uses the fragment's activity before the activity field. With a host, it deactivates app
     * events there and finishes it if finishActivity is set. With no host, it only deactivates on
     * the application context.
     */
    private void finishShare() {
        tokenTracker.stopTracking();
        Activity account = null;
        if (fragment != null) {
            account = fragment.getActivity();
        } else {
            account = activity;
        }
        if (account != null) {
            AppEventsLogger.deactivateApp(account);
            if (finishActivity) {
                account.finish();
            }
        } else {
            if (context != null) {
                AppEventsLogger.deactivateApp(context);
            }
        }
    }

    /**
     * Only builds and logs a message; nothing is shown to the user. For example, a TRANSIENT error
     * without a user message logs "Something Went Wrong:A temporary error occurred, please try
     * again later.". LOGIN_RECOVERABLE is passed to LoginManager.resolveError and returns without
     * logging.
     */
    private void handleGraphError(GraphResponse response) {
        String userTitle;
        String userMessage;
        FacebookRequestError error = response.getError();
        String defaultMessage = null;
        if (error == null) {
            defaultMessage = "No response from server.";
        } else {
            switch (error.getCategory()) {
                case TRANSIENT:
                    defaultMessage = "A temporary error occurred, please try again later.";
                    break;
                case LOGIN_RECOVERABLE:
                    if (fragment != null) {
                        LoginManager.getInstance().resolveError(fragment, response);
                    } else if (activity != null) {
                        LoginManager.getInstance().resolveError(activity, response);
                    }
                    return;
                default:
                    defaultMessage = "An unknown error occurred, please contact the developer " +
                            "with the following message: %1$s";
                    break;
            }
        }

        userTitle = error != null ? error.getErrorUserTitle() : null;
        userMessage = error != null ? error.getErrorUserMessage() : null;
        // The server's user-facing text, when present, overrides the default chosen above.
        if (userMessage == null) {
            userMessage = defaultMessage;
        }

        if (userTitle == null) {
            userTitle = "Something Went Wrong";
        }

        Logger.info(TAG, userTitle + ":" + userMessage);

    }

    public void share() {
        ShareDialog shareDialog;
        // Prefers the fragment so the dialog result comes back through the fragment's
        // onActivityResult.
        if (getFragment() != null) {
            AppEventsLogger.activateApp(getFragment().getActivity());
            shareDialog = new ShareDialog(getFragment());
        } else if (getActivity() != null) {
            AppEventsLogger.activateApp(getActivity());
            shareDialog = new ShareDialog(getActivity());
        } else {
            // With no host, nothing is shown and shareStarted stays false.
            Logger.warn(TAG, "Fragment or Activity is null cant run ShareDialog");
            return;
        }

        shareDialog.registerCallback(callbackManager, shareCallback);
        shareDialog.show(buildContent());
        shareStarted = true;
    }

    /**
     * The callbackManager runs first, so shareCallback fires before this. finishShare then runs
     * unless a publish permission request is still awaiting its token change.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(reqCode, resultCode, data);
        Logger.info(TAG, "onActivityResult " + reqCode + " " + resultCode + " " + data);
        // For example, while awaiting permission a RESULT_OK waits for the token tracker, a
        // RESULT_CANCELED finishes at once, and with no pending request any result finishes.
        if (!awaitingPublishPermission || resultCode == Activity.RESULT_CANCELED) {
            finishShare();
        }
    }

    public void doShare() {
        Logger.info(TAG, "shareIt " + shareStarted);
        if (shareStarted) {
            return;
        }

        // Unlike share(), this prefers the activity field over the fragment when activating app
        // events.
        if (getActivity() != null) {
            AppEventsLogger.activateApp(getActivity());
        } else if (getFragment() != null) {
            AppEventsLogger.activateApp(getFragment().getActivity());
        } else {
            if (context != null) {
                AppEventsLogger.activateApp(context);
            }
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a logged-in token, it returns without finishShare, so the host activity is not
        // finished here.
        if (accessToken == null) {
            Logger.warn(TAG, "accessToken is null");
            tokenTracker.stopTracking();
            return;
        }
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();

        Logger.debug(TAG, "permissions=" + Arrays.toString(permissions.toArray()));
        // Without publish_actions, the share is put off: the flag is set and the tracker is
        // started before the request, so the token change that follows calls doShare again.
        if (!permissions.contains("publish_actions")) {
            awaitingPublishPermission = true;
            if (!tokenTracker.isTracking()) {
                tokenTracker.startTracking();
            }
            requestPublishPermissions();
        } else {
            awaitingPublishPermission = false;
            // Posts without any UI; the result reaches shareCallback directly, not through
            // onActivityResult.
            ShareApi.share(buildContent(), shareCallback);
            shareStarted = true;
        }
    }

    private void onTokenChanged(AccessToken currentAccessToken) {
        // A null token, such as after a logout, is ignored.
        if (currentAccessToken != null) {
            checkPermissionsAfterChange(currentAccessToken);
        }
    }

    private void checkPermissionsAfterChange(AccessToken currentAccessToken) {
        if (awaitingPublishPermission) {
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            // A changed token that still lacks publish_actions counts as a rejection and ends the
            // share; one that has it calls doShare again, which now takes the direct-post branch
            // and clears the flag.
            if (currentAccessToken == null ||
                    !currentAccessToken.getPermissions().contains("publish_actions")) {
                awaitingPublishPermission = false;
                Logger.warn(TAG, "RejectedPermissionError");
                finishShare();
            } else {
                doShare();
            }
        }
    }

    private void requestPublishPermissions() {
        boolean hasProductFBInstalled = isAppInstalled(context,"com.facebook.katana");
        // Because of the &&, the network is only checked when the Facebook app package is
        // installed.
        boolean hasNetwork = hasProductFBInstalled && NetworkUtil.isNetworkAvailable(context);
        // Bails out when either check fails, stopping the tracker but leaving
        // awaitingPublishPermission set.
        if(!hasProductFBInstalled || !hasNetwork){
            Logger.warn(TAG,"requestPublishPermissions checked false because Facebook is not installed or  Network is not connected");
            tokenTracker.stopTracking();
            return;
        }

        Logger.info(TAG, "requestPublishPermissions ...");
        if (fragment != null) {
            LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS).logInWithPublishPermissions(fragment,
                    Arrays.asList("publish_actions"));
        } else if (activity != null) {
            LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS).logInWithPublishPermissions(activity,
                    Arrays.asList("publish_actions"));
        } else {
            Logger.info(TAG, "requestPublishPermissions return ,no mFragment or mActivity");
        }

    }

    /**
     * A Uri takes precedence over a bitmap; with neither, this returns null content.
     */
    private ShareContent buildContent() {
        if (shareEnabled) {

            if (photoUri != null) {
                return buildPhotoContent(photoUri);
            }

            if (photoBitmap != null) {
                return buildPhotoContent(photoBitmap);
            }
        }
        return null;
    }

    private SharePhotoContent buildPhotoContent(Uri imageUri) {
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setImageUrl(imageUri)
                .build();
        return new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
    }

    private SharePhotoContent buildPhotoContent(Bitmap photoBitmap) {
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(photoBitmap)
                .build();
        return new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
    }



    /**
     * Returns false for a null or empty name, and otherwise true only if the package manager finds
     * the package; GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their
     * data.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        if (packagename != null && !packagename.equals("")) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
