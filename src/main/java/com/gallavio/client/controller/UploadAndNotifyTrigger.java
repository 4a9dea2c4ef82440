package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.engine.SelectiveUploadTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * This class loops through a set of items and for each of them:
 * - checks if it is already scheduled for upload
 * - if not it schedules it
 *
 * In the end it will listen for UploadTask completions and once the upload is completed
 * it will run a user defined action.
 */
public class UploadAndNotifyTrigger {

    /**
     * Shared by all triggers. Each start adds one handler, and a handler is removed only when an
     * action it sees has committed.
     */
    private static final Vector<UploadMessageHandler> messageHandlers =
        new Vector<UploadMessageHandler>();
        
    private final String TAG_LOG = getClass().getSimpleName();

    /**
     * Also the lock under which tasks are scheduled and completion messages are matched.
     */
    private final Vector<ActionToPerformAfterUpload> actions = new Vector<ActionToPerformAfterUpload>();
    private Controller controller;

    protected TaskExecutor networkTaskExecutor;

    protected boolean retryUploadsOnNetworkErrors;

    /**
     * Constructs a new UploadTrigger
     *
     * @param controller the controller used
     */
    public UploadAndNotifyTrigger(Controller controller) {
        this(controller, true);
    }

    
    /**
     * Constructs a new UploadTrigger
     *
     * @param controller               the controller used
     * @param retryUploadsOnNetworkErrors  if true when a network error occurs the upload will be retried.
     *                                 It is used only for selective upload.
     */
    public UploadAndNotifyTrigger(Controller controller, boolean retryUploadsOnNetworkErrors) {
        this.controller = controller;
        // Taken once here, while cancelUpload looks tasks up on the controller's executor each
        // time.
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
        this.retryUploadsOnNetworkErrors = retryUploadsOnNetworkErrors;
    }

    /**
     * A listener to be notified when an upload triggered by the trigger
     * starts and when it completes
     */
    private UploadAndNotifyListener listener;
        
    /**
     * Sets the listener that will be notified when an upload starts and
     * when it completes
     * 
     * @param listener the UploadAndNotifyListener to be notified
     */
    public void setListener(UploadAndNotifyListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a batch of uploads.
     * For each of the items in the set it checks whether it has been already uploaded
     * and if not it schedules an upload for it. Once all the item uploads are completed,
     * the action is notified. 
     * 
     * @param action the action to notify of completion or error.
     */
    public void start(ActionToPerformAfterUpload action) {        
        // Each start registers a new handler, even if this trigger already has one. Every handler
        // checks all actions of this trigger.
        Class<UploadTaskMessage> messageClass = UploadTaskMessage.class;
        UploadMessageHandler messageHandler = new UploadMessageHandler();
        // The handler is registered before any task is scheduled, so the completion message of a
        // task scheduled below cannot be missed.
        BusService.registerMessageHandler(messageClass, messageHandler);
        messageHandlers.add(messageHandler);

        synchronized (actions) {
            if (listener != null) {
                listener.uploadStarted();
            }
            
            // The action is listed before its tasks are scheduled, because completion messages are
            // matched only against listed actions. Handling a message takes the same lock, so it
            // waits until this loop ends.
            actions.addElement(action);

            // We loop through the items IDs to schedule the
            // selective upload for each of them.
            SourcePlugin sourcePlugin = action.sourcePlugin;
            for (Long itemId : action.itemsIds) {
                Tuple item = MediaMetadata.retrieveItemTuple(
                    itemId, sourcePlugin.getMetadataTable());
                // An item with no metadata tuple, such as a deleted one, has nothing to upload: it
                // completes at once, without touching the counts.
                if (null != item) {
                    // Check whether we need to upload this item
                    boolean registered = registerItemUploadOperation(sourcePlugin, itemId);
                    if (MediaMetadata.isRemoteItem(item)) {
                        if( Log.isLoggable(Log.DEBUG) ) {
                            Log.debug(TAG_LOG, "Item has been already uploaded");
                        }
                        // Completes the item without touching the success or failure counts. An
                        // item owned by another upload is ignored, so its operation stays registered.
                        if (!registered) {
                            action.ignoreItemUpload(itemId);
                        }
                        action.itemUploadCompleted(itemId);
                    } else if (!registered) {
                        if( Log.isLoggable(Log.DEBUG) ) {
                            Log.debug(TAG_LOG, "Upload operation is already registered for item: " + itemId);
                        }
                        // Another upload already owns this item. It stays pending and completes
                        // when that upload's message arrives, but it is left out of the counts.
                        action.ignoreItemUpload(itemId);
                    } else {
                        if( Log.isLoggable(Log.DEBUG) ) {
                            Log.debug(TAG_LOG, "Starting selective upload for item: " + itemId);
                        }
                        SelectiveUploadTask task = createSelectiveUploadTask(itemId, sourcePlugin, controller);
                        networkTaskExecutor.scheduleTaskWithPriority(task, 6, 0);
                    }
                } else {
                    action.itemUploadCompleted(itemId);
                }
            }
            // Committed here already, so no completion message will release the action
            if (!action.pendingCommit()) {
                actions.remove(action);
                BusService.unregisterMessageHandler(messageClass, messageHandler);
                messageHandlers.remove(messageHandler);
            }
        }
    }
    
    /**
     * Register an item upload operation. Return true on success, false on error.
     * In case the function returns false, it means that the operation for this item
     * has been already registered
     */
    private boolean registerItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        // An operation is keyed by "upload", the sync source name and the item id.
        // deregisterItemUploadOperation uses the same key.
        return operationsRegistry.registerOperationIfNotPresent(
                "upload",
                source.getSyncSource().getName(), itemId);
    }

