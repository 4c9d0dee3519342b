/*
 * Records 16-bit PCM from an AudioRecord on a worker thread into a series of WAV files through
 * FileManager. Each WAV file gets a matching XML file holding the GPS coordinates given at
 * creation. The outer loop in run creates a file, writes a zero header placeholder, then streams
 * blocks until the recording is stopped or the file's byte count reaches MAX_FILE_SIZE. It then
 * writes the real header and, when the size limit was hit, starts the next file without restarting
 * the AudioRecord. About every 300 ms the loop passes the buffer to AudioDisplayLive and sends the
 * loudness and FFT values to the listener as strings. While paused, blocks are read but not
 * written, and synchronized pause and resume calls add up the paused time.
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
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.core.XmlData;
import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.utils.SynchronizedQueue;
import eu.renmetra.prorecord.visuals.display.AudioDisplayLive;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Audio Recorder with "pause" and "resume" recording possibility. Pause times
 * are tracked with System.currentTimeMillis() values. Additionally, this class
 * prepares visualization data with the AudioDisplayLive class. That requires
 * "visualSpectrumWidth" and "visualSpectrumHeight" parameters in constructor.
 */

public class AudioRecorder3 implements Runnable {

	/**
	 * The byte buffer in run holds this many minimum-size blocks, and a write happens only once no
	 * further block fits.
	 */
	public static final int BUFFER_NO_PIECES = 8;

	/**
	 * Replaced by every getInstance or getInstanceWithCoords call, so callers always get a newly
	 * built recorder.
	 */
	private static AudioRecorder3 instance;

	/**
	 * Checked after each block is added, so a file can pass this limit by up to one buffer before
	 * the next file starts.
	 */
	private static final long MAX_FILE_SIZE=2136997888L;
	
	private static final String TAG = AudioRecorder3.class.getName();

	private String filename;
	private FileManager fm;
	private long dataWritten;
	private int visualSpectrumWidht;
	private int visualSpectrumHeight;
	private String fileFormat;
	private int fileEncodingSetting;
	private int channelsSetting;
	private int channelsSettingAsNumber;
	private int sampleRateSetting;
	private int bufferMinSize;
	private int sourceSetting;
	private AudioRecord mAudioRecord;
	private SynchronizedQueue guiUpdater;
	private String fileExtension;
	private String fileDir;
	private String filePrefix;
	private volatile boolean isStopped;
	private boolean activeCutSilence;
	private int activeCutSilenceLevel;
	private String gpsCoordsX;
	private String gpsCoordsY;
	private AppController appController;

	/**
	 * Together with timeOfPause and isPaused, read and written only inside synchronized methods;
	 * the loop in run reads isPaused through isRecordingPaused.
	 */
	private long totalTimeWhenPaused = 0;
	private long timeOfPause;
	private boolean isPaused;
	/**
	 * Set inside the inner loop when the size limit is reached. It ends both loops' current pass
	 * and stops the AudioRecord from being started again for the next file.
	 */
	private boolean needNewFile;

	private OnVisualDataChangedListener dataChangedListener;

	private Context context;

	private Thread t;
	private String threadName;

	/**
	 * Called on the recording thread. Each string lists values, each followed by ";", for example
	 * "12;40;".
	 */
	public interface OnVisualDataChangedListener {
		public void onDataChanged(String loudData, String fftData);
	};

	public void setOnVisualDataChangedListener(
			OnVisualDataChangedListener mListener) {
		this.dataChangedListener = mListener;
	}

	private AudioRecorder3(Context context, AppController appController,
			int visualSpectrumWidth, int visualSpectrumHeight) {
		this.context = context;
		isStopped = true;
		this.appController = appController;

		this.visualSpectrumWidht = visualSpectrumWidth;
		this.visualSpectrumHeight = visualSpectrumHeight;
		getRecorderSettings(appController);

		guiUpdater = new SynchronizedQueue();

		mAudioRecord = new AudioRecord(sourceSetting, sampleRateSetting,
				channelsSetting, fileEncodingSetting, bufferMinSize);

	}

