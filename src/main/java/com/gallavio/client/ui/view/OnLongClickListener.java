package com.gallavio.client.ui.view;

/**
 * Listener of a long click on a platform-free view.
 */
public interface OnLongClickListener {

    /**
     * Called when the view is long clicked.
     */
    void onLongClick();
}
