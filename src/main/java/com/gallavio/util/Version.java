/*
 * Parses dotted version text into an int array once, then compares two versions part by part,
 * padding the shorter one with zeros.
 */
package com.gallavio.util;

/**
 * A dotted version number such as "13.0.1". Parts are compared as numbers, and missing parts
 * count as 0, so "13" equals "13.0.0". Only the leading digits of each part count.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    /**
     * @param version the dotted version text
     */
    public Version(String version) {
        String[] texts = StringUtil.split(version.trim(), ".");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i];
            int end = 0;
            // Only the leading digits count: "2b" gives 2, while "rc1", or an empty part as in
            // "13..1", gives 0.
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            parts[i] = end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
        }
    }

    /**
     * @return a negative number, zero or a positive number as this version is lower than, equal
     *         to or higher than the other
     */
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        // Example: "13.1" against "13.0.9" first differs at the second part, 1 against 0, so the
        // result is 1; only -1, 0 or 1 are returned.
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
