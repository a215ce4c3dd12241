/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls. A log-in answers the registered callback at once:
 * cancelled, unless signInAs has named the account that signs in, which then becomes the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private static AccessToken signInAccount;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The account the sign-in answers with; null (the default) makes each log-in cancelled. */
    public static void signInAs(AccessToken account) {
        signInAccount = account;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The audience of posts; the stand-in's log-in doesn't depend on it. */
    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        return this;
    }

    /** How the log-in is shown; the stand-in's log-in doesn't depend on it. */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    /** Recovering a log-in after a Graph error is a log-in like the others. */
    public void resolveError(Fragment fragment, GraphResponse response) {
        logIn();
    }

    public void resolveError(Activity activity, GraphResponse response) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        AccessToken account = signInAccount;
        if (account != null) {
            AccessToken.setCurrentAccessToken(account);
        }
        if (callback == null) {
            return;
        }
        if (account != null) {
            callback.onSuccess(new LoginResult(account));
        } else {
            callback.onCancel();
        }
    }
}
