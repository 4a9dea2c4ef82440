/*
 * Holds the source plugin whose items its applications handle, in a protected field that
 * subclasses can read.
 */
package com.gallavio.client.source;

/**
 * The manager of the external applications that handle a source's items.
 */
public class ExternalAppManager {

    protected final SourcePlugin source;

    /**
     * @param source the source whose items the applications handle
     */
    public ExternalAppManager(SourcePlugin source) {
        this.source = source;
    }
}
