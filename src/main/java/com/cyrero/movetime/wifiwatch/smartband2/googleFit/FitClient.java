package com.cyrero.movetime.wifiwatch.smartband2.googleFit;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * The app's link to the user's Google Fit account: the account name, the OAuth tokens the cloud
 * keeps for it, whether sync is on, and when its status was last fetched. The state is kept in
 * the preference file "google_fit".
 * Google sign-in (the Play services sign-in client) is not part of this build: login only logs
 * that no sign-in service is present and leaves the client disconnected.
 */
public class FitClient {
    private static final String TAG = "FitClient";

    private static FitClient instance;

    private final SharedPreferences prefs;

    private FitClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("google_fit", Context.MODE_PRIVATE);
    }

    public static synchronized FitClient getInstance(Context context) {
        if (instance == null) {
            instance = new FitClient(context);
        }
        return instance;
    }

    /**
     * Starts the Google sign-in for the Fit scopes. No sign-in service is present in this build.
     */
    public void login(Context context) {
        Logger.warn(TAG, "Google sign-in is not available; Google Fit stays disconnected");
        setConnected(false);
    }

    public String getRefreshToken() {
        return prefs.getString("refresh_token", null);
    }

    public void setRefreshToken(String token) {
        prefs.edit().putString("refresh_token", token).apply();
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public void setAccessToken(String token) {
        prefs.edit().putString("access_token", token).apply();
    }

    public String getAccountName() {
        return prefs.getString("account_name", null);
    }

    public void setAccountName(String name) {
        prefs.edit().putString("account_name", name).apply();
    }

    public void setAccountEmail(String email) {
        prefs.edit().putString("account_email", email).apply();
    }

    /**
     * The signed-in Google account; null when signed out. Google sign-in is not part of this
     * build, so no account is kept.
     */
    public void setAccount(Account account) {
    }

    public void setConnected(boolean connected) {
        prefs.edit().putBoolean("connected", connected).apply();
    }

    public void setSyncEnabled(boolean enabled) {
        prefs.edit().putBoolean("sync_enabled", enabled).apply();
    }

    /**
     * When the account status was last fetched from the cloud (ms); 0 before the first time.
     */
    public long getLastSyncTime() {
        return prefs.getLong("last_sync_time", 0L);
    }

    public void setLastSyncTime(long time) {
        prefs.edit().putLong("last_sync_time", time).apply();
    }
}
