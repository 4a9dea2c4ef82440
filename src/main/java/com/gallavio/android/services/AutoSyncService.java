/*
 * A sticky background service that takes intents from AutoSyncServiceHandler and dispatches them
 * by action in the synchronized handle method. Two tables hold its state: file observers keyed by
 * normalized directory path, each shared by the media sources that registered it, and
 * folder-creation watchers keyed the same way, each with its own list of sources. An observer or
 * watcher is created on the first registration for its path and stopped and removed when its last
 * source leaves; onDestroy stops them all. Sync requests go to a SyncEngine made on first use.
 */
package com.gallavio.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The service behind {@link AutoSyncServiceHandler}. It keeps an {@link AndroidFileObserver} on
 * each directory monitored for the media sources, so that changes of the files reach the
 * sources' metadata, and watches the storages and the DCIM directories for new folders, which it
 * reports to the sources' {@link MediaStorageHandler}s. It also receives the sync requests, which
 * its {@link SyncEngine} runs.
 */
public class AutoSyncService extends Service {

    private static final String TAG_LOG = AutoSyncService.class.getSimpleName();

    /** The file observers, by monitored directory. */
    private final Hashtable<String, AndroidFileObserver> observers =
            new Hashtable<String, AndroidFileObserver>();

    /** Runs the syncs requested. */
    private SyncEngine syncEngine;

