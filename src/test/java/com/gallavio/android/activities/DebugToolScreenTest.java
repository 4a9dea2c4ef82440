/*
 * Opens the debug tool screen through the display manager and drives two of its list options: one
 * writes the picture source's metadata rows to the log, and the other adds or removes a logcat
 * appender. The log is pointed at a MemoryAppender so the test can read what was written. Log is
 * global, so the previous appender and level are saved before each test and restored after it.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.gallavio.android.TestSupport;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.AndroidLogAppender;
import com.gallavio.util.Appender;
import com.gallavio.util.Log;
import com.gallavio.util.MemoryAppender;
import com.gallavio.util.MultipleAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The debug tool screen (25), opened through the display manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolScreenTest {

    private Appender oldAppender;
    private int oldLevel;
    /**
     * Captures the log text that the assertions read.
     */
    private final MemoryAppender memory = new MemoryAppender(100000);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        oldAppender = Log.getAppender();
        oldLevel = Log.getLogLevel();
    }

    @After
    public void tearDown() {
        Log.initLog(oldAppender, oldLevel);
    }

    @Test
    public void logsThePicturesMetadataAndTogglesLogcat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer initializer = AppInitializer.getInstance(app);
        // From here on, messages at INFO go to the memory appender, so the metadata dump can be
        // read back.
        Log.initLog(memory, Log.INFO);
        Table metadata = initializer.getSourcePluginManager().getSource(16).getMetadataTable();
        metadata.open();
        Tuple row = metadata.createNewRow();
        row.setField(metadata.getColIndexOrThrow("name"), "beach.jpg");
        row.setField(metadata.getColIndexOrThrow("item_path"), "file:///storage/emulated/0/DCIM/beach.jpg");
        metadata.insert(row);
        metadata.close();

        // The screen call only records a started intent. After the idle, that intent is read and
        // used to build the real activity by hand.
        initializer.getDisplayManager().showScreen(25);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidDebugToolScreen.class.getName(), intent.getComponent().getClassName());
        AndroidDebugToolScreen screen = Robolectric.buildActivity(AndroidDebugToolScreen.class, intent).setup().get();
        ListView options = (ListView) screen.findViewById(R.id.actdebugtool_list);

        choose(options, "Log metadata for source pictures");
        String log = memory.getLogContent().getContent();
        assertTrue(log, log.contains("Current metadata for source pictures:"));
        assertTrue(log, log.contains("name=beach.jpg"));
        assertTrue(log, log.contains("item_path=file:///storage/emulated/0/DCIM/beach.jpg"));

        choose(options, "Toggle logcat");
        // The first toggle puts a MultipleAppender in place, with the logcat appender first and
        // the memory appender second.
        MultipleAppender both = (MultipleAppender) Log.getAppender();
        assertEquals(2, both.getAppenders().size());
        assertTrue(both.getAppenders().get(0) instanceof AndroidLogAppender);
        assertSame(memory, both.getAppenders().get(1));

        // The second toggle keeps the same MultipleAppender object but removes the logcat
        // appender, leaving only memory. It also reports Logcat disabled as the display manager's
        // last message.
        choose(options, "Toggle logcat");
        assertSame(both, Log.getAppender());
        assertEquals(1, both.getAppenders().size());
        assertFalse(both.getAppenders().get(0) instanceof AndroidLogAppender);
        assertEquals("Logcat disabled", initializer.getDisplayManager().readAndResetLastMessage());
    }

    /**
     * Clicks the first option whose text equals label exactly; a missing label throws
     * AssertionError rather than passing silently.
     */
    private void choose(ListView options, String label) {
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (label.equals(options.getAdapter().getItem(i).toString())) {
                options.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No option " + label);
    }
}
