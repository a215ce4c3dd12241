package com.cyrero.smartings.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp interceptor that logs each request (method and URL) and, when showResponse is set, the
 * response code and the start of its body. The body is peeked, so the caller still reads all of it.
 */
public class LoggerInterceptor implements Interceptor {
    private static final long MAX_LOGGED_BODY = 4096L;
    private final String tag;
    private final boolean showResponse;

    public LoggerInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(tag, request.method() + " " + request.url());
        Response response = chain.proceed(request);
        if (showResponse) {
            ResponseBody body = response.peekBody(MAX_LOGGED_BODY);
            Log.d(tag, response.code() + " " + request.url() + " " + body.string());
        }
        return response;
    }
}
