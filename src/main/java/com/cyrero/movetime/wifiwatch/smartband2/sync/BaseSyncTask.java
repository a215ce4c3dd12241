/*
 * Base for the sync AsyncTasks: keeps the context for subclasses and, after doInBackground, routes
 * the result through dispatchResult to the subclass's onSyncResult. The result is cast to String,
 * so doInBackground must return a String or null.
 */
package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public abstract class BaseSyncTask extends AsyncTask {

    protected Context context;

    protected BaseSyncTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        Log.v("BaseSyncTask", "onPreExecute()");
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((String)result);
    }

    protected void dispatchResult(String result) {
        Log.v("BaseSyncTask", "onPostExecute()");
        onSyncResult(result);
    }

    protected abstract void onSyncResult(String result);
}
