/*
 * Uploads one media item's file, or only its new name, to the server through SapiHandler, then
 * writes the server's answer back into the item's metadata row. run is upload followed by
 * notifyEnd; callers that retry call upload themselves and call notifyEnd once at the end. upload
 * posts the start on the bus and brackets the work with the media source's uploadStarted and
 * uploadEnded. uploadItem picks what to send from the row's remote, dirty and dirty_content flags.
 * ContentInputStream feeds the file while it reports progress and checks the shared cancelled
 * flag.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.concurrent.Task;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Uploads one item of a media source to the server: its file goes to
 * POST /sapi/media/&lt;SAPI data type&gt;, with its name and date. A dirty item already on the
 * server gets its new content (dirty_content) sent to .../&lt;server id&gt;/content, else its new
 * name to .../&lt;server id&gt;. The server's answer gives the item's remote URLs, which are
 * stored in the item's row of the metadata table with the uploaded status. A quota error
 * (1002) marks the row (sync_status 2). The start and the end of the upload go on the bus as
 * {@link UploadTaskMessage}s; its listener hears how far it goes.
 * Tasks are equal when they upload the same item of the same table, so a task made only with
 * the item and its tables finds the scheduled one.
 */
public class ItemUploadTask implements Task, ProgressNotifier {

    private static final String TAG_LOG = ItemUploadTask.class.getSimpleName();

    private static final String FILE_PROTOCOL = "file://";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /** The error code of a failure on the device (the file cannot be read, the row written). */
    private static final int LOCAL_ERROR = 500;

    private final Long itemId;
    private final SyncSource syncSource;
    private final Table metadata;
    private final Configuration configuration;

    /**
     * cancel writes it from another thread, while the upload thread and its stream read it, hence
     * volatile. Once set it is never cleared.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile because a listener may be set while the upload runs; the stream reads it fresh on
     * every read.
     */
    private volatile ProgressListener progressListener;

    /**
     * Builds a task that identifies the upload of an item, to find the scheduled one.
     *
     * @param itemId the item's id in the metadata table
     * @param metadata the metadata table of the item's source
     * @param excludedMetadata the excluded metadata table of the item's source
     * @param configuration the configuration, with the server and the credentials
     */
    public ItemUploadTask(Long itemId, Table metadata, Table excludedMetadata,
                          Configuration configuration) {
        // equals and hashCode use only the id and the table, so the missing source does not affect
        // the match with a scheduled task.
        this(itemId, null, metadata, excludedMetadata, configuration);
    }

    /**
     * @param itemId the item's id in the metadata table
     * @param syncSource the sync source of the item; its remote URI is the SAPI data type
     * @param metadata the metadata table of the item's source
     * @param excludedMetadata the excluded metadata table of the item's source, where the item
     *        is not: only the rows of the metadata table are uploaded
     * @param configuration the configuration, with the server and the credentials
     */
    public ItemUploadTask(Long itemId, SyncSource syncSource, Table metadata,
                          Table excludedMetadata, Configuration configuration) {
        this.itemId = itemId;
        this.syncSource = syncSource;
        this.metadata = metadata;
        this.configuration = configuration;
    }

    /**
     * Uploads the item and tells the end of the upload.
     */
    public void run() {
        // The upload's result goes straight into the end message, so a bare run never retries.
        notifyEnd(upload());
    }

    /**
     * Uploads the item, telling its start; the end is left to the caller
     * ({@link #notifyEnd(int)}), which may retry first.
     *
     * @return {@link UploadTaskMessage#NO_ERROR}, or why the upload failed
     */
    public int upload() {
        // The start message goes out on every call, even for a task already cancelled, so a caller
        // that retries posts one start per attempt.
        BusService.sendMessage(new UploadTaskMessage(UploadTaskMessage.UPLOAD_STARTED, syncSource,
                itemId, UploadTaskMessage.NO_ERROR));
        // Only a GallavioMediaSyncSource is told of the upload; other sources, and a null one,
        // skip both calls.
        GallavioMediaSyncSource mediaSource = syncSource instanceof GallavioMediaSyncSource
                ? (GallavioMediaSyncSource) syncSource : null;
        if (mediaSource != null) {
            mediaSource.uploadStarted(this);
        }
        try {
            return uploadItem();
        } finally {
            if (mediaSource != null) {
                mediaSource.uploadEnded(this);
            }
        }
    }

