package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;

/**
 * Opens the full view of a source.
 */
public interface SourceOpener {

    /**
     * Opens the given source.
     */
    void openSource(SourcePlugin source);
}
