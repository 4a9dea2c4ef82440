package com.gallavio.util;

/**
 * A destination of the log messages written through {@link Log}.
 */
public interface Appender {

    /**
     * Writes one log message.
     *
     * @param level the level of the message, one of Log.ERROR, Log.INFO, Log.DEBUG, Log.TRACE
     * @param msg the message, already prefixed by its tag
     */
    public void writeLogMessage(int level, String msg);

    /**
     * Returns what this appender has kept of the log, or null when it keeps nothing that can be
     * read back.
     */
    public LogContent getLogContent();
}
