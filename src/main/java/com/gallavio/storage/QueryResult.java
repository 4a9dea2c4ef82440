package com.gallavio.storage;

/**
 * The rows found by a query, read one at a time. It must be closed when no longer needed.
 */
public interface QueryResult {

    /**
     * @return true if another row can be read
     */
    boolean hasMoreElements();

    /**
     * @return the next row, or null when there is none left
     */
    Tuple nextElement();

    /**
     * @return the number of rows found
     */
    int getCount();

    /**
     * Releases the result.
     */
    void close();
}
