package com.garvidex.libsdcards;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SdCardsFetcher {

    public static void testMe() {
	Log.d("test2", "test2");
    }

    /**
     * Order matters: cards from /storage or /mnt come first, then getSdCardEasy, then the storage
     * map. removeDuplicates keeps the earliest of equal paths and takes a mount point from a later
     * one.
     */
    public List<SdCard> findSdCards() {

        // initialize my list
	List<SdCard> cardsList = new ArrayList<SdCard>();
	File[] firstRun = getSdCardsEasy2();
	for (File one : firstRun) {
	    cardsList.add(new SdCard("", one.getAbsolutePath()));
	}

	// add first option
        String newPath = getSdCardEasy();
        if (newPath.length() > 0) {
	    cardsList.add(new SdCard("", newPath));
	}

	// go through list and add found items
	Map<String, File> cardsMap = ExternalStorage2.getAllStorageLocations();
	Iterator<Map.Entry<String, File>> it = cardsMap.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<String, File> pair = it.next();
	    String fPath = pair.getValue().getAbsolutePath();
	    cardsList.add(new SdCard(pair.getKey(), fPath));
	    // Each entry is removed once copied, so the returned map ends up empty.
	    it.remove();
	}

	return removeDuplicates(cardsList);
    }

    /**
     * removes duplicates by:
     * - comparing real absolute path (or mount point)
     * - checking commonical paths in case of symlinks
     * @param source - a list to remove duplicates from
     * @return List<SdCard>
     */
    private List<SdCard> removeDuplicates(List<SdCard> source) {
	// This is the caller's list, not a copy, and it is emptied in place.
	List<SdCard> srcList = source;
	List<SdCard> destList = new ArrayList<SdCard>();

	// end loop when all are compared
	while(srcList.size() > 0) {

	    // select one card as compare base
	    SdCard selCard = srcList.get(0);

	    // counter for comparation
	    int counter = 1;

	    // compare until the end of the list
	    while (srcList.size() > counter) {
		// Paths are compared case-insensitively, so "/mnt/SdCard" and "/mnt/sdcard" count as one
		// card.
		SdCard toCompare = srcList.get(counter);
		// first check if paths are the same
		if (selCard.getPath().equalsIgnoreCase(toCompare.getPath())) {
		    // add mount point if absent and present in toCompare
		    if (selCard.getMountPoint().length() == 0 && toCompare.getMountPoint().length() > 0) {
			selCard.setMountPoint(toCompare.getMountPoint());
		    }
		    // remove one of duplicates
		    srcList.remove(counter);
		} else {
		    // there is some different absolute path
		    // so checking if one is symlink to another
		    // to work only if toCompare is symlink

		    if (toCompare.isSymlink()) {
			// Only a toCompare that links to selCard is merged. If selCard is the link and
			// toCompare its target, both are kept.
			if (toCompare.getCheckedCononcialPath().equalsIgnoreCase(selCard.getCheckedAbsolutePath())) {
			    // Removal shifts the next card into position counter, so counter stays put.
			    srcList.remove(counter);
			    // don't increase counter here
			} else {
			    // moving counter
			    counter++;
			}
		    } else {
			// no symlink - so path is different - so just move to next one
			counter++;
		    }
		}
	    }

	    // compare ended, so adding selected to list and removing from source
	    destList.add(selCard);
	    // selCard is still at index 0, because the inner loop only removes at index 1 or higher.
	    srcList.remove(0);
	}

	return destList;
    }

    private File[] getSdCardsEasy2() {
	// /storage is preferred. /mnt is listed only when /storage does not exist.
	File mnt = new File("/storage");
	if (!mnt.exists()) {
		mnt = new File("/mnt");
	}

	// write what to filter using FileFilter
	File[] roots = mnt.listFiles(new FileFilter() {
	    public boolean accept(File pathname) {
		// Symlinked entries are skipped here, so aliases of a real directory are not added from
		// this source.
		return	pathname.isDirectory() &&
			pathname.exists() &&
			pathname.canWrite() &&
			!pathname.isHidden() &&
			!isSymlink(pathname);
	    }
	});
	// null when the folder can't be listed: no cards from this source.
	if (roots == null) roots = new File[0];

	return roots;
    }


    // looks for a writable card directory under /mnt, falling back to getExternalStorageDirectory
    private String getSdCardEasy() {
        String sSDpath = null;

        List<String> sPathsProbable = Arrays.asList(
            "ext_card",
            "external_sd",
            "ext_sd",
            "external",
            "extSdCard",
            "externalSdCard"
        );

        // Candidates are tried in list order, and the first writable directory under /mnt wins.
        for (String sPathCur : sPathsProbable) {
            File fileCur = new File("/mnt/", sPathCur);
		  if ( fileCur.isDirectory() && fileCur.canWrite() ) {
                // This is a good candidate
                sSDpath = fileCur.getAbsolutePath();
                break;
            }
        }

        if( sSDpath == null ) {
            sSDpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

		return sSDpath;
	}

    /**
     * Check if file is symlink
     * @param file - file or folder to check
     * @return boolean true if file is symlink; false if no symlink
     */
    public static boolean isSymlink(File file) {
	File canon;
	// A path with no parent is checked as given.
	if (file.getParent() == null) {
	    canon = file;
	} else {
	    File canonDir = null;
	    try {
		// Only the parent is canonicalized, so only the last element decides. For example,
		// /sdcard/x with /sdcard being a link becomes <target>/x, whose canonical and absolute
		// forms match, so it is not a symlink.
		canonDir = file.getParentFile().getCanonicalFile();
	    } catch (IOException e) {
		 e.printStackTrace();
	    }
	    canon = new File(canonDir, file.getName());
	}
	boolean toRet = false;
	// The result stays false if canonicalization throws.
	try {
	    if (!canon.getCanonicalFile().equals(canon.getAbsoluteFile())) {
		toRet = true;
	    } else {
		toRet = false;
	    }
	} catch (IOException e) {
		e.printStackTrace();
	}
	return toRet;
    }

}
