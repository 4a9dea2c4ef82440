/*
 * Counts the synchronization operations under way in a single counter. Only the transitions from 0
 * to 1 and from 1 back to 0 send a StatusMessage, so overlapping operations produce one "running"
 * message and one "idle" message. The counter changes under the monitor's lock, but the bus
 * message is sent after the lock is released.
 */
package com.gallavio.client.source;

import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * Tells whether a synchronization of a source is running. Each operation that synchronizes the
 * source calls {@link #started()} and then {@link #ended()}; the source counts as running while
 * any of them is under way. Every change is sent on the bus as a {@link StatusMessage}.
 */
public class SourceMonitor {

    private static final String TAG_LOG = SourceMonitor.class.getSimpleName();

    private final SourcePlugin source;
    /**
     * Operations started and not yet ended. It never goes below 0, because ended() ignores calls
     * at 0.
     */
    private int running = 0;

    /**
     * Sent on the bus when a source starts or stops running.
     */
    public static class StatusMessage extends BusMessage {

        private final SourcePlugin source;
        private final boolean running;

        /**
         * @param source the source whose state changed
         * @param running true if a synchronization of the source is now running
         */
        public StatusMessage(SourcePlugin source, boolean running) {
            super(null);
            this.source = source;
            this.running = running;
        }

        /**
         * @return the source whose state changed
         */
        public SourcePlugin getSource() {
            return source;
        }

        /**
         * @return true if a synchronization of the source is now running
         */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * @param source the source monitored
     */
    public SourceMonitor(SourcePlugin source) {
        this.source = source;
    }

    /**
     * @return true while a synchronization of the source is running
     */
    public synchronized boolean isRunning() {
        return running > 0;
    }

    /**
     * Records the start of an operation that synchronizes the source.
     */
    public void started() {
        boolean changed;
        synchronized (this) {
            running++;
            // Only the first of overlapping operations reports. For example, two started() calls
            // move the count 0 to 1 (message true), then 1 to 2 (no message).
            changed = running == 1;
        }
        // Sent outside the synchronized block, so the bus send does not run while holding the
        // monitor's lock.
        if (changed) {
            notifyStatus(true);
        }
    }

    /**
     * Records the end of an operation started with {@link #started()}.
     */
    public void ended() {
        boolean changed;
        synchronized (this) {
            // An ended() with no matching started() is ignored: no decrement and no message.
            if (running == 0) {
                return;
            }
            running--;
            // Continuing the example, the first ended() moves 2 to 1 with no message, and the
            // second moves 1 to 0 and sends false.
            changed = running == 0;
        }
        if (changed) {
            notifyStatus(false);
        }
    }

    private void notifyStatus(boolean isRunning) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Source " + source.getTag() + (isRunning ? " running" : " idle"));
        }
        BusService.sendMessage(new StatusMessage(source, isRunning));
    }
}
