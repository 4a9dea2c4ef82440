/*
 * Immutable bus message about one download of one item column. It posts start (0) and end (2)
 * events. The end event carries -1 or an error code, which is a local error, a network error,
 * cancellation or an HTTP status, plus the device-full and auto-open flags.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Tells the bus that a download of an item's file started (code 0) or ended (code 2).
 */
public class DownloadTaskMessage extends BusMessage {

    /** The download started. */
    public static final int DOWNLOAD_STARTED = 0;
    /** The download ended, successfully or not. */
    public static final int DOWNLOAD_ENDED = 2;

    /** No error. */
    public static final int NO_ERROR = -1;
    /** The server could not be reached or the transfer broke. */
    public static final int ERROR_NETWORK = 1001;
    /** The download was cancelled. */
    public static final int ERROR_CANCELLED = 1004;

    /**
     * The source may be null if the posting task never had one set.
     */
    private final SyncSource syncSource;
    private final Long itemId;
    private final String columnName;
    private final String fullName;
    /**
     * Only 0 and 2 are defined here.
     */
    private final int messageCode;
    /**
     * Beyond -1, 1001 and 1004, this can be any HTTP status, or 500 or 507 from ItemDownloadTask.
     */
    private final int errorCode;
    private final boolean deviceFull;
    private final boolean autoOpen;

    /**
     * @param syncSource the sync source of the item
     * @param itemId the item's id
     * @param columnName the column that receives the local path (item_path, preview_path...)
     * @param fullName the path of the downloaded file
     * @param messageCode 0 at the start, 2 at the end
     * @param errorCode -1 for none, else the error (1001 network, 1004 cancelled, HTTP status)
     * @param deviceFull true if the device had no room left for the file
     * @param autoOpen true if the file is to be opened once downloaded
     */
    public DownloadTaskMessage(SyncSource syncSource, Long itemId, String columnName,
            String fullName, int messageCode, int errorCode, boolean deviceFull, boolean autoOpen) {
        // The readable text names the column, item, code and error, for example "item_path of 42:
        // code 2, error 1001".
        super(columnName + " of " + itemId + ": code " + messageCode + ", error " + errorCode);
        this.syncSource = syncSource;
        this.itemId = itemId;
        this.columnName = columnName;
        this.fullName = fullName;
        this.messageCode = messageCode;
        this.errorCode = errorCode;
        this.deviceFull = deviceFull;
        this.autoOpen = autoOpen;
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
        return itemId;
    }

    /**
     * @return the column that receives the local path
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return the path of the downloaded file
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return 0 at the start of the download, 2 at its end
     */
    public int getMessageCode() {
        return messageCode;
    }

    /**
     * @return -1 for none, else the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return true if the download failed (a cancelled one too)
     */
    public boolean isFailed() {
        // Any code other than -1 counts as a failure, so a cancelled download is also failed and
        // 404 is too.
        return errorCode != NO_ERROR;
    }

    /**
     * @return true if the download was cancelled
     */
    public boolean isCancelled() {
        // Only 1004 counts as cancelled; network and HTTP errors do not.
        return errorCode == ERROR_CANCELLED;
    }

    /**
     * @return true if the device had no room left for the file
     */
    public boolean isDeviceFull() {
        return deviceFull;
    }

    /**
     * @return true if the file is to be opened once downloaded
     */
    public boolean isAutoOpen() {
        return autoOpen;
    }
}
