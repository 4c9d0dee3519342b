/*
 * Lets the user pick a silence cut-off level in dB with a seek bar, shows it as text and saves it
 * to the app preferences held by AppController. The host activity must implement
 * OnActiveCutOutFragmentListener: onAttach stores it and the AppController, and onCreateView
 * depends on both. The host's audio preview is started when the view is built, on resume and when
 * the fragment becomes visible, and it is stopped on pause, stop, detach and when the fragment is
 * hidden. onUpdateChart builds the frequency chart on a new thread and then repaints it on the UI
 * thread.
 */
package eu.renmetra.prorecord.activities.activecutout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.visuals.display.FrequencyView;
import eu.renmetra.prorecord.visuals.workers.FrequencyChartWorker;
import eu.renmetra.prorecord.visuals.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals.workers.VisualWorker;

import java.util.List;

public class ActiveCutOutFragment extends Fragment {
    private static final String TAG = "CutOutFragment";
    /**
     * Seek bar progress 0..92 maps to -92..0 dB: this value is subtracted when reading the bar and
     * added when setting it.
     */
    private static final int SEEK_BAR_MAX_VALUE = 92;

    private OnActiveCutOutFragmentListener mListener;
    private Activity activity;

    private View rootView;
    /**
     * Updated on every progress change but written to preferences only when the user releases the
     * bar.
     */
    private int currDecibelsValue;
	private TextView decibelsTextView;
	private SeekBar decibelsBar;
	private AppController appController;
	private FrequencyView frequencyView;
    private Tracker mTracker;


    public static ActiveCutOutFragment newInstance() {
        return new ActiveCutOutFragment();
    }

    public ActiveCutOutFragment() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// appController is already set here because onAttach runs before onCreateView; a stored
    	// value that is not an integer makes parseInt throw.
    	rootView = inflater.inflate(R.layout.fragment_active_cut_out, container, false);

        decibelsTextView = (TextView) rootView.findViewById(R.id.dbCurrent);
      
        //set current silence level value
        currDecibelsValue = Integer.parseInt(appController.appPreferences
                .getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_VALUE"));

        decibelsBar = (SeekBar) rootView.findViewById(R.id.activeSilenceSeekBar);
        decibelsBar.setMax(SEEK_BAR_MAX_VALUE);
        // A stored value of -40 gives progress -40 + 92 = 52.
        decibelsBar.setProgress(currDecibelsValue +SEEK_BAR_MAX_VALUE);
        decibelsTextView.setText(Integer.toString(currDecibelsValue)+"dB");

        decibelsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //persist current cut-off value
                Logger.log(TAG, "Saves cut-off level to preferences: "+currDecibelsValue);
                // Saving on release stores the final value once per drag instead of once per step.
                appController.appPreferences.setCurrentValue("AUDIO_ACTIVE_CUTSILENCE_VALUE", 
                        Integer.toString(currDecibelsValue)
                        );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                Logger.log(TAG, "Progress: " + progress);
                // Progress 52 gives 52 - 92 = -40 dB.
                currDecibelsValue = progress-SEEK_BAR_MAX_VALUE;
                decibelsTextView.setText(Integer.toString(currDecibelsValue) + "dB");
            }

        });
      
        frequencyView = (FrequencyView) rootView.findViewById(R.id.frequencyView);
      
        // mListener is non-null here because onAttach throws otherwise; startPreview is also
        // called from onResume and setUserVisibleHint, so it can run more than once per showing.
        mListener.startPreview();
               
        //add listener for closing cut-off setup UI
        Button cutOutSetupClose = (Button) rootView.findViewById(R.id.btnActiveSilenceSetupClose); 
        cutOutSetupClose.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                    mListener.backFromSilenceCutFragment();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * This can be called while no host is attached, so both branches null-check the listener.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (mListener != null) {
                mListener.startPreview();
            }
        } else {
            if (mListener != null) {
                mListener.stopPreview();
            }
        }
    }

    /**
     * Stops the preview whenever the fragment leaves the screen, in addition to onPause.
     */
    public void onStop(){
        super.onStop();
        if (mListener != null) {
            mListener.stopPreview();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with ClassCastException.
        if (context instanceof OnActiveCutOutFragmentListener) {
            mListener = (OnActiveCutOutFragmentListener) context;
            activity = getActivity();
            appController = (AppController) activity.getApplicationContext();
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnActiveCutOutFragmentListener.");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared after stopping, so the delayed and null-checked callbacks do
        // nothing once the fragment is detached.
        mListener.stopPreview();
        mListener = null;
    }
   
   
    
    
    /**
     * Each call creates a new worker and thread for the given data. The completion callback runs
     * on the worker's thread, so the repaint is posted with runOnUiThread because views must be
     * touched on the UI thread.
     */
    public void onUpdateChart(List<Short> chartData){
    	Logger.log(TAG, "onUpdateChartRequest");
    	
      	FrequencyChartWorker chartWorker = new FrequencyChartWorker(getContext(), frequencyView, new Point(16,10), appController, chartData);
    	chartWorker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
			@Override
			public void onRunComplete(VisualWorker worker) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						frequencyView.setNeedsRepaint();
					}
				});
		    	
			}
    	});
    	Thread thread = new Thread(chartWorker);
    	thread.start();
    	
    }
       
	  // orientation changes go to the listener; otherwise the chart is repainted after a short delay
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
  	Logger.log(TAG, "onConfigurationChanged");

	    if (newConfig.orientation ==Configuration.ORIENTATION_LANDSCAPE 
	    		|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        mListener.onOrientationChange("TAG_FRAGMENT_CUT_OUT");
	    } else {
	    	// The Handler binds to the looper of the calling (UI) thread, so the delayed repaint
	    	// also runs there.
	    	final android.os.Handler refreshHandler = new android.os.Handler();
	    	  refreshHandler.postDelayed(new Runnable() {
	 		 	@Override
	 		 	public void run() {
	 	  			frequencyView.setNeedsRepaint();
	 	  		  
	 		 	}
	      }, 300);  

	    }
	    
	    
	  }
	  
	  @Override
	  public void onResume(){
		  super.onResume();
		  
		  // startPreview is delayed by 300 ms and the listener is checked again when it runs,
		  // because the fragment may have been detached in the meantime.
		  final android.os.Handler refreshHandler = new android.os.Handler();
	  	    refreshHandler.postDelayed(new Runnable() {
	         	@Override
	         	public void run() {
	         		if (mListener != null) {
	         			mListener.startPreview();
	         		}

	         	}
	         }, 300);
	      
	  // Sends an analytics screen view on every resume.
	  AppController application = (AppController) getActivity().getApplication();
	  mTracker = application.getDefaultTracker();
	  mTracker.setScreenName("View~CutOutFragment");
	  mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	  }
	  
	  @Override
	  public void onPause(){
		  super.onPause();

		  if (mListener != null) {
			mListener.stopPreview();	
		  }
	  }
	  
	  /**
	   * backFromSilenceCutFragment closes this screen, the preview methods switch the host's live
	   * preview, and onOrientationChange receives this fragment's tag.
	   */
	  public interface OnActiveCutOutFragmentListener {     
		  public void backFromSilenceCutFragment();
	      public void startPreview();
	      public void stopPreview();
	      public void onOrientationChange(String tagFragment);
	    }

 
    }
