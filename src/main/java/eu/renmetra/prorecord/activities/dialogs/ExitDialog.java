/*
 * Presents a yes or no exit prompt and forwards only the yes answer to the host activity. onAttach
 * binds the host as the listener and onDetach clears it; onCreateView wires both buttons, each of
 * which calls dismiss, and Yes then calls the listener.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Asks before the app closes. Yes goes to the host through OnExitDialogListener; the host never
 * dismisses this dialog, so both answers close it here.
 */
public class ExitDialog extends DialogFragment {
    private static final String TAG = "ExitDialog";
    private OnExitDialogListener mListener;

    public ExitDialog() {

    }

    /**
     * Takes no arguments: the dialog keeps no state besides the listener.
     */
    public static ExitDialog newInstance() {
        return new ExitDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_exit, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_exit_title));

        Button btnYes = v.findViewById(R.id.btnExitYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(TAG, "Exit confirmed");
                // The reference is kept before dismiss, so the call below does not read mListener
                // while the dialog is closing; the null check skips a listener that is already
                // gone.
                OnExitDialogListener listener = mListener;
                dismiss();
                if (listener != null) {
                    listener.onConfirmExit();
                }
            }
        });

        Button btnNo = v.findViewById(R.id.btnExitNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No only closes the dialog; the host hears nothing.
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnExitDialogListener) {
            mListener = (OnExitDialogListener) context;
        } else {
            // Fails at attach time if the host cannot receive the answer.
            throw new RuntimeException(context.toString() + " must implement OnExitDialogListener");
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

    public interface OnExitDialogListener {
        void onConfirmExit();
    }
}
