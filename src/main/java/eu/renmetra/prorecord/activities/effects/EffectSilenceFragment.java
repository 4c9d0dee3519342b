/*
 * Lets the user pick the decibel level below which audio counts as silence, stores it in the app
 * preferences, and shows a loudness chart of the file that a background worker builds. The seek
 * bar works in non-negative progress steps, which are shifted into negative decibel values and
 * back. Button clicks, the cached audio display and the dialogs are all handled by the hosting
 * activity through OnEfSilenceInteractionListener. onAttach must run before onCreateView, because
 * building the view reads preferences through appController and the chart code calls mListener.
 */
package eu.renmetra.prorecord.activities.effects;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.buttonsstetemanager.ButtonsGroup;
import eu.renmetra.prorecord.activities.buttonsstetemanager.ButtonsStateManager;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.visuals.display.AudioDisplay;
import eu.renmetra.prorecord.visuals.display.AudioView;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.SilenceChartWorker;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

/**
 * Effect (cut silence) fragment
 *
 */
public class EffectSilenceFragment extends Fragment {
    private static final String TAG = "EffectSilenceFragment";

    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";

    /**
     * Offset between seek bar progress (0..92) and decibels (-92..0): dB = progress - 92, so
     * progress 62 means -30 dB and progress 92 means 0 dB.
     */
    private static final int SEEK_BAR_MAX_VALUE = 92;

    private Activity activity;

    private TextView decibelsTextView;
    private SeekBar decibelsBar;
    /**
     * Current threshold in dB, kept equal to the seek bar progress minus SEEK_BAR_MAX_VALUE.
     */
    private int currDecibelsValue;
    private AudioView loudnessView;

    private Button btnApply;
    private Button btnPreviewOriginal;
    private Button btnPreviewProcessed;
    private Button btnUndo;
    private Button btnSave;

    private String sFilename;
    private String sFileURI;

    private OnEfSilenceInteractionListener mListener;

    private AppController appController;

    /**
     * Root view kept so that drawChartFromFile can look up the loader layout on later calls; it is
     * only set once onCreateView has run.
     */
    private View v;

    private final ButtonsStateManager stateManager = new ButtonsStateManager();

