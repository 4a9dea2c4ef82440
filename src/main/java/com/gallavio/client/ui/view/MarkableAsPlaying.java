package com.gallavio.client.ui.view;

/**
 * A view of a playable item that shows whether the item is playing.
 */
public interface MarkableAsPlaying {

    /**
     * Shows the item as playing.
     */
    void markAsPlaying();

    /**
     * Shows the item as being prepared for playing.
     */
    void markAsPreparing();

    /**
     * Shows the item as not playing.
     */
    void markAsNonPlaying();
}
