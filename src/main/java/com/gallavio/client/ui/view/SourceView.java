package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;

/**
 * A widget that shows the content of one source.
 */
public interface SourceView extends Widget {

    /**
     * Returns the source shown.
     */
    SourcePlugin getSourcePlugin();

    /**
     * Shows whether a synchronization of the source is running.
     */
    void setSyncInProgress(boolean syncInProgress);
}
