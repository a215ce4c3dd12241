/*
 * Stand-in for the Facebook SDK's com.facebook.login.DefaultAudience (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.login;

public enum DefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
