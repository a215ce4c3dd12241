/*
 * Runs one CloudRequest off the main thread and posts a non-empty result to a Handler as message
 * 0. A static fixed pool of ten threads is created when the class loads and is exposed by
 * getExecutor, so these tasks can run on it instead of on AsyncTask's default executor.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudHttpRequestPoolTask extends AsyncTask<CloudRequest, String, String> {

    private static ExecutorService executor = null;
    private String result;
    private Handler handler = null;

    static {
        executor = Executors.newFixedThreadPool(10);
    }

    public CloudHttpRequestPoolTask(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only params[0] is executed, as in CloudHttpRequestTask.
     */
    protected String runRequest(CloudRequest... params) {
        // The result restarts as an empty string. params must hold at least one element, and a
        // null first request yields "", which deliverResult does not send.
        result = "";
        if (params[0] != null) {
            // String concatenation turns a null from execute into the text "null", which is then
            // delivered.
            result += params[0].execute();
        }
        Log.i("CloudHttpRequestTask", "doInBackground");
        return result;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void deliverResult(String result) {
        // Runs on the main thread through onPostExecute; a null or empty result, or a missing
        // handler, sends nothing.
        if (handler != null && result != null && !result.equals("")) {
            Log.i("CloudHttpRequestTask", "onPostExecute send result");
            handler.sendMessage(handler.obtainMessage(0, result));
        }
        Log.i("CloudHttpRequestTask", "onPostExecute");
        super.onPostExecute(result);
    }

    protected void updateProgress(String... progress) {

    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    @Override
    protected String doInBackground(CloudRequest... params) {
        return runRequest(params);
    }
}
