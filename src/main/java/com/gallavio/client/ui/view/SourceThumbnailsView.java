package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Widget;

/**
 * The bar that represents a source in the all-contents overview: a title, a counter and the
 * summary thumbnails of the source.
 */
public interface SourceThumbnailsView extends Widget {

    /**
     * Told when the user asks for more than the thumbnails shown in the bar.
     */
    interface OnMoreListener {
        /**
         * The user tapped the link to more items.
         */
        void onMore();
    }

    /**
     * Shows, after the thumbnails, a link to the items that the bar does not show.
     */
    void showLinkToMore(OnMoreListener listener);

    /**
     * Hides the link to more items.
     */
    void hideLinkToMore();

    /**
     * Adds a thumbnail in front of the others, then updates title and counter (null keeps them).
     */
    void addThumbnail(ThumbnailView thumb, String newTitle, String newCounter);

    /**
     * Adds a thumbnail at the given position, then updates title and counter (null keeps them).
     */
    void addThumbnail(ThumbnailView thumb, int index, String newTitle, String newCounter);

    /**
     * Replaces the thumbnail at the given position.
     */
    void replaceThumbnail(ThumbnailView thumb, int index);

    /**
     * Removes the thumbnail at the given position, then updates title and counter.
     */
    void removeThumbnail(int index, String newTitle, String newCounter);

    /**
     * Sets the title of the bar.
     */
    void setTitle(String title);

    /**
     * Sets the counter of the bar; a blank text hides it.
     */
    void setCounter(String counter);

    /**
     * Creates a summary thumbnail view for the source of this bar.
     */
    ThumbnailView createThumbnailView();

    /**
     * Shows the bar as enabled or disabled (the source is switched on or off).
     */
    void setEnabled(boolean enabled);

    /**
     * Shows whether a synchronization of the source is running.
     */
    void setSyncInProgress(boolean syncInProgress);

    /**
     * Sets who opens the full view of the source when the title is tapped.
     */
    void setSourceOpener(SourceOpener opener);
}
