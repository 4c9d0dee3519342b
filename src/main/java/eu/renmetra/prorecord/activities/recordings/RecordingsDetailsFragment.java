/*
 * Shows the details screen for one recording: a play/pause button, a loudness chart kept in step
 * with a seek bar, renaming of the file, a notes editor that writes the note into an XML data file
 * through FileManager, and any stored geotag coordinates. Nearly every user action is forwarded to
 * the hosting activity through OnRecordingsDetailsInteractionListener, and onAttach throws if the
 * host does not implement it. Playback state flows the other way: the host pushes it in through
 * onUpdateSeekDuration, onUpdateSeekPosition, onUpdateIsPlaying and onUpdateAudioStopped. The seek
 * bar and the chart share a fixed 120-step scale, which is converted to and from player positions
 * through maxDuration. onCreateView must run before the update methods, because they look up views
 * from the root view it stores.
 */
package eu.renmetra.prorecord.activities.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.components.ResizableEditText;
import eu.renmetra.prorecord.activities.components.ResizableTextView;
import eu.renmetra.prorecord.activities.components.UpdateMyLayout;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.core.XmlData;
import eu.renmetra.prorecord.visuals.display.AudioDisplay;
import eu.renmetra.prorecord.visuals.display.PlayingAudioView;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.PlayingChartWorker;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

/**
 * Fragment for a single recording, built through newInstance so that the file name and URI survive
 * in the arguments bundle.
 */
public class RecordingsDetailsFragment extends Fragment {
    private static final String TAG = RecordingsDetailsFragment.class.getSimpleName();

    /**
     * This is chart bar resolution.
     */
    private static final Point chartResolution = new Point(120, 27);
    /**
     * Its max stays 0 until onUpdateSeekDuration sets it to chartResolution.x, so it cannot be
     * dragged before the duration is known.
     */
    private SeekBar seekBar;

    private String fileName;
    private AppController appController;
    private OnRecordingsDetailsInteractionListener mListener;
    private Button buttonPlayPause;
    private PlayingAudioView loudnessView;
    /**
     * Last progress applied, in chart steps from 0 to chartResolution.x; it is shared by the seek
     * bar, the chart and the drag listener.
     */
    private int oldProgress = 0;
    private Activity activity;
    /**
     * Total duration from the host, in the units the player uses; 0 until onUpdateSeekDuration has
     * run.
     */
    private long maxDuration = 0;
    /**
     * Player position in the same units as maxDuration.
     */
    protected long currentPosition = 0;
    /**
     * Only changed by onUpdateIsPlaying and onUpdateAudioStopped, so the play/pause button shows
     * what the host reports, not what was last clicked.
     */
    private boolean isPlaying = false;
    private boolean isFileNameInEditMode = false;
    private boolean isNoteInEditMode = false;
    private boolean basicNoteBoxSizeSet = false;
    /**
     * Height of notesBox taken from its layout params as inflated; onResize adds the text height
     * to this base.
     */
    private int basicNoteBoxSize;
    /**
     * Root view from onCreateView; the update and cancel methods call findViewById on it, so they
     * need onCreateView to have run first.
     */
    private View v;
    /**
     * Note and coordinates read from the recording's XML file; never null once onCreateView has
     * run, because an empty XmlData replaces a missing one.
     */
    private XmlData xmlData;

    private ResizableEditText editNotes;
    private EditText editFileName;
    private ResizableTextView textNotes;
    private TextView textFileName;
    private static final String PARAM_FILENAME = "paramFilename";
    private static final String PARAM_FILE_URI = "paramFileURI";
    private String sFileURI;

    private Tracker mTracker;

    protected long getCurrentPosition(){
        return currentPosition;
    }

