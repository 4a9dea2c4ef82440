/*
 * Holds the process-wide singleton that builds and owns the application's parts. The first
 * getInstance call with a context runs init. init sets up the network status, customization,
 * stored configuration, file log, crash recorder, localization, display manager, controller,
 * server handler, sync alarm, account manager and folders. Then it registers, initializes and
 * upgrades the four media sources, in that order. After that, every part is reached through the
 * getters, and getInstance(null) works. If init throws a RuntimeException, the singleton is
 * cleared so that a later call can try again.
 */
package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidSyncModeHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.media.NebbioloUpgrader;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.client.controller.ControllerDataFactory;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.util.FileAppender;
import com.gallavio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Builds the application once per process: configuration, customization, localization, display
 * manager, source plugins and controller. Activities, fragments, services and receivers all reach
 * the application through getInstance(Context).
 */
public class AppInitializer {

    private static final String TAG_LOG = AppInitializer.class.getSimpleName();

    /** The name of the labels table. */
    private static final String LABELS_TABLE = "labels";

    /** The name of the folders table. */
    private static final String FOLDERS_TABLE = "folders";

    /** The log file in the private directory, which send log reads, and its largest size */
    private static final String LOG_FILE_NAME = "gallavio.log";
    /**
     * This is 512 * 1024 = 524288 bytes.
     */
    private static final long LOG_FILE_MAX_SIZE = 512 * 1024;

    /**
     * Read and written only inside the synchronized getInstance, so the class lock guards it.
     */
    private static AppInitializer instance = null;

    private final Context appContext;

    private Customization customization;
    private AndroidConfiguration configuration;
    private Localization localization;
    private AndroidDisplayManager displayManager;
    private SourcePluginManager sourcePluginManager;
    private AndroidController controller;
    private ExternalAccountManager externalAccountManager;

