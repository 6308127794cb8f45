/*
 * Turns each app-specific external files dir into the root of the storage it lies on. The roots
 * come back without duplicates, in the order the platform lists the dirs.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the roots of the mounted storages: the primary external storage and every SD card or USB
 * drive. Each app-specific files dir ("/storage/XXXX-XXXX/Android/data/<package>/files") lies on
 * one storage, and the part before "/Android/data/" is that storage's root.
 */
public final class StorageUtils {

    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        // One entry per storage volume.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs != null) {
            for (File dir : dirs) {
                // A storage that is not available gives a null entry.
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // A path without the marker is kept whole, and so is one that starts with it,
                // because cutting that one would leave an empty root.
                if (index > 0) {
                    path = path.substring(0, index);
                }
                // Keeps the first copy of a root and the platform's order; the linear contains
                // check is cheap for the few volumes a device has.
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        // An empty array, never null, when no storage is mounted or every entry was null.
        return paths.toArray(new String[0]);
    }
}
