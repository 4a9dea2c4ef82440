package com.gallavio.client.engine;

/**
 * Decides when an operation that failed for a network error is tried again.
 */
public interface RescheduleStrategy {

    /**
     * @param retryAttempt how many retries were made before this one (0 for the first)
     * @return the delay in milliseconds before the next try, or -1 to give up
     */
    public long computeNextRescheduleDelay(int retryAttempt);
}
