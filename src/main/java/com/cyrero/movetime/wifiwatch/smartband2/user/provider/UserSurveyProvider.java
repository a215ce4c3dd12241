/*
 * Serves the watch and move survey tables to other components through the content URIs in
 * UserSurveyContract. Every call first maps the URI through URI_MATCHER to a whole-table or
 * single-row code and throws IllegalArgumentException for anything else. It then runs SQL on the
 * database handed out by the helper created in onCreate. Inserts act as upserts keyed on device
 * and version, and writes notify observers of the URI that query cursors register on.
 */
package com.cyrero.movetime.wifiwatch.smartband2.user.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider for the watch and move user survey tables
 */
public class UserSurveyProvider extends ContentProvider{

	private UserSurveyDatabaseHelper dbHelper;
	/**
	 * URI matcher for the content provider
	 */
	private static final UriMatcher URI_MATCHER;
	
	/**
	 * Codes returned by URI_MATCHER: the DIR codes address a whole table, and the ITEM codes
	 * address one row whose _id is the numeric last path segment.
	 */
	private static final int WATCH_DIR = 1;
	private static final int WATCH_ITEM = 2;
	private static final int MOVE_DIR = 3;
	private static final int MOVE_ITEM = 4;
	/**
	 * Shared by both insert branches, so that the lookup for an existing row and the insert or
	 * update that follows run as one step among callers in this process.
	 */
	private static final Object SYNC_LOCK = new Object();
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(UserSurveyContract.AUTHORITY, "watch_table", WATCH_DIR);
		URI_MATCHER.addURI(UserSurveyContract.AUTHORITY, "watch_table/#", WATCH_ITEM);
		URI_MATCHER.addURI(UserSurveyContract.AUTHORITY, "move_table", MOVE_DIR);
		URI_MATCHER.addURI(UserSurveyContract.AUTHORITY, "move_table/#", MOVE_ITEM);
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int num = 0;
		String pk = null;

