/*
 * Defines the contract shared by table implementations: counted open and close, inserts that
 * assign keys, queries through a QueryFilter or raw SQL clauses, and bulk operations that stop at
 * the first failure. The concrete class supplies the storage, while this base keeps the name, the
 * schema and the observer list, and offers factory methods that build rows and filters over that
 * schema. Implementations call the notify methods after each change; each delivers the event to
 * every registered observer in registration order. The nested types carry one bulk operation and
 * the two exceptions that writes can raise.
 */
package com.gallavio.storage;

import com.gallavio.client.controller.TableEventListener;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * A table of rows (Tuple) with a Long key that the table assigns on insert. A table must be
 * opened before use and closed after; opens and closes are counted, so the table stays open
 * until every open has been matched by a close. Each write is stored as it is made. Registered
 * observers hear every added, updated and removed row and every reset.
 */
public abstract class Table {

    private static final String TAG_LOG = Table.class.getSimpleName();

    protected final String name;
    protected final TableSchema schema;
    /**
     * A Vector, so registering from one thread and copying for a notification on another are each
     * synchronized.
     */
    private final Vector<TableEventListener> observers = new Vector<TableEventListener>();

    /**
     * @param name the table name
     * @param schema its columns
     */
    protected Table(String name, TableSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    /**
     * @return the table name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the columns of the table
     */
    public TableSchema getSchema() {
        return schema;
    }

    /**
     * @return the number of columns
     */
    public int getArity() {
        return schema.getArity();
    }

    /**
     * @return the name of the column at the given index
     */
    public String getColName(int idx) {
        return schema.getColName(idx);
    }

    /**
     * Returns the index of the named column.
     *
     * @throws IllegalArgumentException if there is no such column
     */
    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    /**
     * @return a new row with every field undefined, to be inserted
     */
    public Tuple createNewRow() {
        // Every field starts unset, so inserting this row as is writes no column and the table
        // fills in the key and any column defaults.
        return new Tuple(schema);
    }

    /**
     * @param key the key of an existing row
     * @return a row with only the key set, to update the fields set on it
     */
    public Tuple createNewRow(Long key) {
        Tuple row = new Tuple(schema);
        // Only the key is set, so an update with this row writes just the fields set on it
        // afterwards; for example createNewRow(7L) followed by setting column 2 changes only
        // column 2 of row 7.
        row.setField(schema.getKeyIdx(), key);
        return row;
    }

    /**
     * @return a filter matching every row
     */
    public QueryFilter createQueryFilter() {
        return new QueryFilter();
    }

    /**
     * @return a filter matching the row with the given key
     */
    public QueryFilter createQueryFilter(Long key) {
        Vector<Long> keys = new Vector<Long>();
        // Wraps the single key in a list so that one QueryFilter constructor serves both one key
        // and many.
        keys.addElement(key);
        return new QueryFilter(keys);
    }

    /**
     * @return a filter matching the rows with the given keys; none if the list is empty
     */
    public QueryFilter createQueryFilter(Vector<Long> keys) {
        return new QueryFilter(keys);
    }

    /**
     * Registers an observer of the changes of this table.
     */
    public void registerObserver(TableEventListener observer) {
        // Duplicates are not checked: an observer registered twice hears each event twice.
        observers.addElement(observer);
    }

    /**
     * Opens the table, creating it if needed.
     */
    public abstract void open() throws IOException;

    /**
     * Matches an open; the table is released when every open has been matched.
     */
    public abstract void close() throws IOException;

    /**
     * Writes are stored as they are made: this only checks that the table is open.
     */
    public abstract void save() throws IOException;

    /**
     * Inserts a row. The table assigns a new key, which is set on the row.
     *
     * @throws ConstraintViolationException if a unique column already has the row's value
     */
    public abstract void insert(Tuple item) throws IOException;

    /**
     * Writes the fields set on the row to the row with the same key.
     *
     * @throws ConstraintViolationException if a unique column already has the new value
     * @throws IOException if no row has that key
     */
    public abstract void update(Tuple item) throws IOException;

    /**
     * Removes the row with the given key.
     *
     * @throws IOException if no row has that key
     */
    public abstract void delete(Long key) throws IOException;

    /**
     * Removes every row.
     */
    public abstract void reset() throws IOException;

    /**
     * @return every row, every column
     */
    public QueryResult query() throws IOException {
        // Delegates with no filter, no order and no limit, using -1 for both orderCol and limit.
        return query(null, -1, true, -1);
    }

    /**
     * @param filter the rows and columns to read, or null for all
     * @return the matching rows
     */
    public QueryResult query(QueryFilter filter) throws IOException {
        return query(filter, -1, true, -1);
    }

    /**
     * @param filter the rows and columns to read, or null for all
     * @param orderCol the index of the column to sort by, or -1 for no order
     * @param ascending true for ascending order, false for descending
     * @param limit the maximum number of rows, or -1 for no limit
     * @return the matching rows
     */
    public abstract QueryResult query(QueryFilter filter, int orderCol, boolean ascending, int limit)
            throws IOException;

    /**
     * Runs an SQL query; the rows are read with this table's schema.
     *
     * @param projection the columns, or null for all
     * @param projectionMap maps requested column names to the SQL that computes them, or null
     * @param selection the WHERE clause with ? for its arguments, or null
     * @param selectionArgs the arguments of the selection, or null
     * @param tables the FROM clause, or null for this table
     * @param groupBy the GROUP BY clause, or null
     * @param having the HAVING clause, or null
     * @param orderBy the ORDER BY clause, or null
     * @param limit the LIMIT clause, or null
     * @param distinct true to drop duplicate rows
     * @return the rows found
     */
    public abstract QueryResult query(String[] projection, Map<String, String> projectionMap,
            String selection, String[] selectionArgs, String tables, String groupBy, String having,
            String orderBy, String limit, boolean distinct) throws IOException;

    /**
     * Applies the operations in order, stopping at the first that fails; those before it stay
     * applied.
     *
     * @param operations a Vector of BulkOperation
     * @throws BulkOperationException if an operation fails: it tells how many succeeded and why
     *         the next one failed
     */
    public abstract void bulkOperations(Vector operations) throws BulkOperationException;

    protected void notifyItemAdded(Tuple item) {
        // Copying the observers to an array first lets a callback register another observer
        // without disturbing this loop; the new one hears only later events.
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; ++i) {
            try {
                ((TableEventListener) list[i]).itemAdded(item);
            } catch (RuntimeException e) {
                // A failing observer is logged and the loop goes on, so one throwing listener
                // neither hides the event from the others nor fails the write, which is already
                // stored.
                Log.error(TAG_LOG, "Observer failed on item added in " + name, e);
            }
        }
    }

