/*
 * Wraps a java.io.File, turns its false and null failure results into IOExceptions, and guards
 * access with a closed flag. Methods that touch the file system first call checkOpen, so they
 * throw after close. getName, getFileExtension, getNameWithoutExtension and getDirectoryPath work
 * only on the stored path and keep working after close. close itself only sets the flag and
 * releases nothing.
 */
package com.gallavio.platform;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the device's file system. Once closed, the adapter can no longer be
 * used.
 */
public class FileAdapter {

    private final File file;
    /**
     * Set once by close and never cleared, so a closed adapter stays closed.
     */
    private boolean closed = false;

    /**
     * @param path the path of the file or directory
     */
    public FileAdapter(String path) {
        this(new File(path));
    }

    /**
     * @param file the file or directory
     */
    public FileAdapter(File file) {
        this.file = file;
    }

    /**
     * @return the character that separates the names of a path
     */
    public static char getFileSeparator() {
        return File.separatorChar;
    }

    /**
     * @return true if the file or directory exists
     */
    public boolean exists() throws IOException {
        checkOpen();
        return file.exists();
    }

    /**
     * Creates the directory and any missing parent.
     *
     * @throws IOException if it cannot be created
     */
    public void mkdirs() throws IOException {
        checkOpen();
        // mkdirs also returns false when the directory already exists, so that case is accepted
        // through isDirectory. The exception is thrown only when the path is still not a
        // directory, for example when a plain file already has that name.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file.getPath());
        }
    }

    /**
     * Deletes the file, or the directory if it is empty.
     *
     * @throws IOException if it cannot be deleted
     */
    public void delete() throws IOException {
        checkOpen();
        // File.delete fails on a non-empty directory, so removing a tree needs its entries deleted
        // first.
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file.getPath());
        }
    }

    /**
     * Renames the file or directory.
     *
     * @param newName a new path, or a new name in the same directory
     * @return true if it was renamed
     */
    public boolean rename(String newName) throws IOException {
        checkOpen();
        // A name containing the separator is taken as a full path; otherwise the file stays in its
        // current parent. Example: for /a/b.jpg, "c.jpg" gives /a/c.jpg, while "/d/c.jpg" moves
        // it. Unlike delete, a failure comes back as false.
        File dest = newName.indexOf(File.separatorChar) >= 0 ? new File(newName)
                : new File(file.getParentFile(), newName);
        return file.renameTo(dest);
    }

    /**
     * Lists the names of the entries of this directory.
     *
     * @param includeHidden true to list hidden entries too
     * @return an Enumeration of the entry names (String)
     * @throws IOException if this is not a readable directory
     */
    public Enumeration<String> list(boolean includeHidden) throws IOException {
        checkOpen();
        File[] entries = file.listFiles();
        // listFiles returns null when this is not a directory or cannot be read, which becomes the
        // IOException.
        if (entries == null) {
            throw new IOException("Cannot list " + file.getPath());
        }
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < entries.length; ++i) {
            if (includeHidden || !entries[i].isHidden()) {
                names.addElement(entries[i].getName());
            }
        }
        return names.elements();
    }

    /**
     * @return the name of the file, without its directory
     */
    public String getName() {
        return file.getName();
    }

    /**
     * @return the name after its last dot, or an empty string if it has none
     */
    public String getFileExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Example: "photo.tar.gz" gives "gz" here and "photo.tar" from getNameWithoutExtension;
        // ".hidden" gives "hidden" and an empty name.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the name before its last dot, or the whole name if it has none
     */
    public String getNameWithoutExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * @return the path of the directory containing the file, or null if there is none
     */
    public String getDirectoryPath() {
        return file.getParent();
    }

    /**
     * @return the last modification time, in milliseconds since the epoch
     */
    public long lastModified() throws IOException {
        checkOpen();
        return file.lastModified();
    }

    /**
     * @return the size of the file in bytes
     * @throws IOException if the file does not exist
     */
    public long getSize() throws IOException {
        checkOpen();
        // Checked explicitly because File.length returns 0 for a missing file, which could not be
        // told apart from an empty one.
        if (!file.exists()) {
            throw new IOException("No such file " + file.getPath());
        }
        return file.length();
    }

    /**
     * @return true if this is a directory
     */
    public boolean isDirectory() throws IOException {
        checkOpen();
        return file.isDirectory();
    }

    /**
     * @return true if the file is hidden (its name starts with a dot)
     */
    public boolean isHidden() throws IOException {
        checkOpen();
        return file.isHidden();
    }

    /**
     * Releases the adapter; later calls fail with an IOException.
     */
    public void close() throws IOException {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("File adapter closed: " + file.getPath());
        }
    }
}
