/*
 * Stores a Table in an Android SQLite database file of its own, opening the connection on the
 * first open() and closing it when the reference count falls back to zero. Writes go through
 * insertRow, updateRow and deleteRow, which turn rows into ContentValues with getValues and map
 * SQLite failures with translate. The public write methods do the database work under the object
 * lock and notify observers after releasing it. Queries build SQL from a QueryFilter or raw
 * clauses and wrap the cursor, filled at once by loaded, in a CursorQueryResult. Every database
 * access goes through getOpenDb, so calls before open() or after the last close() fail with an
 * IOException.
 */
package com.gallavio.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table stored with Android's SQLite, alone in its own database file, so that another table's
 * connection can ATTACH it by path. The key column is an autoincremented INTEGER PRIMARY KEY.
 * The database is opened on the first open() and closed when the last open() is matched by a
 * close(). Query results are read when the query is made, so they stay readable after the
 * table is closed.
 */
public class SQLiteTable extends Table {

    private static final String TAG_LOG = SQLiteTable.class.getSimpleName();

    /**
     * Captures the column named in SQLite's UNIQUE failure message, possibly qualified by the
     * table name; the character class stops at the first comma, so for a constraint over several
     * columns only the first column is captured.
     */
    private static final Pattern UNIQUE_FAILED = Pattern.compile("UNIQUE constraint failed: ([\\w.]+)");

    private final Context context;
    private final String dbName;
    private SQLiteDatabase db;
    /**
     * Number of open() calls not yet matched by close(); db is non-null exactly while this is
     * above zero, and both are guarded by the object lock.
     */
    private int referencesCount = 0;

    /**
     * @param context the context whose private database directory holds the file
     * @param name the table name, also the name of its database file (with ".db")
     * @param schema the columns
     */
    public SQLiteTable(Context context, String name, TableSchema schema) {
        super(name, schema);
        this.context = context;
        // Only the file name gets ".db"; name stays bare because it is also the SQL table name in
        // every statement.
        this.dbName = name + ".db";
    }

    public synchronized void open() throws IOException {
        if (referencesCount == 0) {
            try {
                // Only the first open touches the file; later opens just count. CREATE TABLE IF
                // NOT EXISTS leaves a table already in the file as it is, so a changed schema does
                // not alter it.
                db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                db.execSQL(getCreateStatement());
            } catch (SQLException e) {
                // On failure the half-opened connection is closed and the count stays at zero, so
                // the next open() starts over.
                if (db != null) {
                    db.close();
                    db = null;
                }
                throw new IOException("Cannot open table " + name, e);
            }
        }
        referencesCount++;
    }

