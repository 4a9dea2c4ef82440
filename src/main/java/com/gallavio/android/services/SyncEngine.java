/*
 * Queues and runs upload-only syncs for sets of sources. requestSync gathers the sources for one
 * reason into a pending SyncRequest and arms a timer on it. When the timer fires, SyncRequest
 * removes itself from the pending table and schedules synchronize on the controller's network
 * executor. synchronize checks login, sync mode, connectivity and roaming, then walks the sources
 * in order. uploadDirtyItems uploads each dirty, undeleted, local row through an ItemUploadTask,
 * guarded by the global OperationsRegistry so that an item is never uploaded twice at once. A
 * network error ends the whole sync.
 */
package com.gallavio.android.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.TimerHandler;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the syncs that {@link AutoSyncServiceHandler#startSync} asks for: for each enabled source
 * it uploads the dirty rows of its metadata table that have a device file, one after
 * the other, on the network executor. The automatic syncs ("push" after a file change,
 * "scheduled" from {@link SynchronizationTask}) run only in the automatic sync mode; with the
 * bandwidth saver on, the media sources upload only over Wi-Fi, and with the roaming saver on
 * nothing is uploaded while roaming. Requests for the same reason that come before their sync
 * starts are merged into one sync.
 */
public class SyncEngine {

    private static final String TAG_LOG = SyncEngine.class.getSimpleName();

    /** The reason of a sync that follows a change of the files. */
    public static final String REASON_PUSH = "push";

    /** The reason of a sync fired by the alarm. */
    public static final String REASON_SCHEDULED = "scheduled";

    /** The roaming saver status that blocks the connections while roaming. */
    private static final int ROAMING_SAVER_ENABLED = 2;

    private final Controller controller;

    /** The requests waiting for their sync to start, by reason. */
    private final Hashtable<String, SyncRequest> pendingRequests = new Hashtable<String, SyncRequest>();

    /**
     * @param controller the application controller
     */
    public SyncEngine(Controller controller) {
        this.controller = controller;
    }

    /**
     * Asks for a sync of some sources. A request for a reason that already waits adds its
     * sources to it and moves its start to after the new delay.
     *
     * @param reason why the sync is wanted ("push", "scheduled", ...)
     * @param sources the sources to synchronize
     * @param delay milliseconds to wait before the sync starts
     */
    public synchronized void requestSync(String reason, Vector<SourcePlugin> sources, int delay) {
        SyncRequest request = pendingRequests.get(reason);
        if (request == null) {
            request = new SyncRequest(reason);
            pendingRequests.put(reason, request);
        }
        // Sources are added only if not already present (by Vector.contains, so by equals). For
        // example, a "push" request for [A] followed by one for [A, B] leaves one request for [A,
        // B].
        for (int i = 0; i < sources.size(); i++) {
            if (!request.sources.contains(sources.elementAt(i))) {
                request.sources.addElement(sources.elementAt(i));
            }
        }
        // A negative delay is clamped to 0, so the timer is set for the current time.
        TimerHandler.getInstance().setTimer(System.currentTimeMillis() + Math.max(0, delay), request);
    }

    /**
     * Synchronizes the sources now, on the calling thread.
     *
     * @param reason why the sync is wanted
     * @param sources the sources to synchronize
     */
    public void synchronize(String reason, Vector<SourcePlugin> sources) {
        Configuration configuration = controller.getConfiguration();
        // The checks run from the cheapest to the costliest, and the first one that fails ends the
        // sync with only a log line; no source is touched.
        if (configuration.getCredentialsCheckPending()) {
            Log.info(TAG_LOG, "No sync (" + reason + "): the user is not logged in");
            return;
        }
        // Only "push" and "scheduled" depend on the sync mode; any other reason is allowed in
        // every mode.
        if ((REASON_PUSH.equals(reason) || REASON_SCHEDULED.equals(reason))
                && configuration.getSyncMode() != 0) {
            Log.info(TAG_LOG, "No sync (" + reason + "): the sync mode is manual");
            return;
        }
        NetworkStatus networkStatus = new NetworkStatus();
        if (!networkStatus.isConnected()) {
            Log.info(TAG_LOG, "No sync (" + reason + "): no data connection");
            return;
        }
        // Only a roaming saver status equal to ROAMING_SAVER_ENABLED blocks the sync, and only
        // while the data connection is roaming.
        if (configuration.getRoamingSaverStatus() == ROAMING_SAVER_ENABLED
                && networkStatus.isDataConnectionOverNetworkRoaming()) {
            Log.info(TAG_LOG, "No sync (" + reason + "): the roaming saver blocks it");
            return;
        }
        // All three conditions must hold: the bandwidth saver is on, the customization applies it
        // to media, and Wi-Fi is off. When they do, media sources are skipped and the others still
        // upload.
        boolean keepMediaForWiFi = configuration.getBandwidthSaverStatus() != 0
                && controller.getCustomization().useBandwidthSaverMedia()
                && !networkStatus.isWiFiConnected();
        for (int i = 0; i < sources.size(); i++) {
            SourcePlugin source = sources.elementAt(i);
            if (!source.getConfig().getEnabled()) {
                continue;
            }
            if (keepMediaForWiFi && source.isMedia()) {
                Log.info(TAG_LOG, "Bandwidth saver: " + source.getTag() + " waits for Wi-Fi");
                continue;
            }
            // A network error abandons the remaining sources; any other upload error lets the loop
            // continue.
            if (!uploadDirtyItems(source)) {
                Log.info(TAG_LOG, "Sync (" + reason + ") stopped by a network error");
                return;
            }
        }
    }

    /**
     * Uploads the dirty rows of the source that have a device file.
     *
     * @return false if a network error stopped the uploads
     */
    private boolean uploadDirtyItems(SourcePlugin source) {
        Table metadata = source.getMetadataTable();
        Vector<Long> ids = getDirtyLocalItems(metadata);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Uploading " + ids.size() + " items of " + source.getTag());
        }
        String sourceName = source.getSyncSource().getName();
        OperationsRegistry registry = OperationsRegistry.getInstance();
        for (int i = 0; i < ids.size(); i++) {
            Long id = ids.elementAt(i);
            // An item that another upload (a selective one) handles is left to it
            if (!registry.registerOperationIfNotPresent("upload", sourceName, id)) {
                continue;
            }
            int error;
            try {
                ItemUploadTask task = new ItemUploadTask(id, source.getSyncSource(), metadata,
                        source.getExcludedMetadataTable(), controller.getConfiguration());
                error = task.upload();
                // notifyEnd runs before deregistration, so the item still counts as in progress
                // while its end is reported.
                task.notifyEnd(error);
            } finally {
                // This runs even if the upload throws, so the item is never left registered and
                // blocked from later syncs.
                registry.deregisterOperation("upload", sourceName, id);
            }
            // Only NETWORK_ERROR stops the caller. Any other error code still counts as success
            // for the sync and moves on to the next item.
            if (error == SapiException.NETWORK_ERROR) {
                return false;
            }
        }
        return true;
    }

    private Vector<Long> getDirtyLocalItems(Table metadata) {
        Vector<Long> ids = new Vector<Long>();
        QueryResult qr = null;
        try {
            // On an IOException the ids gathered so far are returned, possibly none. The caller
            // then uploads those and reports no network error.
            metadata.open();
            QueryFilter filter = metadata.createQueryFilter();
            // The filter keeps rows whose "dirty" column equals 1.
            filter.setValueFilter(metadata.getColIndexOrThrow("dirty"), true, 0, Long.valueOf(1));
            qr = metadata.query(filter);
            int deletedIdx = metadata.getColIndexOrThrow("deleted");
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Long deleted = item.getLongFieldOrNullIfUndefined(deletedIdx);
                // A row with no "deleted" value counts as not deleted. The row must also pass
                // MediaMetadata.isLocalItem to be uploaded.
                if ((deleted == null || deleted.longValue() == 0)
                        && MediaMetadata.isLocalItem(item)) {
                    ids.addElement(item.getKey());
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read " + metadata.getName(), e);
        } finally {
            // The query result is closed before the table, and the table is closed even when
            // opening or querying failed.
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
        return ids;
    }

    /**
     * A requested sync: when its timer fires it leaves the waiting requests and its sync is
     * scheduled on the network executor.
     */
    private class SyncRequest implements Runnable {

        private final String reason;
        private final Vector<SourcePlugin> sources = new Vector<SourcePlugin>();

        SyncRequest(String reason) {
            this.reason = reason;
        }

        public void run() {
            // The request leaves the table under the engine's lock before its sync is scheduled.
            // After that, requestSync cannot find it and builds a new request, so the sources
            // vector read by the task stops changing.
            synchronized (SyncEngine.this) {
                pendingRequests.remove(reason);
            }
            controller.getNetworkTaskExecutor().scheduleTask(new Task() {
                public void run() {
                    synchronize(reason, sources);
                }

                public String getId() {
                    // The task id names the reason and the number of sources, for example "Sync
                    // push 2 sources".
                    return "Sync " + reason + " " + sources.size() + " sources";
                }
            });
        }
    }
}