    private int uploadItem() {
        // A task cancelled before it runs ends here, without reading the row or the file.
        if (cancelled) {
            return SapiException.OPERATION_CANCELLED;
        }
        Tuple item = MediaMetadata.retrieveItemTuple(itemId, metadata);
        // A row that is no longer in the table is reported as a cancelled upload rather than as an
        // error code.
        if (item == null) {
            Log.error(TAG_LOG, "No item " + itemId + " in " + metadata.getName());
            return SapiException.OPERATION_CANCELLED;
        }
        boolean remote = MediaMetadata.isRemoteItem(item);
        // An item already on the server with no local change needs nothing sent, and counts as
        // success.
        if (remote && !isSet(item, "dirty")) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item " + itemId + " is already on the server");
            }
            return UploadTaskMessage.NO_ERROR;
        }
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if (path != null && path.startsWith(FILE_PROTOCOL)) {
            path = path.substring(FILE_PROTOCOL.length());
        }
        File file = path != null ? new File(path) : null;
        // A null path, a missing file and a directory all end as a cancelled upload.
        if (file == null || !file.isFile()) {
            Log.error(TAG_LOG, "The file of item " + itemId + " is missing: " + path);
            return SapiException.OPERATION_CANCELLED;
        }
        String mime = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime"));
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("name", item.getStringField(item.getColIndexOrThrow("name")));
        // The date sent is the file's modification time in milliseconds, or 0 when
        // File.lastModified cannot give it.
        params.put("date", String.valueOf(file.lastModified()));
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Uploading item " + itemId + ": " + file.getPath());
        }
        // The source's remote URI names the SAPI data type. A remote item then gets its server id
        // appended, as in /sapi/media/<type>/<guid>.
        String uri = "/sapi/media/" + syncSource.getConfig().getRemoteUri();
        if (remote) {
            uri = uri + "/" + item.getStringField(item.getColIndexOrThrow("guid"));
        }
        JSONObject answer;
        try {
            SapiHandler sapi = new SapiHandler(configuration);
            // Chooses what to send. A remote item with unchanged content only has its parameters
            // posted, which is the rename. A new item, or a remote one with changed content, sends
            // the file; for the remote one it goes to .../content.
            if (remote && !isSet(item, "dirty_content")) {
                answer = sapi.query("POST", uri, params);
            } else {
                // The stream is wrapped so that every read counts progress and can break off on
                // cancel. The file's length is both the upload size and the total for the
                // percentage.
                InputStream content = new ContentInputStream(new FileInputStream(file), file.length());
                answer = sapi.upload(remote ? uri + "/content" : uri, params,
                        StringUtil.isNullOrEmpty(mime) ? DEFAULT_MIME_TYPE : mime, content,
                        file.length());
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read " + file.getPath(), e);
            return LOCAL_ERROR;
        } catch (SapiException e) {
            // Any failure seen after a cancel is reported as cancelled, whatever its code, and the
            // row is left alone.
            if (cancelled) {
                Log.info(TAG_LOG, "Upload of item " + itemId + " cancelled");
                return SapiException.OPERATION_CANCELLED;
            }
            Log.error(TAG_LOG, "Upload of item " + itemId + " failed", e);
            // A quota error also marks the row before its code is returned; other server errors
            // leave the row as it was.
            if (e.getCode() == SapiException.QUOTA_EXCEEDED) {
                markQuotaExceeded();
            }
            // The server's code goes back to the caller. SelectiveUploadTask, for one, retries
            // when that code is a network error.
            return e.getCode();
        }
        try {
            // Only a request that succeeded gets here. If the row cannot be written, LOCAL_ERROR
            // is returned even though the server already holds the item.
            storeUploaded(answer);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot store the upload of item " + itemId, e);
            return LOCAL_ERROR;
        }
        return UploadTaskMessage.NO_ERROR;
    }

    /**
     * A flag counts as set only when its column holds exactly 1; an undefined value or any other
     * number is unset.
     */
    private static boolean isSet(Tuple item, String flag) {
        Long value = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(flag));
        return value != null && value.longValue() == 1;
    }

    /**
     * Stores the remote URLs and the uploaded status in the item's row.
     */
    private void storeUploaded(JSONObject answer) throws IOException {
        // A row keyed by the item's id is filled with the fields below and written through
        // updateRow.
        Tuple row = metadata.createNewRow(itemId);
        // optString gives an empty string for a key missing from the answer, so an absent URL is
        // stored as an empty string.
        row.setField(metadata.getColIndexOrThrow("item_remote_url"), answer.optString("item_remote_url"));
        row.setField(metadata.getColIndexOrThrow("thumbnail_remote_url"), answer.optString("thumbnail_remote_url"));
        row.setField(metadata.getColIndexOrThrow("preview_remote_url"), answer.optString("preview_remote_url"));
        // The server's id goes into guid; later uploads of the same item append it to the URI.
        row.setField(metadata.getColIndexOrThrow("guid"), answer.optString("id"));
        row.setField(metadata.getColIndexOrThrow("upload_content_status"), Long.valueOf(2));
        row.setField(metadata.getColIndexOrThrow("synchronized"), Long.valueOf(1));
        row.setField(metadata.getColIndexOrThrow("sync_status"), Long.valueOf(0));
        row.setField(metadata.getColIndexOrThrow("dirty"), Long.valueOf(0));
        // Cleared to no value: a rename that finds no value marks a changed content dirty again
        row.setField(metadata.getColIndexOrThrow("dirty_content"), null);
        updateRow(row);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Item " + itemId + " uploaded: " + answer.optString("item_remote_url"));
        }
    }

    private void markQuotaExceeded() {
        Tuple row = metadata.createNewRow(itemId);
        row.setField(metadata.getColIndexOrThrow("sync_status"), Long.valueOf(2));
        // A failure to write the mark is only logged, so the caller still gets the quota code.
        try {
            updateRow(row);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot mark item " + itemId, e);
        }
    }

    private void updateRow(Tuple row) throws IOException {
        // Every write opens the table and closes it in finally, so the table is not left open if
        // update throws.
        metadata.open();
        try {
            metadata.update(row);
        } finally {
            metadata.close();
        }
    }

    /**
     * Sends the end of the upload on the bus.
     *
     * @param errorCode {@link UploadTaskMessage#NO_ERROR}, or why the upload failed
     */
    public void notifyEnd(int errorCode) {
        // The error code travels with the source and the item id, so listeners can tell uploads
        // apart.
        BusService.sendMessage(new UploadTaskMessage(UploadTaskMessage.UPLOAD_ENDED, syncSource,
                itemId, errorCode));
    }

    /**
     * {@inheritDoc}
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Stops the upload: a running upload breaks off, one not started yet does not start.
     */
    public void cancel() {
        // Only sets the flag. uploadItem checks it before starting, and ContentInputStream checks
        // it on each read.
        cancelled = true;
    }

    /**
     * @return the item's id in the metadata table
     */
    public Long getItemId() {
        return itemId;
    }

    public String getId() {
        return "ItemUploadTask " + metadata.getName() + " " + itemId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ItemUploadTask)) {
            return false;
        }
        ItemUploadTask other = (ItemUploadTask) o;
        // Tables compare by identity: two tasks match only with the same Table object and an equal
        // id, whatever their source. The short constructor relies on this to find a scheduled
        // task.
        return itemId.equals(other.itemId) && metadata == other.metadata;
    }

    public int hashCode() {
        // Hashing the id alone keeps equal tasks, which share the id, in one bucket.
        return itemId.hashCode();
    }

    /**
     * The content of the file: it tells the listener how much has been sent, and breaks off
     * when the task is cancelled.
     */
    private class ContentInputStream extends FilterInputStream {

        private final long total;
        private long done = 0;
        /**
         * Starting at -1 makes the first read with data notify, even at 0%.
         */
        private int lastPercentage = -1;

        ContentInputStream(InputStream in, long total) {
            super(in);
            this.total = total;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each read, so a cancel stops the transfer within one buffer; the
            // IOException goes up through the SapiHandler upload call.
            if (cancelled) {
                throw new IOException("Upload cancelled");
            }
            int read = super.read(b, off, len);
            if (read > 0) {
                // done grows even with no listener, so a listener set midway gets the true amount.
                // End of stream (-1) adds nothing.
                done += read;
            }
            // Read once into a local, because the volatile field may change or become null between
            // the check and the call.
            ProgressListener listener = progressListener;
            if (read > 0 && listener != null) {
                Progress progress = new Progress(done, total);
                // A listener hears only changes of the whole percentage. With a 1000-byte file
                // read 4 bytes at a time, reaching 4 and 8 bytes both give 0%, so only the first
                // of them notifies. That makes at most 101 notifications per upload.
                if (progress.getPercentage() != lastPercentage) {
                    lastPercentage = progress.getPercentage();
                    listener.notifyProgress(progress);
                }
            }
            return read;
        }
    }
}
