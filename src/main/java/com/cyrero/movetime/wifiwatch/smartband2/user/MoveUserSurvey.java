/*
 * Holds one row of the move survey table (phone identity, app version and crash count plus four
 * spare columns) and carries it between components as a Parcelable. A parcel has no field names,
 * so writeToParcel and the Parcel constructor must handle the same ten fields in the same order.
 * CREATOR is how the platform rebuilds an instance from that stream.
 */
package com.cyrero.movetime.wifiwatch.smartband2.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.user.provider.UserSurveyContract;

/**
 * Simple Data Model for storage
 *
 */
public class MoveUserSurvey implements Parcelable, UserSurveyContract.MoveTableColumns{

	private static final String[] COLUMNS = {_ID, IMEI, PHONE_DEVICE_NAME,PHONE_OS,APK_VERSION,APK_CRASH_TIMES,
		RESERVED_X1, RESERVED_X2, RESERVED_X3, RESERVED_X4};
	
	private long rowId;	/* PK in database */
	private String imei;/* imei */
	private String phoneDeviceName;/* phone device name */
	private String phoneOs;/* phone os */
	private String apkVersion;/* apk version */
	private int apkCrashTimes;/* apk crash times */
	private int reservedX1;
	private int reservedX2;
	private String reservedX3;
	private String reservedX4;
	
	/**
	 * A new survey starts with rowId -1, empty text, apkVersion "1.0.0" and zero counts.
	 * reservedX3 and reservedX4 stay null, which Parcel.writeString and readString carry through
	 * as null.
	 */
	public MoveUserSurvey(){
		rowId = -1;
		imei = "";
		phoneDeviceName = "";
		phoneOs = "";
		apkVersion = "1.0.0";
		apkCrashTimes = 0;
		reservedX1 = 0;
		reservedX2 = 0;
		reservedX3 = null;
		reservedX4 = null;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding a field means adding
	 * it at the same place in both methods.
	 */
	MoveUserSurvey(Parcel in){
		rowId = in.readLong();
		imei = in.readString();
		phoneDeviceName = in.readString();
		phoneOs = in.readString();
		apkVersion = in.readString();
		apkCrashTimes = in.readInt();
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
		out.writeString(this.imei);
		out.writeString(this.phoneDeviceName);
		out.writeString(this.phoneOs);
		out.writeString(this.apkVersion);
		out.writeInt(this.apkCrashTimes);
		out.writeInt(this.reservedX1);
		out.writeInt(this.reservedX2);
		out.writeString(this.reservedX3);
		out.writeString(this.reservedX4);
	}
	public static final Parcelable.Creator<MoveUserSurvey> CREATOR =
	        new Parcelable.Creator<MoveUserSurvey>() {
	            @Override
				public MoveUserSurvey createFromParcel(Parcel in) {
	                return new MoveUserSurvey(in);
	            }

	            @Override
				public MoveUserSurvey[] newArray(int size) {
	                return new MoveUserSurvey[size];
	            }
	};
}
