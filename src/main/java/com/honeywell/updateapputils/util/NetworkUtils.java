/*
 * Reads Wi-Fi connectivity and the device's Wi-Fi IPv4 address for display. isWifiConnected asks
 * ConnectivityManager and turns any exception into false. getIpAddress reads WifiManager's
 * connection info and turns its int address into text with formatIpAddress.
 */
package com.honeywell.updateapputils.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.honeywell.applock.util.AppLockManager;

/**
 * Wi-Fi state and address for the bottom panel of the home page.
 */
public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A device without a Wi-Fi network type gives null info, which reads as not connected.
            return info != null && info.isConnected();
        } catch (Exception e) {
            AppLockManager.logError(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * The Wi-Fi address as "a.b.c.d"; "" when there is no connection info.
     */
    public static String getIpAddress(Context context) {
        // WIFI_SERVICE is fetched from the application context; a null manager or null connection
        // info gives the empty text.
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return formatIpAddress(wifiInfo.getIpAddress());
    }

    /**
     * WifiInfo keeps the address with its first part in the lowest byte.
     */
    public static String formatIpAddress(int ip) {
        // Each shift brings the next byte down to the low end: 0x0100A8C0 gives 192.168.0.1. The
        // masks undo the sign that >> carries, so a top byte of 0xC0 still prints 192, and an
        // address of 0 prints 0.0.0.0.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
