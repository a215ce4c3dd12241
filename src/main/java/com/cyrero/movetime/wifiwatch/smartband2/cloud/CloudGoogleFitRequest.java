/*
 * Links, unlinks and checks a Google Fit account through the cloud server, and mirrors the result
 * into a FitClient. Each method returns without doing anything if fitClient or context is null.
 * Otherwise it builds a CloudRequest with default headers and runs it on an asynchronous task.
 * deliverResult then reads the server's "code" from the request and reports the outcome to the
 * optional handler as a small integer message. Bind and disconnect POST a JSON body. The status
 * check uses GET with the user id in the query string and runs on the pool task's executor.
 * clearGoogleAccount is the shared reset that all three methods use when the server says the link
 * is gone or was removed.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.googleFit.FitClient;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudGoogleFitRequest {

    /**
     * send user google fit account tokens to cloud server
     */
    public static void bindGoogleAccount(final FitClient fitClient, final Context context, final Handler handler) {
        if (fitClient != null && context != null) {
            // The body carries the user id and all three credentials that the FitClient currently
            // holds.
            CloudRequest request = new CloudRequest(CloudRequest.RequestMethod.POST, "/api/v1/googlefit/bind/user");
            JsonBuilder json = new JsonBuilder();
            json.put("userId", SyncPreferences.getInstance(context).getUserId());
            json.put("refreshToken", fitClient.getRefreshToken());
            json.put("accessToken", fitClient.getAccessToken());
            json.put("accountName", fitClient.getAccountName());
            request.setJsonBody(json.toString());
            request.addDefaultHeaders();
            // The outcome is read from request.getJsonString, not from result. A missing code
            // throws NullPointerException, which is printed and sent to the handler as 7.
            new CloudHttpRequestTask(null) {

                @Override
                protected void onPostExecute(String result) {
                    // Forwards the result to deliverResult, which does all the handling.
                    deliverResult(result);
                }

                @Override
                protected void deliverResult(String result) {
                    try {
                        // Code 200 enables sync and sends 6. Code 1801 sends 9, and any other code
                        // sends 7.
                        if (request.getJsonString("code").equals("200")) {
                            Logger.info("CloudGoogleFitRequest", "send User google account info success");
                            fitClient.setSyncEnabled(true);
                            if (handler != null) {
                                handler.sendEmptyMessage(6);
                            }
                        } else {
                            Logger.info("CloudGoogleFitRequest", "send User google account info return error , error code = " + request.getJsonString("code"));
                            if (request.getJsonString("code").equals("1801")) {
                                Logger.debug("CloudGoogleFitRequest", "the google account has been used");
                                if (handler != null) {
                                    handler.sendEmptyMessage(9);
                                }
                            } else {
                                if (handler != null) {
                                    handler.sendEmptyMessage(7);
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.sendEmptyMessage(7);
                        }
                    }
                }
            }.execute(request);
        }
    }


    /**
     * stop google fit sync data, clear user google account and fit client
     */
    public static void disconnectGoogleFitSync(final FitClient fitClient, final Context context, final Handler handler) {
        if (fitClient != null && context != null) {
            // Only the user id is sent in the body.
            CloudRequest request = new CloudRequest(CloudRequest.RequestMethod.POST, "/api/v1/googlefit/shutdown/sync");
            JsonBuilder json = new JsonBuilder();
            json.put("userId", SyncPreferences.getInstance(context).getUserId());
            Logger.info("CloudGoogleFitRequest", "json.toString()" + json.toString());
            request.setJsonBody(json.toString());
            request.addDefaultHeaders();

            new CloudHttpRequestTask(null) {
                @Override
                protected void onPostExecute(String result) {
                    deliverResult(result);
                }

                @Override
                protected void deliverResult(String result) {
                    try {
                        Logger.debug("CloudGoogleFitRequest", "postDisconnectData result = " + result);
                        // Code 200 clears the local account and sends 1. Any other code, or a
                        // missing code, sends 2.
                        if (request.getJsonString("code").equals("200")) {
                            Logger.info("CloudGoogleFitRequest", "disconnect google fit sync data success");
                            //clear data
                            clearGoogleAccount(fitClient);
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            }
                        } else {
                            Logger.info("CloudGoogleFitRequest", "disconnect google fit sync data return error , error code = " + request.getJsonString("code"));
                            if (handler != null) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }.execute(request);
        }
    }


    /**
     * get User google account status
     */
    public static void fetchGoogleAccountStatus(final FitClient fitClient, final Context context, final Handler handler) {
        if (fitClient != null && context != null) {
            StringBuffer buffer = new StringBuffer();
            // The user id is appended unencoded to the query string.
            buffer.append("https://api.example");
            buffer.append("/api/v1/googlefit/token/detail");
            buffer.append("?userId=" + SyncPreferences.getInstance(context).getUserId());
            String url = buffer.toString();
            buffer.setLength(0);
            CloudRequest request = new CloudRequest(CloudRequest.RequestMethod.GET, url);
            request.addDefaultHeaders();

            // Runs on the executor returned by CloudHttpRequestPoolTask.getExecutor instead of
            // through a plain execute call.
            new CloudHttpRequestPoolTask(null) {
                @Override
                protected void onPostExecute(String result) {
                    deliverResult(result);
                }

                @Override
                protected void deliverResult(String result) {
                    Logger.info("CloudGoogleFitRequest", "get Account States result received");
                    try {
                        if (request.getJsonString("code").equals("200")) {

                            //get data
                            JSONObject rootJson = new JSONObject(result);
                            Log.d("CloudGoogleFitRequest", "isNull(data) = " + rootJson.isNull("data"));
                            if (!rootJson.isNull("data")) {
                                JSONObject data = rootJson.getJSONObject("data");
                                String authStatus = data.getString("authStatus");
                                String syncStatus = data.getString("syncStatus");

                                // Sync status N always clears the account, and processing then
                                // continues, so the handler still gets 1 unless the next check
                                // returns early.
                                if (syncStatus.equals("N")) {//not available
                                    Log.d("CloudGoogleFitRequest", "syncStatus = N");
                                    //clear data
                                    clearGoogleAccount(fitClient);
                                }

                                // Auth N with sync Y clears the account and starts a new login,
                                // then returns without notifying the handler.
                                if (authStatus.equals("N") && syncStatus.equals("Y")) {//token error
                                    Log.d("CloudGoogleFitRequest", "token error");
                                    clearGoogleAccount(fitClient);
                                    fitClient.login(context);//login FIT client
                                    return;
                                }
                                // Only when both statuses are Y are the server's account name and
                                // tokens copied into the client and sync enabled. Any other pair
                                // leaves the client unchanged or cleared, and the handler still
                                // gets 1.
                                if (syncStatus.equals("Y") && authStatus.equals("Y")) {//all available
                                    String accountName = data.getString("accountName");
                                    String refreshToken = data.getString("refreshToken");
                                    String accessToken = data.getString("accessToken");
                                    Log.d("CloudGoogleFitRequest", "accountName = " + accountName);
                                    fitClient.setSyncEnabled(true);
                                    fitClient.setAccountName(accountName);
                                    fitClient.setRefreshToken(refreshToken);
                                    fitClient.setAccessToken(accessToken);
                                }

                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                                Log.d("CloudGoogleFitRequest", "getUserGoogleAccountStatus return success");
                            }
                        } else {
                            Logger.debug("CloudGoogleFitRequest", "getUserGoogleAccountStatus return error , error code = " + request.getJsonString("code"));
                            // Code 1802 means no record exists, so the account is cleared and 1 is
                            // sent. Any other error code sends no message.
                            if (request.getJsonString("code").equals("1802")) {
                                Logger.debug("CloudGoogleFitRequest", "getUserGoogleAccountStatus no record");
                                //clear data
                                clearGoogleAccount(fitClient);
                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(CloudHttpRequestPoolTask.getExecutor(), request);
        }
    }

    /**
     * Disables sync and nulls the account name and both tokens. fitClient must be non-null, as the
     * callers above have already checked.
     */
    public static void clearGoogleAccount(FitClient fitClient) {
        fitClient.setSyncEnabled(false);
        fitClient.setRefreshToken(null);
        fitClient.setAccessToken(null);
        fitClient.setAccountName(null);
    }


}
