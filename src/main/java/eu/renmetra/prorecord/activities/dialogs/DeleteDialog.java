/*
 * Shows a confirmation naming the recording and reports the user's choice to the host activity.
 * newInstance stores the name and URI strings in the arguments, onCreate copies them into fields,
 * and onCreateView builds the message through getDisplayName and wires the two buttons. The click
 * handlers call only the listener and never dismiss. onAttach binds the host as the listener and
 * onDetach clears it.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Asks before a recording is deleted. Both answers go to the host through
 * OnDeleteDialogInteractionListener, which also dismisses the dialog. The name and URI are handed
 * back as they were given.
 */
public class DeleteDialog extends DialogFragment {
    private static final String TAG = "DeleteDialog";
    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";
    /**
     * Copied from the arguments in onCreate; either one is null when the Bundle does not hold its
     * key.
     */
    private String sFilename;
    private String sFileURI;
    private OnDeleteDialogInteractionListener mListener;

    public DeleteDialog() {

    }

    /**
     * Both strings go into the arguments so they come back when the system re-creates the
     * fragment.
     */
    public static DeleteDialog newInstance(String sFilename, String sFileUri) {
        DeleteDialog dialog = new DeleteDialog();

        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileUri);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sFilename = getArguments().getString(PARAM_FILENAME);
            sFileURI = getArguments().getString(PARAM_FILE_URI);

            Logger.log(TAG, "Fragment params (filename): " + sFilename);
            Logger.log(TAG, "(fileUri): " + sFileURI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_delete, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_delete_title));

        TextView textMessage = v.findViewById(R.id.deleteMessage);
        // The message takes the name from getDisplayName rather than the raw field, so an empty
        // name still yields a readable file name.
        textMessage.setText(getString(R.string.dialog_delete_message, getDisplayName()));

        Button btnDelete = v.findViewById(R.id.btnDeleteConfirm);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the original fields, not the display name; an empty name is handed back
                // empty.
                mListener.onConfirmDelete(sFilename, sFileURI);
            }
        });

        Button btnCancel = v.findViewById(R.id.btnDeleteCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelDelete();
            }
        });

        return v;
    }

    /**
     * The host passes an empty name, so the name shown is taken from the URI's last path segment.
     * For a document URI that segment is the document id ("primary:Music/take1.WAV"), so only the
     * part after its last '/' or ':' is kept.
     */
    private String getDisplayName() {
        if (sFilename != null && sFilename.length() > 0) {
            return sFilename;
        }
        // With neither a name nor a URI the message gets an empty string.
        if (sFileURI == null) {
            return "";
        }

        String name = Uri.parse(sFileURI).getLastPathSegment();
        // getLastPathSegment is null for a URI without path segments; the whole string is then
        // trimmed instead.
        if (name == null) {
            name = sFileURI;
        }
        // lastIndexOf gives -1 when a separator is missing, so substring(0) keeps the whole
        // string; for "primary:take1.WAV" this step changes nothing and the ':' step leaves
        // "take1.WAV".
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf(':') + 1);
        return name;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDeleteDialogInteractionListener) {
            mListener = (OnDeleteDialogInteractionListener) context;
        } else {
            // Fails at attach time if the host cannot receive the answer, rather than at the first
            // click.
            throw new RuntimeException(context.toString() + " must implement OnDeleteDialogInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog; otherwise the window is
        // widened to full width and sized in height to its content.
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * Implemented by the host activity, which also has to close the dialog in both callbacks.
     */
    public interface OnDeleteDialogInteractionListener {
        void onConfirmDelete(String fileName, String fileUri);
        void onCancelDelete();
    }
}
