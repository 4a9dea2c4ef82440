/*
 * Runs a user-requested upload of one item through a fresh ItemUploadTask per attempt, and retries
 * after network errors. run asks the strategy for a delay and arms a timer with the retry
 * Runnable, which puts this same task back on the controller's network executor. Only a run that
 * does not retry calls notifyEnd. cancel, which may come from any thread, sets the shared flag,
 * drops the armed timer and stops the running upload through currentUpload.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.TimerHandler;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

/**
 * Uploads an item that the user picked for upload. The upload is an {@link ItemUploadTask}; when
 * it fails for a network error and a reschedule strategy is given, the task is scheduled again
 * after the strategy's delay, and the end of the upload is told only once no retry follows.
 * Tasks are equal when they upload the same item of the same source.
 */
public class SelectiveUploadTask implements Task {

    private static final String TAG_LOG = SelectiveUploadTask.class.getSimpleName();

    /** The priority of the selective uploads on the network executor. */
    private static final int PRIORITY = 6;

    private final Long itemId;
    private final SyncSource syncSource;
    private final Table metadata;
    private final Table excludedMetadata;
    private final Controller controller;
    private final String sourceTag;
    private final RescheduleStrategy rescheduleStrategy;

    private volatile boolean cancelled = false;
    /**
     * Set only while upload() runs, so cancel can reach the upload in flight; it is null between
     * attempts.
     */
    private volatile ItemUploadTask currentUpload;
    private int retryAttempt = 0;

    /**
     * One Runnable object for the task's whole life, so cancelTimer gets the very object that
     * setTimer was given.
     */
    private final Runnable retry = new Runnable() {
        public void run() {
            // A retry that fires after a cancel does nothing.
            if (!cancelled) {
                controller.getNetworkTaskExecutor().scheduleTaskWithPriority(
                        SelectiveUploadTask.this, PRIORITY, 0);
            }
        }
    };

    /**
     * @param itemId the item's id in the metadata table
     * @param syncSource the sync source of the item
     * @param metadata the metadata table of the item's source
     * @param excludedMetadata the excluded metadata table of the item's source
     * @param controller the application controller
     * @param sourceTag the tag of the item's source
     * @param rescheduleStrategy when to try again after a network error; null for no retry
     */
    public SelectiveUploadTask(Long itemId, SyncSource syncSource, Table metadata,
                               Table excludedMetadata, Controller controller, String sourceTag,
                               RescheduleStrategy rescheduleStrategy) {
        this.itemId = itemId;
        this.syncSource = syncSource;
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
        this.sourceTag = sourceTag;
        this.rescheduleStrategy = rescheduleStrategy;
    }

    /**
     * Uploads the item; on a network error it is tried again later if the strategy allows,
     * otherwise the end of the upload is told.
     */
    public void run() {
        // A new ItemUploadTask is made for each attempt, because its cancel flag, once set, stays
        // set.
        ItemUploadTask upload = new ItemUploadTask(itemId, syncSource, metadata, excludedMetadata,
                controller.getConfiguration());
        currentUpload = upload;
        // A task cancelled while it waited skips the upload and goes on to report cancelled.
        int error = cancelled ? SapiException.OPERATION_CANCELLED : upload.upload();
        currentUpload = null;
        if (error == SapiException.NETWORK_ERROR && rescheduleStrategy != null && !cancelled) {
            // Post-increment: the first network error asks for attempt 0, and the next one for 1.
            long delay = rescheduleStrategy.computeNextRescheduleDelay(retryAttempt++);
            if (delay != -1) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Network error uploading " + getId() + ", retry in " + delay
                            + " ms");
                }
                // Returning without notifyEnd leaves the start told by upload() open until a later
                // attempt ends.
                TimerHandler.getInstance().setTimer(System.currentTimeMillis() + delay, retry);
                return;
            }
        }
        // A cancel that came during the upload wins over the code it returned, whether that was a
        // network error or success.
        if (cancelled) {
            error = SapiException.OPERATION_CANCELLED;
        }
        upload.notifyEnd(error);
    }

    /**
     * Stops the upload: a running one breaks off, a waiting or programmed retry does not run.
     */
    public void cancel() {
        cancelled = true;
        // Drops a retry that is already armed; one that has already fired still meets the flag
        // check in retry.
        TimerHandler.getInstance().cancelTimer(retry);
        ItemUploadTask upload = currentUpload;
        if (upload != null) {
            upload.cancel();
        }
    }

    public String getId() {
        return "SelectiveUploadTask " + sourceTag + " " + itemId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SelectiveUploadTask)) {
            return false;
        }
        SelectiveUploadTask other = (SelectiveUploadTask) o;
        // Sources compare by identity, so tasks match only for the same SyncSource object and an
        // equal id.
        return itemId.equals(other.itemId) && syncSource == other.syncSource;
    }

    public int hashCode() {
        return itemId.hashCode();
    }
}