	/**
	 * The coordinates go into the XML file created beside every audio file of the recording.
	 */
	public static AudioRecorder3 getInstanceWithCoords(Context context,
			AppController appController, int visualSpectrumWidth,
			int visualSpectrumHeight, String gpsCoordsX, String gpsCoordsY) {

		instance = new AudioRecorder3(context, appController,
				visualSpectrumWidth, visualSpectrumHeight);
		Logger.log(TAG, "Przekazujemy coordynaty recorderowi:" + gpsCoordsX
				+ " / " + gpsCoordsY);
		instance.gpsCoordsX = gpsCoordsX;
		instance.gpsCoordsY = gpsCoordsY;
		return instance;
	}

	/**
	 * Same as getInstanceWithCoords, but with empty coordinate strings.
	 */
	public static AudioRecorder3 getInstance(Context context,
			AppController appController, int visualSpectrumWidth,
			int visualSpectrumHeight) {

		instance = new AudioRecorder3(context, appController,
				visualSpectrumWidth, visualSpectrumHeight);
		instance.gpsCoordsX = "";
		instance.gpsCoordsY = "";
		return instance;
	}

	/**
	 * Adds the values to the shared queue in order, for getFromUpdater to return.
	 */
	private void addToUpdater(int[] values) {

		for (int i = 0; i < values.length; i++) {
			guiUpdater.put(values[i]);
		}

	}

	public Integer[] getFromUpdater() {
		return guiUpdater.get();
	}

	/**
	 * Stops /finishes current recording
	 */
	public synchronized void stopRecording() {
		isStopped = true;
	}

	/**
	 * Begins the new audio recording
	 */
	public void startRecording() {
		Logger.log(TAG, "Start recording ...");
		// Starting a recording resets the paused total, so pause time is counted per recording.
		totalTimeWhenPaused = 0;
		isStopped = false;
		isPaused = false;

		// run sets t to null when it finishes, so a later call builds a new Thread. Calling again
		// while a started thread is still in t makes Thread.start throw
		// IllegalThreadStateException.
		if (t == null) {

			t = new Thread(this);

		}

		t.start();

	}

	/**
	 * Pauses current recording and stores pause "init" time
	 * 
	 * @param currentTime
	 *            - time of pausing current recording ( you can use
	 *            System.currentTimeMillis() to get it)
	 */
	public synchronized void pauseRecording(long currentTime) {
		isPaused = true;
		this.timeOfPause = currentTime;
	}

	/**
	 * resume current recording and increments total paused time
	 * 
	 * @param currentTime
	 *            - time of resuming current recording ( you can use
	 *            System.currentTimeMillis() to get it)
	 */
	public synchronized void resumeRecording(long currentTime) {
		isPaused = false;
		// Example: paused at 10000 and resumed at 13500 adds 3500 ms.
		totalTimeWhenPaused += (currentTime - timeOfPause);
	}

	/**
	 * Call this function to know if recording is paused
	 * 
	 * @return true if recording is paused
	 */
	public synchronized boolean isRecordingPaused() {
		return isPaused;
	}

	/**
	 * Call this function to know total time spent paused (including the
	 * current pause)
	 * 
	 * @return time in milliseconds
	 */
	public synchronized long getTotalTimeWhenPaused() {
		// While paused, the pause still running is added. Example: a total of 3500, paused at
		// 20000, asked at 21000, gives 4500.
		return isPaused ? System.currentTimeMillis() - timeOfPause
				+ totalTimeWhenPaused : totalTimeWhenPaused;
	}

