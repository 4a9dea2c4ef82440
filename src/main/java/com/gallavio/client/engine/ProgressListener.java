package com.gallavio.client.engine;

/**
 * Hears the progress of a transfer.
 */
public interface ProgressListener {

    /**
     * Called, on the transfer's thread, each time the transfer moves on.
     *
     * @param progress how far the transfer has gone
     */
    public void notifyProgress(Progress progress);
}
