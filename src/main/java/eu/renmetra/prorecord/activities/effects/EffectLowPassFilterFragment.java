/*
 * Shows a minimal low-pass filter screen. The layout title gets the file name, and a single Apply
 * button forwards the file URI to the host activity through OnEfLowPassFilterInteractionListener.
 * The file name and URI travel in the arguments bundle from newInstance to onCreate. onAttach
 * checks the host's interface before any view is created, and onDetach clears the reference again.
 */
package eu.renmetra.prorecord.activities.effects;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

public class EffectLowPassFilterFragment extends Fragment {

    private static final String TAG = "EffectSilenceFragment";
    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";
    private String sFilename;
    private String sFileURI;
    private AppController appController;
    private Button btnApply;
    /**
     * Parent activity
     */
    private Activity activity;
    private OnEfLowPassFilterInteractionListener mListener;

    public EffectLowPassFilterFragment() {
    }

    /**
     * Stores the file name and URI as arguments, so they survive when the framework re-creates the
     * fragment.
     */
    public static EffectLowPassFilterFragment newInstance(String sFilename, String sFileURI) {
        EffectLowPassFilterFragment fragment = new EffectLowPassFilterFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileURI);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields stay null when no arguments were set.
        if (getArguments() != null) {
            sFilename = getArguments().getString(PARAM_FILENAME);
            sFileURI = getArguments().getString(PARAM_FILE_URI);
            Logger.log(TAG, "Fragment params (filename): " + sFilename);
            Logger.log(TAG, "(fileUri): " + sFileURI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_effect_lowpassfilter, container, false);

        TextView tvTitle = (TextView) v.findViewById(R.id.fragment_title);
        // The title shows the raw file name, with no extension cleanup.
        tvTitle.setText(sFilename);

        // APPLY BUTTON
        btnApply = (Button) v.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All processing is left to the host. mListener is non-null only between onAttach
                // and onDetach.
                mListener.onProcessLowPassEffect(sFileURI);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the interface throws a RuntimeException.
        if (context instanceof OnEfLowPassFilterInteractionListener) {
            mListener = (OnEfLowPassFilterInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        appController = (AppController) getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The single host callback, which receives the URI of the file to filter.
     */
    public interface OnEfLowPassFilterInteractionListener {
        void onProcessLowPassEffect(String sFileUri);
    }
}
