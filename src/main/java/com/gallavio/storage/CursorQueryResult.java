/*
 * Adapts an Android Cursor to the QueryResult enumeration, turning each cursor row into a Tuple of
 * the given table schema. Only nextElement moves the cursor, and hasMoreElements judges from its
 * position, so the two stay in step unless someone moves the cursor returned by getCursor. close
 * releases the cursor.
 */
package com.gallavio.storage;

import android.database.Cursor;

/**
 * A query result read from an Android database cursor.
 */
public class CursorQueryResult implements QueryResult {

    private final Cursor cursor;
    private final TableSchema schema;

    /**
     * @param cursor the cursor, before its first row
     * @param schema the schema of the table the rows belong to
     */
    public CursorQueryResult(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    public boolean hasMoreElements() {
        // A fresh cursor sits at -1. With 3 rows, positions -1, 0 and 1 give true, and position 2
        // gives false.
        return cursor.getPosition() + 1 < cursor.getCount();
    }

    public Tuple nextElement() {
        if (!cursor.moveToNext()) {
            // Past the last row, the result is null rather than an exception.
            return null;
        }
        return createTuple(cursor, schema);
    }

    public int getCount() {
        return cursor.getCount();
    }

    public void close() {
        cursor.close();
    }

    /**
     * @return the underlying cursor
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Builds a row of the given schema from the cursor's current row. The columns are matched by
     * name; schema columns that the cursor lacks, or that are NULL, stay undefined.
     */
    public static Tuple createTuple(Cursor cursor, TableSchema schema) {
        Tuple tuple = new Tuple(schema);
        for (int i = 0; i < schema.getArity(); ++i) {
            int cursorIdx = cursor.getColumnIndex(schema.getColName(i));
            if (cursorIdx >= 0 && !cursor.isNull(cursorIdx)) {
                if (schema.getColType(i) == TableSchema.TYPE_LONG) {
                    // Columns of type long are read as Long, and every other type is read as a
                    // string.
                    tuple.setField(i, Long.valueOf(cursor.getLong(cursorIdx)));
                } else {
                    tuple.setField(i, cursor.getString(cursorIdx));
                }
            }
        }
        return tuple;
    }
}
