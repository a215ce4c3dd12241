/*
 * Stands in for UnregisterResponse of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the cloud's answer to an UnregisterRequest, status 0
 * once the account's deletion is under way.
 */
package com.example.commondataprivacy.network;

public class UnregisterResponse {
    private int status;

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UnregisterResponse{status=" + status + "}";
    }
}
