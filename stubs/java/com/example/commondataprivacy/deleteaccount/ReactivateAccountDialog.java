/*
 * Stands in for ReactivateAccountDialog of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served). Shown at login for an account whose deletion is under
 * way: "Reactivate" sends the given deletion request with confirm "cancel" to the cloud root it is
 * given (the app's own cloud setting), POST <root>/v1.0/account/<uid>/unregister, and reports
 * onReactivated when the cloud answers error_id 0; "Cancel" (or a refusal) reports onCancelled.
 */
package com.example.commondataprivacy.deleteaccount;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.commondataprivacy.network.UnregisterRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReactivateAccountDialog {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface ReactivateListener {
        void onReactivated();

        void onCancelled();
    }

    private final String rootUrl;
    private final int clientId;
    private final String token;
    private final String uid;
    private final UnregisterRequest request;
    private final ReactivateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    public ReactivateAccountDialog(Context context, String rootUrl, int clientId, String token, String uid,
            UnregisterRequest request, ReactivateListener listener) {
        this.rootUrl = rootUrl;
        this.clientId = clientId;
        this.token = token;
        this.uid = uid;
        this.request = request;
        this.listener = listener;
        dialog = new AlertDialog.Builder(context)
                .setMessage("This account is being deleted. Reactivate it?")
                .setCancelable(false)
                .setPositiveButton("Reactivate", (d, which) -> reactivate())
                .setNegativeButton("Cancel", (d, which) -> listener.onCancelled())
                .create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void reactivate() {
        request.setAccessToken(token);
        request.setConfirm("cancel");
        final String body = new Gson().toJson(request);
        new Thread(() -> {
            boolean ok = false;
            try {
                OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
                if (client == null) {
                    client = new OkHttpClient();
                }
                Request call = new Request.Builder()
                        .url(rootUrl + "/v1.0/account/" + uid + "/unregister")
                        .header("Authorization", "client=" + clientId + ";token=" + token)
                        .post(RequestBody.create(JSON, body))
                        .build();
                try (Response response = client.newCall(call).execute()) {
                    JsonObject answer = new Gson().fromJson(response.body().string(), JsonObject.class);
                    ok = answer != null && answer.has("error_id") && answer.get("error_id").getAsInt() == 0;
                }
            } catch (Exception e) {
                ok = false;
            }
            final boolean reactivated = ok;
            mainHandler.post(() -> {
                if (reactivated) {
                    listener.onReactivated();
                } else {
                    listener.onCancelled();
                }
            });
        }, "reactivate-account").start();
    }
}
