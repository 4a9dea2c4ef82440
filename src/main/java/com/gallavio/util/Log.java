/*
 * Acts as a static logging front end. Each call is filtered by level, then formatted as the thread
 * name, an optional tag, the message and an optional stack trace. The resulting line goes to the
 * single current appender under the Log class lock. initLog can swap the appender and the level at
 * any time, and getCurrentLogContent asks whichever appender is current for what it has kept.
 */
package com.gallavio.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application log. Messages at a level up to the current log level are written to the
 * current {@link Appender}; levels are ERROR 0, INFO 1, DEBUG 2, TRACE 3.
 * Until {@link #initLog(Appender, int)} is called the log keeps its recent text in memory at
 * level INFO.
 */
public class Log {

    /** Errors only. */
    public static final int ERROR = 0;
    /** Errors and information. */
    public static final int INFO  = 1;
    /** Also debug messages. */
    public static final int DEBUG = 2;
    /** Everything. */
    public static final int TRACE = 3;

    private static final String[] LEVEL_NAMES = { "ERROR", "INFO", "DEBUG", "TRACE" };

    /**
     * Passed to the MemoryAppender created at class load, which serves until initLog replaces it.
     */
    private static final int DEFAULT_MEMORY_LOG_SIZE = 64 * 1024;

    private static Appender appender = new MemoryAppender(DEFAULT_MEMORY_LOG_SIZE);
    /**
     * Volatile so that isLoggable can read it without taking the class lock that initLog holds.
     */
    private static volatile int logLevel = INFO;

    /**
     * Sets the appender that receives the messages and the log level.
     *
     * @param newAppender the new appender
     * @param level one of ERROR, INFO, DEBUG, TRACE
     */
    public static synchronized void initLog(Appender newAppender, int level) {
        appender = newAppender;
        logLevel = level;
    }

    /**
     * @return the current appender
     */
    public static synchronized Appender getAppender() {
        return appender;
    }

    /**
     * @return the current log level
     */
    public static synchronized int getLogLevel() {
        return logLevel;
    }

    /**
     * @return true if a message at the given level is written with the current log level
     */
    public static boolean isLoggable(int level) {
        // Example: at level INFO (1), a DEBUG (2) message gives 2 <= 1, which is false, so the
        // message is dropped.
        return level <= logLevel;
    }

    /**
     * Returns the log kept by the current appender; an empty text when it keeps none.
     */
    public static LogContent getCurrentLogContent() {
        // An appender such as AndroidLogAppender returns null, which becomes empty string content,
        // so this method never returns null.
        LogContent content = getAppender().getLogContent();
        if (content == null) {
            content = new LogContent(LogContent.STRING_CONTENT, "");
        }
        return content;
    }

    /** Writes an error message with no tag. */
    public static void error(String msg) {
        write(ERROR, null, msg, null);
    }

    /** Writes an error message. */
    public static void error(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    /** Writes an error message followed by the stack trace of the given throwable. */
    public static void error(String tag, String msg, Throwable t) {
        write(ERROR, tag, msg, t);
    }

    /** Writes an information message. */
    public static void info(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    /** Writes an information message followed by the stack trace of the given throwable. */
    public static void info(String tag, String msg, Throwable t) {
        write(INFO, tag, msg, t);
    }

    /** Writes a debug message. */
    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    /** Writes a trace message. */
    public static void trace(String tag, String msg) {
        write(TRACE, tag, msg, null);
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        // The level check comes first so that filtered messages cost no string building.
        if (!isLoggable(level)) {
            return;
        }
        StringBuffer text = new StringBuffer();
        // Example line: "[main] [Sync] started"; without a tag it is "[main] started".
        text.append('[').append(Thread.currentThread().getName()).append("] ");
        if (tag != null) {
            text.append('[').append(tag).append("] ");
        }
        text.append(msg);
        if (t != null) {
            StringWriter trace = new StringWriter();
            // The stack trace is captured as text and appended after a newline, so it reaches the
            // appender inside the same message.
            t.printStackTrace(new PrintWriter(trace));
            text.append('\n').append(trace.toString());
        }
        // This is the same lock held by the synchronized static methods, so initLog cannot swap
        // the appender mid-write, and writes from different threads reach the appender one at a
        // time.
        synchronized (Log.class) {
            appender.writeLogMessage(level, text.toString());
        }
    }

    /**
     * Formats a line for the appenders that add a time stamp and the level name.
     */
    static String formatLine(int level, String msg) {
        // Out-of-range levels print as the number itself; for example, 7 gives "7".
        String levelName = level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : String.valueOf(level);
        // A new SimpleDateFormat is made on every call because one instance must not be used by
        // several threads at once.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return format.format(new Date()) + " " + levelName + " " + msg;
    }
}
