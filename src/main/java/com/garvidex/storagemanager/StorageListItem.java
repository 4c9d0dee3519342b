/*
 * Row model for the folder browser: a full path plus a directory flag. getLabel returns the last
 * path segment, with a leading slash for directories, so "/mnt/sd/music" as a directory shows as
 * "/music".
 */
package com.garvidex.storagemanager;

import java.io.File;

public class StorageListItem {

    protected String fileName;
    protected boolean directory;

    public StorageListItem(String fileName, boolean isDirectory) {
        this.fileName = fileName;
        this.directory = isDirectory;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLabel() {
        String[] fileParts = fileName.split(File.separator);
        return this.directory ? "/" + fileParts[fileParts.length - 1] : fileParts[fileParts.length - 1];
    }
}
