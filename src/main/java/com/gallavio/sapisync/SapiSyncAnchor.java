package com.gallavio.sapisync;

/**
 * The sync anchor of a source synchronized through SAPI. A new anchor is empty: the source has
 * never been synchronized, so the next sync with the server is a full one.
 */
public class SapiSyncAnchor {

    /**
     * Creates an empty anchor.
     */
    public SapiSyncAnchor() {
    }
}
