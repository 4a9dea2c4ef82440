/*
 * Keeps the metadata table handed to its constructor in a private final field; the class has no
 * other members.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * Tracks the changes of a media source's items through its digital life table, whose dirty
 * flags mark the items to send to the server.
 */
public class MediaTracker {

    private final Table metadataTable;

    /**
     * @param metadataTable the source's digital life table
     */
    public MediaTracker(Table metadataTable) {
        this.metadataTable = metadataTable;
    }
}
