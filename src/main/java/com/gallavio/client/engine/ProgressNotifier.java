package com.gallavio.client.engine;

/**
 * A transfer that tells one listener how far it has gone.
 */
public interface ProgressNotifier {

    /**
     * @param listener the listener that hears the progress from now on; null for none
     */
    public void setProgressListener(ProgressListener listener);
}
