/*
 * Downloads an item's file into a directory other files share, finding a free name before the
 * parent writes it. The requested path is copied from the parent's fullName right after
 * construction and kept. getId therefore stays the same even after prepareDestination changes
 * fileName and fullName for a run.
 */
package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Downloads an item's file into a directory shared with other files: when a file with the same
 * name is already there, the download takes the first free name "name (N).ext" instead of
 * overwriting it. The task keeps the id of the name it was given, so it stays equal to a fresh
 * task for the same item.
 */
public class RenamingItemDownloadTask extends ItemDownloadTask {

    private static final String TAG_LOG = RenamingItemDownloadTask.class.getSimpleName();

    /**
     * The full path given at construction. Every prepareDestination starts again from it, so a
     * rerun does not stack suffixes on an earlier pick.
     */
    private final String requestedFullName;

    /**
     * @param url the remote URL of the file
     * @param fileName the wished name of the local file
     * @param id the item's id
     * @param directory the directory of the local file
     * @param tempDirectory the directory of the file while it is downloaded
     * @param metadata the table of the item
     * @param remoteUrlColumn the column of the remote URL
     * @param localPathColumn the column that receives the local path
     * @param remoteDirtyColumn the column flagging the remote file as newer than the local one
     */
    public RenamingItemDownloadTask(String url, String fileName, Long id, String directory,
            String tempDirectory, Table metadata, String remoteUrlColumn, String localPathColumn,
            String remoteDirtyColumn) {
        super(url, fileName, id, directory, tempDirectory, metadata, remoteUrlColumn,
                localPathColumn, remoteDirtyColumn, false);
        requestedFullName = fullName;
    }

    /**
     * @param autoOpen true to have the file opened once downloaded (told in the end message)
     */
    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    /**
     * Built from the requested name, not the picked one, so the id matches that of a fresh task
     * for the same item.
     */
    public String getId() {
        return "RenamingItemDownloadTask of " + id + " (" + localPathColumn + ") to "
                + requestedFullName;
    }

    /**
     * Picks a free name in the directory.
     */
    protected void prepareDestination() {
        // Both fields are reset to the request first, so a rerun recomputes the pick.
        fileName = new File(requestedFullName).getName();
        fullName = requestedFullName;
        File target = new File(fullName);
        // A requested name that is free is used as it is.
        if (!target.exists()) {
            return;
        }
        String base = fileName;
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: .nomedia has no extension and becomes .nomedia
        // (1).
        if (dot > 0) {
            base = fileName.substring(0, dot);
            extension = fileName.substring(dot);
        }
        // Tries suffixes upward from 1 until a name is free. With photo.jpg and photo (1).jpg
        // taken, fileName becomes photo (2).jpg. Each candidate is joined to directory, while the
        // first check used the requested full path.
        for (int n = 1; target.exists(); n++) {
            fileName = base + " (" + n + ")" + extension;
            target = new File(directory, fileName);
        }
        fullName = target.getPath();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Name taken, downloading to " + fullName);
        }
    }
}