	/**
	 * The source falls back to MIC for unknown values, and a channel value other than MONO or
	 * STEREO leaves the channel fields unchanged.
	 */
	private void getRecorderSettings(AppController appController) {

		String source = appController.appPreferences
				.getCurrentValue("AUDIO_SOURCE");

		sourceSetting = MediaRecorder.AudioSource.MIC;

		if ("MIC".equals(source))
			sourceSetting = MediaRecorder.AudioSource.MIC;
		else if ("CAMCORDER".equals(source))
			sourceSetting = MediaRecorder.AudioSource.CAMCORDER;
		else if ("VOICECALL".equals(source))
			sourceSetting = MediaRecorder.AudioSource.VOICE_CALL;

		String channels = appController.appPreferences
				.getCurrentValue("AUDIO_CHANNEL");

		if (channels.equals("MONO")) {
			channelsSetting = AudioFormat.CHANNEL_IN_MONO;
			channelsSettingAsNumber = 1;
		} else if (channels.equals("STEREO")) {
			channelsSetting = AudioFormat.CHANNEL_IN_STEREO;
			channelsSettingAsNumber = 2;
		}

		Log.d("AUDIO SETTINGS", channels + " / " + channelsSetting + " / "
				+ channelsSettingAsNumber);

		String sampleRate = appController.appPreferences
				.getCurrentValue("AUDIO_SAMPLE");
		sampleRateSetting = Integer.parseInt(sampleRate);

		fileFormat = appController.appPreferences
				.getCurrentValue("FILE_FORMAT");
		Log.d(TAG, "FILE_FORMAT: " + fileFormat);

		fileExtension = "WAV";
		if (fileFormat == "WAV")
			fileExtension = "WAV";
		else if (fileFormat == "3GP")
			fileExtension = "3GP";

		if (fileFormat == "MP4")
			fileExtension = "MP4";

		fileEncodingSetting = AudioFormat.ENCODING_PCM_16BIT;
		if (fileFormat == "WAV")
			fileEncodingSetting = AudioFormat.ENCODING_PCM_16BIT;

		String activeCutSilenceStatus = appController.appPreferences
				.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS");

		// A status other than "1" or "0" leaves activeCutSilence unchanged (false at first). A
		// null status makes the string switch throw NullPointerException.
		switch (activeCutSilenceStatus) {
		case "1":
			activeCutSilence = true;
			break;
		case "0":
			activeCutSilence = false;
			break;
		default:
			break;
		}

		String cutSilenceLevelString = appController.appPreferences
				.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_VALUE");

		// Integer.valueOf throws NumberFormatException if the stored level is not a decimal
		// integer.
		activeCutSilenceLevel = Integer.valueOf(cutSilenceLevelString);
		Logger.log(TAG, "Active silence status: " + activeCutSilence + " / "
				+ activeCutSilenceLevel);

		fileDir = appController.appPreferences
				.getCurrentValue("STORAGE_DIR");

		filePrefix = appController.appPreferences.getCurrentValue("FILE_PREFIX");

		// Size in bytes; run reads byte arrays in blocks of this size.
		bufferMinSize = AudioRecord.getMinBufferSize(sampleRateSetting,
				channelsSetting, fileEncodingSetting);

		Log.d("getAudioSettings", "BufferMinSize: " + bufferMinSize);
		Log.d("getAudioSettings", "channelsSettingAsNumber: "
				+ channelsSettingAsNumber);

	}

