/*
 * Creates and versions the SQLite file usersurvey.db holding watch_table and move_table, whose
 * column names come from UserSurveyContract. onCreate builds both tables on first open. onUpgrade
 * either does nothing or drops and rebuilds both tables, so an upgrade discards stored survey
 * rows. The provider reaches the database only through this helper's readable and writable
 * handles.
 */
package com.cyrero.movetime.wifiwatch.smartband2.user.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * it defines the SQL, and java code create the database
 */
public class UserSurveyDatabaseHelper extends SQLiteOpenHelper{
	
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing file; for example,
	 * going to 2 calls onUpgrade(db, 1, 2), which recreates both tables empty.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * IF NOT EXISTS lets this run on a database that already has the table without failing. The
	 * NOT NULL columns make any insert that lacks one of them fail, while the reserved columns may
	 * be left out.
	 */
	private static void createWatchTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS "+"watch_table"+" ("
				+ UserSurveyContract.WatchTableColumns._ID + " INTEGER PRIMARY KEY,"
				+ UserSurveyContract.WatchTableColumns.BT_MAC + " TEXT NOT NULL, "
				+ UserSurveyContract.WatchTableColumns.CU_REFERENCE + " TEXT NOT NULL, "
				+ UserSurveyContract.WatchTableColumns.WATCH_VERSION + " TEXT NOT NULL, "
				+ UserSurveyContract.WatchTableColumns.WATCH_APP_ENTRY_TIMES + " VARCHAR(512) NOT NULL, "
				+ UserSurveyContract.WatchTableColumns.WATCH_CRASH_TIMES + " INTEGER NOT NULL, "
				+ UserSurveyContract.WatchTableColumns.RESERVED_X1 + " INTEGER, "
				+ UserSurveyContract.WatchTableColumns.RESERVED_X2 + " INTEGER, "
				+ UserSurveyContract.WatchTableColumns.RESERVED_X3 + " TEXT, "
				+ UserSurveyContract.WatchTableColumns.RESERVED_X4 + " TEXT"
				+ ");");
		Logger.log("UserSurveyDatabaseHelper", "watch_table"+" Table created");
	}
	
	private static void createMoveTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "move_table" + " ("
				+ UserSurveyContract.MoveTableColumns._ID + " INTEGER PRIMARY KEY,"
				+ UserSurveyContract.MoveTableColumns.IMEI + " TEXT NOT NULL, "
				+ UserSurveyContract.MoveTableColumns.PHONE_DEVICE_NAME + " TEXT NOT NULL, "
				+ UserSurveyContract.MoveTableColumns.PHONE_OS + " TEXT NOT NULL, "
				+ UserSurveyContract.MoveTableColumns.APK_VERSION + " TEXT NOT NULL, "
				+ UserSurveyContract.MoveTableColumns.APK_CRASH_TIMES + " INTEGER NOT NULL, "
				+ UserSurveyContract.MoveTableColumns.RESERVED_X1 + " INTEGER, "
				+ UserSurveyContract.MoveTableColumns.RESERVED_X2 + " INTEGER, "
				+ UserSurveyContract.MoveTableColumns.RESERVED_X3 + " TEXT, "
				+ UserSurveyContract.MoveTableColumns.RESERVED_X4 + " TEXT"
				+ ");");
		Logger.log("UserSurveyDatabaseHelper", "move_table"+" Table created");
	}
	
	
	public UserSurveyDatabaseHelper(Context context) {
		super(context, "usersurvey.db", null, DATABASE_VERSION);
	}
	
	private static void dropWatchTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+"watch_table"+";");
		Logger.log("UserSurveyDatabaseHelper", "watch_table"+" TABLE DROP");
	}
	
	private static void dropMoveTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+"move_table"+";");
		Logger.log("UserSurveyDatabaseHelper", "move_table"+" TABLE DROP");
	}
	
	/**
	 * Each drop comes before its create because the create uses IF NOT EXISTS and would otherwise
	 * keep the old table and its rows.
	 */
	private void recreateTables(SQLiteDatabase db){
		dropWatchTable(db);
		createWatchTable(db);
		
		dropMoveTable(db);
		createMoveTable(db);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createWatchTable(db);  
		createMoveTable(db);  
	}

	/** onUpgrade is called when new version > current version **/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		/* Nothing to do when both versions are 1 */
		if(oldVersion == 1 && newVersion == 1){
			return;
		}
		
		Logger.log("UserSurveyDatabaseHelper", "WearableDatabaseHelper :: recreate Table");
		// Any other pair of versions loses all watch and move rows, since recreateTables drops
		// each table before creating it again.
		recreateTables(db);
	}

}
