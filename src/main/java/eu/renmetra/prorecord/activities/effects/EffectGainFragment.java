/*
 * Hosts the gain effect screen. A slider picks a gain of 0 to 15 dB, which is saved to app
 * preferences, and a chart of the file's loudness is built by a GainChartWorker on a background
 * thread. Apply, undo, preview and save are forwarded to the host activity through
 * OnEfGainInteractionListener. onAttach must run before onCreateView, because the view setup reads
 * preferences through appController and asks the listener for cached chart data. A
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
import eu.renmetra.prorecord.visuals.display.GainAudioView;
import eu.renmetra.prorecord.visuals.workers.GainChartWorker;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

public class EffectGainFragment extends Fragment {

    private static final String TAG = "EffectSilenceFragment";
    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";
    /**
     * Upper end of the gain slider. Progress equals the gain in dB directly, so the selectable
     * range is 0 to 15 dB.
     */
    private static final int SEEK_BAR_MAX_VALUE = 15;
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
     * Gain currently shown on the slider and label, in dB. It is written to preferences only when
     * the user lifts the finger from the slider.
     */
    private int currDecibelsValue;
    private GainAudioView loudnessView;
    /**
     * Parent activity
     */
    private Activity activity;
    private Button btnPreviewOriginal;
    private Button btnApply;
    private Button btnPreviewProcessed;
    private Button btnUndo;
    private Button btnSave;
    private OnEfGainInteractionListener mListener;
    /**
     * Root of the inflated layout, kept so drawChartFromFile can find the loader view after
     * onCreateView has returned.
     */
    private View v;

    /**
     * Empty public constructor the framework needs to re-create the fragment. The file data comes
     * in through newInstance arguments instead.
     */
    public EffectGainFragment() {
    }

    /**
     * Puts the file name and URI into the arguments bundle, which the framework keeps when it
     * re-creates the fragment, so onCreate can read them back.
     */
    public static EffectGainFragment newInstance(String sFilename, String sFileURI) {
        EffectGainFragment fragment = new EffectGainFragment();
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
            Logger.log(TAG, "Fragment params (filename): " + sFilename);
            Logger.log(TAG, "(fileUri): " + sFileURI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_effect_gain, container, false);

        decibelsTextView = (TextView) v.findViewById(R.id.dbCurrent);
        // appController is assigned in onAttach, which the framework calls before onCreateView. A
        // stored value that is not an integer makes parseInt throw NumberFormatException.
        currDecibelsValue = Integer.parseInt(appController.appPreferences.getCurrentValue("AUDIO_GAIN_VALUE"));

        decibelsBar = (SeekBar) v.findViewById(R.id.decibelsBar);
        decibelsBar.setMax(SEEK_BAR_MAX_VALUE);
        // The listener is not attached yet, so this first setProgress neither saves nor repaints.
        // Progress maps one to one onto dB, so a stored "6" puts the thumb at 6 of 15.
        decibelsBar.setProgress(currDecibelsValue);
        decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
        decibelsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log(TAG, "Progress: " + progress);
                // Runs on every step, whether the user or code moved the bar, and updates only the
                // in-memory value and the label.
                currDecibelsValue = (progress);
                decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving and repainting happen once per drag, when tracking stops, not on each
                // progress step.
                appController.appPreferences.setCurrentValue("AUDIO_GAIN_VALUE", Integer.toString(currDecibelsValue));
                loudnessView.setNeedsRepaint();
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
                mListener.onProcessGainEffect(sFileURI);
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
                // After the host undoes the effect, the chart is rebuilt from sFileURI.
                stateManager.setPressed(btnUndo);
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
        // only itself. setPressed(null) then selects the null-keyed state before any click.
        stateManager.addGroup(new ButtonsGroup(null, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnApply, new Button[]{btnApply}));
        stateManager.addGroup(new ButtonsGroup(btnUndo, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.addGroup(new ButtonsGroup(btnSave, new Button[]{btnPreviewProcessed, btnUndo, btnSave}));
        stateManager.setPressed(null);

        // The chart view must be looked up before drawChartFromFile, which toggles its visibility.
        loudnessView = (GainAudioView) v.findViewById(R.id.loudnessView);
        drawChartFromFile(sFileURI);

        TextView textFileName = (TextView) v.findViewById(R.id.textFileName);
        textFileName.setText(FileManager.cleanupExtensions(sFilename));
        return v;
    }

    /**
     * Hides the chart and shows the loader, then builds a GainChartWorker from the host's cached
     * AudioDisplay for fileUri and runs it on a new thread. It needs v and loudnessView from
     * onCreateView and an attached mListener.
     */
    public void drawChartFromFile(String fileUri) {
        final LinearLayout loudnessViewLoader = (LinearLayout) v.findViewById(R.id.loudnessViewLoader);

        loudnessView.setVisibility(View.GONE);
        loudnessViewLoader.setVisibility(View.VISIBLE);

        AudioDisplay cachedDisplay = mListener.getAudioDisplayCache(fileUri);
        GainChartWorker worker = new GainChartWorker(getContext(), loudnessView, fileUri, appController, cachedDisplay);
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                // The worker runs on its own thread, so the swap back from the loader to the chart
                // is posted to the UI thread.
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
        // The host activity must implement the callback interface, otherwise attaching fails at
        // once with a RuntimeException.
        if (context instanceof OnEfGainInteractionListener) {
            mListener = (OnEfGainInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Cached here for onCreateView's preference reads and for the chart worker.
        appController = (AppController) getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference. Button clicks and drawChartFromFile dereference mListener, so
        // they depend on the fragment being attached.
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
        // The Handler is bound to the calling thread's looper, and the view reinitialization runs
        // 300 ms later rather than immediately.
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
            Logger.log(TAG, "odswiezanie: Gain fragment back visible");
        }
    }

    /**
     * Callbacks the host activity implements. The fragment forwards every process, preview, save
     * and undo action through them and gets cached chart data from getAudioDisplayCache.
     */
    public interface OnEfGainInteractionListener {
        void onUndoEffectPressed();

        void onProcessGainEffect(String sFileUri);

        void onShowPreviewDialog(String sFileUri);

        void onShowSaveAsDialog(String sFileUri);

        AudioDisplay getAudioDisplayCache(String sFileUri);
    }

}
