/*
 * Collects a name for saving, rejects a blank entry with an inline error, and reports the trimmed
 * name or a cancel to the host activity that onAttach captured as the listener. Both click
 * handlers call through mListener, so they depend on onAttach having run; onDetach clears the
 * listener again. onStart sizes the window once it exists.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Asks for a file name to save the last effect output under. Both answers go to the host through
 * OnSaveAsDialogInteractionListener, which also dismisses the dialog. The dialog knows no file
 * URI, so it hands back "" (the host saves its own last effect output).
 */
public class SaveAsDialog extends DialogFragment {
    private static final String TAG = "SaveAsDialog";
    /**
     * Set from the hosting Context in onAttach and cleared in onDetach, so it is non-null only
     * while the dialog is attached.
     */
    private OnSaveAsDialogInteractionListener mListener;
    private EditText editFileName;

    public SaveAsDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_save_as, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_save_as_title));

        editFileName = v.findViewById(R.id.saveAsFileName);

        Button btnSave = v.findViewById(R.id.btnSaveAsConfirm);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes an entry such as "   " count as empty, and "  take1 " reaches the
                // listener as "take1".
                String newName = editFileName.getText().toString().trim();
                // An empty name would only leave the extension, so it is refused here.
                if (newName.length() == 0) {
                    editFileName.setError(getResources().getText(R.string.dialog_save_as_empty_name));
                    // Returning here leaves the dialog open with the error on the field, so the
                    // user can type again.
                    return;
                }
                Logger.log(TAG, "Save as: " + newName);
                mListener.onSaveAsFile("", newName);
            }
        });

        Button btnCancel = v.findViewById(R.id.btnSaveAsCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelSaveAs();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSaveAsDialogInteractionListener) {
            mListener = (OnSaveAsDialogInteractionListener) context;
        } else {
            // A host without the interface fails here, on attach, rather than on the first button
            // press.
            throw new RuntimeException(context.toString() + " must implement OnSaveAsDialogInteractionListener");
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
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Makes the window full width with content height; the null check above covers the
            // fragment being used without a dialog.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    public interface OnSaveAsDialogInteractionListener {
        void onSaveAsFile(String fileUri, String newFileName);
        void onCancelSaveAs();
    }
}