    /**
     * Filename and URI go into the arguments Bundle so that they are restored in onCreate when the
     * framework re-creates the fragment.
     */
    public static EffectSilenceFragment newInstance(String sFilename, String sFileURI) {
        EffectSilenceFragment instance = new EffectSilenceFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileURI);
        instance.setArguments(args);
        return instance;
    }

    public EffectSilenceFragment() {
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
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_effect_silence, container, false);

        //Set up the 'At what decibels silence had begun?' form fragment:
        decibelsTextView = (TextView) v.findViewById(R.id.dbCurrent);
        //Check current preferences value:
        currDecibelsValue = Integer.parseInt(appController.appPreferences.getCurrentValue("AUDIO_CUTSILENCE_VALUE"));
        decibelsBar = (SeekBar) v.findViewById(R.id.decibelsBar);
        decibelsBar.setMax(SEEK_BAR_MAX_VALUE);
        // The stored value is in dB, so it is shifted back into progress units: a stored -30 gives
        // progress 62.
        decibelsBar.setProgress(currDecibelsValue + SEEK_BAR_MAX_VALUE);
        decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
        // The listener is set after the initial setProgress, so that first call does not trigger
        // it. The label follows every move, but the preference is written and the chart repainted
        // only once the touch ends.
        decibelsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log(TAG, "Progress: " + progress);
                currDecibelsValue = progress - SEEK_BAR_MAX_VALUE;
                decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Logger.log(TAG, "Saves cut-off level to preferences: " + currDecibelsValue);
                appController.appPreferences.setCurrentValue("AUDIO_CUTSILENCE_VALUE", Integer.toString(currDecibelsValue));
                // Marks the chart for repainting once the new threshold has been saved.
                loudnessView.setNeedsRepaint();
            }
        });

        //---------------------------------
        //--- Button preview (loads dialog with the original audio):
        btnPreviewOriginal = (Button) v.findViewById(R.id.btnPreview);
        btnPreviewOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previews the unprocessed file at sFileURI.
                mListener.onShowPreviewDialog(sFileURI);
            }
        });

        //---------------------------------
        //--- Button apply ("Remove silent recordings..."):
        btnApply = (Button) v.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the pressed button before handing processing to the activity.
                stateManager.setPressed(btnApply);
                mListener.onProcessSilenceEffect(sFileURI);
            }
        });

        //--- Button preview (loads dialog with the processed audio):
        btnPreviewProcessed = (Button) v.findViewById(R.id.btnPreviewProcessed);
        btnPreviewProcessed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowPreviewDialog("");
            }
        });

        //---------------------------------
        //--- Button undo ("Undo"):
        btnUndo = (Button) v.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.setPressed(btnUndo);
                mListener.onUndoEffectPressed();
                // After the activity undoes the effect, the chart is rebuilt from the original
                // file URI.
                drawChartFromFile(sFileURI);
            }
        });

        //---------------------------------
        //--- Button save ("Save as...")
        btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws the chart from sFileURI before the save dialog opens.
                drawChartFromFile(sFileURI);
                stateManager.setPressed(btnSave);
                mListener.onShowSaveAsDialog(sFileURI);
            }
        });

        // After creating all buttons, initialize the ButtonsStateManager:
        stateManager.addGroup(new ButtonsGroup(null, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnApply, new Button[]{btnApply}));
        stateManager.addGroup(new ButtonsGroup(btnUndo, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnSave, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.setPressed(null);


        // Initialize custom view (where the chart will paint itself):
        loudnessView = (AudioView) v.findViewById(R.id.loudnessView);
        // This runs only after loudnessView has been assigned, because drawChartFromFile hides
        // that view and passes it to the worker.
        drawChartFromFile(sFileURI);

        // Fill some values in:
        TextView textFileName = (TextView) v.findViewById(R.id.textFileName);
        // The filename is shown with its extensions removed by FileManager.
        textFileName.setText(FileManager.cleanupExtensions(sFilename));

        return v;
    }

    /**
     * Implementation of custom loading of the audio, using several kinds of workers and background threads
     *
     * @param fileUri       String - url to the file
     */
    public void drawChartFromFile(final String fileUri)
    {
        // The chart is hidden and the loader shown until the worker reports completion. Each call
        // starts a new plain Thread, so the completion callback can arrive off the UI thread; the
        // visibility swap is therefore posted back with runOnUiThread.
        final LinearLayout loudnessViewLoader = (LinearLayout) v.findViewById(R.id.loudnessViewLoader);
        loudnessView.setVisibility(View.GONE);
        loudnessViewLoader.setVisibility(View.VISIBLE);

        // Get the reference to the audio cache (if exists):
        AudioDisplay cachedDisplay = mListener.getAudioDisplayCache(fileUri);
        // The worker gets the cached display from the listener as is, together with the view it
        // draws into.
        SilenceChartWorker worker = new SilenceChartWorker(getContext(), loudnessView, fileUri, appController, cachedDisplay);
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                // Uses the activity captured in onAttach to reach the UI thread from the worker's
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loudnessView.setVisibility(View.VISIBLE);
                        loudnessViewLoader.setVisibility(View.GONE);
                    }
                });
            }
        });
        new Thread(worker).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException; appController and activity are captured here so that they are
        // available to onCreateView.
        if (context instanceof OnEfSilenceInteractionListener) {
            mListener = (OnEfSilenceInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        appController = ((AppController) getActivity().getApplication());
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity reference after detach.
        mListener = null;
    }

    /**
     * A cursory method, only marking the loudness view for repainting
     */
    public void refreshChart() {
        loudnessView.setNeedsRepaint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The Handler is created on the main thread, so the reinitialize request runs there 300 ms
        // later instead of inside the configuration-change callback.
        final Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loudnessView.setNeedReinitialize();
            }
        }, 300);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same delayed pattern as onConfigurationChanged, except that on resume the chart is only
        // marked for repainting.
        final Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loudnessView.setNeedsRepaint();
            }
        }, 300);
    }

    /**
     * Logs when this fragment becomes the visible one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Logger.log(TAG,"odswiezanie: Silence fragment back visible");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface OnEfSilenceInteractionListener {
        void onShowPreviewDialog(String fileUri);

        void onProcessSilenceEffect(String fileUri);

        void onUndoEffectPressed();

        void onShowSaveAsDialog(String fileUri);

        AudioDisplay getAudioDisplayCache(String fileUri);
    }
}
