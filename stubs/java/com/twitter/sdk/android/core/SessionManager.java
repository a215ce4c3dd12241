/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (the kit talks to a sign-in
 * service that can't be had here): only the members the app calls. No session is ever active.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    public T getActiveSession() {
        return null;
    }
}
