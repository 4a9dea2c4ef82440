/*
 * Turns the system's connectivity broadcasts into bus messages. onReceive ignores every other
 * action, logs whether the connection was lost, and sends a ConnectivityChangeMessage. The message
 * carries no state, so listeners must read the current network status themselves.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * Receives the system's connectivity changes and sends each one on the bus as a
 * {@link ConnectivityChangeMessage}, so that the parts of the application that depend on the data
 * connection (the roaming bar) update themselves.
 */
public class ConnectivityIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = ConnectivityIntentReceiver.class.getSimpleName();

    /**
     * Sent on the bus when the device's data connection changes.
     */
    public static class ConnectivityChangeMessage extends BusMessage {

        /**
         * Creates the message of a connectivity change.
         */
        public ConnectivityChangeMessage() {
            // The message has no payload.
            super(null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only CONNECTIVITY_ACTION is handled; any other intent delivered here is dropped.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Defaults to false when the extra is missing. The value is only logged and is not put in
        // the message.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Connectivity changed, no connectivity: " + noConnectivity);
        }
        BusService.sendMessage(new ConnectivityChangeMessage());
    }
}