    /**
     * Moves the seek bar and the chart to newProgress in chart steps. Only when
     * withPlayerPositionChanger is true is the step converted to a player position and sent to the
     * host. Position updates from the player pass false, so they do not loop back as seeks.
     */
    public void setNewProgress(int newProgress, boolean withPlayerPositionChanger) {
        this.oldProgress = newProgress;
        seekBar.setProgress(oldProgress);
        loudnessView.setProgress(oldProgress);

        if (withPlayerPositionChanger) {
            // Player units per chart step. Example: maxDuration 12000 and 120 steps give a ratio
            // of 100, so progress 30 becomes position 3000.
            float ratio = (float) maxDuration / (float) RecordingsDetailsFragment.chartResolution.x;
            currentPosition = Math.round(newProgress * ratio);
            mListener.onAudioSeek(getCurrentPosition());
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RecordingsDetailsFragment.
     */
    public static RecordingsDetailsFragment newInstance(String fileName, String fileUri) {
        // Puts the name and URI into the arguments bundle, where onCreate reads them back when the
        // fragment is created or re-created.
        RecordingsDetailsFragment fragment = new RecordingsDetailsFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, fileName);
        args.putString(PARAM_FILE_URI, fileUri);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordingsDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, fileName and sFileURI stay null.
        if (getArguments() != null) {
            this.fileName = getArguments().getString(PARAM_FILENAME);
            this.sFileURI = getArguments().getString(PARAM_FILE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                               Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_recordings_details, container, false);

        buttonPlayPause  = (Button) v.findViewById(R.id.btnPlayPause);
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button does not flip isPlaying itself; it asks the host, which reports back
                // through onUpdateIsPlaying.
                if (!isPlaying){
                    mListener.onAudioPlay();
                }else {
                    mListener.onAudioPause();
                }
            }
        });


