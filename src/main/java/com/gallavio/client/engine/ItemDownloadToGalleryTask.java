/*
 * Downloads a cloud item into a gallery or device folder, using the renaming download task with
 * the item's remote URL, path and remote-dirty columns. The parent drives the download and then
 * calls onDownloadEnded. On a network error this class may instead arm a timer that puts the same
 * task back on the executor, and only a final outcome reaches the parent's end handling. The retry
 * count lives in the task object, so it grows across reruns.
 */
package com.gallavio.client.engine;

import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.TimerHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * Saves a cloud item into the device's gallery (or the device folder of the source): the item is
 * downloaded into the directory under its own name, renamed if the name is taken, and its row
 * gets the local path. When the network fails and a reschedule strategy is given, the task is
 * scheduled again after the strategy's delay, and its end is told only once it gives up.
 */
public class ItemDownloadToGalleryTask extends RenamingItemDownloadTask {

    private static final String TAG_LOG = ItemDownloadToGalleryTask.class.getSimpleName();

    private final RescheduleStrategy rescheduleStrategy;
    private final TaskExecutor taskExecutor;
    private final int priority;
    /**
     * Counts the retries already asked for. It is kept in the task itself because the same
     * instance is rescheduled, so the strategy sees 0, 1, 2 and so on over successive network
     * failures.
     */
    private int retryAttempt = 0;

    /**
     * @param url the remote URL of the item
     * @param fileName the item's name
     * @param id the item's id
     * @param directory the gallery or device directory
     * @param tempDirectory the directory of the file while it is downloaded
     * @param metadata the table of the item
     * @param autoOpen true to have the item opened once saved
     * @param rescheduleStrategy when to try again after a network error; null for never
     * @param taskExecutor the executor that runs the task again
     * @param priority the priority to run it again with
     */
    public ItemDownloadToGalleryTask(String url, String fileName, Long id, String directory,
            String tempDirectory, Table metadata, boolean autoOpen,
            RescheduleStrategy rescheduleStrategy, TaskExecutor taskExecutor, int priority) {
        super(url, fileName, id, directory, tempDirectory, metadata, "item_remote_url",
                "item_path", "item_remote_dirty");
        setAutoOpen(autoOpen);
        this.rescheduleStrategy = rescheduleStrategy;
        this.taskExecutor = taskExecutor;
        this.priority = priority;
    }

    /**
     * After a network error the task is scheduled again while the strategy allows it.
     */
    protected void onDownloadEnded(int error, boolean deviceFull) {
        // All four conditions must hold to retry: a network error, a strategy, an executor to
        // reschedule with, and a task that is not cancelled. Anything else falls through to the
        // parent, which tells the end.
        if (error == DownloadTaskMessage.ERROR_NETWORK && rescheduleStrategy != null
                && taskExecutor != null && !isCancelled()) {
            // The post-increment hands the strategy the count before this failure: 0 on the first
            // network error, then 1 when the rerun fails again.
            long delay = rescheduleStrategy.computeNextRescheduleDelay(retryAttempt++);
            // -1 is the strategy's give-up value; the code then falls through, and the parent
            // tells the end with the network error.
            if (delay != -1) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Network error, saving item " + id + " again in " + delay + " ms");
                }
                // The anonymous Runnable needs a named reference to this task, because this inside
                // it would mean the Runnable.
                final ItemDownloadToGalleryTask task = this;
                TimerHandler.getInstance().setTimer(System.currentTimeMillis() + delay, new Runnable() {
                    public void run() {
                        taskExecutor.scheduleTaskWithPriority(task, priority, 1);
                    }
                });
                // Returning skips the parent's end handling, so no end is told for an attempt that
                // will be retried.
                return;
            }
        }
        super.onDownloadEnded(error, deviceFull);
    }
}
