/*
 * Stands in for VerifyUserResponse of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the cloud's answer to a VerifyRequest, status 0 with
 * the session that the deletion request names.
 */
package com.example.commondataprivacy.network;

import com.google.gson.annotations.SerializedName;

public class VerifyUserResponse {
    private int status;
    @SerializedName("session_id")
    private String sessionId;

    public int getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "VerifyUserResponse{status=" + status + "}";
    }
}
