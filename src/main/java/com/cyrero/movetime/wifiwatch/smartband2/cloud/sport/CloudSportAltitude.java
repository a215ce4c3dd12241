/*
 * Parcelable type that carries no state: describeContents reports no special objects and
 * writeToParcel writes nothing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sport;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudSportAltitude implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
