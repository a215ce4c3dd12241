/*
 * Checks advertised device names against fixed watch-name lists and turns numeric connection
 * states into log labels. It also wraps a bound IBleCmdService binder for state queries and
 * callback registration. The static name checks compare either the whole upper-cased name or its
 * trimmed 8-character prefix. An instance holds the service proxy from its constructor and at most
 * one BleStateListener, which register passes to the service. clear drops the proxy, so later
 * getState calls return the idle value.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.bluetooth.BluetoothDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.smartings.util.TextUtil;

import java.lang.reflect.Method;

/**
 * 对BLE设备进行规则校验
 */
public class BleDeviceChecker {

    /**
     * Entries are compared with the upper-cased full device name and with its upper-cased, trimmed
     * first 8 characters, so "TCL Move 2" becomes "TCL MOVE" and matches.
     */
    public static final String[] watchNames = {"ONETOUCH WATCH", "SMARTBAND2", "SMARTBAND", "WAVE",
            "WAVELIFE", "ALCATEL ONETOUCH WATCH", "ALCATEL ONETOUCH WA", "TCL WATCH", "TCL MOVE"};
    /**
     * Go-watch names, checked by isGoWatchName in the same way as watchNames.
     */
    private static final String[] goWatchNames = {"ALCATEL GO WATCH", "MOVETIME WIFI WATCH","ALCATEL", "MOVETIME" , "TCL MOVE"};
    public static final String[] modelList1 = {"miata3G", "MIATA_lte", "htc", "victara", "kenzo", "zerofltechn", "shine_plus", "hwRIO-AL00"};
    public static final String[] modelList2 = {"htc", "idol3", "t6dug", "miata3G", "MIATA_lte"};
    public static final String[] modelList3 = {"PIXI8"};
    public static final String[] modelList4 = {"mickey6", "shine_lite", "ELSA6", "BUZZ6T4G", "argon"};


