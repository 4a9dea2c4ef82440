/*
 * Gives the delay before retry number retryAttempt: 0 is 1 minute, 1 is 5, 2 is 15, 3 is 30, and
 * from 4 on the result is -1.
 */
package com.gallavio.client.engine;

/**
 * Tries again after 1, 5, 15 and 30 minutes, then gives up.
 */
public class DefaultRescheduleStrategy implements RescheduleStrategy {

    private static final long MINUTE = 60 * 1000L;

    private static final long[] DELAYS = { 1 * MINUTE, 5 * MINUTE, 15 * MINUTE, 30 * MINUTE };

    /**
     * {@inheritDoc}
     */
    public long computeNextRescheduleDelay(int retryAttempt) {
        // A negative attempt, or one of 4 or more, returns -1. For example, attempt 2 returns
        // 900000 ms.
        if (retryAttempt < 0 || retryAttempt >= DELAYS.length) {
            return -1;
        }
        return DELAYS[retryAttempt];
    }
}