        /*
            Set all textboxes (filename, notes, geotags), set fonts
         */
        textFileName = (TextView) v.findViewById(R.id.textFileName);
        textFileName.setText(fileName);
        editFileName = (EditText) v.findViewById(R.id.editFileName);
        editFileName.setText(fileName);
        // Shared by both edit buttons to show the soft keyboard when entering edit mode and hide
        // it when leaving.
        final InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created in onCreateView, so its posted runnables run on the UI thread where loudnessView
        // can be touched.
        final Handler refreshHandler = new Handler();
        editFileName.setTypeface(textFileName.getTypeface());
        // Each focus change of the name editor posts a chart repaint for 300 ms later instead of
        // repainting at once.
        editFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // repaint the chart after a short delay
                refreshHandler.postDelayed(new Runnable(){
                    public void run(){
                        loudnessView.setNeedsRepaint();
                    }
                }, 300L);
            }
        });

        Button buttonFileNameEdit = (Button) v.findViewById(R.id.btnFileNameEdit);
        buttonFileNameEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first click swaps the label for the editor, copying the current label text
                // into it. The second click swaps back and renames only if the text changed.
                if (!isFileNameInEditMode) {
                    textFileName.setVisibility(View.GONE);
                    editFileName.setVisibility(View.VISIBLE);
                    editFileName.setText(textFileName.getText());
                    editFileName.requestFocus();
                    mListener.onFileNameInEditMode(true);
                    imm.showSoftInput(editFileName, InputMethodManager.SHOW_FORCED);
                } else {
                    mListener.onFileNameInEditMode(false);
                    imm.hideSoftInputFromWindow(editFileName.getWindowToken(), 0);
                    editFileName.setVisibility(View.GONE);
                    textFileName.setVisibility(View.VISIBLE);
                    String oldName = textFileName.getText().toString();
                    String newName = editFileName.getText().toString();
                    // An unchanged name makes no rename call. A changed name is passed to the host
                    // with the stored URI, and the label shows the name after
                    // FileManager.cleanupExtensions.
                    if (!oldName.contentEquals(newName)) {
                        mListener.onRenameFile(sFileURI, editFileName.getText().toString());

                        // the listener renames the file, here only the text in the Name box is updated
                        textFileName.setText(FileManager.cleanupExtensions(editFileName.getText().toString()));
                    }
                }

                // Toggled after either branch, so clicks alternate between entering and leaving
                // edit mode.
                isFileNameInEditMode = !isFileNameInEditMode;
            }
        });

        Button buttonDeleteFile = (Button) v.findViewById(R.id.btnDelete);
        buttonDeleteFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Delete and share only pass the current URI; the host shows the dialogs and does
                // the work.
                mListener.onShowDeleteDialog(sFileURI);
            }
        });
        Button buttonShare = (Button) v.findViewById(R.id.btnShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onShowShareDialog(sFileURI);
            }
        });

        Button buttonEffects = (Button) v.findViewById(R.id.button_effects);
        buttonEffects.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(TAG, "Effects button pressed");
                // Passes both the display name and the URI to the host.
                mListener.onShowEffectsFragment(fileName, sFileURI);
            }
        });

        // Handle notes editing
        textNotes = (ResizableTextView) v.findViewById(R.id.textNotes);
        editNotes = (ResizableEditText) v.findViewById(R.id.editNotes);
        editNotes.setTypeface(textNotes.getTypeface());

        // Same delayed repaint as the name editor, for focus changes of the notes editor.
        editNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // repaint the chart after a short delay
                refreshHandler.postDelayed(new Runnable(){
                    public void run(){
                        loudnessView.setNeedsRepaint();
                    }
                }, 300L);

            }
        });

        Button buttonNoteEdit = (Button) v.findViewById(R.id.btnNoteEdit);
        buttonNoteEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same two-click pattern as the name editor. On leaving, a changed note is stored
                // in xmlData and the XML file is rewritten.
                if (!isNoteInEditMode) {
                    textNotes.setVisibility(View.GONE);
                    editNotes.setVisibility(View.VISIBLE);
                    editNotes.setText(textNotes.getText());
                    editNotes.requestFocus();
                    mListener.onNoteInEditMode(true);
                    imm.showSoftInput(editNotes, InputMethodManager.SHOW_FORCED);
                } else {
                    mListener.onNoteInEditMode(false);
                    imm.hideSoftInputFromWindow(editNotes.getWindowToken(), 0);
                    editNotes.setVisibility(View.GONE);
                    textNotes.setVisibility(View.VISIBLE);
                    String oldNote = textNotes.getText().toString();
                    String newNote= editNotes.getText().toString();
                    if (!oldNote.contentEquals(newNote)) {
                        xmlData.setNote(newNote);
                        textNotes.setText(newNote);

                        // 1) Delete the old file
                        Logger.log(TAG, "Usuwamy stary plik jezeli istnieje...");
                        // The old XML file is opened by the recording's URI in file mode and
                        // removed before any new one is written.
                        FileManager fmOldXml = FileManager.getInstance(getContext(), sFileURI, FileManager.MODE_FILE);
                        fmOldXml.removeXMLDataFile();

                        Logger.log(TAG, "Tworzymy nowy plik...");
                        // 2) Create a new file, write the attributes
                        String storageDir = appController.appPreferences.getCurrentValue("STORAGE_DIR");
                        // The new file is created in directory mode under the STORAGE_DIR
                        // preference, named fileName plus ".xml".
                        FileManager fmNew = FileManager.getInstance(getContext(), storageDir, FileManager.MODE_DIR);
                        String newXml;
                        try {
                            newXml = fmNew.createXmlFile(fileName  + ".xml");

                            Logger.log(TAG, "zapisujemy do nowego pliku...");
                            FileManager fm = FileManager.getInstance(getContext(), newXml, FileManager.MODE_FILE);
                            // The whole xmlData is written, so coordinates read earlier are kept
                            // next to the new note.
                            fm.saveXmlData(xmlData);

                        } catch (FileManagerStateException e) {
                            // If the file cannot be created, the exception is only printed. By
                            // then the old XML has been removed and the label already shows the
                            // new note.
                            e.printStackTrace();
                        }
                    }
                }
                isNoteInEditMode = !isNoteInEditMode;
            }
        });

        loudnessView = (PlayingAudioView) v.findViewById(R.id.loudnessView);
        // while loading display progress bar, hide the actual component
        final LinearLayout loudnessViewLoader = (LinearLayout) v.findViewById(R.id.loudnessViewLoader);
        // The chart stays hidden behind the loader until the worker reports completion.
        loudnessView.setVisibility(View.GONE);
        loudnessViewLoader.setVisibility(View.VISIBLE);

        // The host may hand back an AudioDisplay it already holds for this URI, which the worker
        // receives along with the view.
        AudioDisplay cachedDisplay = mListener.getAudioDisplayCache(sFileURI);
        final PlayingChartWorker worker = new PlayingChartWorker(getContext(), loudnessView, sFileURI, appController, cachedDisplay);
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                // The completion callback comes from the worker thread, so the view changes are
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loudnessView.setProgress(0);

                        loudnessView.setVisibility(View.VISIBLE);
                        loudnessViewLoader.setVisibility(View.GONE);
                    }
                });

            }
        });
        // The worker runs on its own thread so that building the chart does not block
        // onCreateView.
        new Thread(worker).start();

        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar myseekbar, int progress, boolean fromUser) {
                // Drags that land on the same step as oldProgress are ignored; other drags seek
                // the player. For changes made in code, reaching the max refreshes the play/pause
                // button.
                if (fromUser) {
                    if (Math.abs(progress - oldProgress) <= 0)
                        return;

                    Log.d(TAG, "przesunalem do: " + progress);
                    setNewProgress(progress, true);
                } else if (progress >= myseekbar.getMax()){
                    updatePlayPauseButton();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar myseekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar myseekbar) {
                // Releasing the thumb reapplies the last accepted progress to the chart.
                loudnessView.setProgress(oldProgress);
            }
        });

        // Starts with an empty range; onUpdateSeekDuration sets the real max once the host knows
        // the duration.
        seekBar.setMax(0);
        seekBar.setProgress(0);
        oldProgress = 0;

        // Read XML file and fill appropriate fields: notes, location
        FileManager fm = FileManager.getInstance(getContext(), sFileURI, FileManager.MODE_FILE);
        // The file is closed right after reading; a null result is replaced by an empty XmlData.
        xmlData = fm.getXmlData();
        fm.closeFile();

        if(xmlData == null){
            xmlData = new XmlData();
        }

        // set Note field contents
        if(xmlData != null && xmlData.getNote() != null && xmlData.getNote().length() != 0){
            textNotes.setText(xmlData.getNote());
        }else{
            textNotes.setText(getResources().getText(R.string.notes_box_no_notes_set));
        }

        // initialise basic note box height
        RelativeLayout ll;
        ll = (RelativeLayout)v.findViewById(R.id.notesBox);
        ViewGroup.LayoutParams params = ll.getLayoutParams();
        basicNoteBoxSize = params.height;

        /*
        Note box height is recalculated every time the text inside the notes box is resized:
        the base height plus the height of all lines
         */
        textNotes.setVisibility(View.VISIBLE);
        UpdateMyLayout myLayoutListener = new UpdateMyLayout(){
            @Override
            public void onResize(int previousWidth, int previousHeight, int newW, int newH, int lineCount, int lineHeight){
                // get access to the notes box to be able to change its size
                RelativeLayout ll;
                ll = (RelativeLayout)v.findViewById(R.id.notesBox);
                if (ll != null) {
                    ViewGroup.LayoutParams params = ll.getLayoutParams();

                    // Example: a base of 200 px and 3 lines of 40 px give a box 320 px high. Both
                    // the text view and the editor use this listener, so the box follows whichever
                    // is being resized.
                    params.height = basicNoteBoxSize + (lineCount * lineHeight);
                    ll.setLayoutParams(params);
                    ll.invalidate();
                }
            }
        };

        // The same listener instance serves both note views, so display and edit mode size the box
        // the same way.
        editNotes.setOnUpdateMyLayoutListener(myLayoutListener);
        textNotes.setOnUpdateMyLayoutListener(myLayoutListener);

        TextView coordsTitle;
        TextView coordsX;
        TextView coordsY;
        Button mapButton;
        coordsTitle = (TextView) v.findViewById(R.id.coordsTitle);
        coordsX = (TextView) v.findViewById(R.id.coordsX);
        coordsY = (TextView) v.findViewById(R.id.coordsY);
        mapButton = (Button) v.findViewById(R.id.btnShowMap);

        // Coordinates count as present when X is non-empty. Y is then shown unchecked; otherwise
        // the X field holds the "coordinates not set" text and the map button is hidden.
        if(xmlData != null && xmlData.getCoordsX() != null && xmlData.getCoordsX().length() != 0){
            coordsTitle.setVisibility(View.VISIBLE);
            coordsY.setVisibility(View.VISIBLE);
            coordsX.setText(xmlData.getCoordsX());
            coordsY.setText(xmlData.getCoordsY());
            mapButton.setVisibility(View.VISIBLE);

        } else{
            coordsTitle.setVisibility(View.GONE);
            coordsY.setVisibility(View.GONE);
            coordsX.setText(getResources().getText(R.string.geo_tag_box_coords_not_set));
            mapButton.setVisibility(View.GONE);
        }
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks again at click time, so no map request goes out with empty coordinates.
                if(xmlData != null && xmlData.getCoordsX() != null && xmlData.getCoordsX().length() != 0){
                    mListener.onShowMap(xmlData.getCoordsX(), xmlData.getCoordsY());
                }
            }
        });

        // Asks the host to prepare playback for this URI, then shows the stopped state with all
        // controls enabled.
        mListener.onAudioInit(sFileURI);
        onUpdateIsPlaying(false);

        // hide features that have not been purchased
        updateVisibleFeatures();

        return v;
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, since almost every control
        // calls mListener without a null check.
        if (context instanceof OnRecordingsDetailsInteractionListener) {
            mListener = (OnRecordingsDetailsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // The activity and application are kept for the worker callback and for reading the
        // STORAGE_DIR preference.
        activity = getActivity();
        appController = (AppController) activity.getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Tells the host to stop audio before the listener reference is dropped.
        mListener.onAudioStopped();

        mListener = null;
    }

    /**
     * Stores the duration used by both conversions. The bar and chart max are always
     * chartResolution.x, whatever the duration.
     */
    public void onUpdateSeekDuration(int newDuration){
        Logger.log(TAG, "OnUpdateSeekDuration: " + newDuration);

        maxDuration = newDuration;

        seekBar.setMax(0);
        seekBar.setMax(chartResolution.x);
        loudnessView.setMaxProgress(chartResolution.x);
    }
    /**
     * Reads the file size through a FileManager opened on the URI, writes both values as readable
     * strings, then closes the file.
     */
    public void onUpdateFileInfoDurationAndSize(int duration) {
        FileManager fm = FileManager.getInstance(getContext(), sFileURI, FileManager.MODE_FILE);
        String readableSize = FileManager.readableFileSize(fm.getFileSize());
        String readableDuration = FileManager.readableDuration(duration);

        TextView t;
        t = (TextView)v.findViewById(R.id.textDurationValue);
        t.setText(readableDuration);
        t = (TextView)v.findViewById(R.id.textSizeValue);
        t.setText(readableSize);
        fm.closeFile();
    }

    public synchronized void onUpdateSeekPosition(int newPosition){
        // Chart steps per player unit. Example: maxDuration 12000 gives 0.01, so position 4550
        // becomes 45.5 and rounds to step 46.
        float durationRatio  = (float)RecordingsDetailsFragment.chartResolution.x / (float) maxDuration;
        Logger.log(TAG,"Current position: " + newPosition);
        this.currentPosition = newPosition;
        // Passes false so this update is not sent back to the player as a seek.
        setNewProgress(Math.round(currentPosition * durationRatio), false);

        if (oldProgress >= RecordingsDetailsFragment.chartResolution.x) {
        }

        Logger.log(TAG, "OnUpdateSeekPosition: CurrentProgress: " + oldProgress +  " CurrentPos: " + currentPosition + " MaxDuration: " + maxDuration + " Duration ratio:" + durationRatio);
    }

    public synchronized void onUpdateAudioStopped(){
        Logger.log(TAG, "onUpdateAudioStopped");
        // Passing true also sends a seek to position 0 to the host before the stopped state is
        // shown.
        setNewProgress(0, true);
        this.isPlaying = false;
        updatePlayPauseButton();
        mListener.onAudioStopped();
    }

    /**
     * Looks the views up again from the root view and leaves edit mode without renaming or calling
     * the listener.
     */
    public void cancelFileNameEdit() {
        textFileName = (TextView) v.findViewById(R.id.textFileName);
        editFileName = (EditText) v.findViewById(R.id.editFileName);

        editFileName.setVisibility(View.GONE);
        textFileName.setVisibility(View.VISIBLE);
        isFileNameInEditMode = false;
    }

    /**
     * Leaves note edit mode without saving, so the label keeps the last saved note.
     */
    public void cancelNoteEdit() {
        textNotes = (ResizableTextView) v.findViewById(R.id.textNotes);
        editNotes = (ResizableEditText) v.findViewById(R.id.editNotes);
        editNotes.setVisibility(View.GONE);
        textNotes.setVisibility(View.VISIBLE);
        isNoteInEditMode = false;
    }

    /**
     * Replaces the stored URI and name, for example after the host has renamed the file, so later
     * delete, share, effects and note saves use the new values.
     */
    public void updateFileInfo(String sFileURI, String fileName){
        this.sFileURI = sFileURI;
        this.fileName = fileName;

        editFileName = (EditText) v.findViewById(R.id.editFileName);
        textFileName = (TextView) v.findViewById(R.id.textFileName);

        textFileName.setText(this.fileName);
        editFileName.setText(this.fileName);
    }

    /**
     * For feature entries 4 and 1, status 2 replaces the feature block with its ad panel, whose
     * click sends the host to that feature's details. For entry 2, status 2 only hides the notes
     * block. Called from onCreateView and again on every onResume.
     */
    public void updateVisibleFeatures(){
        LinearLayout effectsFeature = (LinearLayout) v.findViewById(R.id.effectsFeature);
        RelativeLayout effectsFeatureAd = (RelativeLayout) v.findViewById(R.id.effectsFeatureAd);
        LinearLayout notesFeature = (LinearLayout) v.findViewById(R.id.notesFeature);
        LinearLayout geotagsFeature = (LinearLayout) v.findViewById(R.id.geoTagsFeature);
        RelativeLayout geotagsAd = (RelativeLayout) v.findViewById(R.id.geoTagsFeatureAd);

        // Define visibility for audio effects
        if(appController.getFeaturesManager().get(4).getStatus() == 2){
            effectsFeature.setVisibility(LinearLayout.GONE);
            effectsFeatureAd.setVisibility(RelativeLayout.VISIBLE);
            effectsFeatureAd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onRedirectToFeaturesDetails(4);
                }
            });
        } else {
            effectsFeatureAd.setVisibility(RelativeLayout.GONE);
            effectsFeature.setVisibility(LinearLayout.VISIBLE);
        }

        // Define visibility for notes feature
        if(appController.getFeaturesManager().get(2).getStatus() == 2){
            notesFeature.setVisibility(LinearLayout.GONE);
        } else {
            notesFeature.setVisibility(LinearLayout.VISIBLE);
        }

        // Define visibility for geotags feature
        if(appController.getFeaturesManager().get(1).getStatus() == 2){
            geotagsFeature.setVisibility(LinearLayout.GONE);
            geotagsAd.setVisibility(RelativeLayout.VISIBLE);
            geotagsAd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onRedirectToFeaturesDetails(1);
                }
            });
        } else {
            geotagsAd.setVisibility(RelativeLayout.GONE);
            geotagsFeature.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public void updatePlayPauseButton(){
        LinearLayout allOtherControls = (LinearLayout) v.findViewById(R.id.allFunctionsBox);
        // Getting the drawable needs a context, so nothing changes while detached.
        if (getActivity() != null){
            Drawable buttonDrawable;
            if (isPlaying){
                // While playing, every control under allFunctionsBox is disabled, nested ones
                // included, and all are enabled again when playback stops.
                disableEnableControls(false, allOtherControls);
                buttonDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_media_pause);
            }else{
                disableEnableControls(true, allOtherControls);
                buttonDrawable =ContextCompat.getDrawable(getActivity(), R.drawable.ic_media_play);
            }

            // setBackground is only available from API 16; older devices use the deprecated
            // setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                buttonPlayPause.setBackgroundDrawable(buttonDrawable);
            } else {
                buttonPlayPause.setBackground(buttonDrawable);
            }

        }
    }

    /**
     * Walks the view tree depth-first, so controls nested at any depth are switched too.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Entry point for the host to report play state; it also refreshes the button and the control
     * lock.
     */
    public void onUpdateIsPlaying(boolean newIsPlaying){
        this.isPlaying = newIsPlaying;
        Logger.log(TAG, "Status for isPlaying is: " + newIsPlaying);

        updatePlayPauseButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Feature statuses are checked again, so the panels follow any change made while the
        // fragment was in the background.
        updateVisibleFeatures();

        Handler refreshHandler = new Handler();
        // repaint the chart after a short delay
        refreshHandler.postDelayed(new Runnable(){
            public void run(){
                // The chart is repainted 300 ms after resume.
                loudnessView.setNeedsRepaint();
            }
        }, 300L);


        // Google analytics
        // Obtain the shared Tracker instance.
        AppController appController = (AppController) getActivity().getApplication();
        // Reports a screen view named after this class each time the fragment resumes.
        mTracker = appController.getDefaultTracker();

        mTracker.setScreenName("View~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Handler refreshHandler = new Handler();
        // reinitialize the chart after a short delay
        refreshHandler.postDelayed(new Runnable(){
            public void run(){
                // A configuration change asks the chart to reinitialize, not only repaint, 300 ms
                // later.
                loudnessView.setNeedReinitialize();
            }
        }, 300L);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before onAttach, hence the null check; the title request is only sent when
        // the fragment becomes visible.
        if (isVisibleToUser && mListener != null) {
            mListener.requestFragmentTitle("TAG_FRAGMENT_RECORDINGS_DETAILS");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to handle playback and file actions
     */
    public interface OnRecordingsDetailsInteractionListener {
        void onFragmentInteraction(Uri uri);
        AudioDisplay getAudioDisplayCache(String audioFileUri);
        void onAudioInit(String sFileURI);
        void onAudioPlay();
        void onAudioPause();
        void onShowDeleteDialog(String fileUri);
        void onShowShareDialog(String fileUri);
        void onAudioSeek(long newPosition);
        void onAudioStopped();
        void onRenameFile(String fileUri, String name);
        void onShowMap(String coordX, String coordY);

        /**
         * Called when the Note field enters or leaves edit mode
         * @param isEditMode
         */
        void onNoteInEditMode(boolean isEditMode);

        /**
         * Called when the File Name field enters or leaves edit mode
         * @param isEditMode
         */
        void onFileNameInEditMode(boolean isEditMode);

        void onShowEffectsFragment(String fileName, String fileUri);
        void onRedirectToFeaturesDetails(int featureToDisplayDetails);
        void requestFragmentTitle(String fragmentName);
    }

}
