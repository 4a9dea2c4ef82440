/*
 * Turns each table-listener callback into a MetadataBusMessage with its action code and sends it
 * through BusService. Parties on the bus thus learn of the table's changes without registering on
 * the table itself. Every message carries the same source and table given at construction.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.TableEventListener;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusService;

/**
 * Observes a source's metadata table and sends each of its changes on the bus as a
 * {@link MetadataBusMessage}.
 */
public class MetadataBusProxy implements TableEventListener {

    private final Table table;
    private final SourcePlugin source;

    /**
     * @param table the observed table
     * @param source the source of the table
     */
    public MetadataBusProxy(Table table, SourcePlugin source) {
        this.table = table;
        this.source = source;
    }

    public void itemAdded(Tuple item) {
        BusService.sendMessage(new MetadataBusMessage(source, table, 0, item.getKey(), item));
    }

    public void itemUpdated(Tuple item) {
        BusService.sendMessage(new MetadataBusMessage(source, table, 1, item.getKey(), item));
    }

    public void itemRemoved(Long id) {
        // The removed row is no longer available, so only its id is sent and the tuple is null.
        BusService.sendMessage(new MetadataBusMessage(source, table, 2, id, null));
    }

    public void tableReset() {
        // A reset concerns every row, so it carries neither key nor tuple.
        BusService.sendMessage(new MetadataBusMessage(source, table, 3, null, null));
    }
}
