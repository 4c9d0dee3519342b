// Stand-in for the device's storage provider (authority com.android.externalstorage.documents),
// serving DocumentsContract tree and document URIs over a real folder of this machine.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A plain ContentProvider (a DocumentsProvider cannot run under Robolectric) that answers what
 * DocumentsContract, DocumentFile and ContentResolver send to a documents provider: query of a
 * document and of a folder's children, openFile, getType, and the createDocument,
 * renameDocument and deleteDocument calls.
 *
 * The folder set with {@link #setRoot(File)} plays the primary volume. A document id is
 * "primary:" followed by the path relative to that folder ("primary:" alone is the folder
 * itself); {@link #treeUri(String)} gives the tree URI that the system picker would hand out.
 * A document that does not exist gives a null cursor, a null type and FileNotFoundException on
 * open, as the device's provider does. Names that clash are made unique ("name (1).WAV").
 */
public class StorageStandInProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String ROOT_ID = "primary";

    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String METHOD_RENAME_DOCUMENT = "android:renameDocument";
    private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_MIME_TYPE = "mime_type";
    private static final String EXTRA_DISPLAY_NAME = "_display_name";

    private static final String[] DEFAULT_COLUMNS = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS
    };

    private static volatile File root;

    /**
     * Sets the real folder that plays the primary volume, for every instance.
     */
    public static void setRoot(File folder) {
        root = folder;
    }

    /**
     * The tree URI of a folder under the root, e.g. treeUri("Recordings") for
     * content://com.android.externalstorage.documents/tree/primary%3ARecordings; "" is the root.
     */
    public static Uri treeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID + ":" + relativePath);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = (projection != null) ? projection : DEFAULT_COLUMNS;
        try {
            String docId = DocumentsContract.getDocumentId(uri);
            File file = existingFileFor(docId);
            MatrixCursor cursor = new MatrixCursor(columns);
            if (isChildrenUri(uri)) {
                if (!file.isDirectory()) {
                    return null;
                }
                File[] children = file.listFiles();
                if (children != null) {
                    Arrays.sort(children);
                    for (File child : children) {
                        cursor.addRow(row(columns, childDocId(docId, child.getName()), child));
                    }
                }
            } else {
                cursor.addRow(row(columns, docId, file));
            }
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeTypeOf(existingFileFor(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = existingFileFor(DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_CREATE_DOCUMENT.equals(method) && !METHOD_RENAME_DOCUMENT.equals(method)
                && !METHOD_DELETE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri documentUri = extras.getParcelable(EXTRA_URI);
        String docId = DocumentsContract.getDocumentId(documentUri);
        Bundle out = new Bundle();
        try {
            if (METHOD_CREATE_DOCUMENT.equals(method)) {
                String newDocId = createDocument(docId, extras.getString(EXTRA_MIME_TYPE),
                        extras.getString(EXTRA_DISPLAY_NAME));
                out.putParcelable(EXTRA_URI, documentUriFor(documentUri, newDocId));
            } else if (METHOD_RENAME_DOCUMENT.equals(method)) {
                String newDocId = renameDocument(docId, extras.getString(EXTRA_DISPLAY_NAME));
                out.putParcelable(EXTRA_URI, documentUriFor(documentUri, newDocId));
            } else {
                deleteDocument(docId);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    private String createDocument(String parentDocId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existingFileFor(parentDocId);
        if (!parent.isDirectory()) {
            throw new IllegalArgumentException("Parent document isn't a directory");
        }
        File file = uniqueFile(parent, displayName);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir()
                    : file.createNewFile();
            if (!made) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return childDocId(parentDocId, file.getName());
    }

    /**
     * Renames within the same folder; returns the new document id.
     */
    private String renameDocument(String docId, String displayName) throws FileNotFoundException {
        File before = existingFileFor(docId);
        if (before.getName().equals(displayName)) {
            return docId;
        }
        File after = uniqueFile(before.getParentFile(), displayName);
        if (!before.renameTo(after)) {
            throw new IllegalStateException("Failed to rename to " + after);
        }
        return childDocId(parentDocId(docId), after.getName());
    }

    private void deleteDocument(String docId) throws FileNotFoundException {
        File file = existingFileFor(docId);
        if (!file.delete()) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    private static Object[] row(String[] columns, String docId, File file) {
        Object[] values = new Object[columns.length];
        boolean isDir = file.isDirectory();
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            if (Document.COLUMN_DOCUMENT_ID.equals(column)) {
                values[i] = docId;
            } else if (Document.COLUMN_DISPLAY_NAME.equals(column)) {
                values[i] = file.getName();
            } else if (Document.COLUMN_MIME_TYPE.equals(column)) {
                values[i] = mimeTypeOf(file);
            } else if (Document.COLUMN_LAST_MODIFIED.equals(column)) {
                values[i] = file.lastModified();
            } else if (Document.COLUMN_SIZE.equals(column)) {
                values[i] = isDir ? null : file.length();
            } else if (Document.COLUMN_FLAGS.equals(column)) {
                int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
                if (docId.equals(ROOT_ID + ":")) {
                    flags = 0;
                }
                values[i] = flags | (isDir ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE);
            }
        }
        return values;
    }

    private static String mimeTypeOf(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (name.endsWith(".xml")) {
            return "text/xml";
        }
        return "application/octet-stream";
    }

    private static boolean isChildrenUri(Uri uri) {
        return "children".equals(uri.getLastPathSegment());
    }

    /**
     * A document URI in the same form as the request's: under its tree if it had one.
     */
    private static Uri documentUriFor(Uri requestUri, String docId) {
        if (DocumentsContract.isTreeUri(requestUri)) {
            return DocumentsContract.buildDocumentUriUsingTree(requestUri, docId);
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, docId);
    }

    private static String childDocId(String parentDocId, String name) {
        return parentDocId.endsWith(":") ? parentDocId + name : parentDocId + "/" + name;
    }

    private static String parentDocId(String docId) {
        int slash = docId.lastIndexOf('/');
        return (slash >= 0) ? docId.substring(0, slash) : ROOT_ID + ":";
    }

    /**
     * The file of a document id under the root; FileNotFoundException if the id is not one of
     * this provider's or the file does not exist.
     */
    private static File existingFileFor(String docId) throws FileNotFoundException {
        File base = root;
        if (base == null) {
            throw new IllegalStateException("No root folder set");
        }
        String prefix = ROOT_ID + ":";
        if (docId == null || !docId.startsWith(prefix)) {
            throw new FileNotFoundException("No root for " + docId);
        }
        String relative = docId.substring(prefix.length());
        File file = relative.isEmpty() ? base : new File(base, relative);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + docId + " at " + file);
        }
        return file;
    }

    /**
     * The name itself if free, else "base (n).ext" with the first free n.
     */
    private static File uniqueFile(File parent, String name) {
        File file = new File(parent, name);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + ext);
        }
        return file;
    }
}
