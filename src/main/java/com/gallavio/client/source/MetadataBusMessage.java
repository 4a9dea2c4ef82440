/*
 * Carries one change of a metadata table over the bus. MetadataBusProxy builds one message per
 * table event, and receivers read it through the getters. All fields are final and set only in the
 * constructor, so a message does not change after it is sent.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * A change of a source's metadata table, sent on the bus. Actions: 0 added, 1 updated,
 * 2 removed, 3 all removed.
 */
public class MetadataBusMessage extends BusMessage {

    private final SourcePlugin source;
    private final Table table;
    /**
     * The codes as MetadataBusProxy sends them: 0 from itemAdded, 1 from itemUpdated, 2 from
     * itemRemoved, 3 from tableReset.
     */
    private final int action;
    /**
     * The tuple's key for adds and updates, the removed id for removals, and null for a reset.
     */
    private final Object key;
    /**
     * The event's tuple for adds and updates; null for removals and resets.
     */
    private final Tuple tuple;

    /**
     * @param source the source of the table
     * @param table the changed table
     * @param action 0 added, 1 updated, 2 removed, 3 all removed
     * @param key the key of the changed row, or null
     * @param tuple the added row or the update, or null
     */
    public MetadataBusMessage(SourcePlugin source, Table table, int action, Object key, Tuple tuple) {
        super(null);
        this.source = source;
        this.table = table;
        this.action = action;
        this.key = key;
        this.tuple = tuple;
    }

    /**
     * @return the source of the table
     */
    public SourcePlugin getSource() {
        return source;
    }

    /**
     * @return the changed table
     */
    public Table getTable() {
        return table;
    }

    /**
     * @return 0 added, 1 updated, 2 removed, 3 all removed
     */
    public int getAction() {
        return action;
    }

    /**
     * @return the key of the changed row, or null
     */
    public Object getKey() {
        return key;
    }

    /**
     * @return the added row or the update, or null
     */
    public Tuple getTuple() {
        return tuple;
    }
}
