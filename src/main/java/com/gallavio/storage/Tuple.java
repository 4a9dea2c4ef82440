/*
 * Holds one value per schema column together with a flag telling whether the field was ever set;
 * reads look only at the value, while setField sets both. The flag lets an insert or update tell a
 * field set to null, written as NULL, from a field left alone, which is not written at all.
 * Numbers are normalized to Long on the way in, and the typed getters either throw or return null
 * on an empty field.
 */
package com.gallavio.storage;

/**
 * A row of a table. It has one field per column of the table's schema; a field is undefined until
 * it is set (a row read with a projection leaves the other columns undefined, and so does a NULL
 * value). Column indexes are those of the schema, whatever the projection.
 */
public class Tuple {

    private final TableSchema schema;
    private final Object[] values;
    /**
     * Kept apart from values because a field set to null is undefined for reading yet still set
     * for writing.
     */
    private final boolean[] defined;

    Tuple(TableSchema schema) {
        this.schema = schema;
        this.values = new Object[schema.getArity()];
        this.defined = new boolean[schema.getArity()];
    }

    /**
     * @return the key of the row, or null if it has none yet
     */
    public Long getKey() {
        return getLongFieldOrNullIfUndefined(schema.getKeyIdx());
    }

    /**
     * Returns the index of the named column.
     *
     * @throws IllegalArgumentException if there is no such column
     */
    public int getColIndexOrThrow(String name) {
        return schema.getColIndexOrThrow(name);
    }

    /**
     * @return the value of the field, null when undefined
     */
    public Object getField(int idx) {
        return values[idx];
    }

    /**
     * @return the value of a numeric field
     * @throws IllegalArgumentException if the field is undefined
     */
    public Long getLongField(int idx) {
        checkDefined(idx);
        return getLongFieldOrNullIfUndefined(idx);
    }

    /**
     * @return the value of a numeric field, or null if it is undefined
     */
    public Long getLongFieldOrNullIfUndefined(int idx) {
        Object value = values[idx];
        // setField stores every Number as Long, so a numeric field is returned as is; null means
        // undefined.
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return Long.valueOf(((Number) value).longValue());
    }

    /**
     * @return the value of a text field
     * @throws IllegalArgumentException if the field is undefined
     */
    public String getStringField(int idx) {
        checkDefined(idx);
        return getStringFieldOrNullIfUndefined(idx);
    }

    /**
     * @return the value of a text field, or null if it is undefined
     */
    public String getStringFieldOrNullIfUndefined(int idx) {
        Object value = values[idx];
        return value == null ? null : value.toString();
    }

    /**
     * @return true if the field has no value
     */
    public boolean isUndefined(int idx) {
        return values[idx] == null;
    }

    /**
     * Sets a field. Numbers are kept as Long; a null value is written as NULL.
     */
    public void setField(int idx, Object value) {
        if (value instanceof Number && !(value instanceof Long)) {
            // Example: an Integer 5 or a Double 5.9 becomes Long 5, the Double losing its fraction
            // through longValue().
            value = Long.valueOf(((Number) value).longValue());
        }
        values[idx] = value;
        defined[idx] = true;
    }

    /**
     * @return true if the field was set, to a value or to null
     */
    boolean isSet(int idx) {
        return defined[idx];
    }

    private void checkDefined(int idx) {
        // Tests the value, not the set flag, so a field explicitly set to null counts as undefined
        // here as well.
        if (values[idx] == null) {
            throw new IllegalArgumentException("Field " + schema.getColName(idx) + " is undefined");
        }
    }

    /**
     * Lists the defined fields as name=value.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < values.length; ++i) {
            // Null values are skipped, so a row with only two non-null fields prints as, for
            // example, "[_id=3, title=Notes]".
            if (values[i] != null) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(schema.getColName(i)).append('=').append(values[i]);
            }
        }
        return sb.append(']').toString();
    }
}
