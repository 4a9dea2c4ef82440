/*
 * Connects a media source to the directory monitor run by AutoSyncServiceHandler. The monitor is
 * started when the source starts, started again when one of its watched directories is created,
 * and restarted with a full scan when a storage is mounted. Every call goes through the source's
 * id, and this object's own handler is built in the constructor.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Handles the storages of a media source: it has the source's directories monitored, and reacts
 * to new folders and to storages being mounted.
 */
public class MediaStorageHandler {

    private static final String TAG_LOG = MediaStorageHandler.class.getSimpleName();

    protected AutoSyncServiceHandler autoSyncServiceHandler;

    private final MediaSourcePlugin sourcePlugin;

    /**
     * @param context the application context
     * @param sourcePlugin the media source
     */
    public MediaStorageHandler(Context context, MediaSourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        // Each handler builds its own AutoSyncServiceHandler from the context; the field is
        // protected so subclasses can replace it.
        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
    }

    /**
     * @return the media source
     */
    public MediaSourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * Has the source's directories monitored, and its storages watched for new folders.
     */
    public void startFileStorageMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startFileStorageMonitor for " + sourcePlugin.getTag());
        }
        autoSyncServiceHandler.startMonitoring(sourcePlugin.getId());
    }

    /**
     * Monitors the source's directories again, as they may now be on a new storage.
     *
     * @param newMediaRootPath the root of the storage that was mounted
     */
    protected void restartFileStorageMonitor(String newMediaRootPath) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Restarting the monitor of " + sourcePlugin.getTag() + " for "
                    + newMediaRootPath);
        }
        autoSyncServiceHandler.restartMonitoring(sourcePlugin.getId());
    }

    /**
     * A folder was created in a watched storage. If it is one of the source's directories, the
     * monitor starts observing it.
     *
     * @param folderPath the path of the new folder
     */
    public void onFolderCreated(String folderPath) {
        // Both paths go through File.getPath, which folds repeated separators and drops a trailing
        // one, so "/sdcard/DCIM/" matches "/sdcard/DCIM".
        String created = new File(folderPath).getPath();
        Vector<String> dirs = sourcePlugin.getDirectoriesToMonitor();
        for (int i = 0; i < dirs.size(); i++) {
            if (created.equals(new File(dirs.elementAt(i)).getPath())) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Directory of " + sourcePlugin.getTag() + " created: " + created);
                }
                // Monitoring starts once at the first matching directory; folders that are not
                // among the source's directories are ignored.
                autoSyncServiceHandler.startMonitoring(sourcePlugin.getId());
                return;
            }
        }
    }

    /**
     * A storage was mounted: the source's directories are monitored again and fully scanned, as
     * the storage may hold new items or have lost some.
     *
     * @param mediaRootPath the root of the storage
     */
    public void mediaMounted(String mediaRootPath) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Storage mounted for " + sourcePlugin.getTag() + ": " + mediaRootPath);
        }
        // The monitor is restarted before the scan, so changes made while the scan runs are also
        // caught.
        restartFileStorageMonitor(mediaRootPath);
        MediaDirectoryScanner scanner = sourcePlugin.getMediaDirectoryScanner();
        // A source without a scanner gets only the monitor restart, with no scan.
        if (scanner != null) {
            scanner.fullScan();
        }
    }
}
