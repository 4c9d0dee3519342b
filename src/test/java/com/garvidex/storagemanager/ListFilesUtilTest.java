package com.garvidex.storagemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListFilesUtilTest {
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    /** The folder browser lists a folder it can't read (here: one that is gone) as empty. */
    @Test
    public void aFolderThatCannotBeListedIsEmpty() {
        String gone = new File(volume.getRoot(), "gone").getPath();
        assertEquals(0, ListFilesUtil.listFolders(gone).size());
        assertEquals(0, ListFilesUtil.listFiles(gone).size());
        assertEquals(0, ListFilesUtil.listFilesAndFolders(gone).size());
    }
}
