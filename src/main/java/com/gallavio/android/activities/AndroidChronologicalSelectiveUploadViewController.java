package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Controller of the timeline grid of the selective upload screen: it lists the items of the
 * source that are kept out of the uploads (the excluded metadata table), with no marks over the
 * thumbnails, and lets the user pick the ones to upload. The picked copyrighted items are the
 * illicit ones, which cannot be uploaded.
 */
public class AndroidChronologicalSelectiveUploadViewController
        extends AndroidChronologicalFullViewController implements SelectiveUploadViewController {

    private static final String TAG_LOG =
            AndroidChronologicalSelectiveUploadViewController.class.getSimpleName();

    /**
     * @param view the view of the source in the selective upload screen
     * @param controller the application controller
     */
    public AndroidChronologicalSelectiveUploadViewController(FullSourceView view, Controller controller) {
        super(view, controller);
        setMarksLayerOverThumbnailsEnabled(false);
    }

    /**
     * The items listed come from the excluded metadata table.
     */
    @Override
    public Table getDataTable() {
        return sourcePlugin.getExcludedMetadataTable();
    }

    public Vector getSelectedIllicitItemsIds() {
        return getSelectedCopyrightedItemsIds();
    }

    public int getSelectedIllicitItemsCount() {
        return getSelectedCopyrightedItemsCount();
    }

    /**
     * The scan started by the view is over: the items are read again and the progress bar goes.
     */
    public void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        reloadAll();
        enableProgressBarVisibility(false);
    }

    /**
     * Shows or hides the progress bar of the containing selective upload screen.
     */
    protected void enableProgressBarVisibility(boolean enabled) {
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) view.getContainerUiScreen()).setVisibilityOfProgressBar(enabled);
        }
    }

    /**
     * The items listed are local: they can always be picked.
     */
    @Override
    public boolean isLocalItemSelectable() {
        return true;
    }

    /**
     * An item larger than the source's maximum item size cannot be picked.
     */
    @Override
    protected String isItemSelectable(Tuple item) {
        return item != null ? getItemNotSelectableErrorMessage(item, sourcePlugin.getConfig().getMaxItemSize())
                : super.isItemSelectable(item);
    }
}
