/*
 * Turns the configured sync mode into an hourly alarm. applySyncMode reads the mode and either
 * registers a repeating broadcast to SynchronizationTask or cancels it. The alarm stays registered
 * with the system until it is cancelled, so the method has to run again whenever the mode changes.
 */
package com.gallavio.android.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallavio.android.services.SynchronizationTask;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SyncModeHandler;
import com.gallavio.util.Log;

/**
 * The Android handler of the sync mode. AppInitializer gives it to the AndroidController. In the
 * automatic mode an alarm fires {@link SynchronizationTask} every hour, for the scheduled sync;
 * in the manual mode there is no alarm.
 */
public class AndroidSyncModeHandler implements SyncModeHandler {

    private static final String TAG_LOG = AndroidSyncModeHandler.class.getSimpleName();

    /** The time between two scheduled syncs. */
    private static final long SCHEDULED_SYNC_INTERVAL = AlarmManager.INTERVAL_HOUR;

    protected final Context appContext;
    protected final Configuration configuration;

    /**
     * @param appContext the application context
     * @param configuration the configuration that holds the sync mode
     */
    public AndroidSyncModeHandler(Context appContext, Configuration configuration) {
        this.appContext = appContext;
        this.configuration = configuration;
    }

    /**
     * Sets the alarm of the scheduled sync in the automatic sync mode (0), and cancels it in
     * the manual one.
     */
    public void applySyncMode() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, SynchronizationTask.class);
        // The same context, request code 0 and intent yield the same PendingIntent on every call,
        // which lets the manual branch cancel an alarm set by an earlier call; FLAG_UPDATE_CURRENT
        // keeps the existing one instead of making a new one.
        PendingIntent operation = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only 0 schedules the alarm; every other mode value takes the manual branch.
        if (configuration.getSyncMode() == 0) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Scheduling a sync every " + SCHEDULED_SYNC_INTERVAL + " ms");
            }
            // ELAPSED_REALTIME does not wake the device, and the inexact repeat lets the system
            // batch the alarm. The first run comes one interval from now, not at once.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + SCHEDULED_SYNC_INTERVAL,
                    SCHEDULED_SYNC_INTERVAL, operation);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Manual sync mode: no scheduled sync");
            }
            // Cancelling an alarm that was never set does nothing, so the manual mode can be
            // applied again at any time.
            alarmManager.cancel(operation);
        }
    }
}
