/*
 * Static string helpers with no shared state: null-aware comparisons, a literal replace and a
 * split that both loop on indexOf, URL, duration and size formatting, and simple file name and
 * email checks.
 */
package com.gallavio.util;

import java.util.Vector;

/**
 * String helpers used across the application.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if s is null or has no characters
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true if s has at least one character
     */
    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * @return true if both strings are null or they are equal
     */
    public static boolean areEqualOrBothNull(String a, String b) {
        // Null on one side only gives false, and two nulls give true.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true if both arrays are null or they hold equal strings in the same order
     */
    public static boolean areEqualOrBothNull(String[] a, String[] b) {
        // Arrays.equals also treats two null arrays as equal and a null against a non-null array
        // as unequal.
        return java.util.Arrays.equals(a, b);
    }

    /**
     * @return true if both vectors are null or they hold equal elements in the same order
     */
    public static boolean areEqualOrBothNull(Vector a, Vector b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true if s ends with suffix, ignoring the case
     */
    public static boolean endsWithIgnoreCase(String s, String suffix) {
        // A suffix longer than s gives a negative offset, which regionMatches answers with false;
        // an empty suffix always matches.
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Replaces every occurrence of the literal text from with to.
     */
    public static String replaceAll(String s, String from, String to) {
        StringBuffer res = new StringBuffer();
        int start = 0;
        int idx = s.indexOf(from);
        // The length check makes an empty from return s unchanged. The search resumes after each
        // replaced match, so matches never overlap: "aaa" with "aa" replaced by "b" gives "ba".
        while (idx != -1 && from.length() > 0) {
            res.append(s.substring(start, idx)).append(to);
            start = idx + from.length();
            idx = s.indexOf(from, start);
        }
        res.append(s.substring(start));
        return res.toString();
    }

    /**
     * Splits s at each occurrence of the literal separator. Empty parts are kept, so
     * "/a/b" gives "", "a", "b".
     */
    public static String[] split(String s, String separator) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int idx = s.indexOf(separator);
        // Each separator closes one part, and the text after the last one is always added. So "a/"
        // gives "a" and "", and a string without the separator gives itself as the only part.
        while (idx != -1) {
            parts.addElement(s.substring(start, idx));
            start = idx + separator.length();
            idx = s.indexOf(separator, start);
        }
        parts.addElement(s.substring(start));
        String[] res = new String[parts.size()];
        parts.copyInto(res);
        return res;
    }

    /**
     * Returns the scheme, host and port of a URL, for example "http://host:8080" for
     * "http://host:8080/sync/path".
     */
    public static String extractAddressFromUrl(String url) {
        int hostStart = url.indexOf("://");
        // Without a scheme the host starts at 0, so "host/p" gives "host"; when no slash follows
        // the host, the whole URL is returned.
        hostStart = hostStart == -1 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        return pathStart == -1 ? url : url.substring(0, pathStart);
    }

    /**
     * Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String getStringDuration(long millis) {
        // Milliseconds are truncated to whole seconds. Example: 3725000 ms is 3725 s, which is 1
        // hour, 2 minutes and 5 seconds, printed as 1:02:05; 65000 ms prints as 1:05.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        StringBuffer res = new StringBuffer();
        if (hours > 0) {
            res.append(hours).append(':');
            // Minutes are padded only after an hour part, so under an hour 5000 ms prints as 0:05.
            if (minutes < 10) {
                res.append('0');
            }
        }
        res.append(minutes).append(':');
        if (seconds < 10) {
            res.append('0');
        }
        res.append(seconds);
        return res.toString();
    }

    /**
     * Formats a size in bytes in megabytes, or in gigabytes (one decimal) from 1 GB on, followed
     * by the given unit label, for example "500 MB" or "1.5 GB".
     */
    public static String getFormattedSize(long bytes, String mbLabel, String gbLabel) {
        // Both units truncate. One byte under 1 GB prints as 1023 MB; 1610612736 bytes gives 15
        // tenths, printed as 1.5; exactly 2 GB gives 20 tenths, printed as 2 with no decimal.
        long mb = bytes / (1024 * 1024);
        if (mb < 1024) {
            return mb + " " + mbLabel;
        }
        long tenthsOfGb = (bytes * 10) / (1024L * 1024 * 1024);
        String value = (tenthsOfGb % 10 == 0) ? String.valueOf(tenthsOfGb / 10)
                : (tenthsOfGb / 10) + "." + (tenthsOfGb % 10);
        return value + " " + gbLabel;
    }

    /**
     * Returns the file name without its extension (the part from the last dot on), or the
     * name itself when it has none. A null name gives null.
     */
    public static String removeExtensionFromFilename(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps whole a name that starts with its only dot, so ".profile" stays
        // as it is, while "a.b.c" gives "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Checks the form of an email address: a non-empty name, one '@' and a domain with a dot
     * that neither starts nor ends it, with no spaces.
     */
    public static boolean isValidEmail(String email) {
        if (isNullOrEmpty(email) || email.indexOf(' ') != -1) {
            return false;
        }
        int at = email.indexOf('@');
        // at <= 0 rejects both a missing '@' (-1) and an empty name (0); a first position that
        // differs from the last rejects a second '@'.
        if (at <= 0 || at != email.lastIndexOf('@')) {
            return false;
        }
        String domain = email.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        // The last dot must sit inside the domain: "b.c" passes, "b." fails, and ".b.c" fails on
        // its leading dot even though its last dot is inside.
        return dot > 0 && dot < domain.length() - 1 && !domain.startsWith(".");
    }
}
