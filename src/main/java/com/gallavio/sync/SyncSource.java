package com.gallavio.sync;

/**
 * A source of items that can be synchronized with the server.
 */
public interface SyncSource {

    /**
     * @return the name of the source, the one of its configuration
     */
    public String getName();

    /**
     * @return the configuration of the source
     */
    public SourceConfig getConfig();
}
