/*
 * Forwards log messages to logcat, turning the application's level numbers into Android
 * priorities; it keeps no copy of what it writes.
 */
package com.gallavio.util;

/**
 * Writes the log messages to the Android system log (logcat) under a fixed tag.
 */
public class AndroidLogAppender implements Appender {

    private final String tag;

    /**
     * @param tag the logcat tag used for all the messages
     */
    public AndroidLogAppender(String tag) {
        this.tag = tag;
    }

    /** {@inheritDoc} */
    public void writeLogMessage(int level, String msg) {
        int priority;
        // The Log level constants are compile-time ints, which lets them serve as case labels;
        // TRACE and any unknown level fall through to VERBOSE.
        switch (level) {
            case Log.ERROR:
                // Fully qualified because the plain name Log means com.gallavio.util.Log inside
                // this package.
                priority = android.util.Log.ERROR;
                break;
            case Log.INFO:
                priority = android.util.Log.INFO;
                break;
            case Log.DEBUG:
                priority = android.util.Log.DEBUG;
                break;
            default:
                priority = android.util.Log.VERBOSE;
                break;
        }
        android.util.Log.println(priority, tag, msg);
    }

    /**
     * The system log cannot be read back through this appender, so it returns null.
     */
    public LogContent getLogContent() {
        return null;
    }
}
