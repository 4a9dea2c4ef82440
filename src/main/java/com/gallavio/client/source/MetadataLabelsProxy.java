/*
 * Keeps a membership table in step with the metadata table it listens to. On a removal it finds
 * the membership rows whose item_id is the removed id, deletes them by key and saves. On a reset
 * it empties the whole membership table. Each callback opens the membership table and closes it in
 * a finally. An IOException is logged and not thrown, so the metadata table's event delivery goes
 * on.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.TableEventListener;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Observes a metadata table and keeps the label memberships of its items: when an item is
 * removed its memberships go, and when the table is reset all of them go.
 */
public class MetadataLabelsProxy implements TableEventListener {

    private static final String TAG_LOG = MetadataLabelsProxy.class.getSimpleName();

    private final Table labelMembershipTable;

    /**
     * @param labelMembershipTable the membership table of the metadata table's source
     */
    public MetadataLabelsProxy(Table labelMembershipTable) {
        this.labelMembershipTable = labelMembershipTable;
    }

    public void itemAdded(Tuple item) {
        // A new item carries no label
    }

    public void itemUpdated(Tuple item) {
        // Labels do not depend on the item's fields
    }

    public void itemRemoved(Long id) {
        QueryResult qr = null;
        try {
            labelMembershipTable.open();
            QueryFilter filter = labelMembershipTable.createQueryFilter();
            // Matches the membership rows whose item_id column holds the removed item's id.
            filter.setValueFilter(labelMembershipTable.getColIndexOrThrow("item_id"), true, 0, id);
            qr = labelMembershipTable.query(filter);
            // Keys are collected first and the result is closed before any delete, so rows are not
            // deleted while the result is still being read.
            Vector<Long> keys = new Vector<Long>();
            while (qr.hasMoreElements()) {
                keys.addElement(qr.nextElement().getKey());
            }
            qr.close();
            // Cleared after closing so the finally does not close it a second time. The finally
            // still closes it if reading fails midway.
            qr = null;
            for (int i = 0; i < keys.size(); i++) {
                labelMembershipTable.delete(keys.elementAt(i));
            }
            // Saved once after all deletes; an item with no memberships deletes nothing.
            labelMembershipTable.save();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot remove the labels of item " + id, e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            // Uses the helper, which swallows errors from close, so the callback never throws.
            close();
        }
    }

    public void tableReset() {
        try {
            labelMembershipTable.open();
            labelMembershipTable.reset();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reset the label memberships", e);
        } finally {
            close();
        }
    }

    /**
     * Close errors are dropped, so they can neither escape a listener callback nor replace an
     * error already logged.
     */
    private void close() {
        try {
            labelMembershipTable.close();
        } catch (IOException e) {
            // Nothing to release
        }
    }
}
