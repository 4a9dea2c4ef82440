/*
 * Writes each message as a time-stamped line, built by Log.formatLine, to a single UTF-8 file. One
 * writer stays open between calls and is flushed after every line. Because the methods are
 * synchronized, lines from different threads do not interleave.
 */
package com.gallavio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends the log messages to a file (normally in the app's private directory). When the file
 * grows beyond the maximum size it is started again from empty.
 */
public class FileAppender implements Appender {

    private final File file;
    private final long maxFileSize;
    private Writer writer;

    /**
     * @param directory the directory of the log file, created if missing
     * @param fileName the name of the log file
     * @param maxFileSize the size in bytes beyond which the file is emptied
     */
    public FileAppender(String directory, String fileName, long maxFileSize) {
        File dir = new File(directory);
        // The result of mkdirs is ignored; if the directory cannot be created, the failure shows
        // up as an IOException on the first write.
        dir.mkdirs();
        this.file = new File(dir, fileName);
        this.maxFileSize = maxFileSize;
    }

    /** {@inheritDoc} */
    public synchronized void writeLogMessage(int level, String msg) {
        try {
            // The writer is opened on the first write, again after a failed write, and whenever
            // the file has grown past maxFileSize.
            if (writer == null || file.length() > maxFileSize) {
                // Example: with maxFileSize 1000, a 1200-byte file is reopened with append false
                // and so truncated, while a 400-byte file left by an earlier run is appended to.
                boolean append = file.length() <= maxFileSize;
                if (writer != null) {
                    writer.close();
                }
                writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            }
            writer.write(Log.formatLine(level, msg));
            writer.write('\n');
            writer.flush();
        } catch (IOException ioe) {
            // The log cannot report its own failure; the message is lost.
            writer = null;
        }
    }

    /**
     * @return the path of the log file, as FILE_CONTENT
     */
    public synchronized LogContent getLogContent() {
        return new LogContent(LogContent.FILE_CONTENT, file.getAbsolutePath());
    }
}
