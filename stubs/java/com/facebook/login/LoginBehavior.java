/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginBehavior (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    NATIVE_ONLY,
    WEB_ONLY
}
