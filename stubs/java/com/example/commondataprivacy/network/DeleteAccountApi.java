/*
 * Stands in for DeleteAccountApi of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the two cloud calls of the account-deletion steps,
 * made with Retrofit against the cloud root it is given (the app's own cloud setting, as for
 * ReactivateAccountDialog). verify: POST <root>/v1.0/account/<uid>/verify checks the user's e-mail
 * and password and has the cloud mail a code; unregister: POST <root>/v1.0/account/<uid>/unregister
 * with that code deletes the account. Answers reach the callback on the main thread; the cloud
 * refuses with HTTP 500, a response without a body.
 */
package com.example.commondataprivacy.network;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class DeleteAccountApi {

    interface Service {
        @POST("v1.0/account/{uid}/verify")
        Call<VerifyUserResponse> verify(@Header("Authorization") String authorization, @Path("uid") String uid,
                @Query("language") String language, @Body VerifyRequest request);

        @POST("v1.0/account/{uid}/unregister")
        Call<UnregisterResponse> unregister(@Header("Authorization") String authorization, @Path("uid") String uid,
                @Body UnregisterRequest request);
    }

    public static void verify(String url, int clientId, String token, String userId, String language,
            VerifyRequest request, ResponseCallback<VerifyUserResponse> callback) {
        service(url).verify(authorization(clientId, token), userId, language, request).enqueue(deliver(callback));
    }

    public static void unregister(String url, int clientId, String token, String userId, UnregisterRequest request,
            ResponseCallback<UnregisterResponse> callback) {
        service(url).unregister(authorization(clientId, token), userId, request).enqueue(deliver(callback));
    }

    private static String authorization(int clientId, String token) {
        return "client=" + clientId + ";token=" + token;
    }

    private static Service service(String url) {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        if (client == null) {
            client = new OkHttpClient();
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    private static <T> Callback<T> deliver(final ResponseCallback<T> callback) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(t);
            }
        };
    }
}
