/*
 * Same request-and-deliver flow as the pool variant, but with no executor of its own:
 * doInBackground executes only the first CloudRequest, and onPostExecute hands a non-empty result
 * to the Handler as message 0.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class CloudHttpRequestTask extends AsyncTask<CloudRequest, String, String> {

    private String result;
    private Handler handler = null;

    public CloudHttpRequestTask(Handler handler) {
        this.handler = handler;
    }

    protected String runRequest(CloudRequest... params) {
        result = "";
        if (params[0] != null) {
            // The returned text is concatenated onto ""; a null return becomes "null" and is still
            // delivered.
            String msg = params[0].execute();
            result += msg;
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
        if (handler != null && result != null && !result.equals("")) {
            Log.i("CloudHttpRequestTask", "onPostExecute send result");
            // obtainMessage sets what to 0 and obj to the result string for the receiving Handler.
            handler.sendMessage(handler.obtainMessage(0, result));
        }
        Log.i("CloudHttpRequestTask", "onPostExecute");
        super.onPostExecute(result);
    }

    protected void updateProgress(String... progress) {

    }

    @Override
    protected String doInBackground(CloudRequest... params) {
        return runRequest(params);
    }
}