    /**
     * 检查device的名字是否正确
     *
     * @param deviceName 设备名字
     * @param arr        名字规则
     * @return true 满足规则，false 不满足
     */
    public static boolean matchesAny(String deviceName, String[] arr) {
        // The untrimmed name is kept so that list entries longer than 8 characters, such as
        // "SMARTBAND2", can still match the whole name.
        String fullName = deviceName;
        // Names of 8 characters or fewer are compared as given, without trimming. Longer names
        // also yield a short form: "ALCATEL GO WATCH 2" becomes "ALCATEL", which matches the
        // go-watch list.
        if (!TextUtil.isBlank(deviceName) && deviceName.length() > 8) {
            deviceName = deviceName.substring(0, 8).trim();
        }
        // A null name, a null list or an empty list never matches.
        if (deviceName == null || arr == null || arr.length <= 0) {
            return false;
        }
        // Both forms are upper-cased with the app's default locale, so list entries must be
        // written in upper case to match.
        deviceName = deviceName.toUpperCase(LocaleUtil.getDefaultLocale());
        fullName = fullName.toUpperCase(LocaleUtil.getDefaultLocale());
        for (String name : arr) {
            if (name.equals(deviceName) || name.equals(fullName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoWatchName(String deviceName) {
        return matchesAny(deviceName, goWatchNames);
    }

    public static boolean isWatchName(String deviceName) {
        return matchesAny(deviceName, watchNames);
    }

    /**
     * True when the name matches either list; "TCL MOVE" appears in both.
     */
    public static boolean isWatchOrGo(String name){
        return isWatchName(name) || isGoWatchName(name);
    }

    /**
     * Values 0 to 11 name idle sub-states, and multiples of 0x00010000 name connection steps. Any
     * other value, including a mix such as 0x00040001, prints as bare hex "40001".
     */
    public static String stateName(int state) {
        StringBuilder stateBuilder = new StringBuilder();
        switch (state) {
            case 0:
                stateBuilder.append("STATE_INVALID");
                break;
            case 1:
                stateBuilder.append("STATE_IDLE");
                break;
            case 2:
                stateBuilder.append("STATE_IDLE_DISCOVERY");
                break;
            case 3:
                stateBuilder.append("STATE_IDLE_CONNECT");
                break;
            case 4:
                stateBuilder.append("STATE_IDLE_SCHEDULE");
                break;
            case 5:
                stateBuilder.append("STATE_IDLE_ERROR");
                break;
            case 6:
                stateBuilder.append("STATE_IDLE_DISCONNECT");
                break;
            case 7:
                stateBuilder.append("STATE_IDLE_BINDING");
                break;
            case 8:
                stateBuilder.append("STATE_IDLE_REQ_BINDING");
                break;
            case 9:
                stateBuilder.append("STATE_IDLE_SETUP");
                break;
            case 10:
                stateBuilder.append("STATE_LOGIN_IDLE");
                break;
            case 11:
                stateBuilder.append("STATE_IDLE_RESET");
                break;

            case 0x00010000:
                stateBuilder.append("STATE_DISCOVERY");
                break;
            case 0x00020000:
                stateBuilder.append("STATE_DISCOVERED");
                break;
            case 0x00030000:
                stateBuilder.append("STATE_CONNECTING");
                break;
            case 0x00040000:
                stateBuilder.append("STATE_BLE_CONNECTED");
                break;
            case 0x00050000:
                stateBuilder.append("STATE_FOUND_SERVICES");
                break;
            case 0x00060000:
                stateBuilder.append("STATE_ENABLE_NTF");
                break;
            case 0x00070000:
                stateBuilder.append("STATE_NTF_SUCCESS");
                break;
            case 0x000A0000:
                stateBuilder.append("STATE_REQ_LOGIN");
                break;
            case 0x000B0000:
                stateBuilder.append("STATE_NEED_BIND");
                break;
            case 0x000C0000:
                stateBuilder.append("STATE_QUICK_BIND");
                break;
            case 0x000D0000:
                stateBuilder.append("STATE_BINDING");
                break;
            case 0x000F0000:
                stateBuilder.append("STATE_LOGIN_SETUP");
                break;
            case 0x00100000:
                stateBuilder.append("STATE_LOGIN");
                break;
            default:
                stateBuilder.append(Integer.toHexString(state));
                break;
        }
        return stateBuilder.toString();
    }


    private BleStateListener listener;

    /**
     * Only the first listener is kept and passed to the service; later calls return false and
     * register nothing.
     */
    public boolean register(BleStateListener bleListener) {
        if (listener == null) {
            listener = bleListener;
            registerCallback(listener);
            return true;
        }
        return false;
    }

    /**
     * Calls the device's public no-argument removeBond method by reflection; any failure,
     * including the method being absent, is only logged.
     */
    public static void removeBond(BluetoothDevice device) {
        Log.d(BleDeviceChecker.class.getSimpleName(), "removeBond :" + device.getName() + " " + device.getAddress());
        try {
            Method m = device.getClass().getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            Log.d("removeBond", "", e);

        }
    }

    private IBleCmdService service;

    /**
     * Converts the raw binder into the AIDL proxy that all later queries go through.
     */
    public BleDeviceChecker(IBinder deviceService) {
        this.service = IBleCmdService.Stub.asInterface(deviceService);
    }

    public int getState() {
        // 1 is the STATE_IDLE value, returned when no service is held or the remote call fails.
        int result = 1;
        try {
            if (service != null) {
                result = service.getState();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isConnected() {
        try {
            // A RemoteException is reported as not connected.
            return service.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    private void registerCallback(IBleConnectCallback callback) {
        try {
            service.registerCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * After this call, getState returns the idle value 1 instead of querying the service.
     */
    public void clear() {
        service = null;
    }

    public static boolean isLoginState(int state) {
        // Inclusive range from STATE_NTF_SUCCESS to STATE_LOGIN: 0x000A0000 passes and 0x00060000
        // does not.
        return state >= 0x00070000 && state <= 0x00100000;
    }

    public static boolean hasLowBits(int state) {
        // Tests the low byte, where the idle sub-states 1 to 11 live: 0x00040000 gives false and
        // 0x00040002 gives true.
        return (state & 0xFF) != 0;
    }



    /**
     * No-op implementation of the connection callback, so subclasses override only the events they
     * need.
     */
    public static class BleStateListener extends IBleConnectCallback.Stub {
        @Override
        public void onStatusChanged(int state) throws RemoteException {
        }

        @Override
        public void onLoginFailed(String address) throws RemoteException {

        }

        @Override
        public void onServiceStopped() throws RemoteException {

        }
    }
}