    /** The watchers of new folders, by watched directory (a storage root or a DCIM directory). */
    private final Hashtable<String, FolderCreationObserver> folderObservers =
            new Hashtable<String, FolderCreationObserver>();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY a restart after the process was killed brings a null intent, and an
        // intent without an action has nothing to dispatch; both are ignored.
        if (intent != null && intent.getAction() != null) {
            handle(intent);
        }
        // The system restarts the service after killing it, but the tables start empty and are
        // filled only by new monitoring requests.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every observer and watcher is stopped before its table is cleared, so no inotify watch
        // outlives the service.
        Enumeration<AndroidFileObserver> obs = observers.elements();
        while (obs.hasMoreElements()) {
            obs.nextElement().stopWatching();
        }
        observers.clear();
        Enumeration<FolderCreationObserver> fobs = folderObservers.elements();
        while (fobs.hasMoreElements()) {
            fobs.nextElement().stopWatching();
        }
        folderObservers.clear();
        super.onDestroy();
    }

    /**
     * synchronized runs requests one at a time, so the stop-then-start of a restart never
     * interleaves with another request on the tables.
     */
    private synchronized void handle(Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Handling " + action);
        }
        // A missing delay extra reads as 0, and a missing source id reads as -1, which
        // getMediaSource reports as no media source.
        if (AutoSyncServiceHandler.ACTION_START_SYNC.equals(action)) {
            syncRequested(intent.getStringExtra(AutoSyncServiceHandler.EXTRA_REASON), intent.getIntArrayExtra(AutoSyncServiceHandler.EXTRA_SOURCE_IDS),
                          intent.getIntExtra(AutoSyncServiceHandler.EXTRA_DELAY, 0));
        } else if (AutoSyncServiceHandler.ACTION_START_MONITORING.equals(action)) {
            MediaSourcePlugin source = getMediaSource(intent.getIntExtra(AutoSyncServiceHandler.EXTRA_SOURCE_ID, -1));
            if (source != null) {
                startMonitoring(source);
            }
        } else if (AutoSyncServiceHandler.ACTION_RESTART_MONITORING.equals(action)) {
            MediaSourcePlugin source = getMediaSource(intent.getIntExtra(AutoSyncServiceHandler.EXTRA_SOURCE_ID, -1));
            if (source != null) {
                // Stopping first removes the source from every observer and watcher, so
                // directories it no longer lists stop being watched; starting again registers its
                // current list.
                stopMonitoring(source);
                startMonitoring(source);
            }
        } else if (AutoSyncServiceHandler.ACTION_START_MONITORING_SUBFOLDERS.equals(action)) {
            MediaSourcePlugin source = getMediaSource(intent.getIntExtra(AutoSyncServiceHandler.EXTRA_SOURCE_ID, -1));
            String directory = intent.getStringExtra(AutoSyncServiceHandler.EXTRA_DIRECTORY);
            if (source != null && directory != null) {
                startMonitoringSubfolders(directory, source);
            }
        } else if (AutoSyncServiceHandler.ACTION_STOP_MONITORING_SUBFOLDERS.equals(action)) {
            String directory = intent.getStringExtra(AutoSyncServiceHandler.EXTRA_DIRECTORY);
            if (directory != null) {
                stopMonitoringSubfolders(directory);
            }
        } else if (AutoSyncServiceHandler.ACTION_LOG_MONITORED_DIRECTORIES.equals(action)) {
            logMonitoredDirectories();
        } else if (AutoSyncServiceHandler.ACTION_LOG_MONITORED_URIS.equals(action)) {
            logMonitoredUris();
        } else {
            Log.error(TAG_LOG, "Unknown request " + action);
        }
    }

    /**
     * Receives a sync request; the sync engine runs it.
     */
    private void syncRequested(String reason, int[] sourceIds, int delay) {
        // names serves only the log. An id with no source still syncs nothing and shows as the raw
        // number: ids {3, 9} with no source 9 sync source 3 alone and log its tag followed by
        // ",9".
        StringBuffer names = new StringBuffer();
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        if (sourceIds != null) {
            for (int i = 0; i < sourceIds.length; i++) {
                SourcePlugin source = getSourcePlugin(sourceIds[i]);
                if (source != null) {
                    sources.addElement(source);
                }
                if (names.length() > 0) {
                    names.append(",");
                }
                names.append(source != null ? source.getTag() : String.valueOf(sourceIds[i]));
            }
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync requested: reason=" + reason + " sources=" + names
                    + " delay=" + delay);
        }
        // Made once per service instance and reused for every later request.
        if (syncEngine == null) {
            syncEngine = new SyncEngine(getController());
        }
        syncEngine.requestSync(reason, sources, delay);
    }

    /**
     * Observes the directories to monitor of the source, and watches its storages for new folders.
     */
    private void startMonitoring(MediaSourcePlugin source) {
        // Directories get file observers; storages get only folder-creation watchers, which report
        // new folders to the source's storage handler.
        Vector<String> dirs = source.getDirectoriesToMonitor();
        for (int i = 0; i < dirs.size(); i++) {
            observeDirectory(dirs.elementAt(i), source);
        }
        Vector<String> storages = source.getStoragesToMonitor();
        for (int i = 0; i < storages.size(); i++) {
            watchForNewFolders(storages.elementAt(i), source);
        }
    }

    /**
     * Stops observing every directory for the source, and watching its storages.
     */
    private void stopMonitoring(MediaSourcePlugin source) {
        // The keys are copied first because the loop removes entries from observers while it walks
        // them.
        Enumeration<String> dirs = new Vector<String>(observers.keySet()).elements();
        while (dirs.hasMoreElements()) {
            String dir = dirs.nextElement();
            AndroidFileObserver observer = observers.get(dir);
            // An observer is shared by several sources, and it stops and leaves the table only
            // when its last source is removed.
            observer.remove(source);
            if (observer.getRegisteredSourcesCount() == 0) {
                observer.stopWatching();
                observers.remove(dir);
            }
        }
        Enumeration<String> watched = new Vector<String>(folderObservers.keySet()).elements();
        while (watched.hasMoreElements()) {
            String dir = watched.nextElement();
            FolderCreationObserver observer = folderObservers.get(dir);
            // Watchers follow the same rule: stopped and removed only when their source list is
            // empty.
            observer.sources.removeElement(source);
            if (observer.sources.isEmpty()) {
                observer.stopWatching();
                folderObservers.remove(dir);
            }
        }
    }

    private void startMonitoringSubfolders(String directory, MediaSourcePlugin source) {
        // listFiles returns null when the path is not a readable directory; then only the watcher
        // is tried, and watchForNewFolders also skips a path that is not a directory.
        File[] children = new File(directory).listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                // Hidden folders (names that start with a dot) are not observed.
                if (child.isDirectory() && !child.isHidden()) {
                    observeDirectory(child.getPath(), source);
                }
            }
        }
        watchForNewFolders(directory, source);
    }

    private void stopMonitoringSubfolders(String directory) {
        // new File(...).getPath() normalizes the path the same way the table keys were made, so
        // "/sdcard/DCIM/" in the request matches the key "/sdcard/DCIM".
        String parent = new File(directory).getPath();
        Enumeration<String> dirs = new Vector<String>(observers.keySet()).elements();
        while (dirs.hasMoreElements()) {
            String dir = dirs.nextElement();
            // Only direct children match, whatever sources they serve: /a/b/c has parent /a/b and
            // is stopped for /a/b, while /a/b/c/d is kept.
            if (parent.equals(new File(dir).getParent())) {
                observers.remove(dir).stopWatching();
            }
        }
        FolderCreationObserver watcher = folderObservers.remove(parent);
        if (watcher != null) {
            watcher.stopWatching();
        }
    }

    private void observeDirectory(String directory, MediaSourcePlugin source) {
        // The normalized path is the table key, so two spellings of one directory share one
        // observer.
        String dir = new File(directory).getPath();
        AndroidFileObserver observer = observers.get(dir);
        // An existing observer only gains the source, so no second observer is made for the same
        // path.
        if (observer != null) {
            observer.add(source);
            return;
        }
        // A missing directory gets no observer and is not remembered; it is watched only if a
        // later start or restart finds it.
        if (!new File(dir).isDirectory()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Not monitoring missing directory " + dir);
            }
            return;
        }
        observer = new AndroidFileObserver(source, dir, getApplicationContext(), getController());
        observers.put(dir, observer);
        observer.startWatching();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Monitoring " + dir + " for " + source.getTag());
        }
    }

    private void watchForNewFolders(String directory, MediaSourcePlugin source) {
        String dir = new File(directory).getPath();
        FolderCreationObserver observer = folderObservers.get(dir);
        if (observer == null) {
            if (!new File(dir).isDirectory()) {
                return;
            }
            observer = new FolderCreationObserver(dir);
            folderObservers.put(dir, observer);
            observer.startWatching();
        }
        // The contains check keeps a source from being listed twice when its storages are
        // requested again.
        if (!observer.sources.contains(source)) {
            observer.sources.addElement(source);
        }
    }

    private void logMonitoredDirectories() {
        Log.info(TAG_LOG, "Monitored directories: " + observers.size());
        Enumeration<AndroidFileObserver> obs = observers.elements();
        while (obs.hasMoreElements()) {
            obs.nextElement().logDebugInformation();
        }
    }

    private void logMonitoredUris() {
        // These are the folder-creation watchers, logged as file URIs with the tags of the sources
        // they serve.
        Log.info(TAG_LOG, "Monitored URIs: " + folderObservers.size());
        Enumeration<String> dirs = folderObservers.keys();
        while (dirs.hasMoreElements()) {
            String dir = dirs.nextElement();
            FolderCreationObserver observer = folderObservers.get(dir);
            StringBuffer tags = new StringBuffer();
            for (int i = 0; i < observer.sources.size(); i++) {
                tags.append(i > 0 ? "," : "").append(observer.sources.elementAt(i).getTag());
            }
            Log.info(TAG_LOG, "file://" + dir + " sources: " + tags);
        }
    }

    private SourcePlugin getSourcePlugin(int id) {
        // The source is looked up through the application-wide initializer on every call, so ids
        // are resolved against the current source plugin manager.
        return AppInitializer.getInstance(this).getSourcePluginManager().getSource(id);
    }

    private MediaSourcePlugin getMediaSource(int id) {
        SourcePlugin source = getSourcePlugin(id);
        if (source instanceof MediaSourcePlugin) {
            return (MediaSourcePlugin) source;
        }
        // The same error is logged for an unknown id and for a source that is not a media source.
        Log.error(TAG_LOG, "No media source with id " + id);
        return null;
    }

    private Controller getController() {
        return AppInitializer.getInstance(this).getController();
    }

    /**
     * Watches a directory for new subfolders and reports them to the storage handlers of its
     * sources.
     */
    private class FolderCreationObserver extends FileObserver {

        /**
         * Kept because onEvent receives paths relative to the watched directory.
         */
        private final String directory;
        /**
         * handle changes this list while onEvent reads it on the observer's own thread; Vector
         * locks each single call.
         */
        private final Vector<MediaSourcePlugin> sources = new Vector<MediaSourcePlugin>();

        public FolderCreationObserver(String directory) {
            // CREATE covers folders made in place and MOVED_TO folders moved in from elsewhere; no
            // other event reaches onEvent.
            super(directory, CREATE | MOVED_TO);
            this.directory = directory;
        }

        @Override
        public void onEvent(int event, String path) {
            // Events without a child name carry a null path and are ignored.
            if (path == null) {
                return;
            }
            File created = new File(directory, path);
            // New files are left to the file observers; only new directories are reported here.
            if (!created.isDirectory()) {
                return;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Folder created: " + created.getPath());
            }
            // Walking a copy keeps the loop steady if handle adds or removes a source meanwhile.
            Vector<MediaSourcePlugin> copy = new Vector<MediaSourcePlugin>(sources);
            for (int i = 0; i < copy.size(); i++) {
                MediaStorageHandler handler = copy.elementAt(i).getMediaStorageHandler();
                // Sources without a storage handler are skipped.
                if (handler != null) {
                    handler.onFolderCreated(created.getPath());
                }
            }
        }
    }
}
