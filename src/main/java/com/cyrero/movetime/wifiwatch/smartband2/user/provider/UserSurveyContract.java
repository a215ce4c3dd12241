package com.cyrero.movetime.wifiwatch.smartband2.user.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides public URIs and columns for client access to database
 *
 */
public final class UserSurveyContract {

	public static final String AUTHORITY = "com.cyrero.movetime.wifiwatch.smartband2.user";

	/**
	 * Columns of the watch table
	 */
	public interface WatchTableColumns extends BaseColumns {
		String BT_MAC = "bt_mac";								/*bracelet mac address*/
		String CU_REFERENCE = "cu_refence";
		String WATCH_APP_ENTRY_TIMES = "watch_app_entry_times";
		String WATCH_VERSION = "watch_version";					/*watch version*/
		String WATCH_CRASH_TIMES = "watch_crash_times";				/*application crash times*/
					
		String RESERVED_X1 = "reserved_x1";						/*Reserved for any other value that is an integer and can not save into any of the columns from above*/
		String RESERVED_X2 = "reserved_x2";						/*Reserved for any other value that is an integer and can not save into any of the columns from above*/
		String RESERVED_X3 = "reserved_x3";						/*Reserved for any other value that is a String and can not save into any of the columns from above*/
		String RESERVED_X4 = "reserved_x4";						/*Reserved for any other value that is a String and can not save into any of the columns from above*/
		
		Uri CONTENT_URI = Uri.parse("content://"+UserSurveyContract.AUTHORITY+"/watch_table");	/*Content URI to access table from content provider*/
	}
	
	
	/**
	 * Columns of the move table
	 */
	public interface MoveTableColumns extends BaseColumns {
		String IMEI = "imei";
		String PHONE_DEVICE_NAME = "phone_device_name";                 /*phone device name*/
		String PHONE_OS = "phone_os";								/*phone os version*/
		String APK_VERSION = "apk_version";
		String APK_CRASH_TIMES = "apk_crash_times";						/*application crash times */
				
		String RESERVED_X1 = "reserved_x1";								/*Reserved for any other value that is an integer and can not save into any of the columns from above*/
		String RESERVED_X2 = "reserved_x2";								/*Reserved for any other value that is an integer and can not save into any of the columns from above*/
		String RESERVED_X3 = "reserved_x3";								/*Reserved for any other value that is a String and can not save into any of the columns from above*/
		String RESERVED_X4 = "reserved_x4";								/*Reserved for any other value that is a String and can not save into any of the columns from above*/
		
		Uri CONTENT_URI = Uri.parse("content://"+UserSurveyContract.AUTHORITY+"/move_table");	/*Content URI to access table from content provider*/
	}
}
