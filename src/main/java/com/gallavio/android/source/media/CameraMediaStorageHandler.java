/*
 * Extends the base media storage handling so that every DCIM directory reported by MediaUtils also
 * has its subfolders monitored through the inherited autoSyncServiceHandler, registered under this
 * source plugin's id. Starting, restarting after a media root change and reacting to a created
 * folder all run the base behaviour first and then start the DCIM subfolder monitors.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

/**
 * Handles storage changes for a camera media source, also monitoring the DCIM subfolders
 */
public class CameraMediaStorageHandler extends MediaStorageHandler {

    private static final String TAG_LOG = CameraMediaStorageHandler.class.getSimpleName();

    private MediaUtils mediaUtils;

    public CameraMediaStorageHandler(Context context, MediaSourcePlugin sourcePlugin, MediaUtils mediaUtils) {
        super(context, sourcePlugin);
        this.mediaUtils = mediaUtils;
    }

	@Override
	public void startFileStorageMonitor() {
        super.startFileStorageMonitor();
        // Nothing is stopped before this, so each call issues startMonitoringSubfolders again for
        // every DCIM path.
        startDCIMSubfoldersMonitor();
	}

    @Override
    public void onFolderCreated(String folderPath) {
        super.onFolderCreated(folderPath);
        // A created folder leads to a full start, so the DCIM subfolder monitors are registered
        // again as well.
        startFileStorageMonitor();
    }

	@Override
	protected void restartFileStorageMonitor(String newMediaRootPath) {
        super.restartFileStorageMonitor(newMediaRootPath);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restartFileStorageMonitor");
        }
        // Stop comes before start so the DCIM monitors are re-registered after the root path
        // change; both loops read the DCIM list from MediaUtils at call time.
        stopDCIMSubfoldersMonitor();
        startDCIMSubfoldersMonitor();
	}

	private void startDCIMSubfoldersMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startDCIMSubfoldersMonitor");
        }
        for (String dcim : mediaUtils.getDCIMDirectoriesPath()) {
            // Each DCIM path is registered under this plugin's id.
            autoSyncServiceHandler.startMonitoringSubfolders(dcim, getSourcePlugin().getId());
        }
	}


    private void stopDCIMSubfoldersMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "stopDCIMSubfoldersMonitor");
        }
        for (String dcim : mediaUtils.getDCIMDirectoriesPath()) {
            autoSyncServiceHandler.stopMonitoringSubfolders(dcim);
        }
    }

    @Override
    public String toString() {
        return "CameraMediaStorageHandler for source " + getSourcePlugin().getTag();
    }

}
