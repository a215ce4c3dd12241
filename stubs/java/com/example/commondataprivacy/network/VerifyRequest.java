/*
 * Stands in for VerifyRequest of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the body of the request that checks who asks for an
 * account's deletion, sent as JSON.
 */
package com.example.commondataprivacy.network;

import com.google.gson.annotations.SerializedName;

public class VerifyRequest {
    @SerializedName("access_token")
    private String accessToken;
    private String email;
    private String password;
    private String username;
    private String platform;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
