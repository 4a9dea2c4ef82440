package com.gallavio.client.controller;

import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.TimerHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Date;
import java.util.Vector;

/**
 * This class is responsible to trigger the saving operation of an item.
 * This class doesn't save items to the file system if these are already there.
 */
public class SaveItemsTrigger {

    private static final String TAG_LOG = SaveItemsTrigger.class.getSimpleName();
    /**
     * Shared by every trigger. It holds each registered SaveMessageHandler until that handler
     * is unregistered, keeping it reachable while the bus refers to it.
     */
    private static Vector busMessageHandlers = new Vector();

    public interface SaveListener {
        void saveCompleted(int successes, int failures, int lastErrorCode, boolean cancelled, boolean willBeRetried);
        void saveStarted();
    }
    /**
     * Holds the arguments needed to replay saveItems after a delay.
     */
    protected class SaveRetryRequest {
        private Screen screen;
        private Vector itemsIds;
        private int retryAttempt;
        public SaveRetryRequest(Screen screen, Vector itemsIds, int retryAttempt) {
            this.screen = screen;
            this.itemsIds = itemsIds;
            this.retryAttempt = retryAttempt;
        }
        public Screen getScreen() {
            return screen;
        }
        public Vector getItemsIds() {
            return itemsIds;
        }
        public int getRetryAttempt() {
            return retryAttempt;
        }
    }

    /**
     * Kept in retryRunnable so the same instance can be passed to cancelTimer.
     */
    private class RetryRunnable implements Runnable {
        private SaveRetryRequest request;

        public RetryRunnable(SaveRetryRequest request) {
            this.request = request;
        }

        public void run() {
            fireSaveRetry(request);
        }

    }


    protected final SourcePlugin sourcePlugin;
    protected final Table metadata;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final Controller controller;
    private final RescheduleStrategy rescheduleStrategy;
    private final RescheduleStrategy itemsRescheduleStrategy;
    private final TaskExecutor taskExecutor;
    private final TimerHandler timerHandler;

    private Screen screen;
    private Vector itemsIds;
    private SaveListener listener;
    protected final Vector pendingSaves = new Vector();

    protected int totalItemToProcess = 0;

    // total number of items pending to be saved.
    protected int pendingItemsCount = 0;

    // number of successful saves.
    protected int successCount;

    // number of failed saves.
    protected int failedCount;

    protected int lastErrorCode;

    protected boolean cancelled = false;

    protected boolean deviceFull = false;

    // counts how many times a save has been already attempted.
    protected int retryAttempt;

    // reference to the last runnable used to retry the save request
    // it is useful to have a pointer to this runnable in order to cancel
    // pending runnable objects
    private RetryRunnable retryRunnable = null;

    // The one bus handler of this trigger, registered while its saves are pending
    private final SaveMessageHandler messageHandler = new SaveMessageHandler();


    public SaveItemsTrigger(SourcePlugin sourcePlugin, Controller controller) {
        this(sourcePlugin, controller, null);
    }

    /**
     * Create and initialize a new SaveItemsTrigger.
     * @param sourcePlugin  the source plugin
     * @param rescheduleStrategy  the reschedule strategy algorithm
     * @param controller the controller
     */
    public SaveItemsTrigger(SourcePlugin sourcePlugin, Controller controller, RescheduleStrategy rescheduleStrategy) {
        this.sourcePlugin = sourcePlugin;
        this.metadata = sourcePlugin.getMetadataTable();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.controller = controller;
        // Exactly one of rescheduleStrategy and itemsRescheduleStrategy is non-null. Retries
        // therefore happen either per item or for the whole request, never both.
        this.rescheduleStrategy = rescheduleStrategy;

        // single item downloads get their own reschedule strategy only
        // when this trigger doesn't reschedule the whole request
        if (this.rescheduleStrategy == null) {
            this.itemsRescheduleStrategy = new DefaultRescheduleStrategy();
        } else {
            this.itemsRescheduleStrategy = null;
        }
        taskExecutor = controller.getNetworkTaskExecutor();
        this.timerHandler = TimerHandler.getInstance();
    }

    public void saveItems(final Screen screen, final Vector itemsIds) {
        saveItems(screen, itemsIds, 0);
    }

