/*
 * Stands in for UnregisterRequest of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the body of an account-deletion request, sent as JSON.
 */
package com.example.commondataprivacy.network;

import com.google.gson.annotations.SerializedName;

public class UnregisterRequest {
    @SerializedName("access_token")
    private String accessToken;
    private String code;
    private String confirm;
    private String email;
    @SerializedName("session_id")
    private String sessionId;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
