/*
 * Answers questions about the data connection by asking ConnectivityManager for the active network
 * on every call, so each result reflects the state at that moment. A static application context,
 * set once by init, is shared by all instances. The constructor fetches the connectivity service
 * from that context, and the roaming-setting check reads the system settings through it.
 */
package com.gallavio.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * The state of the device's data connection, read from Android's ConnectivityManager.
 * {@link #init(Context)} must be called once, when the application starts.
 */
public class NetworkStatus {

    private static Context appContext;

    /**
     * Sets the context that every NetworkStatus reads the system state through.
     *
     * @param context any context of the application
     */
    public static void init(Context context) {
        // The application context is stored instead of the one passed in, so the static field
        // never holds on to an activity.
        appContext = context.getApplicationContext();
    }

    private final ConnectivityManager connectivityManager;

    /**
     * @throws IllegalStateException if {@link #init(Context)} was not called
     */
    public NetworkStatus() {
        if (appContext == null) {
            throw new IllegalStateException("NetworkStatus.init was not called");
        }
        // The service is fetched once per instance and reused by every query method.
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true if a data connection is up
     */
    public boolean isConnected() {
        // With no active network the result is null, which counts as not connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if the data connection is up over Wi-Fi
     */
    public boolean isWiFiConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true if the data connection is up on a mobile network in roaming
     */
    public boolean isDataConnectionOverNetworkRoaming() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming();
    }

    /**
     * @return true if the user allows data connections in roaming
     */
    public boolean isDataRoamingEnable() {
        // A missing setting reads as 0, so roaming counts as not allowed unless the setting is
        // exactly 1.
        return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
    }
}
