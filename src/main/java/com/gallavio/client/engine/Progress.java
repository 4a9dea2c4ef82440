/*
 * Holds a byte count and an expected total, and turns them into a clamped whole percentage for
 * progress listeners.
 */
package com.gallavio.client.engine;

/**
 * How far a transfer has gone: the bytes done out of the bytes expected.
 */
public class Progress {

    private final long done;
    private final long total;

    /**
     * @param done the bytes transferred so far
     * @param total the bytes expected, or a value below 1 when unknown
     */
    public Progress(long done, long total) {
        this.done = done;
        this.total = total;
    }

    /**
     * @return the percentage done, from 0 to 100; 0 while the total is unknown
     */
    public int getPercentage() {
        if (total <= 0) {
            return 0;
        }
        // Integer division rounds down, so 512 of 2048 gives 25. The clamp turns more bytes than
        // expected into 100.
        long p = (done * 100) / total;
        return (int) Math.min(100, Math.max(0, p));
    }

    public String toString() {
        return "Progress[" + done + "/" + total + " " + getPercentage() + "%]";
    }
}
