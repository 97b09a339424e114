package com.lanviza.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lanviza.screenshot.AlphaRestorer;

/**
 * The device's connectivity as the SDK sees it. The system managers are handed over once when
 * recording starts (init); before that every check answers false.
 */
public final class NetworkUtils {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    private NetworkUtils() {
    }

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static void registerCallbacks(ConnectivityManager connectivity, WifiManager wifi) {
        init(connectivity, wifi);
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    public static WifiManager getWifiState() {
        return wifiManager;
    }

    public static WifiManager getConnectivity() {
        return wifiManager;
    }

    /**
     * Null when unknown: no manager yet, or the app may not read the network state.
     */
    private static NetworkInfo activeNetwork() {
        try {
            return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }

    public static boolean isConnected(Context context) {
        return AlphaRestorer.isNetworkConnected(context);
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiOn() {
        return isWifiConnected();
    }

    public static boolean isWifiEnabled() {
        return isWifiConnected();
    }
}
