package com.gallavio.client.ui.view;

/**
 * Listener of a click on a platform-free view.
 */
public interface OnClickListener {

    /**
     * Called when the view is clicked.
     */
    void onClick();
}
