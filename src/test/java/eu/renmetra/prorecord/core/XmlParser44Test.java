/*
 * Checks the sidecar XML that XmlParser44 writes and reads through a URI from the tree
 * FileManager. The cases are a coordinates-only file, a note-only file whose text holds markup
 * characters and a line break, a shorter note written over a longer one, and a write to a deleted
 * file. Each round trip uses a fresh parser to write and another to read, so the read reflects the
 * file.
 */
package eu.renmetra.prorecord.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XmlParser44Test {
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void sidecarKeepsItsNoteAndCoordinates() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Context context = RuntimeEnvironment.getApplication();
        // The tree instance, with code 101, creates the sidecars and returns their URIs.
        FileManager folder = FileManager.getInstance(context, Host.treeUri().toString(), 101);

        // The recorder's sidecar: coordinates, no note.
        XmlData recorded = new XmlData();
        recorded.setCoordsX("52.2297");
        recorded.setCoordsY("21.0122");
        XmlData read = writeAndRead(context, folder.createXmlFile("Rec1.WAV.xml"), recorded);
        assertEquals("52.2297", read.getCoordsX());
        assertEquals("21.0122", read.getCoordsY());
        // A field never set reads back as an empty string.
        assertEquals("", read.getNote());

        // The details' sidecar: a note, no coordinates.
        XmlData noted = new XmlData();
        noted.setNote("Bring <notes> & \"slides\"\nsecond line");
        read = writeAndRead(context, folder.createXmlFile("Rec2.xml"), noted);
        // The angle brackets, ampersand, quotes and newline must survive the round trip unchanged.
        assertEquals("Bring <notes> & \"slides\"\nsecond line", read.getNote());
        assertEquals("", read.getCoordsX());
        assertEquals("", read.getCoordsY());

        // A shorter note written over a longer one leaves no trace of the old document.
        String sidecar = folder.createXmlFile("Rec3.xml");
        writeAndRead(context, sidecar, noted);
        XmlData shorter = new XmlData();
        shorter.setNote("ok");
        assertEquals("ok", writeAndRead(context, sidecar, shorter).getNote());
        String written = new String(Files.readAllBytes(new File(Host.folder(), "Rec3.xml").toPath()), StandardCharsets.UTF_8);
        // The file must end exactly with the new note element, so no bytes of the longer document
        // remain past it.
        assertTrue(written, written.endsWith("<note>ok</note>"));

        // A sidecar that is gone is not written, and the caller goes on.
        new File(Host.folder(), "Rec3.xml").delete();
        // The parser is given the URI of a file already deleted; the call must return without
        // throwing.
        new XmlParser44(context, sidecar).write(shorter);
    }

    private static XmlData writeAndRead(Context context, String sidecarUri, XmlData data) {
        new XmlParser44(context, sidecarUri).write(data);
        return new XmlParser44(context, sidecarUri).read();
    }
}
