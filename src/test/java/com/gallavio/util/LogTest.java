/*
 * Checks that Log, set to INFO with a FileAppender, writes INFO lines tagged as [Tag], drops DEBUG
 * ones and reports its content as a file.
 */
package com.gallavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fileLogKeepsLoggableMessagesAndIsSentAsFile() throws Exception {
        // Log keeps its appender and level in static state, so both are saved here and restored in
        // finally, leaving other tests unaffected.
        Appender previous = Log.getAppender();
        int previousLevel = Log.getLogLevel();
        Log.initLog(new FileAppender(dir.getRoot().getPath(), "app.log", 1024 * 1024), Log.INFO);
        try {
            Log.info("Tag", "kept message");
            Log.debug("Tag", "dropped message");
            LogContent content = Log.getCurrentLogContent();
            assertEquals(LogContent.FILE_CONTENT, content.getContentType());
            // For file content, getContent is taken as the log file's path, and the whole file is
            // decoded as UTF-8.
            String text = new String(Files.readAllBytes(new File(content.getContent()).toPath()), "UTF-8");
            assertTrue(text.contains("[Tag] kept message"));
            assertFalse(text.contains("dropped message"));
        } finally {
            Log.initLog(previous, previousLevel);
        }
    }
}
