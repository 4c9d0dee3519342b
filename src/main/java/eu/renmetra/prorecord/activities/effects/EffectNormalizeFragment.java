/*
 * Hosts the normalize effect screen. A slider picks a target level from -54 to 0 dB, which is
 * saved to app preferences, and a NormalizeChartWorker draws the file's loudness on a background
 * thread. Apply, undo, preview and save are forwarded to the host activity through
 * OnEfNormalizeInteractionListener. onAttach must run before onCreateView, because the view setup
 * reads preferences through appController and asks the listener for cached chart data. A
 * ButtonsStateManager is told which of the action buttons was pressed last.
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
import eu.renmetra.prorecord.visuals.display.NormalizeAudioView;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.NormalizeChartWorker;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

public class EffectNormalizeFragment extends Fragment {

    private static final String TAG = "EffectSilenceFragment";
    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";
    /**
     * Slider length, and also the offset between progress and dB. Progress 0 to 54 maps to -54 to
     * 0 dB.
     */
    private static final int SEEK_BAR_MAX_VALUE = 54;
    /**
     * Tracks which action button was pressed last, using the groups registered at the end of
     * onCreateView.
     */
    private final ButtonsStateManager stateManager = new ButtonsStateManager();
    private String sFilename;
    private String sFileURI;
    private AppController appController;
    private TextView decibelsTextView;
    private SeekBar decibelsBar;
    /**
     * Target level in dB, zero or below, shown in the label. It is saved to preferences only when
     * the user lifts the finger from the slider.
     */
    private int currDecibelsValue;
    private NormalizeAudioView loudnessView;
    /**
     * Parent activity
     */
    private Activity activity;
    private Button btnPreviewOriginal;
    private Button btnApply;
    private Button btnPreviewProcessed;
    private Button btnUndo;
    private Button btnSave;
    private OnEfNormalizeInteractionListener mListener;
    /**
     * Root of the inflated layout, kept so drawChartFromFile can find the loader view later.
     */
    private View v;

    /**
     * Empty public constructor the framework needs to re-create the fragment. The file data comes
     * in through newInstance arguments.
     */
    public EffectNormalizeFragment() {
    }

    /**
     * Puts the file name and URI into the arguments bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static EffectNormalizeFragment newInstance(String sFilename, String sFileURI) {
        EffectNormalizeFragment fragment = new EffectNormalizeFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileURI);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments set, both fields stay null.
        if (getArguments() != null) {
            sFilename = getArguments().getString(PARAM_FILENAME);
            sFileURI = getArguments().getString(PARAM_FILE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_effect_normalize, container, false);

        decibelsTextView = (TextView) v.findViewById(R.id.dbCurrent);
        // appController is assigned in onAttach, which runs before onCreateView. A stored value
        // that is not an integer makes parseInt throw NumberFormatException.
        currDecibelsValue = Integer.parseInt(appController.appPreferences.getCurrentValue("AUDIO_NORMALIZE_VALUE"));

        decibelsBar = (SeekBar) v.findViewById(R.id.decibelsBar);
        decibelsBar.setMax(SEEK_BAR_MAX_VALUE);
        // Shifts dB into slider range: a stored -6 gives progress -6 + 54 = 48. The listener is
        // attached only afterwards, so this first setProgress neither saves nor repaints.
        decibelsBar.setProgress(currDecibelsValue + SEEK_BAR_MAX_VALUE);
        decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
        decibelsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log(TAG, "Progress: " + progress);
                // Reverses the shift: progress 48 gives 48 - 54 = -6 dB. Only the in-memory value
                // and label change here.
                currDecibelsValue = (progress - SEEK_BAR_MAX_VALUE);
                decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs once per drag, when tracking stops. The repaint is requested before the new
                // value is written to preferences.
                loudnessView.setNeedsRepaint();
                appController.appPreferences.setCurrentValue("AUDIO_NORMALIZE_VALUE", Integer.toString(currDecibelsValue));
            }
        });

        btnPreviewOriginal = (Button) v.findViewById(R.id.btnPreview);
        btnPreviewOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previews the unprocessed file at sFileURI.
                mListener.onShowPreviewDialog(sFileURI);
            }
        });

        btnApply = (Button) v.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks Apply as pressed before the host processes the file.
                stateManager.setPressed(btnApply);
                mListener.onProcessNormalizeEffect(sFileURI);
            }
        });

        btnPreviewProcessed = (Button) v.findViewById(R.id.btnPreviewProcessed);
        btnPreviewProcessed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same callback as the original preview, but with an empty string in place of the
                // file URI.
                mListener.onShowPreviewDialog("");
            }
        });

        btnUndo = (Button) v.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.setPressed(btnUndo);
                // After the host undoes the effect, the chart is rebuilt from sFileURI.
                mListener.onUndoEffectPressed();
                drawChartFromFile(sFileURI);
            }
        });

        btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the chart from sFileURI first, then marks Save as pressed and asks the
                // host for the save-as dialog.
                drawChartFromFile(sFileURI);
                stateManager.setPressed(btnSave);
                mListener.onShowSaveAsDialog(sFileURI);
            }
        });

        // Each group pairs a key button, or null for the state before any press, with a list of
        // buttons. The null, Undo and Save keys list the same three buttons, while Apply lists
        // only itself. setPressed(null) selects the null-keyed state before any click.
        stateManager.addGroup(new ButtonsGroup(null, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnApply, new Button[]{btnApply}));
        stateManager.addGroup(new ButtonsGroup(btnUndo, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnSave, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.setPressed(null);

        // The chart view must be looked up before drawChartFromFile toggles its visibility.
        loudnessView = (NormalizeAudioView) v.findViewById(R.id.loudnessView);
        drawChartFromFile(sFileURI);

        TextView textFileName = (TextView) v.findViewById(R.id.textFileName);
        textFileName.setText(FileManager.cleanupExtensions(sFilename));
        return v;
    }

    /**
     * Hides the chart and shows the loader, then runs a NormalizeChartWorker, seeded with the
     * host's cached AudioDisplay for fileUri, on a new thread. It needs v and loudnessView from
     * onCreateView and an attached mListener.
     */
    public void drawChartFromFile(String fileUri) {
        final LinearLayout loudnessViewLoader = (LinearLayout) v.findViewById(R.id.loudnessViewLoader);

        loudnessView.setVisibility(View.GONE);
        loudnessViewLoader.setVisibility(View.VISIBLE);

        AudioDisplay cachedDisplay = mListener.getAudioDisplayCache(fileUri);
        NormalizeChartWorker worker = new NormalizeChartWorker(getContext(), loudnessView, fileUri, appController, cachedDisplay);
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                // The worker finishes on its own thread, so the swap back from the loader to the
                // chart is posted to the UI thread.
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
        // The host activity must implement the callback interface, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnEfNormalizeInteractionListener) {
            mListener = (OnEfNormalizeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Cached for onCreateView's preference reads and for the chart worker.
        appController = (AppController) getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference. Clicks and drawChartFromFile dereference mListener, so they
        // depend on the fragment being attached.
        mListener = null;
    }

    /**
     * Lets the host ask for a chart repaint without building a new worker.
     */
    public void refreshChart() {
        loudnessView.setNeedsRepaint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The Handler uses the calling thread's looper, and the view reinitialization runs 300 ms
        // later rather than immediately.
        Handler refreshHandler = new Handler();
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
        // Each resume schedules one chart repaint 300 ms later on this thread's looper.
        Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loudnessView.setNeedsRepaint();
            }
        }, 300);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs; becoming visible does not touch the chart.
        if (isVisibleToUser) {
            Logger.log(TAG, "odswiezanie: Normalize fragment back visible");
        }
    }

    /**
     * Callbacks the host activity implements. Every process, preview, save and undo action goes
     * through them, and getAudioDisplayCache supplies cached chart data.
     */
    public interface OnEfNormalizeInteractionListener {
        void onUndoEffectPressed();

        void onProcessNormalizeEffect(String sFileUri);

        void onShowPreviewDialog(String sFileUri);

        void onShowSaveAsDialog(String sFileUri);

        AudioDisplay getAudioDisplayCache(String sFileUri);
    }

}
