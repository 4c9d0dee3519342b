/*
 * Reads and writes a small XML document (a "coord" element with x and y attributes plus a "note"
 * element) behind a content URI through the document provider APIs. read opens a read-write
 * descriptor, hands a stream to a pull parser, and parseXML gathers the values into an XmlData;
 * write serializes an XmlData back in the same layout. xmlExists queries the provider for the
 * document and gates renameIfNeeded and removeIfNeeded. The descriptor and stream fields are
 * overwritten by each read or write call.
 */
package eu.renmetra.prorecord.core;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Xml;

import com.garvidex.basetools.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class XmlParser44 {
    private static final String TAG = "XmlParser44";
    protected Context context = null;
    protected String sFileUri = null;
    protected Uri realUri = null;
    /**
     * Starts true and is cleared only by parseXML, and only after it reaches END_DOCUMENT without
     * an exception.
     */
    public volatile boolean parsingPending = true;
    protected XmlPullParserFactory xmlFactoryObject;
    protected FileInputStream fis;
    protected FileOutputStream fos;
    protected ParcelFileDescriptor pfd;

    public XmlParser44(Context context, String sFileUri) {
        this.context = context;
        this.sFileUri = sFileUri;
        realUri = Uri.parse(this.sFileUri);
    }

    public XmlData read() {
        Logger.log("XmlParser44", "Start read XML file ...");
        // Takes the last four characters of the URI string, so sFileUri must be at least four
        // characters long or this throws. The value is only logged.
        String fileExt = sFileUri.substring(sFileUri.length()-4, sFileUri.length());
        Logger.log("XmlParser44", fileExt );
        XmlData xmlData = null;

        // The existence result is only logged; read goes on to open the URI either way.
        if(xmlExists()) {
            Logger.log("XMLPARSER", "Plik istnieje.");
        } else {
            Logger.log("XMLPARSER", "Plik nie istnieje.");
        }
        try {
            try {
                // If opening fails, pfd keeps its previous value, possibly null, and the outer
                // catch then handles the failure and read returns null.
                pfd = context.getContentResolver().openFileDescriptor(realUri, "rw");
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = new FileInputStream(pfd.getFileDescriptor());
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();
            // With namespace processing off, getName returns tag names exactly as written,
            // prefixes included, which is what the "note"/"coord" comparisons expect.
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(fis, null);
            // parseXML always returns an object, so read returns null only when opening or parser
            // setup throws first.
            xmlData = parseXML(myparser);
            fis.close();
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    public void write(XmlData data) {
        try {
            // "t" truncates, so a shorter document leaves nothing of the old one behind.
            pfd = context.getContentResolver().openFileDescriptor(realUri, "rwt");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        fos = new FileOutputStream(pfd.getFileDescriptor());
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fos, "UTF-8");
            // Encoding null lets the serializer take the UTF-8 given to setOutput; true marks the
            // document standalone.
            serializer.startDocument(null, true);
            serializer.startTag(null, "coord");
            serializer.attribute(null, "x", data.getCoordsX());
            serializer.attribute(null, "y", data.getCoordsY());
            serializer.endTag(null, "coord");
            serializer.startTag(null, "note");
            serializer.text(data.getNote());
            serializer.endTag(null, "note");
            serializer.endDocument();
            serializer.flush();
            fos.close();
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the event stream to END_DOCUMENT and keeps the most recent TEXT content. At a closing
     * "note" that text becomes the note, and at a closing "coord" the x and y attributes are read.
     * For example, "<note>hi</note>" sets the note to "hi". Because text is never reset, an empty
     * "<note></note>" takes whatever text came before it. A parse error stops the walk and returns
     * the fields filled so far.
     */
    protected XmlData parseXML(XmlPullParser myParser) {
        int event;
        String text=null;
        XmlData parsedData = new XmlData();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // name is null for TEXT and document events but is only dereferenced in the
                // END_TAG branch, where it is set.
                String name = myParser.getName();
                Logger.log("XmlParser44", "Reading tag: " + myParser.getName());
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("note")) {
                            parsedData.setNote(text);
                        } else if (name.equals("coord")) {
                            parsedData.setCoordsX(myParser.getAttributeValue(null, "x"));
                            parsedData.setCoordsY(myParser.getAttributeValue(null, "y"));
                        }
                        break;
                }
                event = myParser.next();
            }
            parsingPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedData;
    }

    /**
     * Counts rows returned for the document ID column. Any exception, including a null cursor,
     * yields false, and closeQuietly tolerates the null cursor.
     */
    public boolean xmlExists() {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(realUri, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null,
                    null);
            return c.getCount() > 0;

        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(c);
        }
    }

    /**
     * SneakyThrows lets the provider's checked exception escape undeclared. realUri is not updated
     * after the rename, so later calls still target the old URI.
     */
    @SneakyThrows
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void renameIfNeeded(String newFileName) {
        if (xmlExists()) {
            DocumentsContract.renameDocument(context.getContentResolver(), realUri, newFileName);
        }
    }

    @SneakyThrows
    public void removeIfNeeded() {
        boolean fileExists = this.xmlExists();
        Logger.log(TAG, "RemoveIfNeeded: file exists: " + fileExists);
        Logger.log(TAG, "File: " + realUri);
        if (fileExists) {
            // Runs only when the provider reports the document present; otherwise the call is a
            // no-op.
            DocumentsContract.deleteDocument(context.getContentResolver(), realUri);
        }
    }
}
