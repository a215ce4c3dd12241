/*
 * Stands in for ResponseCallback of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the answer of a DeleteAccountApi call on the main
 * thread, either the cloud's Retrofit response (a refusal is one without a body) or the failure
 * that kept it from arriving.
 */
package com.example.commondataprivacy.network;

import retrofit2.Response;

public interface ResponseCallback<T> {
    void onSuccess(Response<T> response);

    void onFailure(Throwable t);
}
