/*
 * Drives the music list in selective-upload mode, showing the plugin's excluded-metadata table
 * instead of the parent view's data and turning off the marks layer over thumbnails. When a scan
 * finishes, the list is reloaded and then the screen's progress bar is hidden. Local items always
 * count as selectable, while a concrete item is checked against the configured maximum item size.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Specialization of the view controller for selective upload of music.
 */
public class AndroidMusicSelectiveUploadViewController extends AndroidMusicFullViewController implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidMusicSelectiveUploadViewController.class.getSimpleName();

    public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
        super(view, controller);
        // Runs after the parent constructor so that it overrides whatever marks-layer setting the
        // parent applied.
        setMarksLayerOverThumbnailsEnabled(false);
    }

    public Vector getSelectedIllicitItemsIds() {
        return null;
    }

    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    public Table getDataTable() {
        // Changing this table changes which tuples the whole view lists.
        return sourcePlugin.getExcludedMetadataTable();
    }
    
    public void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        // The reload runs before the progress bar is hidden, so the bar stays visible until the
        // refreshed list is built.
        reloadAll();
        enableProgressBarVisibility(false);
    }

    protected void enableProgressBarVisibility(boolean enabled) {
        // Only a SelectiveUploadScreen container has this progress bar; any other container makes
        // the call do nothing.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen) view.getContainerUiScreen();
            screen.setVisibilityOfProgressBar(enabled);
        }
    }

    public boolean backPressed() {
        return false;
    }
    
    /**
     * Forcing local items to be always selectable.
     */
    public boolean isLocalItemSelectable() {
        return true;
    }
    
    protected String isItemSelectable(Tuple item) {
        // A non-null item gets the error message computed against the plugin's max item size, and
        // a null item falls back to the parent's check.
        return item != null ? getItemNotSelectableErrorMessage(item, sourcePlugin.getConfig().getMaxItemSize()) : super.isItemSelectable(item);
    }

}
