/*
 * Shows a single-button notice. Pressing the button logs, closes the dialog and then asks the host
 * activity, through the listener bound in onAttach, to show the feature details. Unlike the other
 * dialogs here, it dismisses itself before calling back and allows for a missing listener at click
 * time.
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
 * Shown when time recordings are switched off. Its button sends the user to the feature's details
 * through OnTimeRecordingsAdDialogListener and closes the dialog.
 */
public class TimeRecordingsAdDialog extends DialogFragment {
    private static final String TAG = "TimeRecordingsAdDialog";
    private OnTimeRecordingsAdDialogListener mListener;

    public TimeRecordingsAdDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_time_recordings_ad, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_time_recordings_ad_title));

        Button btnShowFeature = v.findViewById(R.id.btnShowFeature);
        btnShowFeature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(TAG, "Redirect to the feature details");
                // Copying the field first keeps the reference held at click time, so the callback
                // still goes out even if dismissing leads to onDetach clearing mListener. The null
                // check skips the callback when the dialog was already detached.
                OnTimeRecordingsAdDialogListener listener = mListener;
                // The host dismisses it too; a second dismiss does nothing.
                dismiss();
                if (listener != null) {
                    listener.onRedirectToFeaturesFromDialog();
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimeRecordingsAdDialogListener) {
            mListener = (OnTimeRecordingsAdDialogListener) context;
        } else {
            // Attaching to a host without the interface throws at once.
            throw new RuntimeException(context.toString() + " must implement OnTimeRecordingsAdDialogListener");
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
            // Full width with content height, applied in onStart because the window is set up by
            // then.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    public interface OnTimeRecordingsAdDialogListener {
        void onRedirectToFeaturesFromDialog();
    }
}
