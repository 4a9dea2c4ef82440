/*
 * An immutable bus message about one item's upload. Upload tasks build it with a code for start or
 * end, the item's source and id, and an error code, and receivers read these back through the
 * getters. The item id is also passed to the BusMessage constructor.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Tells the start or the end of the upload of an item. Sent on the bus by the upload tasks.
 */
public class UploadTaskMessage extends BusMessage {

    /** The upload of the item starts. */
    public static final int UPLOAD_STARTED = 0;

    /** The upload of the item is over, successfully or not. */
    public static final int UPLOAD_ENDED = 2;

    /** The error code of an upload that succeeded. */
    public static final int NO_ERROR = -1;

    /**
     * Fixed at construction; nothing checks that it is one of the two codes.
     */
    private final int messageCode;
    private final SyncSource syncSource;
    private final Long itemId;
    private final int errorCode;

    /**
     * @param messageCode {@link #UPLOAD_STARTED} or {@link #UPLOAD_ENDED}
     * @param syncSource the sync source of the item
     * @param itemId the item's id in the source's metadata table
     * @param errorCode {@link #NO_ERROR}, or why the upload failed (1001 network, 1002 quota,
     *        1003 payment, 1004 cancelled, or another server error)
     */
    public UploadTaskMessage(int messageCode, SyncSource syncSource, Long itemId, int errorCode) {
        super(itemId);
        this.messageCode = messageCode;
        this.syncSource = syncSource;
        this.itemId = itemId;
        this.errorCode = errorCode;
    }

    /**
     * @return {@link #UPLOAD_STARTED} or {@link #UPLOAD_ENDED}
     */
    public int getMessageCode() {
        return messageCode;
    }

    /**
     * @return the sync source of the item
     */
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * @return the item's id in the source's metadata table
     */
    public Long getItemId() {
        return itemId;
    }

    /**
     * @return {@link #NO_ERROR}, or why the upload failed
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return true if the upload failed
     */
    public boolean isFailed() {
        // Any value other than NO_ERROR counts as a failure, so both 0 and a server code such as
        // 1002 make this true; only -1 means success.
        return errorCode != NO_ERROR;
    }

    /**
     * Used for logging; the sync source is left out of the text.
     */
    public String toString() {
        return "UploadTaskMessage[code=" + messageCode + ",item=" + itemId + ",error=" + errorCode
                + "]";
    }
}
