package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

/**
 * A view showing one folder of a source.
 */
public interface FolderView {

    /**
     * Returns the folder shown.
     */
    Folder getFolder();

    /**
     * Sets the folder to show.
     */
    void setFolder(Folder folder);

    /**
     * Sets the listener of clicks on the folder.
     */
    void setOnClickListener(OnClickListener listener);

    /**
     * Enables or disables the view; a disabled folder cannot be clicked.
     */
    void setViewEnabled(boolean enabled);
}
