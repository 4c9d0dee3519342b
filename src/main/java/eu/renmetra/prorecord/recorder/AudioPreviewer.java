/*
 * Shows live microphone input for display. getInstance builds a new previewer, whose constructor
 * reads the recording preferences and creates an AudioRecord from them. startRecording runs run()
 * on a worker thread. run reads PCM into a buffer in a loop and, at most once per delay, feeds the
 * latest buffer to AudioDisplayLive and passes loudness and FFT values to the listener as
 * semicolon-separated strings. stopRecording sets a volatile flag that ends the loop after the
 * current read; the AudioRecord is then stopped, released and nulled, so the next preview needs a
 * new previewer from getInstance.
 */
package eu.renmetra.prorecord.recorder;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.utils.SynchronizedQueue;
import eu.renmetra.prorecord.visuals.display.AudioDisplayLive;

import java.util.List;

public class AudioPreviewer implements Runnable {
    private static final String TAG = AudioPreviewer.class.getName();

    public final static int BUFFER_NO_PIECES = 8;

	private static AudioPreviewer instance;
	private AudioRecord mAudioRecord;
	
    private Context context;
    private String threadName;
    private Thread thread;
    private boolean needNewFile;

    private int bufferMinSize;   
	private int fileEncodingSetting;
	private int channelsSetting;
	private AppController appController;
	private int channelsSettingAsNumber;
	private long dataWritten;
	private int sampleRateSetting;
	private String filename;
	private String fileExtension;
	private int sourceSetting;
	private FileManager fm;
	//maxFileSize in bytes
	private static final long MAX_FILE_SIZE= 2086912 * 1024L;
	//aktualnie nie secie no wiec bedzie zawsze zero WYLACZAM TA FUNKCJE
    private int newBufSize = 0;
    
    private long visualizationRefreshTime;
    private String fileDir;
    /**
     * Minimum milliseconds between two display updates in run.
     */
    private int delay=300;
    private boolean isPaused;
	private int visualSpectrumHeight;
	private int visualSpectrumWidht;
    /**
     * Written by stopRecording on the caller's thread and read by the worker loop on each pass.
     */
    private volatile boolean isStopped;
    
	private String fileFormat;
    /**
     * Queue of ints that the GUI side drains through getFromUpdater.
     */
    private SynchronizedQueue guiUpdater;
	private OnPreviewerVisualDataChangedListener dataChangedListener;
	private String filePrefix;
    
	private AudioPreviewer(Context c,
						  AppController appController,
						  int spectrumVisualWidth,
						  int spectrumVisualHeight) {
		context=c;
		// Stays true until startRecording clears it.
		this.isStopped = true;
		this.appController = appController;
		visualSpectrumWidht=spectrumVisualWidth;
		visualSpectrumHeight=spectrumVisualHeight;
		getRecorderSettings(appController);
		guiUpdater=new SynchronizedQueue();
		
		// The buffer size is the minimum that getMinBufferSize reported for these settings. If
		// that call returned an error code, the AudioRecord constructor throws
		// IllegalArgumentException.
		mAudioRecord = new AudioRecord(
	    		sourceSetting,
	    		sampleRateSetting, 
	    		channelsSetting, 
	    		fileEncodingSetting,
	    		bufferMinSize
		);
		Logger.log(TAG,"Starts with params: "+sourceSetting+"/"+sampleRateSetting+"/"+channelsSetting+"/"+fileEncodingSetting);
	}
	
	public interface OnPreviewerVisualDataChangedListener {
		public void onDataChanged(String loudnessData, String fttData);
	}
	
	//ustawiamy ktora funkcja ma zostac wywolana jak wykonamy okreslona sytuacje
	public void setOnVisualDataChangedListener (OnPreviewerVisualDataChangedListener mListener) {
		this.dataChangedListener=mListener;
	}

	/**
	 * Always builds a new previewer and overwrites instance; it does not stop a previous
	 * previewer.
	 */
	public static AudioPreviewer getInstance (Context context, AppController appController, int spectrumVisualWidth, int spectrumVisualHeight) {
		instance=new AudioPreviewer(context,appController,spectrumVisualWidth,spectrumVisualHeight);
		return instance;
	}

	private void addToUpdater(int[] value) {
		for(int i=0;i<value.length;i++) {
			guiUpdater.put(value[i]);
		}
	}

	public Integer[] getFromUpdater() {
		return guiUpdater.get();
	}
	
	public synchronized  void stopRecording() {
			isStopped = true;
	}
	
    /**
     * A thread is created only when none exists, and run sets thread to null at its end. A second
     * call while the thread is alive does not start a second thread.
     */
    public void startRecording() {
		Logger.log(TAG,"Start previewing...");
        isStopped = false;
        isPaused=false;
  	  	if(thread==null) {
  	  		thread=new Thread(this);
  	  	}
  	  	if(!thread.isAlive()||thread.isInterrupted()) {
  	  		thread.start();
  	  	}
    }

