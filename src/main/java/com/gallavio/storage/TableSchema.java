/*
 * Describes a table's columns with parallel arrays indexed by column position: names, type codes,
 * unique flags and numeric defaults, plus the index of the key column. Unique flags are fixed at
 * construction from column names, while defaults can be set afterwards; name lookups scan the
 * names and return the position used by every other accessor.
 */
package com.gallavio.storage;

/**
 * The columns of a table: their names and types, the key column (a Long assigned by the table)
 * and the columns whose values must be unique.
 */
public class TableSchema {

    /** A column holding whole numbers, read as Long. */
    public static final int TYPE_LONG = 0;
    /** A column holding text, read as String. */
    public static final int TYPE_STRING = 1;

    private final String[] colsName;
    private final int[] colsType;
    private final int keyIdx;
    private final boolean[] unique;
    private final Long[] defaults;

    /**
     * @param colsName the column names
     * @param colsType the column types, TYPE_LONG or TYPE_STRING, one per column
     * @param keyIdx the index of the key column, which must be a TYPE_LONG column
     * @param uniqueCols the names of the columns whose values must be unique, or null
     */
    public TableSchema(String[] colsName, int[] colsType, int keyIdx, String[] uniqueCols) {
        this.colsName = colsName;
        this.colsType = colsType;
        this.keyIdx = keyIdx;
        // unique and defaults are sized from colsName, so colsType must have the same length; an
        // unknown name in uniqueCols makes the constructor throw IllegalArgumentException.
        this.unique = new boolean[colsName.length];
        this.defaults = new Long[colsName.length];
        if (uniqueCols != null) {
            for (int i = 0; i < uniqueCols.length; ++i) {
                unique[getColIndexOrThrow(uniqueCols[i])] = true;
            }
        }
    }

    /**
     * @return the number of columns
     */
    public int getArity() {
        return colsName.length;
    }

    /**
     * @return the name of the column at the given index
     */
    public String getColName(int idx) {
        return colsName[idx];
    }

    /**
     * @return the type of the column at the given index, TYPE_LONG or TYPE_STRING
     */
    public int getColType(int idx) {
        return colsType[idx];
    }

    /**
     * @return the index of the key column
     */
    public int getKeyIdx() {
        return keyIdx;
    }

    /**
     * @return true if the values of the column at the given index must be unique
     */
    public boolean isUnique(int idx) {
        return unique[idx];
    }

    /**
     * Sets the value that a numeric column takes in the rows inserted without it.
     */
    public void setDefault(String name, Long value) {
        // In the shown code a default is read only when the create statement is built, so it takes
        // effect only if set before the table is first created.
        defaults[getColIndexOrThrow(name)] = value;
    }

    /**
     * @return the value that the column at the given index takes in the rows inserted without it,
     *         or null for none
     */
    public Long getDefault(int idx) {
        return defaults[idx];
    }

    /**
     * Returns the index of the named column, or -1 when there is none.
     */
    public int getColIndex(String name) {
        // Linear scan with equals, so a duplicated name resolves to its first column and a null
        // name matches none.
        for (int i = 0; i < colsName.length; ++i) {
            if (colsName[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the named column.
     *
     * @throws IllegalArgumentException if there is no such column
     */
    public int getColIndexOrThrow(String name) {
        int idx = getColIndex(name);
        if (idx < 0) {
            throw new IllegalArgumentException("Unknown column: " + name);
        }
        return idx;
    }
}
