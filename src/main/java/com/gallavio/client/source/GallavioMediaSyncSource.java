/*
 * Holds what a media sync source needs around the sync engine. Configuration, directories,
 * metadata tables and the controller are fixed at construction; extensions, data tag, thumbnail
 * size and the order-date flag are set afterwards through setters. Thumbnail and preview file
 * names are derived from the item id and placed under the data directory, and the restore methods
 * rely on them when they schedule ItemDownloadTask jobs on the controller's network executor.
 * Uploads report themselves through uploadStarted and uploadEnded, so runningUploads holds them by
 * item id while they run.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync source of a media source. Its local part: the extensions of the files it handles,
 * the directories it monitors, where its thumbnails and previews are kept and how they are
 * named, where its items are stored and where temporary files go. Its server part: the uploads
 * of its items that are running, the remote URLs of its items read again from the server, and
 * the thumbnails and previews of uploaded items downloaded again when missing.
 */
public class GallavioMediaSyncSource implements SyncSource {

    private static final String TAG_LOG = GallavioMediaSyncSource.class.getSimpleName();

    /**
     * Thumbnail and preview names are prefix + item id + .jpg. For example, item 42 gives
     * thumb_42.jpg and preview_42.jpg, and an excluded item 42_excluded gives
     * thumb_42_excluded.jpg.
     */
    private static final String THUMBNAIL_PREFIX = "thumb_";
    private static final String PREVIEW_PREFIX = "preview_";
    private static final String IMAGE_EXTENSION = ".jpg";
    private static final String FILE_PROTOCOL = "file://";
    private static final String PROVIDER_PROTOCOL = "provider://";

    private final SourceConfig config;
    private final MediaTracker tracker;
    private final String dataDirectory;
    private final String tempDirectory;
    private final String storeToDirectory;
    private final Vector<String> monitoredDirectories;
    private final MediaMetadata mediaMetadata;
    private final Labels labels;
    private final LabelMembership labelMembership;
    private final Folders folders;
    /**
     * Protected so subclasses can reach it; here it supplies the configuration for SapiHandler and
     * the network task executor.
     */
    protected final Controller controller;

    /** The uploads running, by item id. */
    private final Hashtable<Long, ItemUploadTask> runningUploads = new Hashtable<Long, ItemUploadTask>();

    /**
     * Null until setSupportedExtensions is called, which makes every file count as supported.
     */
    private String[] supportedExtensions;
    private String dataTag;
    private int thumbWidth;
    private int thumbHeight;
    private boolean changeOrderDateOnUpdates;

    /**
     * @param config the configuration of the source
     * @param tracker the tracker of the changes of the source's items
     * @param dataDirectory where the thumbnails and previews are kept
     * @param tempDirectory where temporary files go
     * @param storeToDirectory where the items coming from the server are stored
     * @param monitoredDirectories the directories whose files are the source's items
     * @param mediaMetadata the metadata tables
     * @param labels the labels
     * @param labelMembership the labels of the source's items
     * @param folders the folders
     * @param controller the application controller
     */
    public GallavioMediaSyncSource(SourceConfig config, MediaTracker tracker, String dataDirectory,
                                   String tempDirectory, String storeToDirectory,
                                   Vector<String> monitoredDirectories, MediaMetadata mediaMetadata,
                                   Labels labels, LabelMembership labelMembership, Folders folders,
                                   Controller controller) {
        this.config = config;
        this.tracker = tracker;
        this.dataDirectory = dataDirectory;
        this.tempDirectory = tempDirectory;
        this.storeToDirectory = storeToDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.mediaMetadata = mediaMetadata;
        this.labels = labels;
        this.labelMembership = labelMembership;
        this.folders = folders;
        this.controller = controller;
    }

    /**
     * @return the name of the source, the one of its configuration
     */
    public String getName() {
        return config.getName();
    }

    /**
     * @return the configuration of the source
     */
    public SourceConfig getConfig() {
        return config;
    }

    /**
     * @param extensions the extensions (lowercase, without the dot) of the files handled; null or
     *        empty for every file
     */
    public void setSupportedExtensions(String[] extensions) {
        this.supportedExtensions = extensions;
    }

    /**
     * @return the extensions of the files handled; null or empty for every file
     */
    public String[] getSupportedExtensions() {
        return supportedExtensions;
    }

