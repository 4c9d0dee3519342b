/*
 * Prompts before an existing file is overwritten and passes the choice to the host activity.
 * newInstance stores the new name and the URI to replace in the arguments, onCreate copies them
 * into fields, and onCreateView shows the name in the message and wires two buttons that only call
 * the listener. onAttach binds the host as the listener and onDetach clears it.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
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
 * Asks whether an existing file with the chosen name may be replaced. Both answers go to the host
 * through OnReplaceDialogInteractionListener, which also dismisses the dialog. The new name and
 * the URI of the file to replace are handed back as they were given.
 */
public class ReplaceDialog extends DialogFragment {
    private static final String TAG = "ReplaceDialog";
    private static final String PARAM_NEW_FILENAME = "PARAM_NEW_FILENAME";
    private static final String PARAM_FILE_URI_TO_REPLACE = "PARAM_FILE_URI_TO_REPLACE";
    /**
     * Copied from the arguments in onCreate; either one is null when the Bundle does not hold its
     * key.
     */
    private String sNewFilename;
    private String sFileUriToReplace;
    private OnReplaceDialogInteractionListener mListener;

    public ReplaceDialog() {

    }

    /**
     * Both strings go into the arguments so they come back when the system re-creates the
     * fragment.
     */
    public static ReplaceDialog newInstance(String sNewFilename, String sFileUriToReplace) {
        ReplaceDialog dialog = new ReplaceDialog();

        Bundle args = new Bundle();
        args.putString(PARAM_NEW_FILENAME, sNewFilename);
        args.putString(PARAM_FILE_URI_TO_REPLACE, sFileUriToReplace);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sNewFilename = getArguments().getString(PARAM_NEW_FILENAME);
            sFileUriToReplace = getArguments().getString(PARAM_FILE_URI_TO_REPLACE);

            Logger.log(TAG, "Fragment params (new filename): " + sNewFilename);
            Logger.log(TAG, "(fileUri to replace): " + sFileUriToReplace);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_replace, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_replace_title));

        TextView textMessage = v.findViewById(R.id.replaceMessage);
        // The new name is shown exactly as given, with no fallback to the URI.
        textMessage.setText(getString(R.string.dialog_replace_message, sNewFilename));

        Button btnReplace = v.findViewById(R.id.btnReplaceConfirm);
        btnReplace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands back both values unchanged, so the host learns which name was chosen and
                // which file it would replace.
                mListener.onConfirmReplace(sNewFilename, sFileUriToReplace);
            }
        });

        Button btnCancel = v.findViewById(R.id.btnReplaceCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel carries no data; the host must still close the dialog.
                mListener.onCancelReplace();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReplaceDialogInteractionListener) {
            mListener = (OnReplaceDialogInteractionListener) context;
        } else {
            // Fails at attach time if the host cannot receive the answer, rather than at the first
            // click.
            throw new RuntimeException(context.toString() + " must implement OnReplaceDialogInteractionListener");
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
    public interface OnReplaceDialogInteractionListener {
        void onConfirmReplace(String fileName, String fileUriToReplace);
        void onCancelReplace();
    }
}