	/**
	 * Called automatically when thread is started. Inside this method we record
	 * audio to file. Moreover we create new files when the max size constraint
	 * (about 2.1 GB) is reached and additionally pass loudness and FFT data to
	 * the visual data listener.
	 */
	@Override
	public void run() {
		dataWritten = 0;

		needNewFile = false;

		Log.d(TAG, "Katalog: " + fileDir);

		// One pass per output file; it repeats only when the inner loop ended because the size
		// limit was reached.
		do {

			fm = FileManager.getInstance(context, fileDir, FileManager.MODE_DIR);

			String newFile = null;

			String newFileName=null;
			
			// Create new audio file

			try {

				Log.d(TAG, "Tworzymy nowy plik...");
				
				// The same name, with ".xml" added, is used for the coordinates file. If
				// createFile throws, newFile stays null but the name is still used.
				newFileName = FileManager
						.getNewName(filePrefix, fileExtension, FileManager.FILENAME_MODE_DATE);
				newFile = fm.createFile(newFileName);

			} catch (FileManagerStateException e1) {
				e1.printStackTrace();
			}

			
			// Create new xml file
			Logger.log(TAG, "Tworzymy nowy plik XML...");
			
			// The XML file is created in directory mode, closed, reopened in file mode, filled
			// with the coordinates and closed, all before the audio file is opened for writing.
			FileManager fmCoords = FileManager.getInstance(context, fileDir, FileManager.MODE_DIR);
			try {
				
				String newXml=fmCoords.createXmlFile(newFileName+".xml");
							
				fmCoords.closeFile();
				
				fmCoords = FileManager.getInstance(context, newXml, FileManager.MODE_FILE);
			
				XmlData xmlData=new XmlData();
				xmlData.setCoordsX(gpsCoordsX);
				xmlData.setCoordsY(gpsCoordsY);
				
				fmCoords.saveXmlData(xmlData);
				fmCoords.closeFile();
				
			} catch (FileManagerStateException e1) {
				e1.printStackTrace();
			}


			Log.d(TAG, "Otwieramy nowy plik...");
			Log.d(TAG, "Nazwa pliku:" + newFile);
			fm = FileManager.getInstance(context, newFile, FileManager.MODE_FILE);

			long longSampleRate = sampleRateSetting;
			// Example: 44100 Hz mono gives 44100 * 16 * 1 / 8 = 88200 bytes per second.
			long byteRate = longSampleRate * 16 * (channelsSettingAsNumber) / 8;

			// A new visualizer is made for each file, sized by the width and height given at
			// construction.
			AudioDisplayLive audioLive = new AudioDisplayLive(context, null,
					new Point(visualSpectrumWidht, visualSpectrumHeight));

			StringBuilder loudDataString;
			StringBuilder fftDataString;

			long visualizationRefreshTime = System.currentTimeMillis();
			
			try {

				// ###################################################### MAIN
				// LOOP
				
				int noPieces = AudioRecorder3.BUFFER_NO_PIECES;

				// directBuffer below has the same byte size, so one full buffer always fits into
				// it.
				byte[] buffer = new byte[bufferMinSize * noPieces];
				int bufferRead = 0;

				Log.d(TAG, "Buffer size: " + bufferMinSize + "x " + noPieces);

				ByteBuffer directBuffer = ByteBuffer
						.allocateDirect(bufferMinSize * noPieces);

				if (directBuffer == null)
					Log.d(TAG, "directBuffer jest null");

				fm.openFileForWrite(directBuffer);

				Log.d("AUDIO SETTINGS", "LongSampleRate: " + longSampleRate);
				Log.d("AUDIO SETTINGS", "ByteRate: " + byteRate);
				Log.d("AUDIO SETTINGS", "channelsSettingAsNumber: "
						+ channelsSettingAsNumber);

				Effect cutSilenceEffect = new EfCutSilence();
				((EfCutSilence) cutSilenceEffect)
						.setParams(activeCutSilenceLevel);

				// Empty bytes for later header write

				byte[] emptyHeader = new byte[WaveFormat.HEADER_SIZE];

				// Reserves HEADER_SIZE bytes at the start of each file; the real header is written
				// there after the loop.
				directBuffer.put(emptyHeader);

				if (fm.getState() == FileManager.STATE_OPEN_WRITE)
					fm.write();
				else
					Log.d("AudioRecord", "Blad zapisu EmptyBuffer");

				// Only the first file starts the AudioRecord. For later files it is still running,
				// so reading continues across the file switch.
				if (needNewFile == false)
					mAudioRecord.startRecording();

				needNewFile = false;
				// Reset per file, so MAX_FILE_SIZE limits each file separately. isStopped is left
				// as it is, so a stop that came before this point ends the file after one pass.
				dataWritten = 0;

				int buffersCountForDisplay = 0;

				// Example: a 3584-byte block gives a 28672-byte buffer. After seven full reads
				// 3584 + 25088 is not above 28672, but after the eighth it is, so a write follows.
				// The wrap at the top then restarts filling at 0, dropping any block that was not
				// written.
				do {

					// prepare buffer
					if (bufferMinSize + bufferRead > buffer.length)
						bufferRead = 0;

					int bufferReadSingle = 0;

					buffersCountForDisplay++;

					// RECORDING ACTION !
					bufferReadSingle = mAudioRecord.read(buffer, bufferRead,
							bufferMinSize);
					
								
					// Runs only when more than 300 ms have passed since the last refresh. It
					// passes the whole array, including bytes outside the current fill.
					if(System.currentTimeMillis()>visualizationRefreshTime + 300){
						visualizationRefreshTime=System.currentTimeMillis();
					
					audioLive.processData(buffer);
					List<Short> loudData = audioLive.getLoudnessDisplayData();

					loudDataString = new StringBuilder();

					for (int i = 0; i < loudData.size(); i++) {
						loudDataString.append(Short.toString(loudData.get(i)))
								.append(";");
					}

					List<Short> fftData = audioLive.getFttDisplayData();
					fftDataString = new StringBuilder();

					for (int i = 0; i < fftData.size(); i++) {
						fftDataString.append(Short.toString(fftData.get(i)))
								.append(";");
					}

					
					// No updates are sent once the recording has been stopped.
					if (dataChangedListener != null && isStopped == false) {
						dataChangedListener.onDataChanged(
								loudDataString.toString(),
								fftDataString.toString());
					}
					
					}

					// inc buffer position
					bufferRead += bufferReadSingle;

					// CHECK IF BUFFER IS FULL AND START WRITE DATA TO FILE ...

					if (bufferMinSize + bufferRead > buffer.length) {

						// Silence is checked only when the preference enables it, and an empty
						// result from applyEffect means the block is silent.
						Boolean isSilence = false;

						if (activeCutSilence) {

							byte[] effectRet = cutSilenceEffect.applyEffect(
									buffer, 0, bufferRead);

							if (effectRet.length == 0)
								isSilence = true;
						}

						if (isSilence == false) {
							// While paused, audio is still read but neither written nor counted.
							// bufferRead is not reset, so the wrap check discards the data.
							if (isRecordingPaused() == false) {

								//#1 --- Clear the buffer from all garbage and set position to 0 ,  limit 0
								directBuffer.clear();
								// Then copy buffer content to directBuffer.
								directBuffer.put(buffer, 0, bufferRead);

								// Counts audio bytes only, for this file alone, and this count is
								// used for the size limit.
								dataWritten += bufferRead;

								// start a new file once the size limit is reached
								if (dataWritten >= AudioRecorder3.MAX_FILE_SIZE)
									needNewFile = true;

								try {

									if (fm.getState() == FileManager.STATE_OPEN_WRITE) {
										fm.write();
										Log.d(TAG, "Zapisano audio buffer ;)");
									}

									else {
										Log.d(TAG,
												"Blad zapisu audio buffer");
									}

									// Reset only after a write attempt; after an exception, the
									// wrap check at the top of the loop restarts the position
									// instead.
									bufferRead = 0;
								} catch (FileManagerStateException e) {
									e.printStackTrace();
								}

							}

						}
					}

				} while (isStopped == false && needNewFile == false);

				
				// When stopped, the AudioRecord is stopped and released and the header uses
				// FileManager's byte total. When the size limit was hit, only the file is closed
				// and dataWritten keeps the running count of audio bytes.
				if (isStopped == true) {
					
					mAudioRecord.stop();
					dataWritten = fm.getWrittenBytesSize();
					
					Log.d("WrittenBytesSize", Long.toString(dataWritten));
					
					fm.closeFile();
					
					Log.d(TAG, "AudioRedorder finished job.");
					
					mAudioRecord.release();
					mAudioRecord = null;
					
				} else if (needNewFile == true) {
					fm.closeFile();
				}

			} catch (FileManagerStateException e) {
				e.printStackTrace();
			}

			Log.d("AudioRecord", "Writing header...");

			// Written once per file, at position 0 over the placeholder, before the outer loop
			// decides whether to open the next file.
			WaveFormat wav = new WaveFormat();
			byte[] readyHeader = wav.generateHeader(longSampleRate,
					channelsSettingAsNumber, byteRate, dataWritten);

			fm.openAndWriteAtPos(0, readyHeader, 0, WaveFormat.HEADER_SIZE);
			Log.d("AudioRecord", "Header written.");
		} while (needNewFile == true);

		// Clearing t lets the next startRecording build a new Thread. Because t is the current
		// thread here, interrupt only sets its interrupt flag.
		t.interrupt();
		t = null;
	}

	/**
	 * Unlike pauseRecording, this does not store a pause time, so paused-time figures still count
	 * from the last pauseRecording call.
	 */
	public synchronized void pauseMe() {
		isPaused = true;
	}

}
