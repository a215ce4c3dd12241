/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (the kit talks to a sign-in
 * service that can't be had here): only the members the app calls, plus the setter through which a
 * caller names the signed-in user.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
