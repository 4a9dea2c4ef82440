/*
 * Fits the shared selective upload screen to Android: the base controller asks it for the platform
 * widget and for a thumbnail task per item, and it answers the back key and selection changes.
 * After an upload, the folders of the items join a media source's monitored directories, and the
 * auto sync service is told to restart monitoring only if that set grew. The number of selected
 * illicit items is kept between selection changes, so the user is warned only when it rises.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateThumbnailsTask;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * The controller of the selective upload screen on Android: the widget is the source's selective
 * upload fragment, the thumbnails of the imported items are made by AndroidCreateThumbnailsTask,
 * and the folders of the uploaded media join the monitored directories.
 */
public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController {

    private static final String TAG_LOG = AndroidSelectiveUploadScreenController.class.getSimpleName();

    private final AndroidSelectiveUploadScreen uploadScreen;
    private final Context context;

    /** The illicit items picked when the selection last changed. */
    private int illicitItemsCount = 0;

    /**
     * @param screen the selective upload screen
     * @param controller the application controller
     * @param sourcePlugin the source whose items are picked
     */
    public AndroidSelectiveUploadScreenController(AndroidSelectiveUploadScreen screen,
                                                  Controller controller, SourcePlugin sourcePlugin) {
        super(screen, controller, sourcePlugin);
        this.uploadScreen = screen;
        // The application context, not the activity, backs the service requests that
        // addItemsToBeMonitored sends.
        this.context = screen.getApplicationContext();
    }

    /**
     * @return the source's selective upload widget, added to the screen
     */
    protected Widget showWidgetPlatform() {
        return uploadScreen.showSelectiveUploadWidget();
    }

    /**
     * The source must be an AndroidSourcePlugin, since the cast throws ClassCastException for any
     * other source.
     */
    protected CreateThumbnailsTask createThumbnailsTask(Table metadataTable, Tuple item,
                                                        SourcePlugin sourcePlugin) {
        return new AndroidCreateThumbnailsTask(metadataTable, item, (AndroidSourcePlugin) sourcePlugin);
    }

    /**
     * The folders of the uploaded items become monitored directories of the media source, so
     * the new files put there are uploaded too.
     */
    public void addItemsToBeMonitored(Set<Tuple> itemsToAddMonitor) {
        // Only media sources have monitored directories, so for any other source the whole step is
        // skipped.
        if (!(sourcePlugin instanceof MediaSourcePlugin)) {
            return;
        }
        MediaSourcePlugin mediaSource = (MediaSourcePlugin) sourcePlugin;
        // The size before the additions is compared with the size after: for example, 3 before and
        // 4 after sends a restart, while 3 and 3 (every folder already watched) sends nothing.
        int monitored = mediaSource.getDirectoriesToMonitor().size();
        Iterator<Tuple> items = itemsToAddMonitor.iterator();
        while (items.hasNext()) {
            mediaSource.addToMonitoredDirectoryForItem(items.next());
        }
        if (mediaSource.getDirectoriesToMonitor().size() != monitored) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "New directories to monitor for " + sourcePlugin.getTag());
            }
            // On a restart the service removes this source from all its observers and then
            // observes the new directory list, so the added folders are watched too.
            new AutoSyncServiceHandler(context).restartMonitoring(sourcePlugin.getId());
        }
    }

    /**
     * The view goes back inside itself (folders, labels); when it does not, the screen closes.
     */
    @Override
    public void onBackPressed() {
        // A null view means no source view is shown, so the screen closes at once. backPressed
        // returning true means the view used the key to move back inside itself.
        if (sourceView == null || !sourceView.backPressed()) {
            controller.getDisplayManager().hideScreen(screen);
        }
    }

    /**
     * Tells the user when the selection has got more illicit items, which cannot be uploaded.
     */
    public void selectionChanged() {
        // Only a SelectiveUploadViewController can count illicit items; with any other controller
        // the stored count stays as it was.
        if (sourceView == null || !(sourceView.getController() instanceof SelectiveUploadViewController)) {
            return;
        }
        int count = ((SelectiveUploadViewController) sourceView.getController()).getSelectedIllicitItemsCount();
        // Only a rise warns the user: 2 to 3 calls onNewSelectedIllicitItems, 3 to 1 does not, and
        // the next rise is then measured from 1.
        if (count > illicitItemsCount) {
            onNewSelectedIllicitItems();
        }
        illicitItemsCount = count;
    }
}
