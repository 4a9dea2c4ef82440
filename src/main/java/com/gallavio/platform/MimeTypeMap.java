/*
 * Resolves file extensions to MIME types through a lazily created singleton, and extracts
 * extensions from URLs or paths with a static helper that needs no instance. Lookups lowercase the
 * extension, ask Android's webkit table first, and fall back to the JDK's file-name map.
 */
package com.gallavio.platform;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Maps file extensions to MIME types: Android's own map, then the Java platform's.
 */
public class MimeTypeMap {

    private static MimeTypeMap instance;

    /**
     * @return the only instance
     */
    public static synchronized MimeTypeMap getInstance() {
        if (instance == null) {
            instance = new MimeTypeMap();
        }
        return instance;
    }

    private MimeTypeMap() {
    }

    /**
     * Returns the extension of the file that a URL or path names: the text after the last dot of
     * its last segment, without query or fragment.
     *
     * @return the extension, or an empty string if there is none
     */
    public static String getFileExtensionFromUrl(String url) {
        int end = url.length();
        int fragment = url.indexOf('#');
        if (fragment >= 0) {
            end = fragment;
        }
        int query = url.lastIndexOf('?', end - 1);
        if (query >= 0) {
            end = query;
        }
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the MIME type of files with the given extension, or null if it is unknown
     */
    public String getMimeTypeFromExtension(String extension) {
        if (extension == null || extension.length() == 0) {
            return null;
        }
        // The English locale keeps the lowercasing independent of the device language.
        String ext = extension.toLowerCase(Locale.ENGLISH);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            // The JDK map looks up whole file names, hence the made-up name ending in the
            // extension.
            mime = URLConnection.getFileNameMap().getContentTypeFor("file." + ext);
        }
        return mime;
    }
}