    /**
     * @param fileName a file name or path
     * @return true if the source handles the file: every file when no extension is set, else the
     *         files whose extension is one of them, whatever its case
     */
    public boolean isSupportedExtension(String fileName) {
        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }
        // Once extensions are set, a null file name throws a NullPointerException here.
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name: "a.b/photo" has its dot at 1
        // and its slash at 3, so it is rejected, as is a name with no dot.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return false;
        }
        // Everything after the last dot, so "IMG_1.JPG" gives "JPG", which equalsIgnoreCase
        // matches against "jpg". A trailing dot gives an empty extension that matches only an
        // empty entry.
        String ext = fileName.substring(dot + 1);
        for (int i = 0; i < supportedExtensions.length; i++) {
            if (supportedExtensions[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the directories whose files are the source's items
     */
    public Vector<String> getMonitoredDirectories() {
        return monitoredDirectories;
    }

    /**
     * @param dataTag the tag of the source's data on the server
     */
    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

    /**
     * @param thumbWidth the width of the thumbnails, in pixels
     */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    /**
     * @param thumbHeight the height of the thumbnails, in pixels
     */
    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /**
     * @param change true if an update of an item moves it to the top of the order
     */
    public void setChangeOrderDateOnUpdates(boolean change) {
        this.changeOrderDateOnUpdates = change;
    }

    /**
     * @return true if an update of an item moves it to the top of the order
     */
    public boolean getChangeOrderDateOnUpdates() {
        return changeOrderDateOnUpdates;
    }

    /**
     * @return the directory of the thumbnails and previews
     */
    public String getDirectory() {
        return dataDirectory;
    }

    /**
     * @return the directory of temporary files
     */
    public String getTempDirectory() {
        return tempDirectory;
    }

    /**
     * @return the directory where the items coming from the server are stored
     */
    public String getStoreToDirectory() {
        return storeToDirectory;
    }

    /**
     * @param id an item id; the ids of excluded items end with "_excluded"
     * @return the name of the item's thumbnail file
     */
    public String getThumbnailFileName(String id) {
        return THUMBNAIL_PREFIX + id + IMAGE_EXTENSION;
    }

    /**
     * @param id an item id; the ids of excluded items end with "_excluded"
     * @return the name of the item's preview file
     */
    public String getPreviewFileName(String id) {
        return PREVIEW_PREFIX + id + IMAGE_EXTENSION;
    }

    /**
     * @return the path of the item's thumbnail file
     */
    public String getThumbnailFullName(String id) {
        // Joined with a plain slash, e.g. data directory /data/media and id 42 give
        // /data/media/thumb_42.jpg; a directory that ends in a slash yields a doubled slash.
        return dataDirectory + "/" + getThumbnailFileName(id);
    }

    /**
     * @return the path of the item's preview file
     */
    public String getPreviewFullName(String id) {
        return dataDirectory + "/" + getPreviewFileName(id);
    }

    /**
     * Records that the upload of an item has started.
     */
    public void uploadStarted(ItemUploadTask task) {
        // The map is a Hashtable, so each call from upload threads is synchronized. A second start
        // for the same item id replaces the earlier task.
        runningUploads.put(task.getItemId(), task);
    }

    /**
     * Records that the upload of an item is over.
     */
    public void uploadEnded(ItemUploadTask task) {
        // Removes the entry for the task's item id, whichever task is stored there.
        runningUploads.remove(task.getItemId());
    }

    /**
     * @param item a row of the source's metadata table
     * @return the upload of the item that is running, or null if there is none
     */
    public ItemUploadTask getRunningUploadTaskForItem(Tuple item) {
        // Looks the row's key up in the map filled by uploadStarted; the task is found only when
        // the key equals the item id recorded there.
        return runningUploads.get(item.getKey());
    }

    /**
     * Reads again from the server the remote URLs of an uploaded item, and stores them in the
     * item's row of the metadata table.
     *
     * @param id the item's id in the metadata table
     * @param guid the item's id on the server; nothing is done when it is null or empty
     * @throws SapiException if the server cannot give the items
     * @throws IOException if the row cannot be written
     */
    public void refreshMetadataTemporaryInfo(Long id, String guid) throws SapiException, IOException {
        // Without a server id there is nothing to match, so the call returns quietly.
        if (StringUtil.isNullOrEmpty(guid)) {
            return;
        }
        SapiHandler sapi = new SapiHandler(controller.getConfiguration());
        // Fetches the whole item list of the source's remote URI and scans it here. A response
        // without an items array leaves items null, so the loop is skipped and the call ends in
        // the not-on-server log.
        JSONArray items = sapi.query("GET", "/sapi/media/" + config.getRemoteUri(), null)
                .optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject remote = items.optJSONObject(i);
            // Matches on the server's id field. optString yields an empty string when the field is
            // missing, so such entries never equal a non-empty guid.
            if (remote != null && guid.equals(remote.optString("id"))) {
                Table metadata = mediaMetadata.getMetadataTable();
                // The new row carries only the key and the three URL columns; a URL the server
                // omits is written as an empty string by optString.
                Tuple row = metadata.createNewRow(id);
                row.setField(metadata.getColIndexOrThrow("item_remote_url"), remote.optString("item_remote_url"));
                row.setField(metadata.getColIndexOrThrow("thumbnail_remote_url"), remote.optString("thumbnail_remote_url"));
                row.setField(metadata.getColIndexOrThrow("preview_remote_url"), remote.optString("preview_remote_url"));
                // The table is opened only for the write and closed in finally, so a failing
                // update still releases it before its exception reaches the caller.
                metadata.open();
                try {
                    metadata.update(row);
                } finally {
                    metadata.close();
                }
                // Only the first matching server entry is used.
                return;
            }
        }
        // A missing item is logged, not thrown, so callers see a normal return.
        Log.error(TAG_LOG, "Item " + guid + " is not on the server");
    }

    /**
     * Downloads again, from the server, the thumbnail and the preview of an uploaded item whose
     * files are missing on the device. The downloads run on the network executor and write the
     * new paths in the item's row.
     *
     * @param item a row of the source's metadata table, or null for none
     */
    public void restoreLocallyMissingFiles(Tuple item) {
        if (item == null) {
            return;
        }
        // Thumbnail first, then preview. Each check is independent, so one download may be
        // scheduled while the other file is already present.
        restoreLocallyMissingThumbnail(item);
        restoreLocallyMissingFile(item, "preview_path", "preview_remote_url",
                "preview_remote_dirty", getPreviewFileName(String.valueOf(item.getKey())));
    }

    /**
     * Downloads, on the network executor, the thumbnail of an item that has one on the server
     * and none on the device, and writes its path in the item's row.
     *
     * @param item a row of the source's metadata table
     */
    public void restoreLocallyMissingThumbnail(Tuple item) {
        // Uses the item key as the id in the file name, e.g. key 42 gives thumb_42.jpg in the data
        // directory.
        restoreLocallyMissingFile(item, "thumbnail_path", "thumbnail_remote_url",
                "thumbnail_remote_dirty", getThumbnailFileName(String.valueOf(item.getKey())));
    }

    private void restoreLocallyMissingFile(Tuple item, String localPathColumn,
            String remoteUrlColumn, String remoteDirtyColumn, String fileName) {
        String url = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(remoteUrlColumn));
        // Nothing to fetch when the server has no URL for this file.
        if (StringUtil.isNullOrEmpty(url)) {
            return;
        }
        // An empty or missing path falls straight through to the download.
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(localPathColumn));
        if (StringUtil.isNotNullNorEmpty(path)) {
            if (path.startsWith(PROVIDER_PROTOCOL)) {
                // Kept by the media provider, not by the source
                return;
            }
            if (path.startsWith(FILE_PROTOCOL)) {
                path = path.substring(FILE_PROTOCOL.length());
            }
            if (new File(path).exists()) {
                return;
            }
        }
        // The column names tell the task which columns of the item's row to write once the file is
        // fetched.
        ItemDownloadTask task = new ItemDownloadTask(url, fileName, item.getKey(), dataDirectory,
                tempDirectory, mediaMetadata.getMetadataTable(), remoteUrlColumn, localPathColumn,
                remoteDirtyColumn, false);
        task.setSyncSource(this);
        TaskExecutor executor = controller.getNetworkTaskExecutor();
        // Scheduling happens only when findTask returns null for this task; any task it returns is
        // taken to cover the same download.
        if (executor.findTask(task) == null) {
            // The level check avoids building the message string when info logging is off.
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Restoring " + localPathColumn + " of item " + item.getKey());
            }
            executor.scheduleTask(task);
        }
    }

    /**
     * Gives e.g. GallavioMediaSyncSource[pictures,tag,160x120]; width and height stay 0 until
     * their setters run.
     */
    public String toString() {
        return "GallavioMediaSyncSource[" + getName() + "," + dataTag + "," + thumbWidth + "x"
                + thumbHeight + "]";
    }
}
