package com.garvidex.storagemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garvidex.basetools.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Helpers for the Storage Access Framework: the directory picker, persistent permissions for a
 * picked tree and writing a document's content.
 */
public class SAFAccess {

    private static final String TAG = "SAFAccess";

    /** Request code of the directory picker; Storage.onActivityResult handles it. */
    public static final int PICK_DIR_REQUEST_CODE = 10;

    /**
     * Keeps read and write access to the tree after a restart. A URI that was not granted by the
     * picker is left as it is.
     */
    public static void setPersistantPermissions(Context context, Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Logger.log(TAG, "No persistable permission for: " + uri);
        }
    }

    /**
     * Opens the system directory picker. It is started from the activity, so the result goes to
     * the activity's onActivityResult with request code 10.
     */
    public static void safPickDirIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, PICK_DIR_REQUEST_CODE);
    }

    /**
     * Replaces the document's content with the given text (UTF-8).
     */
    public static void writeFileContent(Context context, Uri uri, String content) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            fos.write(content.getBytes(Charset.forName("UTF-8")));
            fos.close();
            pfd.close();
        } catch (IOException e) {
            Logger.log(TAG, "Cannot write to: " + uri);
        }
    }
}
