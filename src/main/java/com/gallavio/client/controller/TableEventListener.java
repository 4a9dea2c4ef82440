package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;

/**
 * Hears the changes of a table: rows added, updated and removed, and the table emptied by a
 * reset. Tables call their registered listeners after each change is written.
 */
public interface TableEventListener {

    /**
     * A row was added.
     *
     * @param item the added row, with its key set
     */
    void itemAdded(Tuple item);

    /**
     * A row was updated.
     *
     * @param item the update: the key and the fields that were written
     */
    void itemUpdated(Tuple item);

    /**
     * A row was removed.
     *
     * @param id the key of the removed row
     */
    void itemRemoved(Long id);

    /**
     * All the rows of the table were removed.
     */
    void tableReset();
}
