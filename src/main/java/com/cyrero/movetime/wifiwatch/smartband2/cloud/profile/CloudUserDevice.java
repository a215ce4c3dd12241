/*
 * Models one device record for a user, with every field starting at a fixed preset value, and
 * implements the user-device column interface to use its names. It declares Parcelable, and
 * describeContents returns zero.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;

public final class CloudUserDevice
        implements
            Parcelable,
            CloudContract.UserDeviceColumns {

    /**
     * Static, so a single value is shared by every instance and read or changed class-wide.
     */
    public static boolean enabled = true;


    private String modelCode = "630D";

    private String deviceName = "device-9520";

    private String pinCode = "123";

    private String bluetoothAddress = "00:22:33:44:55:66";

    private String wifiAddress = "f0:92:1c:e6:17:6e";

    private String ipAddress = "172.0.1.0";

    private String serialNumber = "123456789101";

    private String model = "Device B001M";

    private String hardwareVersion = "1.1.0";

    private String firmwareVersion = "1.1.1";

    private int bindState = 0;

    private int deviceType = 0;

    private String ownerName = "";

    private String remark = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
