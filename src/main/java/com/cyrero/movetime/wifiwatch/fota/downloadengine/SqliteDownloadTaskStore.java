/*
 * Stores download tasks as rows of one SQLite table, one row per task id, and notifies a single
 * listener after each insert, update or delete. The store is a process-wide singleton created on
 * first request, and its table is created on construction if absent. Task fields map one-to-one to
 * columns, and the download info is kept as its JSON text.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class SqliteDownloadTaskStore implements DownloadTaskStore {
    private static final String COLUMN_PAUSED_REASON = "paused_reason";
    private static final String COLUMN_URL_BEST = "url_best";
    private static final String COLUMN_UPDATEINFO = "updateinfo";
    private static final String COLUMN_DOWNLOADINFO = "downloadinfo";
    private static final String COLUMN_SMALLDOWNLOADTASKSINFO = "smalldownloadtasksinfo";
    private static final String TABLE_NAME = "jrdfotadownloadtask";
    /**
     * Holds the single instance, created on the first getInstance call.
     */
    private static SqliteDownloadTaskStore instance = null;
    private SQLiteDatabase database;
    private DownloadTaskListener changeListener;

    private SqliteDownloadTaskStore(DownloadTaskListener changeListener, Context context) {
        this.changeListener = changeListener;
        // Opens or creates a private database file named after the table (mode 0 is
        // Context.MODE_PRIVATE).
        this.database = context.openOrCreateDatabase(TABLE_NAME, 0, null);
        createTable();
    }

    /**
     * The first caller's listener and context are kept. Arguments to later calls are ignored.
     */
    public static synchronized SqliteDownloadTaskStore getInstance(DownloadTaskListener changeListener, Context context) {
        SqliteDownloadTaskStore sqliteDownloadTaskStore;
        synchronized (SqliteDownloadTaskStore.class) {
            if (instance == null) {
                instance = new SqliteDownloadTaskStore(changeListener, context);
            }
            sqliteDownloadTaskStore = instance;
        }
        return sqliteDownloadTaskStore;
    }

    private void createTable() {
        StringBuffer sb = new StringBuffer();
        // IF NOT EXISTS makes this safe to run on every construction, but a table that already
        // exists is not altered.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(");
        sb.append("`").append("id").append("` VARCHAR PRIMARY KEY,");
        sb.append("`").append(COLUMN_PAUSED_REASON).append("` int,");
        sb.append("`").append("current_bytes").append("` LONG,");
        sb.append("`").append("total_bytes").append("` LONG,");
        sb.append("`").append("state").append("` VARCHAR,");
        sb.append("`").append(COLUMN_URL_BEST).append("` VARCHAR,");
        sb.append("`").append(COLUMN_UPDATEINFO).append("` VARCHAR,");
        sb.append("`").append(COLUMN_DOWNLOADINFO).append("` VARCHAR,");
        sb.append("`").append(COLUMN_SMALLDOWNLOADTASKSINFO).append("` VARCHAR");
        sb.append(")");
        this.database.execSQL(sb.toString());
    }

    @Override
    public void insert(DownloadTask downloadTask) {
        ContentValues cv = toContentValues(downloadTask);
        this.database.insert(TABLE_NAME, null, cv);
        notifyChanged(downloadTask);
    }

    @Override
    public void update(DownloadTask downloadTask) {
        ContentValues cv = toContentValues(downloadTask);
        // Matches by primary key. If no row has that id, nothing changes, but the listener is
        // still notified.
        this.database.update(TABLE_NAME, cv, "id=?", new String[]{downloadTask.getId()});
        notifyChanged(downloadTask);
    }

    @Override
    public DownloadTask findById(String id) {
        // A null or empty id returns null without querying.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        DownloadTask t = null;
        Cursor cursor = this.database.query(TABLE_NAME, null, "id=?", new String[]{id}, null, null, null);
        // The id is the primary key, so at most one row matches.
        if (cursor.moveToNext()) {
            t = fromCursor(cursor);
        }
        cursor.close();
        return t;
    }

    @Override
    public void delete(DownloadTask t) {
        this.database.delete(TABLE_NAME, "id=?", new String[]{t.getId()});
        notifyChanged(t);
    }

    public void notifyChanged(DownloadTask t) {
        // Runs synchronously on the thread that made the write, after the write returns.
        this.changeListener.onTaskChanged(t);
    }

    /**
     * The state column holds the task's string state. The column names here must match those read
     * back in fromCursor.
     */
    private ContentValues toContentValues(DownloadTask t) {
        ContentValues values = new ContentValues();
        values.put("id", t.getId());
        values.put(COLUMN_PAUSED_REASON, Integer.valueOf(t.getPausedReason()));
        values.put("current_bytes", Long.valueOf(t.getCurrentBytes()));
        values.put("total_bytes", Long.valueOf(t.getTotalBytes()));
        values.put("state", t.getState());
        values.put(COLUMN_URL_BEST, t.getUrlBest());
        values.put(COLUMN_UPDATEINFO, t.getUpdateInfo());
        // The download info object is stored as its toJson text, and fromCursor passes that text
        // back to setDownloadInfo.
        values.put(COLUMN_DOWNLOADINFO, t.getDownloadInfo().toJson());
        values.put(COLUMN_SMALLDOWNLOADTASKSINFO, t.getSmallDownloadTasksInfo());
        return values;
    }

    /**
     * Rebuilds a task from the cursor's current row by column name, reversing toContentValues.
     */
    private DownloadTask fromCursor(Cursor c) {
        DownloadTask t = new DownloadTask();
        t.setId(c.getString(c.getColumnIndex("id")));
        t.setPausedReason(c.getInt(c.getColumnIndex(COLUMN_PAUSED_REASON)));
        t.setCurrentBytes(c.getLong(c.getColumnIndex("current_bytes")));
        t.setTotalBytes(c.getLong(c.getColumnIndex("total_bytes")));
        t.setState(c.getString(c.getColumnIndex("state")));
        t.setUrlBest(c.getString(c.getColumnIndex(COLUMN_URL_BEST)));
        t.setUpdateInfo(c.getString(c.getColumnIndex(COLUMN_UPDATEINFO)));
        t.setDownloadInfo(c.getString(c.getColumnIndex(COLUMN_DOWNLOADINFO)));
        t.setSmallDownloadTasksInfo(c.getString(c.getColumnIndex(COLUMN_SMALLDOWNLOADTASKSINFO)));
        return t;
    }
}
