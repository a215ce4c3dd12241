/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.Twitter (the kit talks to a sign-in service that
 * can't be had here): only the members the app calls. It holds the session manager of the signed-in
 * user, which stays empty unless a caller sets a session.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {
    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private Twitter() {
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
