/*
 * Client side of AutoSyncService: each public method builds an explicit intent with one action
 * constant and its extras, then starts the service with it. The service reads these same constants
 * back in its handle method, so a changed value here changes both ends. Requests are
 * fire-and-forget: the method returns before the service acts, and nothing reports whether it did.
 */
package com.gallavio.android.services;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Sends requests to the AutoSyncService: start a sync of some sources, and start or stop
 * the monitoring of the directories where the sources' files are.
 */
public class AutoSyncServiceHandler {

    private static final String TAG_LOG = AutoSyncServiceHandler.class.getSimpleName();

    /**
     * Each action value selects one request type the service dispatches on; the service logs any
     * other action as unknown.
     */
    public static final String ACTION_START_SYNC = "com.gallavio.android.services.START_SYNC";
    public static final String ACTION_START_MONITORING = "com.gallavio.android.services.START_MONITORING";
    public static final String ACTION_RESTART_MONITORING = "com.gallavio.android.services.RESTART_MONITORING";
    public static final String ACTION_START_MONITORING_SUBFOLDERS = "com.gallavio.android.services.START_MONITORING_SUBFOLDERS";
    public static final String ACTION_STOP_MONITORING_SUBFOLDERS = "com.gallavio.android.services.STOP_MONITORING_SUBFOLDERS";
    public static final String ACTION_LOG_MONITORED_DIRECTORIES = "com.gallavio.android.services.LOG_MONITORED_DIRECTORIES";
    public static final String ACTION_LOG_MONITORED_URIS = "com.gallavio.android.services.LOG_MONITORED_URIS";

    /**
     * reason, sourceIds and delay go with START_SYNC; sourceId goes with the monitoring actions,
     * and directory with the subfolder actions.
     */
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_SOURCE_IDS = "sourceIds";
    public static final String EXTRA_SOURCE_ID = "sourceId";
    public static final String EXTRA_DELAY = "delay";
    public static final String EXTRA_DIRECTORY = "directory";

    /**
     * Any Context can start the service; the selective upload controller passes the application
     * context.
     */
    private final Context context;

    /**
     * @param context the context that starts the service
     */
    public AutoSyncServiceHandler(Context context) {
        this.context = context;
    }

    /**
     * Asks for a sync of the given sources, at once.
     *
     * @param reason why the sync is wanted ("push", "scheduled", ...)
     * @param sources the sources to synchronize
     */
    public void startSync(String reason, Vector<SourcePlugin> sources) {
        // A delay of 0 reaches the sync engine unchanged, so the sync is not held back.
        startSync(reason, sources, 0);
    }

    /**
     * Asks for a sync of the given sources.
     *
     * @param reason why the sync is wanted ("push", "scheduled", ...)
     * @param sources the sources to synchronize
     * @param delay milliseconds to wait before the sync starts
     */
    public void startSync(String reason, Vector<SourcePlugin> sources, int delay) {
        // Only ids travel in the intent, and the service looks the sources up again: sources with
        // ids 2 and 5 become {2, 5}. An empty vector sends an empty array, and a null one throws
        // NullPointerException here.
        int[] ids = new int[sources.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sources.elementAt(i).getId();
        }
        Intent intent = createIntent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_REASON, reason);
        intent.putExtra(EXTRA_SOURCE_IDS, ids);
        intent.putExtra(EXTRA_DELAY, delay);
        send(intent);
    }

    /**
     * Starts monitoring the directories and the storages of a media source.
     *
     * @param sourceId the id of the source
     */
    public void startMonitoring(int sourceId) {
        Intent intent = createIntent(ACTION_START_MONITORING);
        intent.putExtra(EXTRA_SOURCE_ID, sourceId);
        send(intent);
    }

    /**
     * Stops monitoring the directories of a media source and starts again from the directories
     * it has now.
     *
     * @param sourceId the id of the source
     */
    public void restartMonitoring(int sourceId) {
        // The service removes the source from every observer and watcher and then registers its
        // current directories, so directories it dropped stop being watched.
        Intent intent = createIntent(ACTION_RESTART_MONITORING);
        intent.putExtra(EXTRA_SOURCE_ID, sourceId);
        send(intent);
    }

    /**
     * Starts monitoring, for a source, every subfolder of a directory, and the directory itself
     * for new subfolders.
     *
     * @param directory the directory
     * @param sourceId the id of the source
     */
    public void startMonitoringSubfolders(String directory, int sourceId) {
        // The service observes each visible subfolder that exists now and watches the directory
        // itself for new ones.
        Intent intent = createIntent(ACTION_START_MONITORING_SUBFOLDERS);
        intent.putExtra(EXTRA_DIRECTORY, directory);
        intent.putExtra(EXTRA_SOURCE_ID, sourceId);
        send(intent);
    }

    /**
     * Stops monitoring the subfolders of a directory.
     *
     * @param directory the directory
     */
    public void stopMonitoringSubfolders(String directory) {
        // The service stops every observer on a direct child of the directory, whatever source it
        // serves, and also the directory's folder watcher.
        Intent intent = createIntent(ACTION_STOP_MONITORING_SUBFOLDERS);
        intent.putExtra(EXTRA_DIRECTORY, directory);
        send(intent);
    }

    /**
     * Writes the monitored directories and their sources to the log.
     */
    public void logMonitoredDirectories() {
        send(createIntent(ACTION_LOG_MONITORED_DIRECTORIES));
    }

    /**
     * Writes to the log the URIs of the places watched for new folders.
     */
    public void logMonitoredUris() {
        // The service logs its folder-creation watchers as file URIs with their sources' tags.
        send(createIntent(ACTION_LOG_MONITORED_URIS));
    }

    private Intent createIntent(String action) {
        // An explicit intent naming AutoSyncService, so only that service receives it; the action
        // tells it which request this is.
        Intent intent = new Intent(context, AutoSyncService.class);
        intent.setAction(action);
        return intent;
    }

    private void send(Intent intent) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending " + intent.getAction());
        }
        try {
            // A refused request is logged and not retried, and the caller is not told.
            context.startService(intent);
        } catch (RuntimeException e) {
            // The system refuses to start services for applications in the background
            Log.error(TAG_LOG, "Cannot start the auto sync service for " + intent.getAction(), e);
        }
    }
}
