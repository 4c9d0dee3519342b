/*
 * Shows the GPS prompt and forwards each of its two buttons to the host activity's listener. The
 * listener is taken from the Context in onAttach and dropped in onDetach. The dialog does no
 * settings work itself; what happens on confirm is left to the host's onConfirmStartGPS.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.renmetra.prorecord.R;

/**
 * Tells the user that GPS is off and offers the location settings. Both answers go to the host
 * through OnStartGPSDialogInteractionListener, which also dismisses the dialog.
 */
public class StartGPSDialog extends DialogFragment {
    private static final String TAG = "StartGPSDialog";
    /**
     * Non-null only between onAttach and onDetach; both click handlers rely on that.
     */
    private OnStartGPSDialogInteractionListener mListener;

    public StartGPSDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_start_gps, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_start_gps_title));

        Button btnSettings = v.findViewById(R.id.btnGpsSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onConfirmStartGPS();
            }
        });

        Button btnCancel = v.findViewById(R.id.btnGpsCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelGPS();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnStartGPSDialogInteractionListener) {
            mListener = (OnStartGPSDialogInteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach time, before any view is
            // built.
            throw new RuntimeException(context.toString() + " must implement OnStartGPSDialogInteractionListener");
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
            // Runs in onStart, once the dialog window exists, to make it full width with content
            // height; the null check covers the fragment being used without a dialog.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    public interface OnStartGPSDialogInteractionListener {
        void onConfirmStartGPS();
        void onCancelGPS();
    }
}
