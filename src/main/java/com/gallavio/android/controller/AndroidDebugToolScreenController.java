/*
 * Builds the list of debug actions shown on a debug tool screen and runs the one the user picks.
 * The constructor copies the display manager, configuration and source plugin manager from the
 * main controller, and the inner option classes read those shared fields when they run. initScreen
 * sets up the action bar and gives the screen a fresh list from computeOptions: six fixed options,
 * then two for each registered source whose isMedia is true. optionSelected only calls run on the
 * chosen option, and every option is shown by its label through toString.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.AndroidLogAppender;
import com.gallavio.util.Appender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AndroidDebugToolScreenController {
    
    
    private SourcePluginManager sourcePluginManager;
    private DisplayManager displayManager;
    private AndroidDebugToolScreen debugToolScreen;
    private Controller controller;
    private Configuration configuration;
    
    public AndroidDebugToolScreenController(AndroidDebugToolScreen debugToolScreen, Controller controller) {
        this.debugToolScreen = debugToolScreen;
        this.controller = controller;
        displayManager = controller.getDisplayManager();
        configuration = controller.getConfiguration();
        sourcePluginManager = controller.getSourcePluginManager();
    }

    /**
     * A new list is built on each call; the fixed options come first, then for each media source
     * its metadata dump followed by its reference count, in the order getRegisteredSources yields
     * them.
     */
    private Vector<DebugToolOption> computeOptions() {
        
        Vector<DebugToolOption> options = new Vector<DebugToolOption>();
        options.add(new ConvertPicturesPaths());
        options.add(new ToggleLogcatOption());
        options.add(new LogLastCrashReportOption());
        options.add(new LogMonitoredDirectoriesOption());
        options.add(new LogMonitoredUrisOption());
        options.add(new LogTaskExecutorStatusOption());

        Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Non-media sources add no options.
            if (source.isMedia()) {
                options.add(new LogSourceMetadataOption(source));
                options.add(new LogMetadataReferencesOption(source));
            }
        }
        return options;
    }
    
    public void initScreen() {
        
        debugToolScreen.getSupportActionBar().setTitle("Debug Tool");
        debugToolScreen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        debugToolScreen.setOptions(computeOptions());
    }

    /**
     * Runs the option synchronously on the caller's thread; an exception that run does not catch
     * itself reaches the caller.
     */
    public void optionSelected(DebugToolOption item) {
        item.run();
    }
    
    /**
     * Debug tool UI option. 
     */
    public abstract class DebugToolOption {

        /**
         * Returning the label lets any list or adapter that calls toString display the option by
         * its label.
         */
        @Override
        public String toString() {
            return getLabel();
        }
        public abstract String getLabel();
        
        public abstract void run();
    }
    
    /**
     * Rewrites the item_path column of every row in the metadata table of the source returned by
     * getSource(16), replacing each "emulated/0" in the path with "sdcard0".
     */
    private class ConvertPicturesPaths extends DebugToolOption {
        
        private static final String TAG_LOG = "ConvertPicturesPaths";
        
        @Override
        public String getLabel() {
            return "Convert pictures paths to Android < 4.3";
        }

        @Override
        public void run() {
            
            Table metadata = sourcePluginManager.getSource(16).getMetadataTable();
            
            QueryResult qr = null;
            try {
                metadata.open();
                qr = metadata.query();
                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
                    // A fresh row keyed like the current item carries the replaced path into
                    // update.
                    Tuple updated = metadata.createNewRow(item.getKey());
                    // A row whose item_path is null makes replace throw NullPointerException,
                    // which the catch below logs and which ends the loop for all later rows.
                    updated.setField(updated.getColIndexOrThrow("item_path"), path.replace("emulated/0", "sdcard0"));
                    metadata.update(updated);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            } finally {
                // The query result is closed before the table; an IOException from either close is
                // swallowed, and one from qr.close also skips metadata.close.
                try {
                    if (qr != null) {
                        qr.close();
                    }
                    metadata.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
        
    /**
     * Shows the reference count of a media source's metadata table, both in the log and as a
     * message on the screen.
     */
    private class LogMetadataReferencesOption extends DebugToolOption {
        
        private static final String TAG_LOG = "LogMetadataReferencesOption";
        
        private SourcePlugin sourcePlugin = null;

        public LogMetadataReferencesOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }
        
        @Override
        public String getLabel() {
            return "Log metadata refs count for source " + sourcePlugin.getTag();
        }

        @Override
        public void run() {
            // The metadata table must be an SQLiteTable; any other Table type throws
            // ClassCastException, which reaches the caller of optionSelected.
            SQLiteTable metadata = (SQLiteTable) sourcePlugin.getMetadataTable();
            int refsCount = metadata.getReferencesCount();
            Log.info(TAG_LOG, "References count for table [" + metadata.getName() + "]: " + refsCount);
            displayManager.showMessage(debugToolScreen, "Refs count: " + refsCount);
        }
    }
    
    /**
     * Dumps a source's metadata table to the log at info level: one header line with the column
     * names, then one line per row from the row's toString.
     */
    private class LogSourceMetadataOption extends DebugToolOption {
        
        private static final String TAG_LOG = "LogSourceMetadataOption";
        
        private SourcePlugin sourcePlugin = null;

        public LogSourceMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }
        
        @Override
        public String getLabel() {
            return "Log metadata for source " + sourcePlugin.getTag();
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current metadata for source " + sourcePlugin.getTag() + ":");
            Table metadata = sourcePlugin.getMetadataTable();
            // A source without a metadata table only logs a note and returns before the try, so
            // nothing is opened or closed.
            if (metadata == null) {
                Log.info(TAG_LOG, "No metadata for this source");
                return;
            }
            try {
                metadata.open();
                StringBuilder sb = new StringBuilder();
                // Example: with three columns a, b and c the header is "a, b, c"; no comma follows
                // the last index, which is arity minus one.
                for (int i=0; i<metadata.getArity(); ++i) {
                    sb.append(metadata.getColName(i));
                    if (i < metadata.getArity() - 1) {
                        sb.append(", ");
                    }
                }
                Log.info(TAG_LOG, sb.toString());

                QueryResult allTuples = metadata.query();
                while (allTuples.hasMoreElements()) {
                    Log.info(TAG_LOG, allTuples.nextElement().toString());
                }
                allTuples.close();
            } catch (Throwable t) {
                Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
            } finally {
                try {
                    if (metadata != null) {
                        metadata.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }
    }
   
    /**
     * Each run builds a new AutoSyncServiceHandler on the screen and asks it to log its monitored
     * uris; nothing is shown on screen.
     */
    private class LogMonitoredUrisOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored uris";
        }

        @Override
        public void run() {
            AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredUris();
        }
    }

    /**
     * Same as the uri option, but logs the monitored directories.
     */
    private class LogMonitoredDirectoriesOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored directories";
        }

        @Override
        public void run() {
            AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredDirectories();
        }
    }

    /**
     * Asks the controller's network task executor to log the status of its tasks.
     */
    private class LogTaskExecutorStatusOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log task executor status";
        }

        @Override
        public void run() {
            controller.getNetworkTaskExecutor().logTasksStatus();
        }
    }

    /**
     * Logs the crash report kept in the configuration, or "none" when it is null.
     */
    private class LogLastCrashReportOption extends DebugToolOption {

        private static final String TAG_LOG = "LogLastCrashReportOption";

        @Override
        public String getLabel() {
            return "Log last crash stacktrace";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Last crash stacktrace: " + (configuration.getLastCrashReport() != null?
                    configuration.getLastCrashReport() : "none"));
        }
    }

    /**
     * Adds or removes logcat output from the logging setup, depending on whether an
     * AndroidLogAppender is already installed.
     */
    private class ToggleLogcatOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Toggle logcat";
        }

        @Override
        public void run() {
            String message = null;
            Appender currentAppender = Log.getAppender();
            // With a MultipleAppender installed, the first AndroidLogAppender found is removed; if
            // there is none, a new one is added.
            if (currentAppender instanceof MultipleAppender) {
                MultipleAppender ma = (MultipleAppender) currentAppender;
                AndroidLogAppender logcatAppender = null;
                for (Appender appender : ma.getAppenders()) {
                    if (isLogcatAppender(appender)) {
                        logcatAppender = (AndroidLogAppender) appender;
                        break;
                    }
                }
                if (logcatAppender == null) {
                    ma.addAppender(createLogcatAppender());
                    message = "Logcat enabled";
                } else {
                    ma.removeAppender(logcatAppender);
                    message = "Logcat disabled";
                }
            } else if (!isLogcatAppender(currentAppender)) {
                MultipleAppender ma = new MultipleAppender();
                ma.addAppender(createLogcatAppender());
                ma.addAppender(currentAppender);
                Log.initLog(ma, Log.getLogLevel());
            } else {
                message = "Logcat is enabled by default";
            }
            // Only the branches that set a message show one.
            if (message != null) {
                displayManager.showMessage(debugToolScreen, message);
            }
        }

        private Appender createLogcatAppender() {
            // Logcat output uses the tag "GallavioSync".
            return new AndroidLogAppender("GallavioSync");
        }

        /**
         * Any AndroidLogAppender counts, whatever tag it was created with.
         */
        private boolean isLogcatAppender(Appender appender) {
            return (appender instanceof AndroidLogAppender);
        }
    }
}
