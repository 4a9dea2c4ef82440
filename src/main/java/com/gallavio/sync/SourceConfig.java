/*
 * Holds the settings of one sync source. The name, item type and remote URI are fixed at
 * construction, while the encoding, sync mode and anchor are set later through setters and may
 * change between syncs. Nothing is validated, so any argument may be null.
 */
package com.gallavio.sync;

import com.gallavio.sapisync.SapiSyncAnchor;

/**
 * The configuration of a {@link SyncSource}: its name, the type of its items, the URI of the
 * remote source on the server, the encoding of the items, the sync mode and the sync anchor.
 */
public class SourceConfig {

    private final String name;
    private final String type;
    private final String remoteUri;
    /**
     * Null until setEncoding is called, and toString then prints "null" in its place.
     */
    private String encoding;
    /**
     * Stays 0 until setSyncMode is called; the meaning of each mode value is not defined in this
     * class.
     */
    private int syncMode;
    private SapiSyncAnchor syncAnchor;

    /**
     * @param name the name of the source
     * @param type the MIME type of the source's items
     * @param remoteUri the URI of the remote source on the server
     */
    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    /**
     * @return the name of the source
     */
    public String getName() {
        return name;
    }

    /**
     * @return the URI of the remote source on the server
     */
    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * @param encoding the encoding of the items sent to the server ("none" for plain content)
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @param syncMode the sync mode of the source
     */
    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    /**
     * @param syncAnchor the anchor of the source's last sync
     */
    public void setSyncAnchor(SapiSyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    public String toString() {
        // Leaves out the sync anchor, so two configs that differ only in their anchor print the
        // same text.
        return "SourceConfig[" + name + "," + type + "," + remoteUri + "," + encoding + ","
                + syncMode + "]";
    }
}
