package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One JSON request to the cloud service, run synchronously by execute() (CloudHttpRequestTask runs
 * it off the UI thread), and the state of the signed-in session that the cloud classes share: the
 * user id, name and access token, the last-upload timestamps of the five data kinds and the
 * request id stamped on rows being uploaded.
 */
public class CloudRequest {
    private static final String TAG = "CloudRequest";

    /**
     * The service host as the code writes it. The setting PREFERENCE_CLOUD_HOST (host, or host:port,
     * like the app's current-domain setting) replaces it once init has given a context.
     */
    public static final String DEFAULT_HOST = "api.example";
    public static final String PREFERENCE_CLOUD_HOST = ConstantsCommon.PRE_PREFERENCE + "cloud.host";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // 60 s to connect and 60 s of silence while reading, as the cloud clients have always used.
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private static Context appContext;

    private static volatile String userId = "";
    private static volatile String userName = "";
    private static volatile String accessToken = "";

    /** Last upload time of the activity (dashboard) data. */
    public static long activityTimestamp;
    /** Last upload time of the heart-rate data. */
    public static long healthTimestamp;
    /** Last upload time of the timeline data. */
    public static long timelineTimestamp;
    private static long workoutTimestamp;
    private static long healthSummaryTimestamp;

    /** Put into the request_id column of the rows bound to the upload in progress. */
    public static String requestId;

    public enum RequestMethod {
        GET, POST
    }

    private final RequestMethod method;
    private final String url;
    private final Request.Builder builder = new Request.Builder();
    private String jsonBody;
    private JSONObject lastJson;

    /**
     * A path ("/api/v1/...") is put after the service host; a full URL on the written host
     * ("https://api.example/...") is moved to the configured host too.
     */
    public CloudRequest(RequestMethod method, String pathOrFullUrl) {
        this.method = method;
        String base = "https://" + getHost();
        String written = "https://" + DEFAULT_HOST;
        if (pathOrFullUrl.startsWith(written)) {
            this.url = base + pathOrFullUrl.substring(written.length());
        } else if (pathOrFullUrl.startsWith("http")) {
            this.url = pathOrFullUrl;
        } else {
            this.url = base + pathOrFullUrl;
        }
    }

    public void setJsonBody(String json) {
        this.jsonBody = json;
    }

    public void addDefaultHeaders() {
        builder.header("Content-Type", "application/json; charset=utf-8");
        builder.header("Accept", "application/json");
    }

    /**
     * Sends the request and waits for the reply. Returns the reply body, or null when the service
     * could not be reached.
     */
    public String execute() {
        lastJson = null;
        builder.url(url);
        if (method == RequestMethod.POST) {
            builder.post(RequestBody.create(JSON, jsonBody == null ? "" : jsonBody));
        } else {
            builder.get();
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            Logger.info(TAG, method + " " + url + " -> " + response.code());
            try {
                lastJson = new JSONObject(body);
            } catch (JSONException e) {
                Logger.warn(TAG, "reply is not a JSON object: " + body);
            }
            return body;
        } catch (IOException e) {
            Logger.warn(TAG, method + " " + url + " failed", e);
            return null;
        }
    }

    /**
     * A top-level field of the last reply as text, or null when the reply lacks it.
     */
    public String getJsonString(String key) {
        if (lastJson == null || lastJson.isNull(key)) {
            return null;
        }
        return lastJson.opt(key).toString();
    }

    /**
     * Keeps the application context, through which the service host setting is read.
     */
    public static void init(Context context, boolean reload) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Reads the signed-in session into this process: the user id (stored by AccountSyncTask in
     * SyncPreferences, else the loaded account's uid), or "" with nobody signed in. With reload
     * (after a login) the user name and access token are read again too. A null context falls
     * back to the one init kept, or the application.
     */
    public static void loadUserId(Context context, boolean reload) {
        if (context != null) {
            init(context, false);
        }
        Context c = appContext != null ? appContext : WifiWatchApp.getApplication();
        if (!AccountModel.getInstance().isLoggedIn()) {
            setUserId("");
            setUserName("");
            setAccessToken("");
            return;
        }
        SyncPreferences syncPreferences = SyncPreferences.getInstance(c);
        String storedId = syncPreferences.getUserId();
        setUserId(storedId == null || storedId.isEmpty() ? AccountModel.getInstance().getUid() : storedId);
        if (reload || userName.isEmpty() || accessToken.isEmpty()) {
            setUserName(syncPreferences.getUserName());
            setAccessToken(syncPreferences.getAccessToken());
        }
    }

    /**
     * Whether a user is signed in (has a user id) in this process.
     */
    public static boolean isLoggedIn() {
        return !userId.isEmpty();
    }

    /**
     * The name the user's nickname falls back to: the sign-in name, else the user id.
     */
    public static String getUserKey() {
        return userName.isEmpty() ? userId : userName;
    }

    static String getHost() {
        Context context = appContext;
        if (context == null) {
            return DEFAULT_HOST;
        }
        return MultProcessPrefrecenSharedUtil.read(context, PREFERENCE_CLOUD_HOST, DEFAULT_HOST);
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Also makes the user's own profile store (UserPreferences) the current one.
     */
    public static void setUserId(String id) {
        userId = id == null ? "" : id;
        UserPreferences.setUserId(userId);
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name == null ? "" : name;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token == null ? "" : token;
    }

    public static long getActivityUploadTimestamp() {
        return activityTimestamp;
    }

    public static void setActivityTimestamp(long time) {
        activityTimestamp = time;
    }

    public static long getHealthUploadTimestamp() {
        return healthTimestamp;
    }

    public static void setHealthTimestamp(long time) {
        healthTimestamp = time;
    }

    public static long getTimelineUploadTimestamp() {
        return timelineTimestamp;
    }

    public static void setTimelineTimestamp(long time) {
        timelineTimestamp = time;
    }

    public static long getWorkoutUploadTimestamp() {
        return workoutTimestamp;
    }

    public static void setWorkoutTimestamp(long time) {
        workoutTimestamp = time;
    }

    public static long getHealthSummaryUploadTimestamp() {
        return healthSummaryTimestamp;
    }

    public static void setHealthSummaryTimestamp(long time) {
        healthSummaryTimestamp = time;
    }
}
