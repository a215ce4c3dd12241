/*
 * Answers connectivity questions from ConnectivityManager, reads the Wi-Fi MAC address and
 * measures round-trip time with the system ping binary. getLocalMacAddress reads the address from
 * the current WifiInfo; when none is reported it turns Wi-Fi on if it was off, polls again, and
 * turns it back off afterwards only if it was the one that turned it on. pingLatency blocks until
 * ping exits and reports -1 for any failure.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetworkUtil {
    /**
     * True when Wi-Fi is connected, or else when mobile data is both available and connected.
     * Breaking out of the labelled block leads to false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo wifiNetwork;
        NetworkInfo mobileNetwork;
        notConnected:
        {
            connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiNetwork == null || !wifiNetwork.isConnected()) {
                if (mobileNetwork == null || !mobileNetwork.isAvailable()) {
                    break notConnected;
                }

                if (!mobileNetwork.isConnected()) {
                    break notConnected;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Leaving the labelled block without returning also gives false, so a missing Wi-Fi network
     * and a present but disconnected one both answer false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo wifiNetwork;
        notConnected:
        {
            connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null) {
                if (wifiNetwork.isConnected()) {
                    return true;
                }
            } else {
                break notConnected;
            }
        }

        return false;
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
        wifiManager.getConnectionInfo();
        String macAddress = getMacAddressDirect(wifiManager);
        Log.i("maclog", "get macAddress directly = " + macAddress);
        if (macAddress == null) {
            boolean wifiOpened = tryOpenWifi(wifiManager);

            // Up to 30 reads with a 100 ms pause before each one after the first, so the wait is
            // bounded at about 2.9 seconds; an interrupted pause is only logged and polling
            // continues.
            for (int index = 0; index < 30; ++index) {
                Log.i("maclog", "index = " + index);
                if (index != 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                macAddress = getMacAddressDirect(wifiManager);
                if (macAddress != null) {
                    break;
                }
            }

            // tryOpenWifi's result limits this to undoing a change this method made.
            if (wifiOpened) {
                closeWifi(wifiManager);
            }
        }

        Log.i("maclog", "getLocalMacAddress result = " + macAddress);
        return macAddress;
    }

    /**
     * When Wi-Fi is enabled or enabling, nothing changes and false is returned, so the caller
     * never switches off a radio it did not turn on.
     * Otherwise enabling is requested and true is returned, whatever the request's outcome.
     */
    private static boolean tryOpenWifi(WifiManager wifiManager) {
        Log.i("maclog", "---tryOpenMAC---");
        boolean opened = true;
        int wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            opened = false;
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
            opened = false;
        } else {
            wifiManager.setWifiEnabled(true);
        }

        Log.i("maclog", "---tryOpenMAC = ---" + opened);
        return opened;
    }

    private static void closeWifi(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Null when there is no connection info or it reports no address, which is what
     * getLocalMacAddress polls on.
     */
    private static String getMacAddressDirect(WifiManager wifiManager) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        return connectionInfo != null && connectionInfo.getMacAddress() != null ? connectionInfo.getMacAddress() : null;
    }

    /**
     * Runs ping with the given count and waits for it to exit. Returns -1 when the process cannot
     * start, the wait is interrupted, the exit code is non-zero or no "time=" ... "ms" pair is
     * found; otherwise only the first reply's time is parsed.
     */
    public static float pingLatency(int count, String host) {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", String.valueOf(count), String.valueOf(host)});
        } catch (IOException e) {
            Logger.error("Acme/NetworkUtil", e.toString(), e);
        }

        if (process == null) {
            return -1.0F;
        }

        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            Logger.error("Acme/NetworkUtil", e.toString(), e);
            exitCode = -1;
        }

        if (exitCode == 0) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer buffer = new StringBuffer();

            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    buffer.append(line + "\r\n");
                }
            } catch (IOException e) {
                Logger.error("Acme/NetworkUtil", e.toString(), e);
            }

            process.destroy();
            String output = buffer.toString();
            // Example: a line ending "icmp_seq=1 ttl=57 time=12.3 ms" yields the substring "12.3 "
            // and a latency of 12.3. The check requires timeStart > 0, so a match at offset 0
            // counts as not found.
            int timeStart = output.indexOf("time=");
            int timeEnd = output.indexOf("ms", timeStart);
            float latency;
            if (timeStart > 0 && timeEnd > timeStart) {
                latency = Float.parseFloat(output.substring(timeStart + "time=".length(), timeEnd));
            } else {
                latency = -1.0F;
            }

            Logger.info("Acme/NetworkUtil", host + ":\n" + output + " \ntime = " + latency);
            return latency;
        } else {
            process.destroy();
            return -1.0F;
        }
    }
}
