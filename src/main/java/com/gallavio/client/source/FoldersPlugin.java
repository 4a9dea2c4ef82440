/*
 * Ties the folders table to the rest of the client. The constructor builds a Folders reader on the
 * table and registers a listener that turns each table event into a FoldersBusMessage sent through
 * BusService. The same Table object backs the reader, the getter and every FoldersOrderedView
 * created later.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.TableEventListener;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusService;

/**
 * The source of the folders of the user's items. Every change of its table is sent on the bus as
 * a {@link FoldersBusMessage}.
 */
public class FoldersPlugin {

    private final Table foldersTable;
    private final Folders folders;

    /**
     * @param foldersTable the folders table, with the columns of {@link Folders#SCHEMA}
     */
    public FoldersPlugin(Table foldersTable) {
        this.foldersTable = foldersTable;
        this.folders = new Folders(foldersTable);
        // Registered for the plugin's lifetime; the action codes 0 to 3 set here are the ones
        // FoldersBusMessage documents.
        foldersTable.registerObserver(new TableEventListener() {
            public void itemAdded(Tuple item) {
                BusService.sendMessage(new FoldersBusMessage(0, item.getKey(), item));
            }

            public void itemUpdated(Tuple item) {
                BusService.sendMessage(new FoldersBusMessage(1, item.getKey(), item));
            }

            public void itemRemoved(Long id) {
                // Only the id is known for a removed row, so the message has no tuple; a reset has
                // neither key nor tuple.
                BusService.sendMessage(new FoldersBusMessage(2, id, null));
            }

            public void tableReset() {
                BusService.sendMessage(new FoldersBusMessage(3, null, null));
            }
        });
    }

    /**
     * @return the folders
     */
    public Folders getFolders() {
        return folders;
    }

    /**
     * @return the folders table
     */
    public Table getFoldersTable() {
        return foldersTable;
    }

    /**
     * @return a view listing the folders of the folders table
     */
    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(foldersTable);
    }
}
