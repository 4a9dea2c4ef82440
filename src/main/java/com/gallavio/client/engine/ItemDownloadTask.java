package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a file of an item (the item itself, its preview or its thumbnail) from its remote URL
 * into a directory, through a temporary file, then writes the local path ("file://" + path) into
 * the item's row and clears the row's remote dirty flag. A DownloadTaskMessage with code 0 is
 * posted when the download starts and one with code 2 when it ends. Two tasks are equal when their
 * ids are, so TaskExecutor.findTask recognises a task already scheduled from a fresh instance.
 */
public class ItemDownloadTask implements Task, ProgressNotifier {

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    /**
     * Prefixed to the local path stored in the row.
     */
    private static final String FILE_PROTOCOL = "file://";

    /** The error code of a download that found no room left on the device (HTTP 507). */
    public static final int ERROR_DEVICE_FULL = 507;
    /** The error code of any other failure to write the file. */
    public static final int ERROR_LOCAL = 500;

    /**
     * The block size for both the network read and the copy fallback; cancellation is seen once
     * per block.
     */
    private static final int BUFFER_SIZE = 8192;

    protected String url;
    protected String fileName;
    /**
     * Built from directory and fileName in the constructor only, then used by getId, the messages
     * and the row update.
     */
    protected String fullName;
    protected Long id;
    protected String directory;
    protected String tempDirectory;
    protected Table metadata;
    protected String remoteUrlColumn;
    protected String localPathColumn;
    protected String remoteDirtyColumn;
    /**
     * If set and the destination already exists, the network step is skipped but the row is still
     * updated.
     */
    protected boolean keepExisting;
    protected boolean autoOpen = false;

    private SyncSource syncSource;
    private ProgressListener progressListener;
    /**
     * Volatile because cancel is called from another thread while run polls the flag in its read
     * loop.
     */
    private volatile boolean cancelled = false;

    /**
     * @param url the remote URL of the file
     * @param fileName the name of the local file
     * @param id the item's id
     * @param directory the directory of the local file
     * @param tempDirectory the directory of the file while it is downloaded
     * @param metadata the table of the item
     * @param remoteUrlColumn the column of the remote URL
     * @param localPathColumn the column that receives the local path
     * @param remoteDirtyColumn the column flagging the remote file as newer than the local one
     * @param keepExisting true to take a local file already at the destination instead of
     *        downloading it again
     */
    public ItemDownloadTask(String url, String fileName, Long id, String directory,
            String tempDirectory, Table metadata, String remoteUrlColumn, String localPathColumn,
            String remoteDirtyColumn, boolean keepExisting) {
        this.url = url;
        this.fileName = fileName;
        this.id = id;
        this.directory = directory;
        this.tempDirectory = tempDirectory;
        this.metadata = metadata;
        this.remoteUrlColumn = remoteUrlColumn;
        this.localPathColumn = localPathColumn;
        this.remoteDirtyColumn = remoteDirtyColumn;
        this.keepExisting = keepExisting;
        // For example, directory "/sdcard/a" and fileName "b.jpg" give "/sdcard/a/b.jpg".
        this.fullName = new File(directory, fileName).getPath();
    }

    /**
     * @param syncSource the sync source of the item, named in the task's messages
     */
    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    /**
     * @return the sync source of the item
     */
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * @return the item's id
     */
    public Long getItemId() {
        return id;
    }

    /**
     * The id names the item, the column and the destination, so two tasks that would write the
     * same file of the same item are equal.
     */
    public String getId() {
        // For example, "ItemDownloadTask of 42 (item_path) to /sdcard/a/b.jpg". A preview download
        // of the same item has a different column, so it is a different task.
        return "ItemDownloadTask of " + id + " (" + localPathColumn + ") to " + fullName;
    }

