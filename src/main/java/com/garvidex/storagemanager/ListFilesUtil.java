/*
 * Static helpers that list a folder's entries, only its regular files, or only its subfolders, and
 * that do path arithmetic for the folder browser. A missing or unreadable folder gives an empty
 * list instead of null. isTopDir and getParentDir work only on the path text and never touch the
 * file system.
 */
package com.garvidex.storagemanager;

import android.util.Log;

import com.garvidex.basetools.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListFilesUtil {

    private static final String TAG = "ListFilesUtil";

    public static List<File> listFilesAndFolders(String directoryName) {
        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        // null for a folder that is missing or can't be read: it lists as empty.
        if (fList == null) fList = new File[0];

        List<File> toReturn = new ArrayList<File>(fList.length);

        Collections.addAll(toReturn, fList);

        return toReturn;
    }

    public static List<File> listFiles(String directoryName) {
        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        if (fList == null) fList = new File[0];

        // Keeps only entries that report isFile, so subfolders are left out here and listFolders
        // returns them instead.
        List<File> toReturn = new ArrayList<File>();

        for (File file : fList) {
            if (file.isFile()) {
                toReturn.add(file);
            }
        }

        return toReturn;
    }

    public static List<File> listFolders(String directoryName) {

        Log.d(TAG, "listFolders (directoryName): " + directoryName);

        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        if (fList == null) fList = new File[0];

        List<File> toReturn = new ArrayList<>();

        for (File file : fList) {
            if (file.isDirectory()) {
                toReturn.add(file);
            }
        }

        return toReturn;
    }

    /**
     * Returns true unless dirPath contains cardPath and is longer than it. For example, card
     * "/mnt/sd" with dir "/mnt/sd/music" gives false, dir "/mnt/sd" gives true, and an unrelated
     * dir "/data" gives true.
     */
    public static boolean isTopDir(String cardPath, String dirPath) {
        boolean toReturn = true;

        int pos = dirPath.indexOf(cardPath);

        if (pos > -1) {
            toReturn = cardPath.length() >= dirPath.length();
        }

        Logger.log(TAG, "isTopDir returned: " + toReturn);

        return toReturn;
    }

    /**
     * Splits on the separator and rejoins every part except the first and the last; the first part
     * is empty because of the leading slash. For example, "/mnt/sd/music" becomes ["", "mnt",
     * "sd", "music"] and returns "/mnt/sd", while "/mnt" becomes ["", "mnt"] and returns "/".
     */
    public static String getParentDir(String directoryName) {
        Logger.log(TAG, "getParentDir(directoryName): " + directoryName);
        String[] parts = directoryName.split(File.separator);
        int j = 0;
        for (String one : parts) {
            Logger.log(TAG, "parts[" + j++ + "]: " + one);
        }
        String returnPath = "";
        if (parts.length == 2) {
            returnPath = File.separator;
        } else {
            for (int i = 1; i < parts.length - 1; i++) {
                returnPath += File.separator + parts[i];
            }
        }
        return returnPath;
    }
}
