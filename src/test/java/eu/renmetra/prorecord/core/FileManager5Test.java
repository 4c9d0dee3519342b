/*
 * Checks reading a WAV file through the single-file FileManager. The test gets the file's URI by
 * listing the tree, opens it into a caller-supplied direct buffer, reads once, and then closes it.
 * A read after close must raise the manager's state exception.
 */
package eu.renmetra.prorecord.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import eu.renmetra.prorecord.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class FileManager5Test {
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    /** read() fills the buffer given at open, and a closed file refuses to be read. */
    @Test
    public void readFillsTheGivenBufferUntilTheFileIsClosed() throws Exception {
        // Starts the host on the temporary folder with no samples; the @After method stops it.
        Host.start(volume.getRoot(), new short[0]);
        Context context = RuntimeEnvironment.getApplication();
        Host.writeWav(new File(Host.folder(), "Take.WAV"), new short[] {1234, -1234});
        // The tree instance, made with code 101, lists the folder, and its first entry is the URI
        // of the take written just above.
        String uri = FileManager.getInstance(context, Host.treeUri().toString(), 101).getFiles(null).get(0);

        FileManager file = FileManager.getInstance(context, uri, 100);
        // 48 bytes fit exactly the 44-byte header plus two 16-bit samples; the byte order matches
        // the file's little-endian samples.
        ByteBuffer buffer = ByteBuffer.allocateDirect(48).order(ByteOrder.LITTLE_ENDIAN);
        file.openFileForRead(buffer);
        file.read();
        assertEquals(48, buffer.position());
        // The first sample sits at byte 44, right after the header.
        assertEquals(1234, buffer.getShort(44));

        file.closeFile();
        try {
            file.read();
            fail("read after close");
        } catch (FileManagerStateException expected) {
        }
        // A bare name without a path passes through unchanged.
        assertEquals("Take.WAV", file.getOnlyFileName("Take.WAV"));
    }
}
