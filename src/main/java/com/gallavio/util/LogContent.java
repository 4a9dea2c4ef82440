/*
 * Carries a log as a type code plus a string. FileAppender fills it with FILE_CONTENT and its
 * file's absolute path, and Log.getCurrentLogContent builds STRING_CONTENT with empty text when
 * the appender keeps nothing. The type is not checked against the two constants.
 */
package com.gallavio.util;

/**
 * The current log as an appender keeps it: either the path of a log file or the log text itself.
 */
public class LogContent {

    /** The content is the path of a log file. */
    public static final int FILE_CONTENT   = 0;
    /** The content is the log text. */
    public static final int STRING_CONTENT = 1;

    private int contentType;
    private String content;

    /**
     * @param contentType FILE_CONTENT or STRING_CONTENT
     * @param content the file path or the log text, according to the type
     */
    public LogContent(int contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    /**
     * @return FILE_CONTENT (0) when getContent is a file path, STRING_CONTENT otherwise
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * @return the log file path or the log text
     */
    public String getContent() {
        return content;
    }
}
