package com.garvidex.libsdcards;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the mounted storage volumes and checks paths for SdCard.
 */
public class ExternalStorage2 {

    public static final String PRIMARY_STORAGE_LABEL = "sdCard";

    private static final String MOUNTS_FILE = "/proc/mounts";

    public static boolean isSymlink(File file) {
        return SdCardsFetcher.isSymlink(file);
    }

    public static String getAbsolute(File file) {
        return file.getAbsolutePath();
    }

    /**
     * @return the canonical path, or the absolute path when it cannot be resolved (never null)
     */
    public static String getCanoncial(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Lists the storage volumes: the primary external storage first (label "sdCard"), then every
     * directory mounted under /storage or /mnt that /proc/mounts names, labelled by its last path
     * segment. The map is a new, mutable one on each call.
     * @return label -> mount directory
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new LinkedHashMap<String, File>();

        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory()) {
            locations.put(PRIMARY_STORAGE_LABEL, primary);
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MOUNTS_FILE));
            String line;
            while ((line = reader.readLine()) != null) {
                // device mountPoint fsType options ...
                String[] parts = line.split(" ");
                if (parts.length < 3) {
                    continue;
                }
                String mountPoint = parts[1];
                if (!mountPoint.startsWith("/storage/") && !mountPoint.startsWith("/mnt/")) {
                    continue;
                }
                File dir = new File(mountPoint);
                if (!dir.isDirectory() || locations.containsValue(dir)) {
                    continue;
                }
                String label = dir.getName();
                if (locations.containsKey(label)) {
                    label = mountPoint;
                }
                locations.put(label, dir);
            }
        } catch (IOException e) {
            // No mounts table: only the primary storage is known.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        return locations;
    }
}
