/*
 * Fans log output out to a list of appenders kept in the order they were added. Writes go to every
 * appender, while content is read from the first appender that has any.
 */
package com.gallavio.util;

import java.util.Vector;

/**
 * Forwards each log message to all the appenders it holds.
 */
public class MultipleAppender implements Appender {

    private final Vector<Appender> appenders = new Vector<Appender>();

    /**
     * Adds an appender at the end of the list.
     */
    public void addAppender(Appender appender) {
        appenders.addElement(appender);
    }

    /**
     * Removes the given appender, if present.
     */
    public void removeAppender(Appender appender) {
        appenders.removeElement(appender);
    }

    /**
     * @return a copy of the current list of appenders, in the order they were added
     */
    public Vector<Appender> getAppenders() {
        return new Vector<Appender>(appenders);
    }

    /** {@inheritDoc} */
    public void writeLogMessage(int level, String msg) {
        // Works on a copy of the list, so an appender added or removed while the loop runs, even
        // by one of the appenders, changes only later messages.
        Vector<Appender> current = getAppenders();
        for (int i = 0; i < current.size(); i++) {
            current.elementAt(i).writeLogMessage(level, msg);
        }
    }

    /**
     * Returns the content of the first appender that keeps one, or null if none does.
     */
    public LogContent getLogContent() {
        Vector<Appender> current = getAppenders();
        for (int i = 0; i < current.size(); i++) {
            // Order decides: if two appenders both keep content, the one added first wins, and an
            // empty list gives null.
            LogContent content = current.elementAt(i).getLogContent();
            if (content != null) {
                return content;
            }
        }
        return null;
    }
}
