/*
 * Static helpers that report on device storage: whether external storage is mounted read-write,
 * its root path, whether a path is readable and writable, and the mount points parsed from
 * /proc/mounts. Each method stands alone and holds no state.
 */
package com.gallavio.platform;

import android.os.Environment;

import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The state of the device's storages.
 */
public class FileSystemInfo {

    private static final String TAG_LOG = FileSystemInfo.class.getSimpleName();

    /**
     * @return true if the external storage (SD card) is mounted for reading and writing
     */
    public static boolean isSDCardAvailable() {
        // Only the exact mounted state counts, so a card mounted read-only or not mounted at all
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the path of the external storage (SD card)
     */
    public static String getSDCardRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * @return true if the path can be both read and written
     */
    public static boolean canReadWrite(String path) {
        File file = new File(path);
        // Both checks use the running process's permissions, and a path that does not exist gives
        // false.
        return file.canRead() && file.canWrite();
    }

    /**
     * @return the mount points listed in /proc/mounts, or null if it cannot be read
     */
    public static Vector<String> getMounts() {
        Vector<String> mounts = new Vector<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is space-separated as device, mount point, type and options, so field
                // 1 is the mount point; for example, "/dev/sda1 /data ext4 rw 0 0" yields "/data".
                String[] fields = line.split(" ");
                if (fields.length > 1) {
                    mounts.addElement(fields[1]);
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the mount points", e);
            // A read failure part way through discards the points already gathered, so callers get
            // either the full list or null.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return mounts;
    }
}
