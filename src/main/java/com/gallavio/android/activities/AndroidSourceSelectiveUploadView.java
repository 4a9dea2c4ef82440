/*
 * Shows a media source's items in the chronological source view for selective upload, and starts a
 * forced directory scan when the view is first created. The constructor registers this view on the
 * bus for scanner scan messages. onCreate reads whether this is the scanner's first scan and
 * starts the scan, both under the shared lock. While the scanning flag is set, the placeholder is
 * a progress layout instead of the selective-upload text.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.SourceSelectiveUploadView;
import com.gallavio.util.bus.BusService;

public class AndroidSourceSelectiveUploadView 
        extends AndroidChronologicalSourceView 
        implements SourceSelectiveUploadView {

    public AndroidSourceSelectiveUploadView() {
        // Without this flag the framework does not call onCreateOptionsMenu, so the selective
        // upload menu would never be inflated.
        setHasOptionsMenu(true);
        // We subscribe here to the ScanMessage
        BusService.registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, this);
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast to MediaSourcePlugin below needs sourcePlugin to be set by the time onCreate
        // runs. Failing here with a clear message replaces a less obvious NullPointerException
        // later.
        if (sourcePlugin == null) {
            throw new IllegalStateException("sourcePlugin is null");
        }

        // A null bundle means a fresh creation. When the view is recreated from saved state, no
        // new scan is started and the flags keep whatever values they already have.
        boolean isNew = savedInstanceState == null;
        if (isNew) {

            // A source that is not a MediaSourcePlugin makes this cast throw ClassCastException.
            MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin)sourcePlugin;

            MediaDirectoryScanner mediaDirectoryScanner = 
                    mediaSourcePlugin.getMediaDirectoryScanner();
            // isFirstScan is read before scan(true) so it reflects the scanner state prior to this
            // forced scan. Both flags change under the lock so readers synchronizing on it see
            // them as a consistent pair.
            synchronized(lock) {
                isFirstScan = mediaDirectoryScanner.getIsFirstScan();
                // Force scanning
                mediaDirectoryScanner.scan(true);
                scanning = true;
            }
        }
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalSelectiveUploadViewController(this, globalController);
    }
    
    @Override
    protected View createPlaceHolderView(Context context, boolean isEmpty) {
        View placeholderView = null;
        // While scanning, the progress layout is inflated into a LinearLayout wrapper and isEmpty
        // is ignored.
        if (scanning) {
            LinearLayout placeHolderWrapper = new LinearLayout(context);
            View.inflate(getContainerActivity(), R.layout.vwprogress, placeHolderWrapper);
            placeholderView = placeHolderWrapper;
        } else {
            // Reuses the inherited placeholder and only replaces its title and body with
            // selective-upload strings localized for this source's tag.
            placeholderView = super.createPlaceHolderView(context, isEmpty);

            TextView title = (TextView)placeholderView.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView text  = (TextView)placeholderView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);

            String titleText = localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag());
            title.setText(titleText);
            String placeholderText = localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag());
            text.setText(placeholderText);
        }
        return placeholderView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // We build the menu with an xml resource
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
    }

    /**
     * Nothing to update in this view when the synchronization state changes
     * @param syncInProgress true if the synchronization is in progress, false
     *                       if the synchronization is not running
     */
    public void setSyncInProgress(boolean syncInProgress) {
    }
}