    protected void notifyItemUpdated(Tuple item) {
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; ++i) {
            try {
                ((TableEventListener) list[i]).itemUpdated(item);
            } catch (RuntimeException e) {
                Log.error(TAG_LOG, "Observer failed on item updated in " + name, e);
            }
        }
    }

    protected void notifyItemRemoved(Long key) {
        // Observers get only the key, since the row is already gone.
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; ++i) {
            try {
                ((TableEventListener) list[i]).itemRemoved(key);
            } catch (RuntimeException e) {
                Log.error(TAG_LOG, "Observer failed on item removed in " + name, e);
            }
        }
    }

    protected void notifyTableReset() {
        // A reset is one event, not one removal per row.
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; ++i) {
            try {
                ((TableEventListener) list[i]).tableReset();
            } catch (RuntimeException e) {
                Log.error(TAG_LOG, "Observer failed on reset of " + name, e);
            }
        }
    }

    /**
     * One operation of bulkOperations: type 0 adds the row, 1 updates it, any other value
     * removes the row with the row's key.
     */
    public class BulkOperation {

        /**
         * Being an inner class, each BulkOperation is bound to a Table instance and is created
         * through one, as in table.new BulkOperation(0, row).
         */
        private final int type;
        private final Tuple tuple;

        /**
         * @param type 0 add, 1 update, other values remove
         * @param tuple the row
         */
        public BulkOperation(int type, Tuple tuple) {
            this.type = type;
            this.tuple = tuple;
        }

        /**
         * @return 0 add, 1 update, other values remove
         */
        public int getType() {
            return type;
        }

        /**
         * @return the row
         */
        public Tuple getTuple() {
            return tuple;
        }
    }

    /**
     * Thrown when an operation of bulkOperations fails.
     */
    public static class BulkOperationException extends IOException {

        private final int numSuccess;
        /**
         * Also passed to super as the cause, so getCause returns the same object.
         */
        private final Exception rootException;

        /**
         * @param numSuccess the number of operations applied before the failure
         * @param rootException why the next operation failed
         */
        public BulkOperationException(int numSuccess, Exception rootException) {
            // Example: numSuccess 2 gives "Bulk operation 2 failed: ...", where 2 is also the
            // zero-based index of the operation that failed.
            super("Bulk operation " + numSuccess + " failed: " + rootException.getMessage(), rootException);
            this.numSuccess = numSuccess;
            this.rootException = rootException;
        }

        /**
         * @return the number of operations applied before the failure
         */
        public int getNumSuccess() {
            return numSuccess;
        }

        /**
         * @return why the failed operation failed
         */
        public Exception getRootException() {
            return rootException;
        }
    }

    /**
     * Thrown when a write would give a unique column a value that another row already has.
     */
    public static class ConstraintViolationException extends IOException {

        /**
         * -1 when the column could not be matched, as when the name in the database's message is
         * not a column of the schema.
         */
        private final int fieldIdx;

        /**
         * @param message the description of the violation
         * @param fieldIdx the index of the column, or -1 if unknown
         */
        public ConstraintViolationException(String message, int fieldIdx) {
            // Only the message is kept; no cause is chained.
            super(message);
            this.fieldIdx = fieldIdx;
        }

        /**
         * @return the index of the column whose constraint was violated, or -1 if unknown
         */
        public int getFieldIdx() {
            return fieldIdx;
        }
    }
}
