/*
 * Keeps the paired watch's state in a preferences store named "tracker": its name, address, bind
 * address, user id, watch type, OTA flags, protocol, reminder timestamps, a generated login name
 * and a sensor debug flag. Every static accessor opens the store again through getPrefs, and every
 * writer commits at once, so callers share values through the store rather than through fields.
 * The last connected BluetoothDevice sits beside it as a marshalled parcel in the private file
 * bt_device.bin, which saveTracker deletes when the address is cleared. The instance fields are
 * used only for Parcelable transfer and are not read or written by the static methods.
 */
package com.cyrero.movetime.wifiwatch.smartband2.tracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.NamedPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tracker implements Parcelable {
    private static final String TAG = "TrackerTag";
    /**
     * Name of the preference store that holds every key below; changing it would leave values
     * saved under the old name unread.
     */
    private static final String PREFS_NAME = "tracker";
    private static final String KEY_NAME = "tracker_name";
    private static final String KEY_ADDRESS = "tracker_address";
    private static final String KEY_BIND_ADDRESS = "tracker_bind_address";
    /**
     * The persisted key text differs from the constant's name, and it is the text that matters, so
     * it must stay as is for existing data to be read.
     */
    private static final String KEY_BIND_USERID = "tracker_bind_useid";
    private static final String KEY_WATCH_TYPE = "tracker_watch_type";
    private static final String KEY_OTA_PAUSE = "ota_pause";
    private static final String KEY_PROTOCOL = "Int_protocol";
    protected static final String KEY_OTA_RUN = "mOtaRunning";
    private static final String KEY_loginNamel="str_login_name";
    private static final String KEY_DebugSwitch="sensor_debug_switch";
    /**
     * Carried only through writeToParcel and the Parcel constructor; none of the static preference
     * methods touch them.
     */
    public String mName;
    public String mAddress;
    public String mBindAddress;
    public String mBindUserId;

    /**
     * Builds a new NamedPreferences wrapper on each call instead of caching one, which is why
     * every accessor takes a Context.
     */
    private static SharedPreferences getPrefs(Context context) {
        return new NamedPreferences(context, PREFS_NAME);
    }

    /**
     * The default comes before the key here, the reverse of the order SharedPreferences.getString
     * uses.
     */
    public static String getStringPref(Context context, String defaultValue, String key) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void setStringPref(Context context, String value, String key) {
        // A null or empty key makes the call do nothing. A null value is passed through to
        // putString.
        if ((key == null || key.equals(""))) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();

        editor.putString(key, value);
        // commit writes synchronously, and its success result is discarded, as it is in every
        // setter of this class.
        editor.commit();
    }

    public static String getAddress(Context context) {
        return getPrefs(context).getString(KEY_ADDRESS, "");
    }

    public static String getBindAddress(Context context) {
        return getPrefs(context).getString(KEY_BIND_ADDRESS, "");
    }

    public static void setBindAddress(String bindAddress, Context context) {
        Logger.verbose(TAG, "setTrackerBindAddress bindAddress=" + bindAddress);
        if (bindAddress == null) {
            bindAddress = "";
        }
        // Only an empty string (a clear) or a 17-character value is saved, the length of a
        // colon-separated MAC such as AA:BB:CC:DD:EE:FF. Any other length, for example 12 hex
        // digits with no colons, is dropped without an error.
        if (bindAddress.length() == 0 || bindAddress.length() == 17) {
            getPrefs(context).edit().putString(KEY_BIND_ADDRESS, bindAddress).commit();
        }
    }

    public static void setBindUserId(String bindUseid, Context context) {
        if (bindUseid == null) {
            bindUseid = "";
        }
        // Unlike setBindAddress, any length is stored here; null is turned into an empty string so
        // readers never get null.
        getPrefs(context).edit().putString(KEY_BIND_USERID, bindUseid).commit();
    }

    public static String getBindUserId(Context context) {
        return getPrefs(context).getString(KEY_BIND_USERID, "");
    }

    public static boolean hasAddress(Context context) {
        return getAddress(context).length() > 0;
    }

    public static boolean isBound(Context context) {
        // When no watch type is stored, the default 0 counts as supported, so a saved address
        // alone makes this true. A stored type other than 0, 1 or 2 makes it false even when an
        // address exists.
        int bindType = getPrefs(context).getInt(KEY_WATCH_TYPE, 0);
        boolean isSupport = (bindType == 1
                || bindType == 2 || bindType == 0);
        return isSupport && getAddress(context).length() > 0;
    }

    public static int getWatchType(Context context) {
        return getPrefs(context).getInt(KEY_WATCH_TYPE, 0);
    }

    public static String getName(Context context) {
        return getPrefs(context).getString(KEY_NAME, "");
    }

    public static boolean hasBindAddress(Context context) {
        return getBindAddress(context).length() > 0;
    }

    public static void saveTracker(Context context, String name, String address, int watchType) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty address means unpairing and takes this branch. Here name and watchType are
        // ignored, and the stored watch type is left as it was.
        if ("".equals(address)) {
            editor.putString(KEY_NAME, "");
            editor.putString(KEY_ADDRESS, "");
            editor.putBoolean(KEY_OTA_PAUSE, false);
            editor.putInt(KEY_PROTOCOL, 0);
            editor.commit();
            // Also blanks the ROM version strings held in WatchSettings and clears the global
            // need-update flag, so version state is not carried over to the next watch.
            WatchSettings settings = WatchSettings.getInstance(context);
            VersionUtil.setNeedUpdateAll(false);
            // Remove Version
            settings.setRomRs1Version("");
            settings.setRomRs2Version("");
            settings.setRomBootloaderVersion("");
            settings.setRomUbootVersion("");
            settings.setRomCsrVersion("");
            settings.setRomMainCodeVersion("");
            setProtocol(context, 0);
            // Removes the cached device written by saveBluetoothDevice, so loadBluetoothDevice
            // then returns null.
            context.deleteFile("bt_device.bin");
        } else {
            // Saving a different address resets romUpdateReminder to 0, so a reminder time set for
            // the old watch does not apply to the new one. Saving the same address again keeps it.
            // A null address skips the reset and is still stored.
            if (address != null && !address.equals(prefs.getString(KEY_ADDRESS, ""))) {
                editor.putLong("romUpdateReminder", 0);
            }
            editor.putString(KEY_NAME, name);
            editor.putString(KEY_ADDRESS, address);
            editor.putInt(KEY_WATCH_TYPE, watchType);
            editor.commit();
        }
    }

    /**
     * Update the time which to prompt update device rom version
     */
    public static void setRomUpdateReminder(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Stores wall-clock milliseconds; saveTracker puts 0 under this key when the address
        // changes.
        editor.putLong("romUpdateReminder", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Update the time which to upload user information
     */
    public static void setUploadUserInformationTime(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("uploadUserInformation", System.currentTimeMillis());
        editor.commit();
    }

    public static long getUploadUserInformationTime(Context context) {
        // Returns 0 if setUploadUserInformationTime has never run.
        return getPrefs(context).getLong("uploadUserInformation", 0);
    }

    public static void setPrevWatchAddress(Context context, String address) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // This key has no KEY_ constant, and saveTracker does not clear it, so the value survives
        // unpairing.
        editor.putString("thePrevWatchMACAddress", address);
        editor.commit();
    }

    public static String getPrevWatchAddress(Context context) {
        return getPrefs(context).getString("thePrevWatchMACAddress", "");
    }

    /**
     * Update pause ota or not
     *
     * @param context context
     * @param isPause true for pause
     */
    public static void setOtaPaused(Context context, boolean isPause) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(KEY_OTA_PAUSE, isPause);
        editor.commit();
    }

    /**
     * Get paused or not
     *
     * @param context context
     * @return true for paused
     */
    public static boolean isOtaPaused(Context context) {
        return getPrefs(context).getBoolean(KEY_OTA_PAUSE, false);
    }

    /**
     * Rebuilds a Tracker through the Parcel constructor, which must read the fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        public Tracker createFromParcel(Parcel source) {
            return new Tracker(source);
        }

        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, address, bind address, user id; reordering here without changing the
        // Parcel constructor would swap the fields on arrival.
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeString(mBindAddress);
        dest.writeString(mBindUserId);
    }

    public Tracker(Parcel in) {
        mName = in.readString();
        mAddress = in.readString();
        mBindAddress = in.readString();
        mBindUserId = in.readString();
    }

    public Tracker() {
    }

    /**
     * Builds the login name once and caches it: Bluetooth MAC, device codename and serial joined
     * and cut to their last 32 characters. For example, a 17-character MAC plus a 6-character
     * codename plus a 16-character serial gives 39 characters, so substring(7) drops the first 7,
     * all taken from the MAC.
     */
    public static String getLoginName(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String loginUserNmae = prefs.getString(KEY_loginNamel, "");
        String loginName = "";
        // Only an empty stored value triggers generation; any stored name is returned as is.
        if (loginUserNmae.equals("")) {
            loginName = BluetoothAdapter.getDefaultAdapter().getAddress() + android.os.Build.DEVICE + Build.SERIAL;
            Logger.verbose(TAG, "mUserName ==> phone mac:" + BluetoothAdapter.getDefaultAdapter().getAddress() + " device name:"
                    + Build.DEVICE + " Build.SERIAL:" + Build.SERIAL);
            if (loginName.length() > 32) {
                loginName = loginName.substring(loginName.length() - 32);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_loginNamel, loginName);
            editor.commit();
            return loginName;
        } else {
            return loginUserNmae;
        }
    }

    /**
     * Drops the stored login name, so the next getLoginName builds it again.
     */
    public static void clearLoginState(Context context) {
        getPrefs(context).edit().remove(KEY_loginNamel).commit();
    }

    public static String getDeviceSerial() {
        // Same codename-plus-serial string as in getLoginName, but with no MAC and not stored; it
        // is cut to its last 32 characters the same way.
        String deviceName = android.os.Build.DEVICE + Build.SERIAL;
        if (deviceName.length() > 32) {
            deviceName = deviceName.substring(deviceName.length() - 32);
        }
        return deviceName;
    }

    public static void setSensorDebugSwitch(Context context,boolean  sensorDebugSwitch) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(KEY_DebugSwitch,sensorDebugSwitch);
        editor.commit();
    }

    public static boolean getSensorDebugSwitch(Context context) {
        SharedPreferences prefs =getPrefs(context);
        return prefs.getBoolean(KEY_DebugSwitch,false);
    }

    /**
     * Update the protocol
     */
    public static void setProtocol(Context context, int protocol) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(KEY_PROTOCOL, protocol);
        editor.commit();
    }

    /**
     * Store bluetooth device
     *
     * @param context context
     */
    public static void saveBluetoothDevice(Context context, BluetoothDevice device) {
        FileOutputStream writer = null;
        try {
            // MODE_PRIVATE replaces any earlier contents, so the file holds only the most recent
            // device.
            writer = context.openFileOutput("bt_device.bin", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            return;
        }
        try {
            Parcel parcel = Parcel.obtain();
            device.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            // The parcel is recycled right after marshalling, before the write, so a failing write
            // does not keep it out of the pool.
            parcel.recycle();
            Logger.debug(TAG, bytes);
            writer.write(bytes);
            writer.close();
            return;
        } catch (IOException e) {
            Logger.error(TAG, e.toString(), e);
            return;
        } catch (Exception e) {
            Logger.error(TAG, e.toString(), e);
        } finally {
            // Runs on every path once the stream has opened, including the successful one.
            closeQuietly(writer);
        }
    }

    public static BluetoothDevice loadBluetoothDevice(Context context) {
        FileInputStream reader = null;
        try {
            reader = context.openFileInput("bt_device.bin");
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            return null;
        }
        byte[] bytes;
        try {
            // The buffer is sized from available() and filled with a single read.
            bytes = new byte[reader.available()];
            reader.read(bytes);
            reader.close();
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            return null;
        } catch (IOException e) {
            Logger.error(TAG, e.toString(), e);
            return null;
        } finally {
            closeQuietly(reader);
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the data position at the end of the bytes; rewinding to 0 lets CREATOR
        // read from the first byte.
        parcel.setDataPosition(0);
        Logger.debug(TAG, bytes);
        try {
            // A blob the CREATOR rejects with IllegalArgumentException is logged, and the method
            // returns null.
            BluetoothDevice device = BluetoothDevice.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return device;
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.toString(), e);
        }

        return null;
    }

    /**
     * Logs instead of throwing, so a failed close inside a finally block cannot replace the
     * method's own result.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.error(TAG, e.toString(), e);
        }
    }

    public static void setOtaRunning(boolean isOta) {
        // Reaches the store through WifiWatchApp's application context rather than a passed
        // Context, so it relies on that application object being available.
        SharedPreferences.Editor editor = getPrefs(WifiWatchApp.getApplication().getApplicationContext())
                .edit();
        editor.putBoolean(KEY_OTA_RUN, isOta);
        editor.commit();
    }

    public static boolean isOtaRunning() {
        return getPrefs(WifiWatchApp.getApplication().getApplicationContext()).getBoolean(
                KEY_OTA_RUN, false);
    }

}