    /**
     * Dispatch items to save.
     * @param screen not null if the save request comes from a user action
     * @param itemsIds the ids (Long) of the items to save
     * @param retryAttempt the number of retries already attempted
     */
    public void saveItems(final Screen screen, final Vector itemsIds, int retryAttempt) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveItems");
        }

        // Keep a reference to the handler while it is registered. Every call of this trigger
        // registers the same handler, which shares this trigger's pendingSaves and counters.
        if (!busMessageHandlers.contains(messageHandler)) {
            busMessageHandlers.addElement(messageHandler);
        }

        // The handler is registered before any download is scheduled, so no DownloadTaskMessage
        // for these items can arrive unheard.
        BusService.registerMessageHandler(DownloadTaskMessage.class, messageHandler);

        // These fields are overwritten on each call, so a later request replaces the screen, items,
        // retry attempt and counts of an earlier one.
        this.screen = screen;
        this.itemsIds = itemsIds;
        this.retryAttempt = retryAttempt;
        this.cancelled = false;
        this.successCount = 0;
        this.failedCount = 0;
        this.lastErrorCode = 0;
        if (listener!=null) listener.saveStarted();

        Vector itemsToDownloadIds =  new Vector();
        // first find if some items need to be downloaded before saving into gallery
        for (int i = 0 ; i < itemsIds.size(); ++i) {
            Long itemId = (Long) itemsIds.elementAt(i);
            // Each id must have a tuple with an item_path column; getColIndexOrThrow throws when
            // the column is missing.
            Tuple item = MediaMetadata.retrieveItemTuple(itemId, metadata);
            String itemPath = item.getStringField(metadata .getColIndexOrThrow("item_path"));

            MediaUtils mediaUtils = controller.getMediaUtils();
            if (!mediaUtils.itemExists(itemPath)) { // if item doesnt exist download it
                itemsToDownloadIds.add(itemsIds.elementAt(i));
            }
        }

         // Items already on the file system count toward the total but are never downloaded. For
         // example, 5 ids with 2 missing files give total 5 and pending 2.
         totalItemToProcess = itemsIds.size();
         pendingItemsCount = itemsToDownloadIds.size();

         // if all items are already downloaded
         // show message "Item saved is the gallery"
         if (itemsToDownloadIds.size() == 0) {
             showSavingMessage(screen, totalItemToProcess);
             savesCompleted();
             // No download message will come to release the handler
             if (pendingSaves.isEmpty()) {
                 busMessageHandlers.removeElement(messageHandler);
                 BusService.unregisterMessageHandler(DownloadTaskMessage.class, messageHandler);
             }
         } else { // continue procedure and ask to download all missed items
            // This is the largest size among items still to download, used by the bandwidth saver.
            // For example, sizes of 3 MB and 10 MB make transfersItemsBiggerThan(5 MB) true.
            long maxSize = 0;
            for (int i = 0 ; i < itemsToDownloadIds.size(); ++i) {
                Tuple itemTuple = MediaMetadata.retrieveItemTuple((Long) itemsToDownloadIds.elementAt(i), metadata);
                long size = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                if (size > maxSize) {
                    maxSize = size;
                }
            }

            final long finalMaxSize = maxSize;
            // this is our continue task from bandwidth save controller
            BandwidthSaverController.ContinueTask doSaveToGallery = new BandwidthSaverController.ContinueTask() {
                // This runs only when the bandwidth saver lets the transfer proceed. Tuples are
                // read again at that time.
                public void run() {
                    for (int i = 0 ; i < itemsToDownloadIds.size(); ++i) {
                        Long itemId = (Long) itemsToDownloadIds.elementAt(i);
                        Tuple itemTuple = MediaMetadata.retrieveItemTuple(itemId, metadata);
                        saveSingleItem(itemTuple);
                    }
                }
                public boolean transfersItemsBiggerThan(long size) {
                    return finalMaxSize > size;
                }
            };

            BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaverController();
            bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, doSaveToGallery, true, false, false);
        }
    }

    /**
     * Only tasks still held by the executor whose item id is in pendingSaves are cancelled.
     */
    public void cancel() {
        Vector tasks = taskExecutor.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task)tasks.elementAt(i);
            if (task instanceof ItemDownloadTask) {
                ItemDownloadTask downloadTask = (ItemDownloadTask)task;
                if (pendingSaves.contains(downloadTask.getItemId())) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cancelling task " + task.getId());
                    }
                    downloadTask.cancel();
                }
            }
        }
    }

    /**
     * The stored attempt number is replayed, so the reschedule strategy sees how many attempts
     * came before.
     */
    protected void fireSaveRetry(SaveRetryRequest request) {
        saveItems(request.getScreen(), request.getItemsIds(), request.getRetryAttempt());
    }

    public void setSaveListener(SaveListener listener) {
        this. listener = listener;
    }

    public SaveListener getSaveListener() {
        return this. listener;
    }

    /**
     * The message is shown only when a screen was given, that is, for a user action.
     */
    private void showSavingMessage(Screen screen, int count) {
        String messageKey = sourcePlugin.getSavingItemsUserMessageKey();
        String message = localization.getLanguageWithNumber(
                messageKey, sourcePlugin.getTag(), count);
        if (screen != null) {
            displayManager.showMessage(screen, message);
        }
    }

    private void saveSingleItem(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveSingleItemCore");
        }

        ItemDownloadTask downloadTask = createDownloadTaskIfNotAlreadyScheduled(item);
        if ( downloadTask != null) {
            Long itemId = item.getLongField(item.getColIndexOrThrow("id"));
            String itemName = item.getStringField(item .getColIndexOrThrow("name"));

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Scheduling a new task to download item content: " + itemName);
            }

            // The id goes into pendingSaves before the task is scheduled, so a completion message
            // that arrives at once is still matched by the handler.
            pendingSaves.addElement(itemId);
            taskExecutor.scheduleTaskWithPriority(downloadTask, 9, 1);
        } else {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download already in progress");
            }
            // The end message of the task already scheduled completes this item too
            pendingSaves.addElement(item.getLongField(item.getColIndexOrThrow("id")));
        }
    }

    /**
     * The candidate task is built only to look up an equal task in the network executor. It is
     * discarded when a match is found.
     */
    private ItemDownloadTask createDownloadTaskIfNotAlreadyScheduled(Tuple item) {
        ItemDownloadTask task = createDownloadTask(item);

        TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();
        if ( networkTaskExecutor.findTask(task) != null) {
            task=null;
        }

        return task;
    }

    /**
     * returns the download task if it is already scheduled
     */
    public ItemDownloadTask getScheduledDownloadTask(Tuple item) {
        Task task = createDownloadTask(item);

        TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();

        return (ItemDownloadTask) networkTaskExecutor.findTask(task);
    }

    /**
     * itemsRescheduleStrategy is null when this trigger reschedules the whole request, so the item
     * task then gets no strategy of its own.
     */
    protected ItemDownloadTask createDownloadTask(Tuple item){
        Long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemName = item.getStringField(item.getColIndexOrThrow("name"));
        String itemUrl = item.getStringField(item.getColIndexOrThrow("item_remote_url"));
        return sourcePlugin.createDownloadItemToGalleryTask(itemUrl,itemName, itemId,
                                            getMediaGalleryDirectory(), getTempDirectory(), metadata, false, localization,itemsRescheduleStrategy);
    }

    /**
     * @return true if all items were already saved, false otherwise
     */
    public boolean allItemsAlreadyDownloaded(Vector itemsIds) {
        boolean included = true;
        for (int i = 0 ; i < itemsIds.size() &&  included; ++i) {
            Long itemId = (Long) itemsIds.elementAt(i);
            Tuple item = MediaMetadata.retrieveItemTuple(itemId, metadata);
            String itemPath = item.getStringField(metadata.getColIndexOrThrow("item_path"));
            included &= itemPath.startsWith("file://") || null==createDownloadTaskIfNotAlreadyScheduled(item);
        }

        return included;
    }

    private class SaveMessageHandler implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            if (message instanceof DownloadTaskMessage) {
                DownloadTaskMessage downloadMessage =(DownloadTaskMessage)message;
                Long itemId = downloadMessage.getItemId();
                // Only the item's own file counts, not its thumbnail or preview downloaded meanwhile
                if (pendingSaves.contains(itemId) && "item_path".equals(downloadMessage.getColumnName())) {
                    // Message code 2 is the only one treated as final for an item: just then is it
                    // counted as success or failure and removed from pendingSaves. Other codes can
                    // still set deviceFull.
                    if(downloadMessage.getMessageCode() == DownloadTaskMessage.DOWNLOAD_ENDED){
                        if(downloadMessage.isFailed()) {
                            lastErrorCode = downloadMessage.getErrorCode();
                            // Error code 1004 is reported to the listener as a cancelled save. It
                            // is still counted as a failure.
                            if(lastErrorCode == DownloadTaskMessage.ERROR_CANCELLED) {
                                cancelled = true;
                            }
                            singleSaveFailed();
                        }
                        else {
                            singleSaveSucceeded();
                        }
                        pendingSaves.remove(itemId);
                    }
                    if (downloadMessage.isDeviceFull()) {
                        deviceFull = true;
                    }
                    // This unregisters once this trigger has no pending saves.
                    if (pendingSaves.isEmpty()) {
                        // Release the handler now that no saves are pending
                        busMessageHandlers.removeElement(this);
                        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
                    }
                }
            }
        }

        /**
         * Returning false asks the bus not to use a separate thread for this handler.
         */
        public boolean runOnSeparateThread() {
            return false;
        }

    }

    private void singleSaveSucceeded() {
        pendingItemsCount--;
        successCount++;
        checkSavesCompleted();
    }

    private void singleSaveFailed() {
        pendingItemsCount--;
        failedCount++;
        checkSavesCompleted();
    }

    /**
     * deviceFull is cleared after savesCompleted, so it affects only the notification of the batch
     * that just ended.
     */
    private void checkSavesCompleted() {
        // All downloads are completed..
        if (pendingItemsCount == 0) {
            savesCompleted();
            deviceFull = false;
        }
    }

    /**
     * This method is invoked when all the pending saves are completed,
     * either successfully or not.
     */
    protected void savesCompleted() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Saves completed");
            Log.debug(TAG_LOG, "Number of success saves: " + successCount);
            Log.debug(TAG_LOG, "Number of failed saves: " + failedCount);
        }

        // Success means no failures, even when nothing succeeded.
        boolean success = true;

        // if at least save was ok and at least one failed, notification should be issued,
        // because the user should get the info that some of the items have not been downloaded
        if (failedCount == 0) {
            success = true;
        }
        else {
            success = false;
        }

        // Nothing was saved and nothing failed, so there is nothing to notify but the end
        if (success && successCount == 0) {
            if (listener!=null) listener.saveCompleted(successCount, failedCount, lastErrorCode, cancelled, false);
            return;
        }

        boolean willBeRetried = false;
        // if there was a network error and we have not exceeded the maximum number of retries
        // launch reschedule
        if (rescheduleStrategy != null && lastErrorCode == DownloadTaskMessage.ERROR_NETWORK) {
            // retryAttempt is read before it is incremented, so the first retry asks the strategy
            // for attempt 0. A delay of -1 means no further retry.
            long delay = rescheduleStrategy.computeNextRescheduleDelay(retryAttempt++);
            if (delay != -1) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Save items completed with a network error, reschedule it in " + delay);
                }
                willBeRetried = true;
                programRetry(delay);
            }
        }
        // When a retry is programmed, the user gets no notification yet. The listener is still
        // called below, with willBeRetried set to true.
        if (!willBeRetried) {
            sendNotificationMessage(success);

            // if the device was full, overwrite the current error notification
            // with a "client full" error notification
            if (deviceFull) {
                controller.notifyClientFull();
            }
        }

        if (listener!=null) listener.saveCompleted(successCount, failedCount, lastErrorCode, cancelled, willBeRetried);
    }

    protected void sendNotificationMessage(boolean success) {
        String shortMessage;
        String detailedMessage;
        if (success) {
            shortMessage = localization.getLanguage("save_to_gallery_success_notification");
            // Items that were already present count as successes. For example, a total of 5 with 1
            // failure reports 4 items saved.
            int itemCount = totalItemToProcess - failedCount;
            detailedMessage = localization.getLanguageWithNumber("save_to_gallery_success_notification_details",
                                                                  sourcePlugin.getTag(), itemCount);
        } else {
            shortMessage = localization.getLanguage("save_to_gallery_failed_notification");
            detailedMessage = localization.getLanguage("save_to_gallery_failed_notification_generic");
        }

        int type = success ? 0 : 2;
        Notification notification = new Notification(
            type,
            localization.getLanguage("notification_action_save_items"),
            shortMessage,
            detailedMessage,
            Notification.PersistencyType.PERMANENT.getValue()
        );
        BusService.sendMessage(new NotificationMessage(notification));
    }

    protected void programRetry(long delay) {
        // Only one retry timer is kept per trigger; any earlier one is cancelled before a new one
        // is set.
        if (retryRunnable != null) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Cancelling previous timer");
            }
            timerHandler.cancelTimer(retryRunnable);
        }
        // The whole request is replayed: the items saved meanwhile are on the device by then, so
        // only the others are downloaded again.
        SaveRetryRequest request = new SaveRetryRequest(screen, itemsIds, retryAttempt);
        long startTime = System.currentTimeMillis() + delay;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Timer set at: " + new Date(startTime));
        }
        // A failure to set the timer is only logged; it is not propagated to the caller.
        try {
            retryRunnable = new RetryRunnable(request);
            timerHandler.setTimer(startTime, retryRunnable);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot schedule timer", ex);
        }
    }

    protected void resetRetryInfo() {
        if (retryRunnable != null ) {
            timerHandler.cancelTimer(retryRunnable);
            retryRunnable = null;
        }
    }
    protected String getMediaGalleryDirectory() {
        return getGallavioMediaSyncSource().getStoreToDirectory();
    }

    protected String getTempDirectory() {
        return getGallavioMediaSyncSource().getTempDirectory();
    }

    /**
     * Throws IllegalStateException unless the sync source is a GallavioMediaSyncSource. This is
     * reached whenever a download task is created.
     */
    private GallavioMediaSyncSource getGallavioMediaSyncSource(){
        if (!(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
            throw new IllegalStateException("Invalid source type: " + sourcePlugin.getSyncSource());
        }
        return (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
    }

}
