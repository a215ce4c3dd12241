/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginResult (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "{LoginResult token:" + accessToken + "}";
    }
}
