/*
 * Starts a Facebook login as soon as its view exists, asking for the publish_actions permission,
 * and finishes the host activity when the login succeeds, is cancelled or fails. LoginClickHandler
 * reads the current access token. If one exists, it shows a logout dialog with the profile name,
 * and every choice in that dialog also finishes the activity. Otherwise it configures LoginManager
 * from a LoginConfig and starts the login, tied to the fragment. The result comes back through
 * onActivityResult into the CallbackManager, which calls the registered callback. Each click also
 * logs an SDK usage event.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.emotion.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.LoginAuthorizationType;
import com.facebook.internal.Utility;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookLoginFragment extends Fragment {

    private static final String TAG = "b";

    private CallbackManager callbackManager;

    private LoginClickHandler clickHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View courseView = inflater.inflate(R.layout.facebook_fragment, container, false);

            clickHandler = new LoginClickHandler(this);
            // Sets the config's auth type to PUBLISH, so onClick below takes the
            // logInWithPublishPermissions branch.
            clickHandler.setPublishPermissions("publish_actions");

            // The manager is created before registerCallback and must exist before
            // onActivityResult forwards to it.
            callbackManager = CallbackManager.Factory.create();
            clickHandler.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleResult(loginResult);
                }

                // Any outcome, including an error after the toast, ends the host activity.
                public void handleResult(LoginResult loginResult) {
                    Logger.info(TAG, "Login successful " + loginResult);
                    getActivity().finish();

                }

                @Override
                public void onCancel() {
                    Logger.info(TAG, "Login canceled");
                    getActivity().finish();
                }

                @Override
                public void onError(FacebookException exception) {
                    Toast toast = Toast.makeText(getActivity(), R.string.facebook_login_error, Toast.LENGTH_SHORT);
                    toast.show();
                    Logger.info(TAG, "Login error "+exception.getLocalizedMessage());
                    getActivity().finish();
                }
            });

            return courseView;
    }

    @Override
    public void onActivityResult(
            int reqCode,
            int resultCode,
            Intent data
    ){
        super.onActivityResult(reqCode, resultCode, data);
        Logger.info(TAG, "onActivityResult" + reqCode +" " + resultCode + " " + data);
        // Passing the result to callbackManager is what calls the FacebookCallback registered in
        // onCreateView.
        callbackManager.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Running the handler here instead of on a tap starts login (or the logout dialog) right
        // away; the null view argument is not read by onClick.
        startLogin();
    }

    public void startLogin() {
        clickHandler.onClick(null);
    }

    /**
     * Decides between logging out and logging in from the current token, and reports which one
     * happened with an app event.
     */
    public static class LoginClickHandler implements View.OnClickListener {

        private LoginConfig config;
        private String loginEventName;
        private Fragment fragment;
        private Activity activity;
        private LoginManager loginManager;
        private boolean showLogoutDialog;

        public LoginClickHandler(Fragment fragment) {
            config = new LoginConfig();
            loginEventName = "fb_login_view_usage";
            // Set to true in the constructor, so an existing token leads to the confirmation
            // dialog and not to a silent logout.
            showLogoutDialog = true;
            this.fragment = fragment;
        }

        private Fragment getFragment() {
            return fragment;
        }

        private Activity getActivity() {
            return activity;
        }

        /**
         * Takes the base context from the fragment's activity first and from the held activity
         * second; it returns null when neither is set.
         */
        private Context getContext() {
            if (fragment != null) {
                return fragment.getActivity().getBaseContext();
            }
            if (activity != null) {
                return activity.getBaseContext();
            }
            return null;
        }

        private Resources getResources() {
            return getContext().getResources();
        }

        public
        void setPublishPermissions(String... permissions) {
            // Arrays.asList turns the varargs into a list, so calling it with no arguments passes
            // an empty list and LoginConfig rejects it.
            this.config.setPublishPermissions(Arrays.asList(permissions));
        }

        public
        void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
            // Registers with the shared LoginManager instance, so the callback is tied to that
            // global manager through the given CallbackManager.
            this.getLoginManager().registerCallback(callbackManager, callback);
        }

        private LoginManager getLoginManager() {
            if (loginManager == null) {
                loginManager = LoginManager.getInstance();
            }
            return loginManager;
        }

        @Override
        public
        void onClick(View v) {
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Logger.info(TAG,"facebook login onClick "+showLogoutDialog +" "+accessToken);
            // With a token present, the user is offered a logout; without one, a login is started.
            if (accessToken != null) {
                if (showLogoutDialog) {
                    final Activity parentActivity;
                    if (getFragment() != null) {
                        parentActivity = getFragment().getActivity();
                    } else {
                        parentActivity = getActivity();
                    }
                    // With no host activity, the dialog cannot be shown, so the code logs out
                    // directly and returns before the usage event below is logged.
                    if (parentActivity == null) {
                        getLoginManager().logOut();
                        return;
                    }
                    String logout = getResources().getString(R.string.menu_list_login_out);
                    String cancel = getResources().getString(R.string.menu_list_login_out_cancel);
                    Profile profile = Profile.getCurrentProfile();
                    // Falls back to an empty message when there is no profile or it has no name.
                    String message = "";
                    if(profile!=null&&profile.getName()!=null){
                        message = profile.getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    // Logout, Cancel and dismissing the dialog all finish the parent activity;
                    // only Logout clears the session first.
                    builder.setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getLoginManager().logOut();
                                    parentActivity.finish();
                                }
                            })
                            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    parentActivity.finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    parentActivity.finish();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    getLoginManager().logOut();
                }

            } else {
                LoginManager loginManager = getLoginManager();
                loginManager.setDefaultAudience(getDefaultAudience());
                loginManager.setLoginBehavior(getLoginBehavior());

                // authType is null unless setPublishPermissions ran, and then the read branch is
                // used with the empty default permission list.
                if (LoginAuthorizationType.PUBLISH.equals(config.authType)) {
                    if (getFragment() != null) {
                        // Passing the fragment sends the login result to this fragment's
                        // onActivityResult rather than only to the activity's.
                        loginManager.logInWithPublishPermissions(getFragment(), config.permissions);
                    } else {
                        loginManager.logInWithPublishPermissions(getActivity(), config.permissions);
                    }
                } else {
                    if (getFragment() != null) {
                        loginManager.logInWithReadPermissions(getFragment(), config.permissions);
                    } else {
                        loginManager.logInWithReadPermissions(getActivity(), config.permissions);
                    }
                }
            }

            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle parameters = new Bundle();
            // Value 0 marks the logout path and 1 the login path, decided from the token read at
            // the start of the click.
            parameters.putInt("logging_in", (accessToken != null) ? 0 : 1);
            logger.logSdkEvent(loginEventName, null, parameters);
        }

        private LoginBehavior getLoginBehavior() {
            return config.getBehavior();
        }

        private DefaultAudience getDefaultAudience() {
            return config.getAudience();
        }

    }

    /**
     * Holds the login settings: audience FRIENDS, native-with-fallback behavior, no permissions
     * and no auth type until one is set.
     */
    static class LoginConfig {

        private LoginBehavior behavior;
        private LoginAuthorizationType authType;
        private DefaultAudience audience;
        private List<String> permissions;

        public LoginConfig() {
            audience = DefaultAudience.FRIENDS;
            permissions = Collections.<String>emptyList();
            authType = null;
            behavior = LoginBehavior.NATIVE_WITH_FALLBACK;
        }

        public DefaultAudience getAudience() {
            return audience;
        }

        /**
         * Publish and read permissions exclude each other: a config already marked READ throws
         * here. A null or empty list throws IllegalArgumentException. On success, the list is
         * stored and the type becomes PUBLISH.
         */
        public void setPublishPermissions(List<String> permissions) {
            if (LoginAuthorizationType.READ.equals(authType)) {
                throw new UnsupportedOperationException(
                        "Cannot call setPublishPermissions after setReadPermissions has been called.");
            } else {
                if (Utility.isNullOrEmpty(permissions)) {
                    throw new IllegalArgumentException(
                            "Permissions for publish actions cannot be null or empty.");
                }
                this.permissions = permissions;
                authType = LoginAuthorizationType.PUBLISH;
            }
        }

        public LoginBehavior getBehavior() {
            return behavior;
        }

    }
}
