/*
 * Plays one recording at a time through an Android MediaPlayer, from a file path or a content:
 * URI. getInstance always builds a new player object and releases the previous one's MediaPlayer
 * first. startPlayer creates, configures and prepares the MediaPlayer on demand, then starts it
 * only if prepare succeeded. The prepared flag is shared by initMediaPlayer, onError, stopPlaying
 * and resetPlayer, and decides whether startPlayer must prepare again. Audio focus loss pauses
 * active playback, and regaining focus resumes only playback that a loss paused; onCompletion sets
 * ended and notifies the listener.
 */
package eu.renmetra.prorecord.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.garvidex.basetools.Logger;

import java.io.IOException;

import lombok.SneakyThrows;

public class RecordingsPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private long positionOnLostFocus=0;
    private MediaPlayer mMediaPlayer;
    /**
     * Set only when a focus loss paused running playback, so a later focus gain resumes that
     * playback but never one the user paused.
     */
    private boolean lostFocusOnEvent;
    private String sourceFile;
    /**
     * getInstance sets this to 0 and getDuration returns it; the real length comes from
     * getFileDuration or getMetaDuration.
     */
    private long fileDuration;
    private Context mContext;
    /**
     * Replaced on every getInstance call.
     */
    private static RecordingsPlayer instance;
    private OnPlayerStateListener mListener;
    /**
     * Volatile so that a read on another thread sees the value that onCompletion, startPlayer or
     * resetPlayer last wrote.
     */
    private volatile boolean ended=false;
    /**
     * True from a successful prepare() until the player is stopped or reset by an error; only
     * then can start() run.
     */
    private boolean prepared=false;
 
    private RecordingsPlayer(Context c, String sourceFile) {
    	lostFocusOnEvent = false;
    	mContext=c;
    	this.sourceFile=sourceFile;	
	}

	private static final String TAG = RecordingsPlayer.class.getName();

	/**
	 * Returns false when there is no MediaPlayer, and also when MediaPlayer throws
	 * IllegalStateException because it is in a state where isPlaying is not allowed.
	 */
	public boolean isPlaying () {
		boolean result=false;
		try{
			if(mMediaPlayer!=null) {
				result=mMediaPlayer.isPlaying();
			}
		}catch(IllegalStateException e) {
			
		}
		return result;
	}
	
	/**
	 * Milliseconds from the MediaPlayer; needs a player to exist.
	 */
	public long getPosition () {
		return mMediaPlayer.getCurrentPosition();
	}
	
	public void setOnPlayerStateListener (OnPlayerStateListener listener) {
		mListener=listener;
	}
	
	public boolean isEnded () {
		return ended;
	}
	
	public void pausePlaying () {
		if(mMediaPlayer.isPlaying()) {		
			mMediaPlayer.pause();
		}
	}
	
	public void resumeFromPause () {
		mMediaPlayer.start();	
	}
	
	public long getDuration () {
		return fileDuration;
	}
	
	//set current position of player in milisecs
	public void setPosition(int position) {
		if(mMediaPlayer!=null) {
			mMediaPlayer.seekTo(position);
		}
	}
	
	/**
	 * True as soon as a MediaPlayer object exists, even if it is not prepared, which is why
	 * startPlayer also checks prepared.
	 */
	public Boolean isInitialized () {
		return mMediaPlayer!=null? true:false;
	}
	
	public static RecordingsPlayer getInstance (Context context, String sourceFile) {
		if(instance==null) {
			instance=new RecordingsPlayer(context, sourceFile);
		}else {
			// Frees the old native player before the reference is dropped.
			if((instance!=null) && (instance.mMediaPlayer!=null)) {
				instance.mMediaPlayer.release();
				instance.mMediaPlayer=null;
			}
			instance=new RecordingsPlayer(context, sourceFile);
		}
		instance.fileDuration=0;
		return instance;
	}
	
	/**
	 * The new source is used only the next time initMediaPlayer sets the data source.
	 */
	public void setPlayer(Context c, String sourceFile) {
		this.sourceFile=sourceFile;
		mContext=c;
	}
    
    public void startPlayer() {
    	ended=false;
    	// A stopped player, or one reset by an error, is prepared again first.
    	if(!isInitialized() || !prepared) {
    		Log.e(TAG,"Proba odpalenia playera bez wczesniejszej inicjalizacji");
    		initMediaPlayer();
    	}    	
    	// prepared stays false if setDataSource or prepare failed, so start() is skipped instead
    	// of being called in the wrong state.
    	if(prepared) startPlaying();
    }

	/**
	 * Reuses an existing MediaPlayer. The data source must be set before prepare(), and the
	 * listeners are registered before prepare(). Audio focus is requested on every call.
	 */
	public void initMediaPlayer() {
		if(mMediaPlayer==null) {
			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setLooping(false);
		try {
			Logger.log(TAG,"MediaSource: "+sourceFile);
			if(sourceFile.startsWith("content:")) {
				mMediaPlayer.setDataSource(mContext,Uri.parse(sourceFile));
			}else {
				mMediaPlayer.setDataSource(sourceFile);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
		AudioManager mAudioManager=(AudioManager)mContext.getSystemService(mContext.AUDIO_SERVICE);
	    mAudioManager.requestAudioFocus(this,
              // Use the music stream.
              AudioManager.STREAM_MUSIC,
              // Request permanent focus.
              AudioManager.AUDIOFOCUS_GAIN);
	    mMediaPlayer.setOnErrorListener(this);
		Logger.log(TAG,"AutoStop prepared.");
		mMediaPlayer.setOnCompletionListener(this);
		try {
			mMediaPlayer.prepare();
			prepared=true;
		} catch (IOException | IllegalStateException e) {
			// No data source was set, or it can't be played: the player stays unprepared.
			e.printStackTrace();
		}
	}
  
	@Override
	public void onAudioFocusChange(int focusChange) {
	    // Every gain kind resumes playback only if lostFocusOnEvent is set. Every loss kind pauses
	    // playback that is running and sets the flag. Example: playback is running and a call
	    // takes transient focus, so playback pauses with the flag true; the gain then restarts it
	    // and clears the flag. A player paused beforehand reports isPlaying false, so it is left
	    // paused.
	    switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
	        	if(lostFocusOnEvent) {
	        		lostFocusOnEvent=false;
	        		if(mMediaPlayer!=null) {
	        			mMediaPlayer.start();	
	        		}
	        	}
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS:
		        if((mMediaPlayer!=null) && (mMediaPlayer.isPlaying())) {
		        	lostFocusOnEvent=true;
		        	mMediaPlayer.pause();	
		        };
		        break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		        if((mMediaPlayer!=null) && (mMediaPlayer.isPlaying())) {
		        	lostFocusOnEvent=true;
		        	mMediaPlayer.pause();	
		        }
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		        if((mMediaPlayer!=null) && (mMediaPlayer.isPlaying())) {
		        	lostFocusOnEvent=true;
		        	mMediaPlayer.pause();	
		        }
	            break;
	    }        
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion. reset() leaves the player Idle, so it needs a data source and prepare()
		// again before start(); startPlayer does that.
		mp.reset();
		prepared=false;
		return true;
	}

	/**
	 * Acts only while playing; a paused player is not stopped and keeps prepared true.
	 */
	public void stopPlaying() {
		if((mMediaPlayer!=null) && (mMediaPlayer.isPlaying())) {
			mMediaPlayer.stop();	
			prepared=false;
		}
	}
	
	public void startPlaying() {
		mMediaPlayer.start();	
	}

	/**
	 * Stops playback the same way stopPlaying does, and also clears ended whenever a player
	 * exists.
	 */
	public void resetPlayer () {
		if(mMediaPlayer!=null) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				prepared=false;
			}
			ended=false;
		}
	}
	
	/**
	 * After this isInitialized is false, so the next startPlayer builds a new MediaPlayer.
	 */
	public void releasePlayer () {
		if(mMediaPlayer!=null) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer=null;
		}
	};

	/**
	 * Asks the MediaPlayer, so it needs a prepared player.
	 */
	public long getFileDuration() {
		return mMediaPlayer.getDuration();
	}

	@SneakyThrows
	public long getMetaDuration() {
	    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
	    if(sourceFile.startsWith("content:")) {
	    	metaRetriever.setDataSource(mContext,Uri.parse(sourceFile));
		}else {
			metaRetriever.setDataSource(sourceFile);
		}
	    String songDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	    long duration=Long.parseLong(songDuration);
	    metaRetriever.release();
	    return duration;
	}
	
	public String getMetaDurationString () {
	    long duration=getMetaDuration();
	    // Example: 125500 ms gives seconds 5 and minutes 2, so the result is "2:5"; seconds are
	    // not zero-padded.
	    long seconds=duration%60000/1000;
	    String sec=String.valueOf(seconds);
	    String min=String.valueOf(duration/60000);   
	    return min+":"+sec;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.log(TAG,"AutoStop reached.");
		ended=true;
		if(mListener!=null) {
			mListener.onPlayingComplete();
		}
	}
	
	public interface  OnPlayerStateListener {
		void onPlayingComplete();
	}
}
