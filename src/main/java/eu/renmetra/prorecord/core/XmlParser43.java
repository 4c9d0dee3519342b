/*
 * Reads an XML file at a fixed path into an XmlData holding a note text and x and y coordinate
 * strings. The same path can also be tested for, renamed or deleted. read opens the file, sets up
 * a pull parser without namespace processing and passes it to parseXML, which walks the events to
 * the end of the document. parsingPending becomes false only when a parse reaches the end without
 * an exception.
 */
package eu.renmetra.prorecord.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser43 {

    protected XmlPullParserFactory xmlFactoryObject;
    protected FileInputStream fis;
    protected FileOutputStream fos;
    public volatile boolean parsingPending = true;

    protected String sFileUri;
    protected File f;

    public XmlParser43(String sFileUri) {
        this.sFileUri = sFileUri;
        f = new File(sFileUri);
    }

    public XmlData read() {
        XmlData xmlData = null;
        try {
            // If setting up fails, including a missing file, the error is printed and read returns
            // null. If the error happens inside parseXML, the result is a partly filled XmlData.
            fis = new FileInputStream(f);
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(fis, null);

            xmlData = parseXML(myparser);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    public void write(XmlData myXmlData) {

    }

    protected XmlData parseXML(XmlPullParser myParser) {
        int event;
        // Holds the most recent text event and is never cleared, so a note element with no text of
        // its own gets the last text seen before its end tag.
        String text = null;
        XmlData parsedData = new XmlData();
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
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

    public boolean xmlExists() {
        return f.exists();
    }

    public void renameIfNeeded(String newFileName) {
        if (f.exists()) {
            File newFile = new File(newFileName);
            // The result of renameTo is ignored and f keeps the old path, so later xmlExists or
            // read calls still look at the old name.
            f.renameTo(newFile);
        }
    }

    public void removeIfNeeded() {
        if (f.exists()) {
            f.delete();
        }
    }
}
