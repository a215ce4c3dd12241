/*
 * Holds one row of the watch survey table (bracelet address, reference, version, app entry record
 * and crash count plus four spare columns) as a Parcelable. The Parcel constructor must read the
 * ten fields in the order writeToParcel writes them. CREATOR uses that constructor to rebuild
 * instances on the receiving side.
 */
package com.cyrero.movetime.wifiwatch.smartband2.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.user.provider.UserSurveyContract;

/**
 * Simple Data Model for storage
 */
public class WatchUserSurvey implements Parcelable, UserSurveyContract.WatchTableColumns{

	private static final String[] COLUMNS = {_ID, BT_MAC, CU_REFERENCE,WATCH_VERSION,WATCH_APP_ENTRY_TIMES,WATCH_CRASH_TIMES,
		RESERVED_X1, RESERVED_X2, RESERVED_X3, RESERVED_X4};
	
	private long rowId;	/* PK in database */
	private String btMac;/* BT_MAC */
	private String cuReference;/* CU_REFERENCE */
	/**
	 * Kept as a String, matching the VARCHAR(512) watch_app_entry_times column rather than an
	 * integer count.
	 */
	private String watchAppEntryTimes;/*watch app entry times*/
	private String watchVersion;/*watch version*/
	private int watchCrashTimes;/*WATCH_CRASH_TIMES*/
	private int reservedX1;
	private int reservedX2;
	private String reservedX3;
	private String reservedX4;
	
	/**
	 * Defaults mirror the move survey: rowId -1, empty text, watchVersion "1.0.0", zero crash
	 * count and null spare strings.
	 */
	public WatchUserSurvey(){
		rowId = -1;
		btMac = "";
		cuReference = "";
		watchAppEntryTimes = "";
		watchVersion = "1.0.0";
		watchCrashTimes = 0;
		reservedX1 = 0;
		reservedX2 = 0;
		reservedX3 = null;
		reservedX4 = null;
	}
	
	/**
	 * Reads watchAppEntryTimes before watchVersion, as writeToParcel writes them, even though
	 * COLUMNS lists them the other way round; only the parcel order has to match.
	 */
	WatchUserSurvey(Parcel in){
		rowId = in.readLong();
		btMac = in.readString();
		cuReference = in.readString();
		watchAppEntryTimes = in.readString();
		watchVersion = in.readString();
		watchCrashTimes = in.readInt();
		reservedX1 = in.readInt();
		reservedX2 = in.readInt();
		reservedX3 = in.readString();
		reservedX4 = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.rowId);
		out.writeString(this.btMac);
		out.writeString(this.cuReference);
		out.writeString(this.watchAppEntryTimes);
		out.writeString(this.watchVersion);
		out.writeInt(this.watchCrashTimes);
		out.writeInt(this.reservedX1);
		out.writeInt(this.reservedX2);
		out.writeString(this.reservedX3);
		out.writeString(this.reservedX4);
	}
	public static final Parcelable.Creator<WatchUserSurvey> CREATOR =
	        new Parcelable.Creator<WatchUserSurvey>() {
	            @Override
				public WatchUserSurvey createFromParcel(Parcel in) {
	                return new WatchUserSurvey(in);
	            }

	            @Override
				public WatchUserSurvey[] newArray(int size) {
	                return new WatchUserSurvey[size];
	            }
	};
}