    /**
     * Matches an open(); a close with no open pending is ignored.
     */
    public synchronized void close() {
        // Returning here keeps the count from going negative, which would let a later open() skip
        // opening the database and leave db null.
        if (referencesCount == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Table " + name + " closed more times than opened");
            }
            return;
        }
        referencesCount--;
        if (referencesCount == 0) {
            // Only the last matching close releases the connection and clears db, after which
            // getOpenDb throws.
            db.close();
            db = null;
        }
    }

    /**
     * @return the number of opens not yet matched by a close
     */
    public synchronized int getReferencesCount() {
        return referencesCount;
    }

    /**
     * @return the path of the database file of this table
     */
    public String getDbPath() {
        return context.getDatabasePath(dbName).getPath();
    }

    /**
     * Runs an SQL statement that returns no rows (such as ATTACH) on this table's connection.
     */
    public synchronized void execSQL(String sql) throws IOException {
        // Unlike the two-argument form, an SQLException is not wrapped here and reaches the caller
        // as is.
        getOpenDb().execSQL(sql);
    }

    /**
     * Runs an SQL statement that returns no rows, with its values bound to its ? placeholders,
     * on this table's connection.
     */
    public synchronized void execSQL(String sql, Object[] bindArgs) throws IOException {
        try {
            getOpenDb().execSQL(sql, bindArgs);
        } catch (SQLException e) {
            throw new IOException("Statement failed on " + name, e);
        }
    }

    /**
     * Runs an SQL query on this table's connection, see
     * {@link Table#query(String[], Map, String, String[], String, String, String, String, String, boolean)}.
     *
     * @return the cursor on the rows found
     */
    public synchronized Cursor rawQuery(String[] projection, Map<String, String> projectionMap,
            String selection, String[] selectionArgs, String tables, String groupBy, String having,
            String orderBy, String limit, boolean distinct) throws IOException {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // With tables null the query reads this table; otherwise tables is used as the whole FROM
        // clause, for example a join with a table of an attached database.
        builder.setTables(tables != null ? tables : name);
        builder.setDistinct(distinct);
        if (projectionMap != null) {
            // With a projection map, the builder turns each requested column name into the SQL the
            // map gives for it.
            builder.setProjectionMap(projectionMap);
        }
        try {
            return loaded(builder.query(getOpenDb(), projection, selection, selectionArgs, groupBy,
                    having, orderBy, limit));
        } catch (SQLException e) {
            throw new IOException("Query failed on " + name, e);
        }
    }

    public QueryResult query(String[] projection, Map<String, String> projectionMap,
            String selection, String[] selectionArgs, String tables, String groupBy, String having,
            String orderBy, String limit, boolean distinct) throws IOException {
        // Not synchronized itself: the lock is taken inside rawQuery, and the result is built from
        // a cursor that is already loaded.
        return new CursorQueryResult(rawQuery(projection, projectionMap, selection, selectionArgs,
                tables, groupBy, having, orderBy, limit, distinct), schema);
    }

    public synchronized QueryResult query(QueryFilter filter, int orderCol, boolean ascending, int limit)
            throws IOException {
        String[] projection = null;
        String selection = null;
        // getSelection receives this vector and may add the arguments for the selection's ?
        // placeholders; they are copied into an array below because the query call takes String[].
        Vector<String> args = new Vector<String>();
        if (filter != null) {
            projection = filter.getProjection(schema);
            selection = filter.getSelection(schema, args);
        }
        // Example: orderCol 2 with ascending false gives "<name of column 2> DESC"; a negative
        // orderCol leaves the rows in no set order.
        String orderBy = orderCol < 0 ? null : schema.getColName(orderCol) + (ascending ? " ASC" : " DESC");
        String[] selectionArgs = new String[args.size()];
        args.copyInto(selectionArgs);
        try {
            // A negative limit passes null, so no LIMIT clause is added; limit 10 becomes "10".
            Cursor cursor = getOpenDb().query(false, name, projection, selection, selectionArgs,
                    null, null, orderBy, limit < 0 ? null : String.valueOf(limit));
            return new CursorQueryResult(loaded(cursor), schema);
        } catch (SQLException e) {
            throw new IOException("Query failed on " + name, e);
        }
    }

    public synchronized void save() throws IOException {
        getOpenDb();
    }

    public void insert(Tuple item) throws IOException {
        // The database work runs under the lock, while observers are notified after it is
        // released, so a slow observer does not hold up other threads using this table; by then
        // insertRow has set the new key on item.
        synchronized (this) {
            insertRow(getOpenDb(), item);
        }
        notifyItemAdded(item);
    }

    public void update(Tuple item) throws IOException {
        boolean updated;
        synchronized (this) {
            updated = updateRow(getOpenDb(), item);
        }
        // An update that set no field besides the key writes nothing and tells no observer.
        if (updated) {
            notifyItemUpdated(item);
        }
    }

    public void delete(Long key) throws IOException {
        synchronized (this) {
            deleteRow(getOpenDb(), key);
        }
        notifyItemRemoved(key);
    }

    public void reset() throws IOException {
        synchronized (this) {
            try {
                // A null WHERE clause deletes every row; the table itself and its autoincrement
                // counter remain.
                getOpenDb().delete(name, null, null);
            } catch (SQLException e) {
                throw new IOException("Cannot reset table " + name, e);
            }
        }
        notifyTableReset();
    }

    /**
     * Applies the operations in one transaction, committing those that succeeded before a
     * failure; observers hear them after the commit.
     */
    public void bulkOperations(Vector operations) throws BulkOperationException {
        // numSuccess is both the loop index and the result: when operation i fails it stays at i,
        // the number of operations applied before it.
        int numSuccess = 0;
        IOException failure = null;
        // Records which operations really changed a row, since updateRow returns false for an
        // update with no field to write, and such an operation gets no notification.
        boolean[] changed = new boolean[operations.size()];
        synchronized (this) {
            SQLiteDatabase database;
            try {
                database = getOpenDb();
            } catch (IOException e) {
                // Failing to get the connection is reported as zero successes, before any
                // transaction starts.
                throw new BulkOperationException(0, e);
            }
            database.beginTransaction();
            try {
                for (; numSuccess < operations.size(); ++numSuccess) {
                    BulkOperation op = (BulkOperation) operations.elementAt(numSuccess);
                    if (op.getType() == 0) {
                        insertRow(database, op.getTuple());
                        changed[numSuccess] = true;
                    } else if (op.getType() == 1) {
                        changed[numSuccess] = updateRow(database, op.getTuple());
                    } else {
                        deleteRow(database, op.getTuple().getKey());
                        changed[numSuccess] = true;
                    }
                }
            } catch (IOException e) {
                // Only an IOException ends the loop this way; the operations before it stay in the
                // transaction.
                failure = e;
            } finally {
                // Marking the transaction successful even after a failure is what commits the
                // operations that succeeded before it.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
        // Example: three operations where the second fails leave numSuccess at 1, so only the
        // first is announced, then BulkOperationException(1, cause) is thrown.
        for (int i = 0; i < numSuccess; ++i) {
            BulkOperation op = (BulkOperation) operations.elementAt(i);
            if (changed[i]) {
                if (op.getType() == 0) {
                    notifyItemAdded(op.getTuple());
                } else if (op.getType() == 1) {
                    notifyItemUpdated(op.getTuple());
                } else {
                    notifyItemRemoved(op.getTuple().getKey());
                }
            }
        }
        if (failure != null) {
            throw new BulkOperationException(numSuccess, failure);
        }
    }

    private void insertRow(SQLiteDatabase database, Tuple item) throws IOException {
        int keyIdx = schema.getKeyIdx();
        try {
            // Passing the key column as the null-column hack lets a row with no field set still be
            // inserted: SQLite gets NULL for the key and assigns the next autoincrement value,
            // which insertOrThrow returns and the next line writes back into the row.
            long key = database.insertOrThrow(name, schema.getColName(keyIdx), getValues(item));
            item.setField(keyIdx, Long.valueOf(key));
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    /**
     * @return false if the row sets no field but the key, so nothing was written
     */
    private boolean updateRow(SQLiteDatabase database, Tuple item) throws IOException {
        Long key = item.getKey();
        // A row without key cannot name its target row, so this fails before anything is written.
        if (key == null) {
            throw new IOException("Cannot update a row without key in " + name);
        }
        ContentValues values = getValues(item);
        if (values.size() == 0) {
            return false;
        }
        int rows;
        try {
            // The key is bound as text to the ? placeholder; the INTEGER affinity of the key
            // column makes SQLite compare it as a number.
            rows = database.update(name, values, schema.getColName(schema.getKeyIdx()) + " = ?",
                    new String[] { key.toString() });
        } catch (SQLException e) {
            throw translate(e);
        }
        // Zero rows changed means no row has that key, which is reported as an error instead of
        // being ignored.
        if (rows == 0) {
            throw new IOException("No row with key " + key + " in " + name);
        }
        return true;
    }

    private void deleteRow(SQLiteDatabase database, Long key) throws IOException {
        int rows;
        try {
            // String.valueOf turns a null key into the text "null", which equals no integer key,
            // so the call ends in the no-row IOException below.
            rows = database.delete(name, schema.getColName(schema.getKeyIdx()) + " = ?",
                    new String[] { String.valueOf(key) });
        } catch (SQLException e) {
            throw new IOException("Cannot delete from " + name, e);
        }
        if (rows == 0) {
            throw new IOException("No row with key " + key + " in " + name);
        }
    }

    /**
     * @return the fields set on the row, the key excluded
     */
    private ContentValues getValues(Tuple item) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < schema.getArity(); ++i) {
            // The key is never written because the database assigns it, and fields never set are
            // left out so an update touches only the columns the caller set; a field set to null
            // becomes an explicit NULL.
            if (i == schema.getKeyIdx() || !item.isSet(i)) {
                continue;
            }
            Object value = item.getField(i);
            String col = schema.getColName(i);
            if (value == null) {
                values.putNull(col);
            } else if (value instanceof Long) {
                values.put(col, (Long) value);
            } else {
                values.put(col, value.toString());
            }
        }
        return values;
    }

    /**
     * Turns a UNIQUE constraint failure into a ConstraintViolationException naming the column;
     * other failures into an IOException.
     */
    private IOException translate(SQLException e) {
        // String.valueOf keeps the matcher from failing on a null message, which then reads as
        // "null".
        String message = String.valueOf(e.getMessage());
        if (e instanceof SQLiteConstraintException) {
            Matcher matcher = UNIQUE_FAILED.matcher(message);
            if (matcher.find()) {
                String col = matcher.group(1);
                // Example: "UNIQUE constraint failed: notes.title" captures "notes.title", the
                // part after the last dot is "title", and its schema index goes into the
                // exception; a name not in the schema gives -1.
                col = col.substring(col.lastIndexOf('.') + 1);
                return new ConstraintViolationException(message, schema.getColIndex(col));
            }
        }
        return new IOException("Write failed on " + name + ": " + message, e);
    }

    /**
     * Reads the rows into the cursor now, so that it stays readable after the table is closed.
     */
    private static Cursor loaded(Cursor cursor) {
        // getCount on an Android SQLite cursor runs the query and fills its window, so the rows
        // are read here, under the table lock, instead of on the first move.
        cursor.getCount();
        return cursor;
    }

    private SQLiteDatabase getOpenDb() throws IOException {
        // db is null when no open() is pending; this turns that case into an IOException for every
        // caller instead of a NullPointerException.
        if (db == null) {
            throw new IOException("Table " + name + " is not open");
        }
        return db;
    }

    private String getCreateStatement() {
        // Example: table notes with columns _id (LONG, key), title (STRING, unique) and count
        // (LONG, default 0) gives "CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, title TEXT UNIQUE, count INTEGER DEFAULT 0)".
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < schema.getArity(); ++i) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(schema.getColName(i));
            // Any type other than TYPE_LONG becomes TEXT.
            sql.append(schema.getColType(i) == TableSchema.TYPE_LONG ? " INTEGER" : " TEXT");
            if (i == schema.getKeyIdx()) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            if (schema.isUnique(i)) {
                sql.append(" UNIQUE");
            }
            if (schema.getDefault(i) != null) {
                sql.append(" DEFAULT ").append(schema.getDefault(i));
            }
        }
        return sql.append(')').toString();
    }
}
