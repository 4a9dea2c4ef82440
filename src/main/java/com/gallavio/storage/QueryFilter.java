/*
 * Builds the SQL selection, its bound arguments and the column list for a table query. Key lists
 * and value conditions are stored as given and become SQL only when getSelection is called with a
 * schema. Values always go into the argument list and never into the SQL text.
 */
package com.gallavio.storage;

import java.util.Vector;

/**
 * Selects the rows and the columns that a query returns. Rows can be chosen by key and by
 * conditions on column values; the columns by a projection (the key column is always read).
 */
public class QueryFilter {

    /**
     * The codes have gaps, and setValueFilter accepts only these four.
     */
    private static final int OP_EQUAL = 0;
    private static final int OP_NOT_EQUAL = 1;
    private static final int OP_LESS_OR_EQUAL = 5;
    private static final int OP_LIKE = 6;

    private String[] projection;
    /**
     * Null means no key condition, while an empty vector still produces an IN clause with no
     * values.
     */
    private Vector<Long> keys;
    /**
     * Each entry holds, in order, the column index, the AND flag, the operator code and the value.
     */
    private final Vector<Object[]> valueFilters = new Vector<Object[]>();

    /**
     * Creates a filter that matches every row and reads every column.
     */
    public QueryFilter() {
    }

    /**
     * Creates a filter that matches only the rows with the given keys (none if the list is empty).
     */
    QueryFilter(Vector<Long> keys) {
        this.keys = keys;
    }

    /**
     * @param projection the names of the columns to read, or null for all
     */
    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    /**
     * Adds a condition on a column value.
     *
     * @param colIdx the index of the column
     * @param and true to join the condition to the previous ones with AND, false with OR
     * @param op 0 equal, 1 not equal, 5 less or equal, 6 LIKE (SQL pattern with % and _)
     * @param value the value to compare the column with
     */
    public void setValueFilter(int colIdx, boolean and, int op, Object value) {
        if (op != OP_EQUAL && op != OP_NOT_EQUAL && op != OP_LESS_OR_EQUAL && op != OP_LIKE) {
            // Because other codes are rejected here, the default branch of getOperator only ever
            // sees 6.
            throw new IllegalArgumentException("Unknown operator: " + op);
        }
        valueFilters.addElement(new Object[] { Integer.valueOf(colIdx), Boolean.valueOf(and),
                Integer.valueOf(op), value });
    }

    /**
     * @return the columns to read for the given schema (the projection plus the key), or null
     *         for all
     */
    String[] getProjection(TableSchema schema) {
        if (projection == null) {
            return null;
        }
        String keyName = schema.getColName(schema.getKeyIdx());
        for (int i = 0; i < projection.length; ++i) {
            if (projection[i].equals(keyName)) {
                // When the key is already requested, the same array is returned rather than a
                // copy.
                return projection;
            }
        }
        // The key is appended last; for example, {"name"} with key "_id" gives {"name", "_id"}.
        String[] res = new String[projection.length + 1];
        System.arraycopy(projection, 0, res, 0, projection.length);
        res[projection.length] = keyName;
        return res;
    }

    /**
     * Builds the SQL selection of the filter, adding its values to args.
     *
     * @return the selection, or null when the filter matches every row
     */
    String getSelection(TableSchema schema, Vector<String> args) {
        StringBuffer selection = new StringBuffer();
        if (keys != null) {
            selection.append(schema.getColName(schema.getKeyIdx())).append(" IN (");
            for (int i = 0; i < keys.size(); ++i) {
                selection.append(i == 0 ? "?" : ",?");
                args.addElement(keys.elementAt(i).toString());
            }
            selection.append(')');
        }
        for (int i = 0; i < valueFilters.size(); ++i) {
            Object[] filter = valueFilters.elementAt(i);
            String condition = schema.getColName(((Integer) filter[0]).intValue())
                    + getOperator(((Integer) filter[2]).intValue()) + "?";
            if (selection.length() == 0) {
                selection.append(condition);
            } else {
                // Each new condition wraps everything before it in parentheses, so conditions bind
                // left to right whatever their mix of AND and OR. For example, keys 4 and 7, then
                // name equal (AND), then size at most (OR) give "((_id IN (?,?)) AND name = ?) OR
                // size <= ?" with args 4, 7, the name and the size. The first condition's flag is
                // ignored when no key clause precedes it.
                selection.insert(0, '(').append(((Boolean) filter[1]).booleanValue() ? ") AND " : ") OR ")
                        .append(condition);
            }
            // Values are bound as strings through toString, in the same order as their
            // placeholders.
            args.addElement(filter[3].toString());
        }
        return selection.length() == 0 ? null : selection.toString();
    }

    private static String getOperator(int op) {
        switch (op) {
            case OP_EQUAL:
                return " = ";
            case OP_NOT_EQUAL:
                return " != ";
            case OP_LESS_OR_EQUAL:
                return " <= ";
            default:
                return " LIKE ";
        }
    }
}
