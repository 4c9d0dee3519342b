/*
 * Describes one storage candidate by its mount point and path. The constructor checks the path
 * once and keeps the results: whether it is an existing writable directory, whether it is a
 * symlink, and its absolute and canonical forms from ExternalStorage2.
 */
package com.garvidex.libsdcards;

import java.io.File;

public class SdCard {

    protected String mountPoint;
    protected String path;
    protected boolean isWritable;
    protected boolean isSymlink;
    protected String checkedAbsolutePath;
    protected String checkedCononcialPath;

    /**
     * The file system checks run only here, so a later setPath changes path but leaves the
     * writable, symlink and checked-path values describing the first path.
     */
    public SdCard(String newMountPoint, String newPath) {
	setMountPoint(newMountPoint);
	setPath(newPath);
	File f = new File(newPath);
	isWritable = f.exists() && f.isDirectory() && f.canWrite();
	isSymlink = ExternalStorage2.isSymlink(f);
	checkedAbsolutePath = ExternalStorage2.getAbsolute(f);
	checkedCononcialPath = ExternalStorage2.getCanoncial(f);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isWritable() {
	return isWritable;
    }

    public boolean isSymlink() {
	return isSymlink;
    }

    public String getCheckedAbsolutePath() {
	return checkedAbsolutePath;
    }
    public String getCheckedCononcialPath() {
	return checkedCononcialPath;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }
}
