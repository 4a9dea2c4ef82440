package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.ProgressNotifier;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

public class InfoBarController implements ProgressListener {

    private static final String TAG_LOG = "InfoBarController";
    
    private ProgressNotifier currentProgressNotifier;
    private OpenItemScreen screen;
    /**
     * Guards screen. Every call on the screen goes through this lock, so setInfoScreen(null)
     * cannot interleave with an update in progress.
     */
    private final Object infoBarLock = new Object();
    
    private SourcePlugin sourcePlugin;
    private Controller controller;
    private Localization localization;
    
    public InfoBarController(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        localization = controller.getLocalization();
    }
    
    public void setInfoScreen(OpenItemScreen screen) {
        synchronized (infoBarLock) {
            this.screen = screen;
        }
    }
 
    /**
     * Notifies the listener about a progress event. This is the global call-interface 
     * to notify about progress changes.
     * @param progress the progress event data
     */
    public synchronized void notifyProgress(Progress progress) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Progress notified: " + progress);
        }
        setActionBarProgress(progress);
    }
    
    /**
     * Attach this InfoBarController to the item and displays an appropriate message 
     * to the user.
     * 
     * @param item an item to attach to
     * @param isDownloading whether or not the item is downloading (real backgroung operation,
     *                      not restoring)
     */
    public void attachToItem(Tuple item, boolean isDownloading) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "attachToItem");
        }
        SaveItemsTrigger trigger = new SaveItemsTrigger(sourcePlugin, controller);
        // First let's see if a download of this item is being scheduled
        ItemDownloadTask downloadTask = trigger.getScheduledDownloadTask(item);
        if (downloadTask != null) {
            if (Log.isLoggable(Log.DEBUG)) {        
                Log.debug(TAG_LOG, "Item download pending, attaching to it");
            }
            
            // A download on that item is pending
            String message = localization.getLanguage("open_item_infobar_downloading");
            attachToProgressNotifier(downloadTask, message);
        } else {
            // The cast requires the plugin's sync source to be a GallavioMediaSyncSource; any
            // other type throws ClassCastException.
            GallavioMediaSyncSource syncSource =
                    (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
            ItemUploadTask uploadTask = syncSource.getRunningUploadTaskForItem(item);
            if (uploadTask != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item upload pending, attaching to it");
                }
                // An upload on that item is pending and running
                String message = localization.getLanguage("open_item_infobar_uploading");
                attachToProgressNotifier(uploadTask, message);
            } else {
                // No task runs on this item: the previous item's notifier reports here no more
                if (currentProgressNotifier != null) {
                    currentProgressNotifier.setProgressListener(null);
                    currentProgressNotifier = null;
                }
                boolean isUploaded = false;
                // Check whether the item has been uploaded and display
                // an appropriate message.
                //
                // Note: for user convenience, let's consider also the case in which the item is still
                // not uploaded because the quota has been exceeded. In this case we warn the user
                // with a proper message.
                
                // An undefined upload status or the statuses 2 and 6 count as uploaded
                Long uploadStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
                // A null status counts as uploaded, so in the not-uploaded branch below
                // uploadStatus is never null.
                if (uploadStatus == null || 
                    uploadStatus.longValue() == 2L ||
                    uploadStatus.longValue() == 6L) {
                    isUploaded = true;
                }
                String message = null;
                if (!isUploaded) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item is not uploaded");
                    }
                    
                    // Check if the item has not been uploaded because of the quota exceeded.
                    // In this case we display a message to the user warning him about this.
                    Long syncStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("sync_status"));
                    // A sync status of 2 is checked first and overrides the upload status 4
                    // message.
                    if (syncStatus != null && syncStatus.longValue() == 2L) {
                        if (controller.getConfiguration().getSubscriptionsEnabled() &&
                                controller.getCustomization().isSubscriptionButtonAvailable()) {
                            message = localization.getLanguage("open_item_infobar_quota_exceeded_subscriptions_enabled");
                        } else {
                            message = localization.getLanguage("open_item_infobar_quota_exceeded");
                        }
                    } else if (uploadStatus.longValue() == 4L) {
                        message = localization.getLanguage("open_item_infobar_not_yet_validated");
                    } else {
                        message = localization.getLanguage("open_item_infobar_notuploaded");
                    }
                } else {
                    String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
                    MediaUtils mediaUtils = controller.getMediaUtils();
                    // If the file exists on the device, message stays null and the call below
                    // clears the info bar text.
                    if (!mediaUtils.itemExists(itemPath)) {
                        // The item is stored on the server but not on the device                    
                        message = localization.getLanguageWithSource("open_item_infobar_remoteonly", sourcePlugin.getTag());
                    }
                    // During a download the progress bar is left as it is, so the bar stays
                    // visible.
                    if (!isDownloading) {
                        setProgressBarVisible(false);
                    }
                }
                // A null message clears the text on the bar.
                setActionBarMessage(message);
            }
        }
    }
    
    /**
     * Attach to a progress event notifier. The caller should provide the message
     * to be displayed on the info bar 
     * @param progressNotifier the progress notifier to attach to
     * @param message the message to be set on the infobar
     */
    private void attachToProgressNotifier(ProgressNotifier progressNotifier,
                                             String message) {
        // The previous notifier is detached so it stops reporting to this listener. Attaching
        // again to the same notifier only replaces the message.
        if (currentProgressNotifier != null && currentProgressNotifier != progressNotifier) {
            // Detach from the current notifier
            currentProgressNotifier.setProgressListener(null);
        }
        // Attach ourselves to the notifier
        setProgressBarVisible(true);
        currentProgressNotifier = progressNotifier;
        // From here on, the notifier's progress events reach notifyProgress on whatever thread it reports
        // from.
        currentProgressNotifier.setProgressListener(this);

        setActionBarMessage(message);
    }

    public void setProgressBarVisible(boolean visible) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setProgressBarVisible(visible);
            }
        }
    }
    
    private void setActionBarProgress(Progress progress) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setActionBarProgress(progress);
            }
        }
    }
    
    private void setActionBarMessage(String message) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setActionBarMessage(message);
            }
        }
    }
    
    /**
     * With removeMessage false, the current message is kept but the progress bar is still hidden.
     */
    public void onDownloadSuccess(boolean removeMessage) {
        if (removeMessage) {
            setActionBarMessage(null);
        }
        setProgressBarVisible(false);
    }
    
    public void onDownloadError() {
        setActionBarMessage(null);
        setProgressBarVisible(false);
    }
    
    public void onUploadSuccess() {
        setActionBarMessage(null);
        setProgressBarVisible(false);
    }
    
    public void onUploadError() {
        setActionBarMessage(null);
        setProgressBarVisible(false);
    }
}