    private AppInitializer(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the application, building it on the first call. Thread safe. Once the application
     * is built the context is not used, so it may be null.
     *
     * @param context any context of the application
     * @return the one AppInitializer of the process
     * @throws IllegalStateException if the application is not built yet and context is null
     */
    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                // Before the first build a context is required; callers that pass null must only
                // run after some component has built the application.
                throw new IllegalStateException("The application is not initialized yet");
            }
            // The application context is kept when there is one, so the singleton never holds an
            // activity.
            Context app = context.getApplicationContext();
            // Set before init, so that the parts built by init reach this instance
            instance = new AppInitializer(app != null ? app : context);
            try {
                instance.init();
            } catch (RuntimeException e) {
                // Clearing the instance lets the next getInstance build again. The partly built
                // parts of the failed instance are dropped.
                instance = null;
                throw e;
            }
        }
        return instance;
    }

    private void init() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Initializing the application");
        }
        // The order matters. The configuration is loaded before the log because the log level
        // comes from it, and the crash recorder comes after both because it writes into the
        // configuration.
        NetworkStatus.init(appContext);
        customization = new AndroidCustomization();
        configuration = new AndroidConfiguration(appContext, customization);
        configuration.load();
        // The log file goes in the same private files directory that
        // AndroidUtils.getPrivateDataDirectory returns.
        Log.initLog(new FileAppender(appContext.getFilesDir().getAbsolutePath(), LOG_FILE_NAME,
                LOG_FILE_MAX_SIZE), configuration.getLogLevel());
        recordCrashes();
        localization = new AndroidLocalization(appContext);
        displayManager = new AndroidDisplayManager(appContext);
        sourcePluginManager = new SourcePluginManager();

        TaskExecutor networkTaskExecutor = new TaskExecutor();
        AndroidSyncModeHandler syncModeHandler = new AndroidSyncModeHandler(appContext, configuration);
        // The controller creates the labels through this factory. Each call wraps a new
        // SQLiteTable named "labels".
        ControllerDataFactory dataFactory = new ControllerDataFactory() {
            public Labels createLabels() {
                return new Labels(new SQLiteTable(appContext, LABELS_TABLE, Labels.SCHEMA));
            }
        };
        controller = new AndroidController(dataFactory, configuration, customization,
                localization, sourcePluginManager, syncModeHandler, networkTaskExecutor, appContext);
        controller.setDisplayManager(displayManager);
        // Server calls tell the app's version; a session that the server refuses is logged out
        SapiHandler.init(BuildInfo.VERSION, controller.getLogoutHandler());
        // The alarm of the scheduled sync
        syncModeHandler.applySyncMode();

        externalAccountManager = new ExternalAccountManager(appContext);

        // The folders of the items, which the sources reach through the manager
        sourcePluginManager.setFoldersSource(new FoldersPlugin(
                new SQLiteTable(appContext, FOLDERS_TABLE, Folders.SCHEMA)));

        // The sources need the controller, so they come last
        Vector<SourcePlugin> sources = createSourcePlugins();
        // Every source is registered before any is initialized, so during init each source can
        // find all four through the manager.
        for (int i = 0; i < sources.size(); i++) {
            sourcePluginManager.register(sources.elementAt(i));
        }
        for (int i = 0; i < sources.size(); i++) {
            SourcePlugin source = sources.elementAt(i);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source " + source.getTag());
            }
            // This is the step that needs the controller built above.
            source.init(controller);
        }
        // The upgrades of the stored data, once every source has its directories
        for (int i = 0; i < sources.size(); i++) {
            // Runs only after every source has finished init, which the upgrade depends on.
            upgradeIfNeeded(sources.elementAt(i));
        }
    }

    /**
     * Keeps the stack trace of an uncaught exception as the last crash report, which the debug tool
     * and send log show, then lets the previous handler end the process.
     */
    private void recordCrashes() {
        // The previous handler is kept so that the crash still reaches it after the report is
        // stored.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                configuration.setLastCrashReport(trace.toString());
                // The report is saved before the previous handler runs, because that handler ends
                // the process.
                configuration.save();
                // With no previous handler, the report is stored and the method just returns.
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Creates the source plugins of the application: the media plugins (pictures 16, videos 128,
     * files 256, music 512). init registers each one and then initializes it with the controller.
     */
    private Vector<SourcePlugin> createSourcePlugins() {
        // The order here is the order of registration and initialization: pictures, videos, files,
        // music.
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        sources.addElement(new PictureSourcePlugin());
        sources.addElement(new VideoSourcePlugin());
        sources.addElement(new FileSourcePlugin());
        sources.addElement(new MusicSourcePlugin());
        return sources;
    }

    /**
     * Fixes the metadata of a media source whose stored settings were written by an older
     * release (the files source has moved its old directory while loading them), then stores the
     * settings so that the upgrade runs once.
     */
    private void upgradeIfNeeded(SourcePlugin source) {
        // Only media sources with a media config have stored settings to upgrade; the rest are
        // skipped.
        if (!(source instanceof MediaSourcePlugin)
                || !(source.getConfig() instanceof MediaSourcePluginConfig)) {
            return;
        }
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) source.getConfig();
        if (config.isUpgradePending()) {
            new NebbioloUpgrader(source).upgrade();
            // The settings are stored only after the upgrade returns. If the upgrade throws, the
            // pending state is not stored and the upgrade runs again on the next build.
            config.commit();
        }
    }

    /**
     * @return the application context
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * @return the product's fixed choices
     */
    public Customization getCustomization() {
        return customization;
    }

    /**
     * @return the user's settings and state
     */
    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @return the user-visible texts
     */
    public Localization getLocalization() {
        return localization;
    }

    /**
     * @return the display manager
     */
    public AndroidDisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * @return the source plugins
     */
    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    /**
     * @return the application controller
     */
    public AndroidController getController() {
        return controller;
    }

    /**
     * @return the manager of the external services' accounts
     */
    public ExternalAccountManager getExternalAccountManager() {
        return externalAccountManager;
    }
}