	private void getRecorderSettings(AppController appController) {
		
		String source=appController.appPreferences.getCurrentValue("AUDIO_SOURCE");
		// MIC is the default; any source value other than the three listed keeps it.
		sourceSetting = MediaRecorder.AudioSource.MIC;;
		if("MIC".equals(source)) {
			sourceSetting = MediaRecorder.AudioSource.MIC;
		}else if("CAMCORDER".equals(source)){
			sourceSetting =  MediaRecorder.AudioSource.CAMCORDER;
		}else if("VOICECALL".equals(source)){
			sourceSetting =  MediaRecorder.AudioSource.VOICE_CALL;
		}

		String channels=appController.appPreferences.getCurrentValue("AUDIO_CHANNEL");		
	    // Any value other than MONO or STEREO leaves both channel fields at 0.
	    if(channels.equals("MONO")) {
	    	channelsSetting=AudioFormat.CHANNEL_IN_MONO;
		    channelsSettingAsNumber=1;
	    }else if(channels.equals("STEREO")) {
		    channelsSetting=AudioFormat.CHANNEL_IN_STEREO;
		    channelsSettingAsNumber=2;
	    }
	    	    
	    Log.d("AUDIO SETTINGS", channels+" / "+channelsSetting+" / "+channelsSettingAsNumber);
	    String sampleRate=appController.appPreferences.getCurrentValue("AUDIO_SAMPLE");
	    // A non-numeric preference value throws NumberFormatException here, which aborts the
	    // constructor.
	    sampleRateSetting=Integer.parseInt(sampleRate);
	    
	    fileFormat=appController.appPreferences.getCurrentValue("FILE_FORMAT");
		Log.d(TAG,"FILE_FORMAT: "+fileFormat);
		fileExtension="WAV";
		if("WAV".equals(fileFormat)) {
			fileExtension="WAV";
		}if("3GP".equals(fileFormat)) {
			fileExtension="3GP";
		}if("MP4".equals(fileFormat)) {
			fileExtension="MP4";
		}
	    // Every file format gets 16-bit PCM.
	    fileEncodingSetting=AudioFormat.ENCODING_PCM_16BIT;	    
		if("WAV".equals(fileFormat)) {
		    fileEncodingSetting=AudioFormat.ENCODING_PCM_16BIT;
		}
		
		fileDir=appController.appPreferences.getCurrentValue("STORAGE_DIR");
		filePrefix=appController.appPreferences.getCurrentValue("FILE_PREFIX");
		// Size in bytes, used both for the AudioRecord buffer and for the read buffer in run.
		bufferMinSize=AudioRecord.getMinBufferSize(sampleRateSetting, channelsSetting, fileEncodingSetting);
		Log.d("getAudioSettings", "BufferMinSize: "+bufferMinSize);	    
	    Log.d("getAudioSettings", "channelsSettingAsNumber: "+(channelsSettingAsNumber));
	}
	
	@Override
	public void run() {
		dataWritten = 0;		
		// Bytes per second of 16-bit PCM. Example: 44100 Hz stereo gives 16 × 44100 × 2 / 8 =
		// 176400.
		long secsDurationSize = 16L * sampleRateSetting * channelsSettingAsNumber / 8L;
		byte[] buffer = new byte[bufferMinSize];

		Effect cutSilenceEffect=new EfCutSilence();
		((EfCutSilence) cutSilenceEffect).setParams(-58);
		
		AudioDisplayLive audioLive = null;
		
        dataWritten = 0;
        isStopped = false;
        int buffersCountForDisplay = 0;
        audioLive=new AudioDisplayLive(context,null,new Point(visualSpectrumWidht,visualSpectrumHeight));
        // Capture starts before the loop, so the first read already has data to block on.
        mAudioRecord.startRecording();        
    	/*
    	 * 
    	 *  LOGIKA SAMEGO RECORDERA
    	 * 
    	 */
    	visualizationRefreshTime = System.currentTimeMillis();        
        do {
        	
        	buffersCountForDisplay++;
            // Runs on every pass, even when the display is not updated, so the input keeps
            // draining.
            mAudioRecord.read(buffer, 0, buffer.length-1);
                        
    		// Throttles analysis to the current buffer. Example: with the last refresh at t=1000
    		// and delay 300, a pass at t=1200 is skipped and one at t=1301 updates the display.
    		if(visualizationRefreshTime+delay < System.currentTimeMillis()) {
    			visualizationRefreshTime = System.currentTimeMillis();
    			audioLive.processData(buffer);
    			List<Short> loudData=audioLive.getLoudnessDisplayData();
            	StringBuilder loudDataString = new StringBuilder();
            	for(int i=0;i<loudData.size();i++) {            		
    				loudDataString.append(Short.toString(loudData.get(i)));
    				loudDataString.append(";");    			
            	}
            	
            	List<Short> fftData=audioLive.getFttDisplayData();
            	StringBuilder fftDataString = new StringBuilder();
            	for(int i=0;i<fftData.size();i++) {            		
    				fftDataString.append(Short.toString(fftData.get(i)));
    				fftDataString.append(";");    			
            	}
            	
    			// No update reaches the listener once stopRecording has been called.
    			if(dataChangedListener!=null && !isStopped) {
        			dataChangedListener.onDataChanged(loudDataString.toString(),fftDataString.toString());
    			};
    			
    		}
        } while(!isStopped);
         
        // The loop exits only when isStopped is true, so this branch runs each time the loop ends.
        if(isStopped) {
        	mAudioRecord.stop();
    		Log.d(TAG,"AudioRedorder finished job.");    		
    		mAudioRecord.release();
	        mAudioRecord = null;			        
        }        	
        
        //zatrzymuje thread
		thread.interrupt();        
		// Clearing the field lets the next startRecording create a new Thread.
		thread=null;
	};
	
	public synchronized void pauseMe () {
		isPaused=true;
	}
}