    /**
     * Deregister the item operation
     */
    private void deregisterItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        operationsRegistry.deregisterOperation("upload",
                source.getSyncSource().getName(), itemId);
    }

    // Helper factory method for creating the selective upload task
    private SelectiveUploadTask createSelectiveUploadTask(Long itemId,
                                                          SourcePlugin sourcePlugin,
                                                          Controller controller) {
        // With retries off, no reschedule strategy is passed.
        return createSelectiveUploadTask(itemId, sourcePlugin, controller, retryUploadsOnNetworkErrors ? new DefaultRescheduleStrategy() : null);
    }

    /**
     * Factory method for creating the selective upload task.
     *
     * @return a new SelectiveUploadTask instance
     */
    protected SelectiveUploadTask createSelectiveUploadTask(Long itemId,
                                                            SourcePlugin sourcePlugin,
                                                            Controller controller,
                                                            RescheduleStrategy rescheduleStrategy) {
        // cancelUpload also calls this, only to build a task for looking up the scheduled one. An
        // override must therefore build tasks that match those scheduled by start.
        return new SelectiveUploadTask(itemId,
                                       sourcePlugin.getSyncSource(),
                                       sourcePlugin.getMetadataTable(),
                                       sourcePlugin.getExcludedMetadataTable(),
                                       controller,
                                       sourcePlugin.getTag(),
                                       rescheduleStrategy);
        }


    /**
     * Cancels the upload.
     * @param action The ActionToPerformAfterUpload to cancel
     *
     * @return true if the action was in the queue, false otherwise
     */
    public boolean cancel(ActionToPerformAfterUpload action) {
        synchronized(actions) {
            // The action is removed first, so later completion messages for its items no longer
            // match any action.
            boolean wasThere = actions.removeElement(action);
            
            // Cancel all the selective upload tasks
            if (wasThere) {
                SourcePlugin sourcePlugin = action.sourcePlugin;
                Vector<Long> itemsIds = action.itemsIds;

                // Every item of the action is cancelled and deregistered, including items already
                // remote, but not the items owned by another upload.
                for (Long itemId : itemsIds) {
                    if (!action.ignoredItemsIds.contains(itemId)) {
                        cancelUpload(itemId, sourcePlugin);
                    }
                }
                
                if (listener != null) {
                    // The action code and error code is not given as the operation has been cancelled,
                    // by the user. If desired one could use some generic code and ignore
                    // it
                    listener.uploadCompleted(0,0,-1,true,false);
                }
                 
                return true;
            } else {
                // The listener hears of the cancel even when the action was not queued. -1 is the
                // same error code the handler treats as success.
                if (listener != null) {
                    listener.uploadCompleted(0,0,-1,true,false);
                }
                return false;
            }

        }
    }

    /**
     * Cancels the selective upload. Cancels the item upload task and the
     * selective upload task from the network task executor.
     *
     * @param itemId the id of the item
     * @param sourcePlugin the plugin of the source for the item
     */
    public void cancelUpload(Long itemId, SourcePlugin sourcePlugin) {
        // We first check if there is an item upload task running
        {
            // Built only as a lookup key for findTask. It is never scheduled.
            ItemUploadTask task =
                new ItemUploadTask(
                    itemId,
                    sourcePlugin.getMetadataTable(),
                    sourcePlugin.getExcludedMetadataTable(),
                    controller.getConfiguration());
            ItemUploadTask runningTask = (ItemUploadTask)controller.getNetworkTaskExecutor().findTask(task);
            if (null != runningTask) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "An ItemUploadTask is still there, will be cancelled");
                }
                runningTask.cancel();
            }
        }
        {
            // Then we check for selective upload task
            SelectiveUploadTask task = createSelectiveUploadTask(itemId, sourcePlugin, controller);
            SelectiveUploadTask runningTask = (SelectiveUploadTask)controller.getNetworkTaskExecutor().findTask(task);
            if (null != runningTask) {
                Log.debug(TAG_LOG, "A SelectiveUploadTask is still there, will be cancelled");
                runningTask.cancel();
            }
        }
        // Deregistered even when neither task was found.
        deregisterItemUploadOperation(sourcePlugin, itemId);
    }
    
    private class UploadMessageHandler implements BusMessageHandler {
        
        public void receiveMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {
                // Only completion messages (code 2) count. Error code -1 means success and any
                // other value a failure.
                UploadTaskMessage uploadMessage = (UploadTaskMessage)message;

                // 2 is the upload completion message code
                if (uploadMessage.getMessageCode() == UploadTaskMessage.UPLOAD_ENDED) {
                    Long itemId = uploadMessage.getItemId();
                    synchronized (actions) {
                        for (ActionToPerformAfterUpload action : new Vector<ActionToPerformAfterUpload>(UploadAndNotifyTrigger.this.actions)) {
                            if (action.matchesSource(uploadMessage.getSyncSource()) &&
                                    action.matchesItem(itemId)) {
                                // After the commit, later messages for this action change nothing.
                                if (action.pendingCommit()) {
                                    // Based on the error code we decide if we consider
                                    // this an error or not
                                    if (uploadMessage.getErrorCode() != UploadTaskMessage.NO_ERROR) {
                                        action.itemUploadFailed(itemId, uploadMessage.getErrorCode());
                                    } else {
                                        action.itemUploadSucceeded(itemId);
                                    }
                                }

                                // An action has been completed, let's check it the commit took place.
                                // If so then we remove the action and unregister this
                                // listener as we are no more interested in getting
                                // updates regarding the upload.
                                if (!action.pendingCommit() || action.uploadsCompleted) {
                                    // A committed action is removed, and so is one whose batch
                                    // ended with a failure, which never commits. Its handler
                                    // removes itself.
                                    UploadAndNotifyTrigger.this.actions.remove(action);
                                    BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
                                    messageHandlers.remove(this);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        public boolean runOnSeparateThread() {
            // False means messages reach this handler without a separate thread.
            return false;
        }
    }

    /**
     * Class representing an action that has to be performed after an upload
     * task completes.
     * The action is registered to the Upload trigger class.
     * 
     */
    public abstract class ActionToPerformAfterUpload {
        
        /**
         * Inner class: each action uses the controller, listener and registry helpers of the
         * trigger that created it.
         */
        protected final String TAG_LOG = ActionToPerformAfterUpload.class.getSimpleName();

        /**
         * The source plugin used
         */
        protected SourcePlugin sourcePlugin;

        /**
         * All the items ids to be uploaded
         */
        protected Vector<Long> itemsIds;

        /**
         * ItemsIds that are pending and has not yet been completed, no matter
         * if they have been successful or not.
         */
        protected Vector<Long> pendingItemsIds;
        
        /**
         * The id of the items that should not be counted in the upload results
         * since they have not been uploaded by this upload trigger.
         */
        protected Vector<Long> ignoredItemsIds = new Vector<Long>();
        
        /**
         * Counters of the succesfully and failed uploads.
         */
        private int successCount;
        private int failedCount;

        /**
         * Code and details to identify the last upload error. In case more than one item fails
         * only the last error code is stored.
         */
        private int lastErrorCode;

        /**
         * Guards commitDone, uploadsCompleted and pendingItemsIds.
         */
        private final Object commitLock = new Object();
        
        /**
         * True once the commit is completed
         */
        private boolean commitDone = false;
        
        /**
         * True once the upload operations have been considered completed, all the
         * expected uploads has been performed
         */
        private boolean uploadsCompleted = false;

        /**
         * Commit all the changes needed after the uploads has been completed
         */
        protected abstract void commit();

        /**
         * Ref to localization and configuration component for internal use
         */
        private Localization localization;
        private Configuration configuration;

        /**
         * Creates a new ActionToPerformAfterUpload
         * @param sourcePlugin the source used for the uploads
         * @param itemsIds the items to be uploaded
         */
        public ActionToPerformAfterUpload(SourcePlugin sourcePlugin, Vector<Long> itemsIds) {
            this.sourcePlugin = sourcePlugin;
            this.itemsIds = itemsIds;
            // A copy, so completing items never changes itemsIds, which cancel still iterates.
            this.pendingItemsIds = new Vector<Long>(itemsIds);
            this.localization = controller.getLocalization();
            this.configuration = controller.getConfiguration();
        }
        
        /**
         * Returns true if there are still pending commit
         */
        public boolean pendingCommit() {
            // Return true if the commit has not been done
            synchronized (commitLock) {
                return !commitDone;
            }
        }

        public void itemUploadSucceeded(Long itemId) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadSucceeded: " + itemId);
            }
            // Ignored items still complete, but they do not add to the counts.
            if(!ignoredItemsIds.contains(itemId)) {
                successCount++;
            }

            itemUploadCompleted(itemId);
        }
        
        public void itemUploadFailed(Long itemId, int errorCode) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadFailed: " + itemId);
            }

            if(!ignoredItemsIds.contains(itemId)) {
                failedCount++;
                lastErrorCode = errorCode;
            }

            itemUploadCompleted(itemId);
        }

        /**
         * Utility method that will ignore an item upload, this means that
         * the {@link ActionToPerformAfterUpload#itemUploadSucceeded(java.lang.Long)}
         * and {@link ActionToPerformAfterUpload#itemUploadFailed(java.lang.Long, int)}
         * methods will ignore the given item
         */
        private void ignoreItemUpload(Long itemId) {
            ignoredItemsIds.add(itemId);
        }
        
        private void itemUploadCompleted(Long itemId) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadCompleted: " + itemId);
            }

            // Deregistered on every completion, whether or not the commit is still pending. The
            // operation of an ignored item belongs to the upload that owns it.
            if (!ignoredItemsIds.contains(itemId)) {
                deregisterItemUploadOperation(sourcePlugin, itemId);
            }

            synchronized(commitLock) {
                if (!commitDone) {
                    // Removing an id that is no longer pending does nothing, so a duplicate
                    // completion does not advance the batch.
                    pendingItemsIds.remove(itemId);
                    if (pendingItemsIds.isEmpty()) {
                        // Check whether to do the commit at this point:
                        // in case at least one upload failed we avoid
                        // doing the commit, since the items that have
                        // been successfully uploaded will be detected
                        // again to be uploaded.
                        if (failedCount > 0) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Commit aborted due to failed uploads: " + failedCount);
                            }
                        } else {
                            // If commit throws, commitDone stays false and the exception reaches
                            // the caller.
                            commit();
                            // Ensure the commit is not done again
                            commitDone = true;
                        }

                        // Sent whether or not the commit ran. Example: 3 items, one remote, one
                        // uploaded and one failed give 1 success and 1 failure, so the commit is
                        // skipped and a failure notification is sent.
                        generateUploadNotification();
                        
                        // The upload has completed, so we notify the listener.
                        // We do this even if the commit is not done - the reason
                        // is to provide a quick feedback to the UI in case of errors.
                        if (!uploadsCompleted) {
                            // uploadsCompleted keeps the listener from hearing of the same batch
                            // twice.
                            if (listener != null) {
                                listener.uploadCompleted(successCount, failedCount, lastErrorCode,
                                        false/*cancelled*/,
                                        successCount > 0/*has uploaded items*/);
                            }
                        }

                        uploadsCompleted = true;
                    }
                }
            }
        }
        
        private void generateUploadNotification() {
            if( Log.isLoggable(Log.DEBUG) ) {
                Log.debug(TAG_LOG, "Uploads completed");
                Log.debug(TAG_LOG, "Number of succeeded uploads: " + successCount);
                Log.debug(TAG_LOG, "Number of failed uploads: " + failedCount);
            }
            
            // If no items have been uploaded (or attempted) then we don't generate any notification
            if (successCount == 0 && failedCount == 0) {
                // For example, when every item was already remote or ignored, nothing is notified.
                if( Log.isLoggable(Log.DEBUG) ) {
                    Log.debug(TAG_LOG, "No items uploaded, no need to send notification");
                }
            } else {
                // Success if all items have been uploaded
                boolean success = failedCount == 0;
    
                String title;
                String message;
                if(success) {
                    title = localization.getLanguage("selective_upload_success_notification");
                    message = localization.getLanguageWithNumber("selective_upload_success_notification_details", sourcePlugin.getTag(), successCount);
                } else {
                    title = localization.getLanguage("selective_upload_failed_notification");
                    String errorReason = getDetailedMessageFromErrorCode(lastErrorCode);
                    // Generic errors are detected by comparing localized strings, so any code
                    // whose text equals the generic text gets the generic message.
                    if(localization.getLanguage("status_generic_error").equals(errorReason)) {
                        message = localization.getLanguage("selective_upload_failed_notification_generic");
                    } else {
                        message = StringUtil.replaceAll(
                                localization.getLanguage("selective_upload_failed_notification_details"),
                                "${ERROR_DETAIL}",
                                errorReason);
                    }
                }
    
                // Only error code 1002 leads to a dialog. Other codes show nothing here.
                showMessage(lastErrorCode);            

                // Show the notification: severity 0 on success, 2 on error
                int type = success ? 0 : 2;
                // The type is 0 on success and 2 on failure, and the notification is permanent.
                Notification notification = new Notification(
                        type, localization.getLanguage("notification_action_upload"),
                        title, message,
                        Notification.PersistencyType.PERMANENT.getValue(), false);
    
                NotificationMessage msg = new NotificationMessage(notification);
                BusService.sendMessage(msg);
            }
        }

        private void showMessage(int lastErrorCode) {

            // 1002: space quota exceeded
            if( lastErrorCode == 1002 ) {
                // Quota exceeded, show a message to the user
                DialogOption[] options = new DialogOption[2];

                final DisplayManager display = controller.getDisplayManager();
                Screen mainScreen = controller.getMainScreenController().getMainScreen();
                String message = null;
                // Same check as in getDetailedMessageFromErrorCode, so the dialog and the
                // notification text agree on whether subscriptions are offered.
                if (configuration.getSubscriptionsEnabled() &&
                        controller.getCustomization().isSubscriptionButtonAvailable()) {
                    message = localization.getLanguage("dialog_server_full_subscriptions_enabled");
                    options[0] = new DialogOption(display, mainScreen, localization.getLanguage("dialog_server_full_upgrade_option"), 0) {
                        public void onClick() {
                            try {
                                if (controller.getCustomization().isExternalUpgradeLinkUrl()) {
                                    display.showScreen(17);
                                } else {
                                    display.showScreen(18, "updatePlan", null);
                                }
                            } catch (Exception ex) {
                                Log.error(ActionToPerformAfterUpload.this.TAG_LOG, "Cannot show screen", ex);
                            }
                        }
                    };
                   options[1] = new DialogOption(display, mainScreen, localization.getLanguage("dialog_cancel"), 1) {
                        public void onClick() {
                        // Do nothing
                        }
                    };
                    options[1].setDark(true);
                    display.promptSelection(mainScreen, message, options, 1);
                } else {
                    message = localization.getLanguage("dialog_server_full");
                    display.showOkDialog(mainScreen, message, localization.getLanguage("dialog_ok"));
                }
            }
        }
        
        // 1001: network error, 1002: space quota exceeded, 1003: payment required
        private String getDetailedMessageFromErrorCode(int errorCode) {
            if (errorCode == 1001) {
                return localization.getLanguage("status_network_error");
            } else if (errorCode == 1002) {
                if (configuration.getSubscriptionsEnabled() &&
                        controller.getCustomization().isSubscriptionButtonAvailable()) {
                    return localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                } else {
                    return localization.getLanguage("status_quota_exceeded");
                }
            } else if (errorCode == 1003) {
                return localization.getLanguage("status_payment_required");
            } else {
                return localization.getLanguage("status_generic_error");
            }
        }
        
        /**
         * Checks whether this ActionReport manages the specified item
         * @param itemId the item id
         * @return true if it manages the item
         */
        private boolean matchesItem(Long itemId) {
            // Checks the pending set, so an item that has already completed no longer matches.
            return pendingItemsIds.contains(itemId);
        }
        
        /**
         * Checks whether this ActionReport manages the given source
         * @param source the source
         * @return true if the source is the one used to perform the upload actions
         */
        private boolean matchesSource(SyncSource source) {
            // Identity comparison: the message must carry the same SyncSource instance that the
            // plugin returns.
            return sourcePlugin.getSyncSource() == source;
        }
    }

    /**
     * Listener notified on start and completion of upload operations.
     */
    public interface UploadAndNotifyListener {
        public void uploadStarted();
        /**
         * cancelled is true only when called from cancel, which passes counts of 0 and error code
         * -1.
         */
        public void uploadCompleted(int successCount, int failedCount, int lastErrorCode, boolean cancelled, boolean hasUploadedItems);
    }
}
