/*
 * Main recording screen, which passes user actions to its host activity through
 * OnMainFragmentListener and gets back state through setMainUIState, onUpdateChronometer and the
 * chart updates. setMainUIState sets button visibility and enablement, the state icon, a
 * home-screen widget broadcast and the pager lock for one service state. A polling loop refreshes
 * the free-space label every 10 seconds; onResume starts it, and onPause and onDetach stop it
 * through a synchronized flag. The silence cut-out switch reads and flips a preference string that
 * holds "0" or "1".
 */
package eu.renmetra.prorecord.activities.main;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.widgets.RecordWidget;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.TextFormatterHelper;
import eu.renmetra.prorecord.service.AudioService;
import eu.renmetra.prorecord.visuals.display.FrequencyView;
import eu.renmetra.prorecord.visuals.workers.FrequencyChartWorker;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";
    /**
     * Set only by newInstance to the creation time in milliseconds; an instance made by the empty
     * constructor keeps 0.
     */
    private long fragmentUid;

    /**
     * Minimum gap in milliseconds between accepted record or stop presses.
     */
    private static final int PRESS_TIME_DELAY = 1000;

    private OnMainFragmentListener mListener;

    private Activity activity;
    private TextView chronometer, freeSpaceText;
    private Button cutOffSwitch;
    private View v;
    private Handler freeSpaceUpdateHandler;
    private FrequencyView frequencyView;
    private Tracker mTracker;
    private boolean freeSpaceUpdate = true;
    /**
     * The record and stop buttons share this timestamp, so a stop pressed within a second of a
     * start is ignored as well.
     */
    private long recordPressTime = 0; // last press over record button time
    private AppController appController;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance() {
        MainFragment instance = new MainFragment();
        instance.fragmentUid = System.currentTimeMillis();
        return instance;
    }

    public long getFragmentUid() {
        return fragmentUid;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG,"onCreateView");
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_main, container, false);

        chronometer = (TextView) v.findViewById(R.id.chronometerTimer);
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        chronometer.setTypeface(custom_font);

        TextView realTimeCutOutLabel = (TextView) v.findViewById(R.id.realTimeCutOutLabel);
        realTimeCutOutLabel.setTypeface(custom_font);

        Button btnRecord = (Button) v.findViewById(R.id.record);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Anti press-hammering
                if((recordPressTime + PRESS_TIME_DELAY) < System.currentTimeMillis()) {
                    mListener.startRecording();
                    recordPressTime = System.currentTimeMillis();
                }
            }
        });

        Button btnStop = (Button) v.findViewById(R.id.stop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((recordPressTime + PRESS_TIME_DELAY) < System.currentTimeMillis()) {
                    mListener.stopRecording();
                    recordPressTime = System.currentTimeMillis();
                }
            }
        });

        Button btnPause = (Button) v.findViewById(R.id.pause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause has no press delay, unlike record and stop.
                mListener.pauseRecording();
            }
        });

        Button btnTimeRecording = (Button) v.findViewById(R.id.timeRecord);
        btnTimeRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goToTimeRecording();
            }
        });

        frequencyView = (FrequencyView) v.findViewById(R.id.frequencyView);
        // mListener is already set here because onAttach runs before onCreateView.
        mListener.startPreview();

        Button cutOffSettings = (Button) v.findViewById(R.id.liveCutOutSilenceSettings);

        List<Float> chartData = new ArrayList<>();
        cutOffSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showActiveCutOutFragment();
            }
        });

        cutOffSwitch = (Button) v.findViewById(R.id.activeCutOutSwitch);
        cutOffSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchActiveCutOutStatus();
            }
        });

        // Needs cutOffSwitch assigned just above and appController from onAttach.
        setActiveCutOutState();

        // Pause starts disabled and dimmed, matching the idle state, until the host calls
        // setMainUIState.
        btnPause.setEnabled(false);
        btnPause.setAlpha((float) 0.3);
        btnPause.setVisibility(View.VISIBLE);

        freeSpaceText = (TextView) v.findViewById(R.id.freeSpaceText);
        freeSpaceText.setTypeface(custom_font);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(TAG,"onViewCreated");
        // Tells the host that the view exists, so it can now push state, chronometer text or chart
        // data into it.
        mListener.onFragmentLoaded();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log(TAG,"setUserVisibleHint");
        if (isVisibleToUser) {
            // Now Visible to User
            if (mListener != null) {
                // The host gets this fixed tag when the page becomes visible, the same tag used by
                // onConfigurationChanged.
                mListener.requestFragmentTitle("TAG_FRAGMENT_MAIN");
            }
        } else {
            // Now Invisible to User
            if (mListener != null) {

            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(TAG,"onStop");
        if (mListener != null) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG,"onAttach");
        // The host activity must implement the listener; any other host fails here with
        // ClassCastException.
        if (context instanceof OnMainFragmentListener) {
            mListener = (OnMainFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnRecordingsListInteractionListener.");
        }

        activity = getActivity();
        // The cast requires the application object to be an AppController; its preferences and
        // storage directory are used later.
        appController = (AppController) activity.getApplicationContext();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG,"onDetach");
        mListener = null;
        // Clearing the flag ends the polling loop on its next run; setFreeSpaceUpdate also sets
        // the label once more.
        setFreeSpaceUpdate(false);
    }

    /**
     * Sends APPWIDGET_UPDATE to RecordWidget with every widget id of that provider and the given
     * state in the "STATE" extra.
     */
    protected void updateWidgetState(int state) {
        Intent intent = new Intent(getActivity(), RecordWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplication());
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(), RecordWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("STATE", state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * @param state 1 - Idle
     *              2 - Recording
     *              3 - Paused
     */
    public void setMainUIState(int state) {
        // Views are looked up from v, so this needs onCreateView to have run. A state matching
        // none of the three AudioService constants leaves the views unchanged. It still sets the
        // stop icon, broadcasts the value to the widget and unlocks the pager.
        Logger.log(TAG,"setMainUIState: "+state);
        ViewGroup mRootView = (ViewGroup) v.findViewById(R.id.mainView);
        Button btnPause = (Button) v.findViewById(R.id.pause);
        Button btnStop = (Button) v.findViewById(R.id.stop);
        Button btnRecord = (Button) v.findViewById(R.id.record);

        Button cutSettings = (Button) v.findViewById(R.id.liveCutOutSilenceSettings);
        Button cutSwitch = (Button) v.findViewById(R.id.activeCutOutSwitch);

        ImageView stateIcon = (ImageView) v.findViewById(R.id.stateIcon);
        Fade mFadeIn = new Fade(Fade.IN);
        Fade mFadeOut = new Fade(Fade.OUT);

        int drawableId = R.drawable.state_icon_stop;

        boolean isViewPagerToLock = false;

        switch (state) {
            case AudioService.SERVICE_STATE_IDLE:
                Logger.log(TAG,"Idle state");
                btnStop.setVisibility(View.GONE);
                btnPause.setEnabled(false);
                btnPause.setAlpha((float) 0.3);

                // Each beginDelayedTransition animates the view changes made after it in this
                // frame, fading the buttons in or out.
                TransitionManager.beginDelayedTransition(mRootView, mFadeIn);
                btnRecord.setVisibility(View.VISIBLE);

                TransitionManager.beginDelayedTransition(mRootView, mFadeOut);
                cutSettings.setEnabled(true);
                cutSettings.setAlpha((float) 1.0);
                cutSwitch.setEnabled(true);
                cutSwitch.setAlpha((float) 1.0);
                drawableId = R.drawable.state_icon_stop;
                isViewPagerToLock = false;
                break;
            // While recording, the cut-out settings and switch are disabled and dimmed, so the
            // setting cannot change mid-recording.
            case AudioService.SERVICE_STATE_RECORDING:
                Logger.log(TAG,"Recording state");
                btnRecord.setVisibility(View.GONE);
                TransitionManager.beginDelayedTransition(mRootView, mFadeIn);
                btnStop.setVisibility(View.VISIBLE);
                btnPause.setEnabled(true);
                btnPause.setAlpha((float) 1.0);

                cutSettings.setEnabled(false);
                cutSettings.setAlpha((float) 0.3);
                cutSwitch.setEnabled(false);
                cutSwitch.setAlpha((float) 0.3);
                drawableId = R.drawable.state_icon_rec;
                // The pager stays locked while recording or paused and unlocks only in the idle
                // case or for an unknown state.
                isViewPagerToLock = true;
                break;
            case AudioService.SERVICE_STATE_RECORDING_PAUSED:
                Logger.log(TAG,"Recording paused state");
                btnRecord.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                btnPause.setEnabled(true);
                btnPause.setAlpha((float) 1.0);

                cutSettings.setEnabled(false);
                cutSettings.setAlpha((float) 0.3);
                cutSwitch.setEnabled(false);
                cutSwitch.setAlpha((float) 0.3);

                drawableId = R.drawable.state_icon_pause;
                isViewPagerToLock = true;
                break;
        }

        // Below API 21 the one-argument getDrawable is used; from 21 on, the variant taking a
        // theme is given null.
        if (Build.VERSION.SDK_INT < 21) {
            stateIcon.setImageDrawable(getResources().getDrawable(drawableId));
        } else {
            stateIcon.setImageDrawable(getResources().getDrawable(drawableId, null));
        }

        // The home-screen widget receives the same state number that drove the fragment's UI.
        updateWidgetState(state);

        if (mListener != null) {
            mListener.lockViewPager(isViewPagerToLock);
        }
    }

    public void onUpdateChronometer(String newData) {
        chronometer.setText(newData);
    }

    public void onUpdateChart(List<Short> chartData) {
        // Each call builds a new worker on its own thread from the given samples, so fast updates
        // can run in parallel. The view repaints only when a worker reports completion.
        FrequencyChartWorker worker = new FrequencyChartWorker(getContext(), frequencyView, new Point(16, 10), appController, chartData);
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                // The repaint request is posted to the UI thread, whichever thread reports
                // completion.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frequencyView.setNeedsRepaint();
                    }
                });

            }
        });
        Thread t = new Thread(worker);
        t.start();
    }

    public void onUpdateEmptyChart() {
        // Sixteen zero samples produce a flat chart through the same worker path.
        List<Short> chartData = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            chartData.add((short) 0);
        }
        onUpdateChart(chartData);
    }

    protected void setActiveCutOutState() {
        Logger.log(TAG,"setActiveCutOutState");
        // "1" shows the on drawable; "0" or any other value keeps the off drawable.
        String status = appController.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS");
        Drawable buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.switch_off);
        switch (status) {
            case "1":
                buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.switch_on);
                break;
            case "0":
                break;
        }
        // Below API 16 the older setBackgroundDrawable is used, since setBackground only exists
        // from API 16 on.
        if (Build.VERSION.SDK_INT < 16) {
            cutOffSwitch.setBackgroundDrawable(buttonDrawable);
        } else {
            cutOffSwitch.setBackground(buttonDrawable);
        }
    }

    protected void switchActiveCutOutStatus() {
        Logger.log(TAG,"SwitchActiveCutOutStatus");
        String status = appController.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS");
        Drawable buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.switch_off);
        // Flips "1" to "0" and "0" to "1". Any other stored value is left unchanged and the switch
        // shows off.
        switch (status) {
            case "1":
                appController.appPreferences.setCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS", "0");
                break;
            case "0":
                appController.appPreferences.setCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS", "1");
                buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.switch_on);
                break;
        }
        if (Build.VERSION.SDK_INT < 16) {
            cutOffSwitch.setBackgroundDrawable(buttonDrawable);
        } else {
            cutOffSwitch.setBackground(buttonDrawable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(TAG,"onConfigurationChanged");
        // A portrait or landscape change goes to the host. Any other orientation value only asks
        // the chart to repaint after 300 ms.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mListener.onOrientationChange("TAG_FRAGMENT_MAIN");
        } else {
            Handler refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frequencyView.setNeedsRepaint();
                }
            }, 300);
        }
    }

    //Fast updating

    public synchronized void setFreeSpaceUpdate(boolean value) {
        this.freeSpaceUpdate = value;

        // The label is set right away on every call, including false, so the fragment must still
        // have its view and resources.
        freeSpaceText.setText(getResources().getText(R.string.avail_free_space) + " " + TextFormatterHelper.readableFileSize(getFreeSpace()));

        // The handler is created on the first call with true. Every call with true drops a loop
        // still queued and posts a new one, so exactly one polling loop runs.
        if (value == true) {
            if (freeSpaceUpdateHandler == null) freeSpaceUpdateHandler = new Handler(getActivity().getMainLooper());
            freeSpaceUpdateHandler.removeCallbacksAndMessages(null);
            freeSpaceUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The loop continues only while the parent fragment is attached and visible
                    // and the flag is still true. A false check stops it without rescheduling.
                    if (!getParentFragment().isDetached() && getParentFragment().isVisible() && getFreeSpaceUpdate() == true) {
                        freeSpaceText.setText(getResources().getText(R.string.avail_free_space) + " " + TextFormatterHelper.readableFileSize(getFreeSpace()));
                        // Reschedules itself every 10,000 ms on the main looper.
                        freeSpaceUpdateHandler.postDelayed(this, 10 * 1000);
                    }
                }
            });
        }
    }

    public synchronized boolean getFreeSpaceUpdate() {
        return this.freeSpaceUpdate;
    }

    /**
     * Returns 0 when no activity is attached; otherwise it asks FileManager for free space in the
     * app's storage directory.
     */
    public synchronized long getFreeSpace() {
        long freeSpace = 0;
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            FileManager fm = FileManager.getInstance(getActivity().getApplicationContext(), appController.getStorageDir(), FileManager.MODE_DIR);
            freeSpace = fm.getFreeSpace();
        }
        return freeSpace;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG,"onResume");

        Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                }
            }
        }, 300);

        // Starts the free-space polling that onPause stops, so the loop runs only while the
        // fragment is resumed.
        setFreeSpaceUpdate(true);

        AppController appController = (AppController) getActivity().getApplication();
        mTracker = appController.getDefaultTracker();
        // Each resume sends one screen-view hit named "View~MainFragment" to the default analytics
        // tracker.
        mTracker.setScreenName("View~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG,"onPause");

        setFreeSpaceUpdate(false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMainFragmentListener {
        /**
         * Called only after the one-second press check in the record button handler.
         */
        void startRecording();

        void pauseRecording();

        void stopRecording();

        void startPreview();

        void stopPreview();

        /**
         * Receives true for the recording and paused states and false otherwise, from
         * setMainUIState.
         */
        void lockViewPager(boolean isToLock);

        void showActiveCutOutFragment();

        void requestFragmentTitle(String fragmentTag);

        void onFragmentLoaded();

        void onOrientationChange(String TAG);

        void goToTimeRecording();
    }
}
