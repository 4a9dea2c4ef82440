/*
 * Bus message naming one blacklisted item and the source whose metadata table holds it.
 * BlackListedItemMessageHandler reads it and removes the row.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Tells that an item of a source has been blacklisted: it must leave the user's metadata.
 */
public class BlackListedItemMessage extends BusMessage {

    /**
     * Compared by reference by the handler, so it must be the same instance the handler was built
     * with.
     */
    private final SourcePlugin source;
    private final Long itemId;

    /**
     * @param source the source of the item
     * @param itemId the item's id in the source's metadata table
     */
    public BlackListedItemMessage(SourcePlugin source, Long itemId) {
        // The item id is handed to the BusMessage constructor.
        super(itemId);
        this.source = source;
        this.itemId = itemId;
    }

    /**
     * @return the source of the item
     */
    public SourcePlugin getSource() {
        return source;
    }

    /**
     * @return the item's id in the source's metadata table
     */
    public Long getItemId() {
        return itemId;
    }
}
