package com.gallavio.client.ui.view;

/**
 * A screen that shows one full source view at a time.
 */
public interface FullSourceViewContainer {

    /**
     * @return the full source view shown, or null if the screen shows none
     */
    FullSourceView getCurrentFullSourceView();
}
