/*
 * Shows a preview dialog with a file name and a seek bar, while the host activity drives playback
 * itself through OnPreviewDialogInteractionListener. The host pushes the duration and current
 * position in with onUpdateSeekBarDuration and onUpdateSeekBarPosition. Large user drags go back
 * out as onPreviewDialogSeek, and the close button goes out as onPreviewStop. dialogVisible is
 * true from onAttach to onDetach, and isDialogVisible reports it.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

public class PreviewDialog extends DialogFragment {
    private static final String TAG = "PreviewDialog";
    private AppController appController;
    private Activity activity;
    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";
    private String sFilename;
    private String sFileURI;
    private OnPreviewDialogInteractionListener mListener;
    private Button btnCancel;
    private SeekBar seekBar;
    private long oldProgress;
    private boolean dialogVisible = false;



    public PreviewDialog() {

    }

    /**
     * The file name and URI are stored in the arguments Bundle, which the framework keeps when it
     * recreates the fragment, and onCreate reads them back.
     */
    public static PreviewDialog newInstance(String sFilename, String sFileUri) {
        PreviewDialog instance = new PreviewDialog();

        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileUri);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments both strings stay null, and the file info text is then set to
            // null.
            sFilename = getArguments().getString(PARAM_FILENAME);
            sFileURI = getArguments().getString(PARAM_FILE_URI);

            Logger.log(TAG, "Fragment params (filename): " + sFilename);
            Logger.log(TAG, "(fileUri): " + sFileURI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_preview, container, false);
        getDialog().setTitle("Preview");

        TextView tvFileInfo = v.findViewById(R.id.fileInfo);
        tvFileInfo.setText(sFilename);

        btnCancel = v.findViewById(R.id.btnClose);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onPreviewStop();
            }
        });

        seekBar = v.findViewById(R.id.previewDialogSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only forward user seeks that move more than 100 units
                if (fromUser && Math.abs(progress - oldProgress) > 100) {
                    mListener.onPreviewDialogSeek(progress);
                    Log.d(TAG, "przesunalem do: " + progress);
                    oldProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Max and progress start at 0, so the bar shows nothing until the host supplies a
        // duration, and oldProgress is reset to match.
        seekBar.setMax(0);
        seekBar.setProgress(0);
        oldProgress = 0;
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPreviewDialogInteractionListener) {
            mListener = (OnPreviewDialogInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPreviewDialogInteractionListener");
        }

        appController = (AppController) getActivity().getApplication();
        activity = getActivity();

        dialogVisible = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        dialogVisible = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * Callable only after onCreateView has assigned seekBar.
     */
    public void onUpdateSeekBarPosition(int position) {
        // A user seek is measured from where playback is now.
        oldProgress = position;
        seekBar.setProgress(position);
    }

    public void onUpdateSeekBarDuration(int duration) {
        // Setting max to 0 first clamps the progress to 0, so each new duration restarts the bar
        // at its beginning; oldProgress is not reset here.
        seekBar.setMax(0);
        seekBar.setMax(duration);
    }

    /**
     * True only between onAttach and onDetach; it does not track whether the dialog window is
     * actually showing.
     */
    public boolean isDialogVisible() {
        return dialogVisible;
    }

    /**
     * The host activity implements this, and onAttach checks it; seek positions use the same units
     * as the durations and positions pushed into the seek bar.
     */
    public interface OnPreviewDialogInteractionListener {
        void onPreviewDialogSeek(int position);
        void onPreviewStop();
    }
}
