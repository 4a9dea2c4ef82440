/*
 * Keeps a bounded tail of the log text. Each write appends one formatted line and then trims the
 * oldest characters, and both methods lock the same instance, so a read never sees half a write.
 */
package com.gallavio.util;

/**
 * Keeps the most recent log lines in memory, up to a maximum number of characters. It is the
 * appender {@link Log} uses until initLog is called.
 */
public class MemoryAppender implements Appender {

    private final int maxChars;
    private final StringBuffer buffer = new StringBuffer();

    /**
     * @param maxChars how many characters of the most recent log are kept
     */
    public MemoryAppender(int maxChars) {
        this.maxChars = maxChars;
    }

    /** {@inheritDoc} */
    public synchronized void writeLogMessage(int level, String msg) {
        buffer.append(Log.formatLine(level, msg)).append('\n');
        if (buffer.length() > maxChars) {
            // Cuts the buffer to exactly maxChars, even in the middle of a line: with maxChars 10
            // and 14 characters held, the first 4 go.
            buffer.delete(0, buffer.length() - maxChars);
        }
    }

    /**
     * @return the kept log text, as STRING_CONTENT
     */
    public synchronized LogContent getLogContent() {
        return new LogContent(LogContent.STRING_CONTENT, buffer.toString());
    }
}