		switch (URI_MATCHER.match(uri)) {

		case WATCH_DIR:
			num = db.delete("watch_table", selection, selectionArgs);
			break;

		case WATCH_ITEM:

			// The row id is folded into the selection, and a caller's selection is parenthesized
			// so that an OR inside it cannot reach rows with other ids; for example, watch_table/7
			// with "bt_mac=?" becomes "_id=7 AND (bt_mac=?)".
			pk = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)){
				selection = UserSurveyContract.WatchTableColumns._ID + "=" + pk;
			}else{
				selection = UserSurveyContract.WatchTableColumns._ID + "=" + pk + " AND (" + selection + ")";
			}

			num = db.delete("watch_table", selection, selectionArgs);
			break;
		case MOVE_DIR:
			num = db.delete("move_table", selection, selectionArgs);
			break;
		case MOVE_ITEM:
			pk = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)){
				selection = UserSurveyContract.MoveTableColumns._ID + "=" + pk;
			}else{
				selection = UserSurveyContract.MoveTableColumns._ID + "=" + pk + " AND (" + selection + ")";
			}
			
			num = db.delete("move_table", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}

		// Observers of the given URI are told of a change even when num is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return num;
	}

	@Override
	public String getType(Uri uri) {
		Log.d("UserSurveyProvider", "url:" + uri);
		switch (URI_MATCHER.match(uri)) {
		case WATCH_DIR:
			return "vnd.android.cursor.dir/watch_table";		
		case WATCH_ITEM:
			return "vnd.android.cursor.item/watch_table";	
		case MOVE_DIR:
			return "vnd.android.cursor.dir/move_table";
		case MOVE_ITEM:
			return "vnd.android.cursor.item/move_table";
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = 0;
		
		// Only whole-table URIs are accepted; a row URI such as watch_table/3 reaches the default
		// case and throws.
		int mathId = URI_MATCHER.match(uri);
		
		switch (mathId) {
		case WATCH_DIR:
			synchronized(SYNC_LOCK){
				String btMac = values.getAsString(UserSurveyContract.WatchTableColumns.BT_MAC);
				String watchVersion = values.getAsString(UserSurveyContract.WatchTableColumns.WATCH_VERSION);
				
				// ?1 and ?2 bind btMac and watchVersion; a row with both values equal to the new
				// ones is the row to overwrite.
				Cursor cursor = db.query("watch_table", new String[]{UserSurveyContract.WatchTableColumns._ID}, UserSurveyContract.WatchTableColumns.BT_MAC+" = ?1 AND "+UserSurveyContract.WatchTableColumns.WATCH_VERSION+" = ?2", new String[]{btMac, watchVersion}, null, null, null);
				
				/* An existing row with the same mac and version is updated instead */
				if(cursor != null && cursor.moveToNext()){
					id = cursor.getLong(0);
					cursor.close();
					uri = ContentUris.withAppendedId(uri, id);
					// The update goes through the row URI, so update matches WATCH_ITEM, ignores
					// the selection passed here and sends its own change notification. The early
					// return then skips the notification at the end of insert.
					update(uri, values, UserSurveyContract.WatchTableColumns._ID+"="+id, null);		
					
					return uri;
				}
				
				id = db.insert("watch_table", null, values);
				// The returned URI is built from CONTENT_URI and the new row id, so id 5 gives a
				// URI ending in watch_table/5.
				uri = ContentUris.withAppendedId(UserSurveyContract.WatchTableColumns.CONTENT_URI, id);
				if (null != cursor) {
					cursor.close();
				}
			}			
			break;
		case MOVE_DIR:
			synchronized(SYNC_LOCK){
				String imei = values.getAsString(UserSurveyContract.MoveTableColumns.IMEI);
				String apkVersion = values.getAsString(UserSurveyContract.MoveTableColumns.APK_VERSION);
				
				Cursor cursor = db.query("move_table", new String[]{UserSurveyContract.MoveTableColumns._ID}, UserSurveyContract.MoveTableColumns.IMEI+" = ?1 AND "+UserSurveyContract.MoveTableColumns.APK_VERSION+" = ?2", new String[]{imei, apkVersion}, null, null, null);
				
				/* An existing row with the same imei and apk version is updated instead */
				if(cursor != null && cursor.moveToNext()){
					id = cursor.getLong(0);
					cursor.close();
					uri = ContentUris.withAppendedId(uri,id);
					// As with watches, an existing imei and apk_version pair is overwritten
					// through its row URI, and update sends the notification.
					update(uri, values, UserSurveyContract.MoveTableColumns._ID+"="+id, null);
					return uri;
				}
				
				id = db.insert("move_table", null, values);
				uri = ContentUris.withAppendedId(UserSurveyContract.MoveTableColumns.CONTENT_URI, id);
				if (null != cursor) {
					cursor.close();
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Cannot insert from URL: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		
		return uri;
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
		// getWritableDatabase call, so onCreate does no disk work here.
		dbHelper  = new UserSurveyDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		int math = URI_MATCHER.match(uri);
		switch (math) {
		case WATCH_DIR:
			qb.setTables("watch_table");
			break;
		case WATCH_ITEM:
			qb.setTables("watch_table");
			// appendWhere adds _id=<segment> to the builder, and the query joins it with the
			// caller's selection by AND.
			qb.appendWhere(UserSurveyContract.WatchTableColumns._ID+ "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;	
		case MOVE_DIR:
			qb.setTables("move_table");
			break;
		case MOVE_ITEM:
			qb.setTables("move_table");
			qb.appendWhere(UserSurveyContract.MoveTableColumns._ID+ "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets later notifyChange calls from delete, insert and update reach
		// this cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int num = 0;
		int mathId = URI_MATCHER.match(uri);
		switch (mathId) {
		case WATCH_DIR:
			num = db.update("watch_table", values, selection, selectionArgs);
			break;
		case WATCH_ITEM:
			// For a single row the caller's selection and selectionArgs are dropped, and only the
			// _id from the URI limits the update.
			num = db.update("watch_table", values,
					UserSurveyContract.WatchTableColumns._ID + "=" + uri.getLastPathSegment(), null);
			break;
		case MOVE_DIR:
			num = db.update("move_table", values, selection, selectionArgs);
			break;
		case MOVE_ITEM:
			num = db.update("move_table", values,
					UserSurveyContract.MoveTableColumns._ID + "=" + uri.getLastPathSegment(), null);
			break;
		default:
			throw new IllegalArgumentException("Cannot update from URL: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}

}
