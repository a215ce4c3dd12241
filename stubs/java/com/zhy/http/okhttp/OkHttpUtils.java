package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

/**
 * Stands in for the okhttputils library's OkHttpUtils (not served on Maven Central): it only keeps
 * the one shared OkHttpClient that ApiClient builds (initClient) and hands it out again
 * (getInstance().getOkHttpClient()). Until initClient has run, the client is null.
 */
public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private final OkHttpClient okHttpClient;

    private OkHttpUtils(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public static synchronized OkHttpUtils initClient(OkHttpClient okHttpClient) {
        instance = new OkHttpUtils(okHttpClient);
        return instance;
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils(null);
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
