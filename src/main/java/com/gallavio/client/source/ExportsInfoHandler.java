/*
 * Converts between an item's exported column and an array of service names. encodeServices joins
 * the names with the separator; decodeServices splits on it, trims each piece and drops empty
 * ones, so empty names written by encodeServices do not come back.
 */
package com.gallavio.client.source;

import java.util.Vector;

/**
 * Reads and writes the "exported" column of an item: the names of the services the item was
 * shared with, separated by the 0x1F character.
 */
public class ExportsInfoHandler {

    /** The separator of the names. */
    public static final char SEPARATOR = (char) 0x1F;

    private ExportsInfoHandler() {
    }

    /**
     * @param exported the column's value
     * @return the names of the services, empty names left out
     */
    public static String[] decodeServices(String exported) {
        Vector<String> names = new Vector<String>();
        // A null column gives an empty array.
        if (exported != null) {
            int start = 0;
            // Using <= runs one more pass after the last separator so the trailing piece is read.
            // Example: a, separator, b gives "a" then "b"; a trailing separator adds an empty
            // piece, which is dropped.
            while (start <= exported.length()) {
                int end = exported.indexOf(SEPARATOR, start);
                if (end < 0) {
                    end = exported.length();
                }
                String name = exported.substring(start, end).trim();
                if (name.length() > 0) {
                    names.addElement(name);
                }
                start = end + 1;
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * @param services the names of the services
     * @return the column's value
     */
    public static String encodeServices(String[] services) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < services.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(services[i]);
        }
        return sb.toString();
    }
}