    /**
     * {@inheritDoc}
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Stops the download: a running one ends at the next block read, a waiting one ends as soon
     * as it starts. Its end message carries error 1004.
     */
    public void cancel() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling " + getId());
        }
        cancelled = true;
    }

    /**
     * @return true once cancel() was called
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Requires the exact same class, so a subclass task never equals a base task with the same id.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return getId().equals(((ItemDownloadTask) o).getId());
    }

    /**
     * Hashes the same string that equals compares, so equal tasks have equal hashes.
     */
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Downloads the file and writes its path into the item's row.
     */
    public void run() {
        // Cancelled before starting: only the end message with 1004 is posted, with no start
        // message and no file.
        if (cancelled) {
            sendMessage(DownloadTaskMessage.DOWNLOAD_ENDED, DownloadTaskMessage.ERROR_CANCELLED, false);
            return;
        }
        // Runs before the log line and the start message.
        prepareDestination();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Downloading " + url + " to " + fullName);
        }
        // Posted even when keepExisting skips the network step.
        sendMessage(DownloadTaskMessage.DOWNLOAD_STARTED, DownloadTaskMessage.NO_ERROR, false);
        int error = DownloadTaskMessage.NO_ERROR;
        boolean deviceFull = false;
        File target = new File(fullName);
        File temp = null;
        try {
            // Downloads unless keepExisting is set and the target already exists.
            if (!(keepExisting && target.exists())) {
                new File(directory).mkdirs();
                new File(tempDirectory).mkdirs();
                // A name of its own, so that two downloads of the same file do not mix
                try {
                    // A unique name per call, with the suffix ".part", in tempDirectory.
                    temp = File.createTempFile(fileName, ".part", new File(tempDirectory));
                } catch (IOException e) {
                    throw new DownloadException(ERROR_LOCAL, "No temporary file: " + e);
                }
                // The expected size is read from the row here, before the request is sent.
                download(temp, getExpectedSize());
                // The file observers must take the new file as the application's own write
                SelfUpdatesHandler.getInstance().registerSelfUpdate(target.getPath(), temp.lastModified());
                // Runs after registerSelfUpdate, so the observers know about the write before the
                // file appears.
                moveFile(temp, target);
            }
            // A missing row, or a failure to read it, returns false. The file just placed, or the
            // existing one when keepExisting is set, is then deleted.
            if (!updateMetadata()) {
                Log.info(TAG_LOG, "Item " + id + " is gone, dropping its downloaded file");
                target.delete();
            }
        } catch (DownloadException e) {
            Log.error(TAG_LOG, "Download of " + url + " failed: " + e.getMessage());
            // The message carries the exception's code: 500, 507, 1001, 1004 or an HTTP status.
            error = e.code;
            // Any code of 507 sets deviceFull, including a server that answered 507.
            deviceFull = e.code == ERROR_DEVICE_FULL;
            // Removes a leftover part file. After moveFile the temp is already gone, and deleting
            // it again only returns false.
            if (temp != null) {
                temp.delete();
            }
        }
        // Reached on every path that catches a DownloadException or succeeds, so exactly one end
        // message follows the start.
        onDownloadEnded(error, deviceFull);
    }

    /**
     * Hook run before the download starts, when the destination may still be changed.
     */
    protected void prepareDestination() {
    }

    /**
     * Posts the end message. Subclasses may retry instead.
     *
     * @param error -1 or the error code
     * @param deviceFull true if the device had no room left
     */
    protected void onDownloadEnded(int error, boolean deviceFull) {
        sendMessage(DownloadTaskMessage.DOWNLOAD_ENDED, error, deviceFull);
    }

    /**
     * Posts a DownloadTaskMessage about this task.
     */
    protected void sendMessage(int code, int error, boolean deviceFull) {
        // Every message carries this task's source, id, column, full name and autoOpen.
        BusService.sendMessage(new DownloadTaskMessage(syncSource, id, localPathColumn, fullName,
                code, error, deviceFull, autoOpen));
    }

    /**
     * @return the size of the item when the item itself is downloaded, else -1
     */
    private long getExpectedSize() {
        // Reads the row through its own open and close of the table.
        Tuple row = readRow();
        // The size is only looked up for the item itself; previews and thumbnails have no known
        // size.
        if (row == null || !"item_path".equals(localPathColumn)) {
            return -1;
        }
        // An undefined size field gives -1, meaning unknown.
        Long size = row.getLongFieldOrNullIfUndefined(row.getColIndexOrThrow("size"));
        return size != null ? size.longValue() : -1;
    }

    private void download(File temp, long expectedSize) throws DownloadException {
        File dir = new File(tempDirectory);
        // A usable space of 0 is read as unknown and skips the check. For example, expecting 10 MB
        // with 4 MB free fails with 507 before any request.
        if (expectedSize > 0 && dir.getUsableSpace() > 0 && dir.getUsableSpace() < expectedSize) {
            throw new DownloadException(ERROR_DEVICE_FULL, "No room for " + expectedSize + " bytes");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpConnectionAdapter conn;
            int status;
            try {
                conn = ConnectionManager.getInstance().openHttpConnection(url, null);
                conn.setRequestMethod("GET");
                // Sends the GET with no body; the response is read only after this.
                conn.execute(null, -1);
                status = conn.getResponseCode();
                in = conn.openInputStream();
            } catch (IOException e) {
                // Any failure while connecting, sending or opening the response is reported as
                // network error 1001.
                throw new DownloadException(DownloadTaskMessage.ERROR_NETWORK, e.toString());
            }
            // Any status other than 200 becomes the error code itself, for example 404.
            if (status != HttpConnectionAdapter.HTTP_OK) {
                throw new DownloadException(status, "The server answered " + status);
            }
            try {
                // Opened only after a 200, so failed requests leave the temp file empty.
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                throw new DownloadException(ERROR_LOCAL, e.toString());
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            // Starts at -1 so the first block always notifies the listener.
            int lastPercentage = -1;
            while (true) {
                // Checked before each read; a read that is already blocked is not interrupted.
                if (cancelled) {
                    throw new DownloadException(DownloadTaskMessage.ERROR_CANCELLED, "Cancelled");
                }
                int read;
                try {
                    read = in.read(buffer);
                } catch (IOException e) {
                    throw new DownloadException(DownloadTaskMessage.ERROR_NETWORK, e.toString());
                }
                // -1 from the stream marks the end of the body.
                if (read == -1) {
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    // A failed write counts as device full when less than one block's worth of
                    // space remains, otherwise as local error 500.
                    throw new DownloadException(dir.getUsableSpace() < read ? ERROR_DEVICE_FULL
                            : ERROR_LOCAL, e.toString());
                }
                done += read;
                // Reads the field once, so a listener swapped concurrently is not checked and then
                // called as different objects.
                ProgressListener listener = progressListener;
                if (listener != null) {
                    Progress progress = new Progress(done, expectedSize);
                    // Notifies only when the percentage changes, not on every 8 KB block.
                    if (progress.getPercentage() != lastPercentage) {
                        lastPercentage = progress.getPercentage();
                        listener.notifyProgress(progress);
                    }
                }
            }
            try {
                // Closed here so that errors flushing the last bytes fail the download; nulling it
                // stops the finally block closing it twice.
                out.close();
                out = null;
            } catch (IOException e) {
                throw new DownloadException(ERROR_LOCAL, e.toString());
            }
        } finally {
            // Closes both streams on every exit, including cancellation and HTTP errors.
            close(in);
            close(out);
        }
    }

    private void moveFile(File from, File to) throws DownloadException {
        // Any old target is removed first, because renameTo over an existing file does not succeed
        // on every platform.
        to.delete();
        if (from.renameTo(to)) {
            return;
        }
        // Another file system: copy, then drop the temporary file
        java.io.FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new java.io.FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A partial copy is removed so no truncated file stays at the destination.
            to.delete();
            // 507 only when the destination's file system reports no usable space at all;
            // otherwise 500.
            throw new DownloadException(to.getParentFile() != null
                    && to.getParentFile().getUsableSpace() == 0 ? ERROR_DEVICE_FULL : ERROR_LOCAL,
                    e.toString());
        } finally {
            close(in);
            close(out);
            // The temporary file is deleted whether or not the copy succeeded.
            from.delete();
        }
        // Registered again with the copy's own modification time, which differs from the temp
        // file's time registered in run.
        SelfUpdatesHandler.getInstance().registerSelfUpdate(to.getPath(), to.lastModified());
    }

    /**
     * Opens the table, queries by id, returns the first row or null, and always closes the result
     * and the table. An I/O error is logged and returns null, which callers treat the same as a
     * missing item.
     */
    private Tuple readRow() {
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);
            return qr.hasMoreElements() ? qr.nextElement() : null;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read item " + id, e);
            return null;
        } finally {
            // The result is closed before the table.
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
    }

    /**
     * @return false if the item's row no longer exists
     */
    private boolean updateMetadata() throws DownloadException {
        // Re-read after the download, so the row's current values are the ones updated.
        Tuple row = readRow();
        if (row == null) {
            return false;
        }
        row.setField(row.getColIndexOrThrow(localPathColumn), FILE_PROTOCOL + fullName);
        if (remoteDirtyColumn != null) {
            // Zero marks the local copy as matching the remote file.
            row.setField(row.getColIndexOrThrow(remoteDirtyColumn), Long.valueOf(0));
        }
        try {
            metadata.open();
            metadata.update(row);
            metadata.save();
        } catch (IOException e) {
            // The file is already in place when this is thrown; run reports error 500 and keeps
            // the file.
            throw new DownloadException(ERROR_LOCAL, "Cannot update item " + id + ": " + e);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
        return true;
    }

    /**
     * Ignores null and swallows close errors, so cleanup never hides the original failure.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more to do
            }
        }
    }

    /**
     * A failed download, with its error code.
     */
    private static class DownloadException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The code that run copies into the end message.
         */
        private final int code;

        DownloadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
