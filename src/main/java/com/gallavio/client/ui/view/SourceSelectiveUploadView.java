package com.gallavio.client.ui.view;

/**
 * The view of a source in the selective upload screen: it lists the items that can be picked for
 * upload, once the scan of the source it started is over.
 */
public interface SourceSelectiveUploadView extends FullSourceView {

    /**
     * @return true while the scan started by the view is running
     */
    boolean isScanning();

    /**
     * Called when the scan of the source is over: the view shows the items found.
     */
    void scanCompleted();
}
