package com.gallavio.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Receives the scheduled-sync broadcast and starts a sync of every enabled, working source.
 */
public class SynchronizationTask extends BroadcastReceiver {

    private static final String TAG = SynchronizationTask.class.getSimpleName();

    private SourcePluginManager sourcePluginManager;
    private Context             context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Intent Received - Checking if sync can be run");
        }
        // Kept so bringUpWiFi can reach the WiFi service, which means that method needs onReceive
        // to have run first.
        this.context = context;
        AppInitializer initializer = AppInitializer.getInstance(context);
        sourcePluginManager = initializer.getSourcePluginManager();

        // Before starting sync, check if there is connectivity (via 3g or wifi) available
        NetworkStatus networkStatus = new NetworkStatus();

        // Without network coverage only a message is logged
        if(!networkStatus.isConnected()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG, "There is no network coverage for scheduled sync, trying to bring up WiFi");
            }
        }

        // Proceed with the sync in any case
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Running a scheduled sync");
        }

        Enumeration<SourcePlugin> enabledSources = sourcePluginManager.getEnabledAndWorkingSources();
        // The sources are copied into a Vector because startSync takes one. With no enabled
        // sources, an empty Vector is still passed.
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        while (enabledSources.hasMoreElements()) {
            SourcePlugin sourcePlugin = enabledSources.nextElement();
            sources.addElement(sourcePlugin);
        }
        // The application context is handed over because the sync can keep running after this
        // onReceive call returns.
        new AutoSyncServiceHandler(context.getApplicationContext()).startSync("scheduled", sources);
    }

    /**
     * Blocks the calling thread for about 15 seconds of fixed waits (5 s + 10 s).
     */
    private void bringUpWiFi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Enabling WiFi");
        }

        boolean enabled = wifiManager.setWifiEnabled(true);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Enabled = " + enabled);
        }

        // Wait 5s for wifi to be enabled (the API doesn't provide a callback)
        try {
            // Interruptions are ignored, so the scan and the reconnect are always attempted.
            Thread.sleep(5000);
        } catch (Exception ex) {}

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Starting WiFi scan");
        }

        // Initiate a scan
        boolean initiated = wifiManager.startScan();

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Scan initiated = " + initiated);
        }

        // Sleep 10 seconds so that the scan completion and subsequent connect are done
        // (again due to lack of callback API)
        try {
            Thread.sleep(10000);
        } catch (Exception ex) {}

        // finally reconnect
        boolean reconnected = wifiManager.reconnect();

        if(reconnected) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG, "Reconnected to WiFi");
            }
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG, "Failed to reconnect to WiFi");
            }
        }
    }
}
