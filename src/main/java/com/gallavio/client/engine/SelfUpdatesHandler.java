/*
 * Keeps a table from file path to the modification time the application recorded after writing
 * that file. Monitors call isSelfUpdate with a changed file's path and time, and only an exact
 * match on both counts as the application's own write. getInstance hands out one shared instance.
 */
package com.gallavio.client.engine;

import java.util.Hashtable;

/**
 * Remembers the files that the application itself writes (for example items downloaded from the
 * server), so that the monitors of the file system can tell these changes from the user's.
 */
public class SelfUpdatesHandler {

    private static SelfUpdatesHandler instance;

    private final Hashtable<String, Long> updates = new Hashtable<String, Long>();

    private SelfUpdatesHandler() {
    }

    /**
     * @return the only instance
     */
    public static synchronized SelfUpdatesHandler getInstance() {
        if (instance == null) {
            instance = new SelfUpdatesHandler();
        }
        return instance;
    }

    /**
     * Records that the application wrote a file.
     *
     * @param path the path of the file
     * @param lastModified the file's modification time after the write
     */
    public void registerSelfUpdate(String path, long lastModified) {
        // A later write of the same path replaces the earlier time, so only the newest write of a
        // file is recognized.
        updates.put(path, Long.valueOf(lastModified));
    }

    /**
     * @param path the path of a changed file
     * @param lastModified the file's modification time
     * @return true if the change is the application's own write of the file
     */
    public boolean isSelfUpdate(String path, long lastModified) {
        Long time = updates.get(path);
        return time != null && time.longValue() == lastModified;
    }
}
