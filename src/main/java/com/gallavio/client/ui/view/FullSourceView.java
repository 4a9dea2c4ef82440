package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;

/**
 * A full source view.
 */
public interface FullSourceView extends SourceView {
    
    /**
     * Initialize the view. This is done explicitly after the view has been created.
     */
    void initialize();
    
    /**
     * Returns the search bar constraint, i.e. the text that is used to filter the items contained in this view.
     *
     * @return an empty string if the search bar is not enabled, or the text entered by the user if the search
     * bar is active and visible
     */
    String getSearchBarConstraint();

    /**
     * Update the folders shown in the view.
     *
     * @param foldersTree
     */
    void updateFolders(Object foldersTree);

    /**
     * Update the metadata of a selected item in the view.
     *
     * @param data
     */
    void updateMetadata(Object data);

    /**
     * Enable/disable the metadata, i.e. bottom view, mime icon, etc.
     *
     * @param active
     */
    void setMetadataActive(boolean active);
    
    /**
     * Enable/disable the folders.
     *
     * @param active
     */
    void setFoldersActive(boolean active);

    /**
     * Set the search bar active.
     *
     * @param active
     *            True to activate
     */
    void setSearchBarActive(boolean active);

    /**
     * Anything that touches the view from another thread should be posted through this method.
     */
    void runOnUIThread(Runnable r);

    /**
     * Set the view into an enabled or disabled state.
     *
     * @param enabled
     */
    void setEnabled(boolean enabled);

    /**
     * This method is got called when the back navigation key has been pressed.
     *
     * @return true if the screen implementation handles the back navigation, false otherwise
     */
    boolean backPressed();
    
    /**
     * This method is got called when the search navigation key has been pressed.
     *
     * @return true if the screen implementation handles the search navigation, false otherwise
     */
    boolean searchPressed();
        
    /**
     * When the search bar is inactive, getSearchBarConstraint gives an empty string, never a
     * non-empty filter. The back and search handlers return false to leave navigation to the
     * caller.
     */
    FullSourceViewController getController();
}
