/*
 * Records microphone audio as 16-bit PCM into a WAV file on a background thread, writing through
 * FileManager. A zero-filled header placeholder goes first and is overwritten with the real header
 * once recording ends. Settings are read from the app preferences once, when the single instance
 * is built. startRecording clears the stop flag and runs run on a new thread. run reads blocks
 * until stopRecording sets the volatile flag, skips blocks that EfCutSilence reports as silent,
 * then stops and releases the AudioRecord and writes the header.
 */
package eu.renmetra.prorecord.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.utils.SynchronizedQueue;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioRecorder2 implements Runnable {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AudioRecorder2 instance;

	private static final String TAG = AudioRecorder2.class.getName();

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
	/**
	 * Written by stopRecording and startRecording on the caller's thread and read by the recording
	 * loop after every read; volatile makes the change visible across threads.
	 */
	private volatile boolean isStopped;
	private boolean isPaused;

	private Context context;

	private Thread t;
	private String threadName;

	/**
	 * getRecorderSettings must run before the AudioRecord is built, because the AudioRecord
	 * constructor takes the source, rate, channel, encoding and buffer-size fields that it fills.
	 */
	private AudioRecorder2(Context context, int visualSpectrumWidth,
			int visualSpectrumHeight) {
		this.context = context;
		isStopped = true;
		this.visualSpectrumWidht = visualSpectrumWidth;
		this.visualSpectrumHeight = visualSpectrumHeight;
		getRecorderSettings();

		guiUpdater = new SynchronizedQueue();

		mAudioRecord = new AudioRecord(sourceSetting, sampleRateSetting,
				channelsSetting, fileEncodingSetting, bufferMinSize);

	}

	/**
	 * Only the first call builds the recorder; later calls return that same object and ignore
	 * their context and size arguments.
	 */
	public static AudioRecorder2 getInstance(Context context,
			int visualSpectrumWidth, int visualSpectrumHeight) {

		if (instance == null) {
			instance = new AudioRecorder2(context, visualSpectrumWidth,
					visualSpectrumHeight);
		}

		return instance;
	}

	/**
	 * Pushes the values into the shared queue one at a time, in order, for getFromUpdater to
	 * collect.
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
	 * Only raises the flag; the loop in run sees it after its current read returns, then finishes
	 * the file and writes the header.
	 */
	public synchronized void stopRecording() {
		isStopped = true;
	}

	/**
	 * A new thread starts unless one is still recording; later calls while it runs only reset the
	 * flags. A finished recording released its AudioRecord, so a new one is made for the next.
	 */
	public void startRecording() {
		isStopped = false;
		isPaused = false;
		if (t == null || !t.isAlive()) {
			if (mAudioRecord == null)
				mAudioRecord = new AudioRecord(sourceSetting, sampleRateSetting,
						channelsSetting, fileEncodingSetting, bufferMinSize);
			t = new Thread(this);
			t.start();
		}

	}

	/**
	 * The source falls back to MIC for an unknown value. A channel value other than MONO or STEREO
	 * leaves both channel fields unchanged (0 on the first call).
	 */
	private void getRecorderSettings() {
		AppController appController = ((AppController) context
				.getApplicationContext());

		if (context == null)
			Log.d(TAG, "Mamy problem z nullem");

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
		// Integer.parseInt throws NumberFormatException if the stored rate is not a decimal
		// integer.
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

		// Every path here ends with 16-bit PCM, which the 16 bits per sample in run's byteRate
		// assumes.
		fileEncodingSetting = AudioFormat.ENCODING_PCM_16BIT;
		if (fileFormat == "WAV")
			fileEncodingSetting = AudioFormat.ENCODING_PCM_16BIT;

		fileDir = appController.appPreferences
				.getCurrentValue("STORAGE_DIR");

		filePrefix = appController.appPreferences.getCurrentValue("FILE_PREFIX");

		// getMinBufferSize returns a size in bytes; run uses the same number as a count of shorts
		// per read.
		bufferMinSize = AudioRecord.getMinBufferSize(sampleRateSetting,
				channelsSetting, fileEncodingSetting);

		Log.d("getAudioSettings", "BufferMinSize: " + bufferMinSize);
		Log.d("getAudioSettings", "channelsSettingAsNumber: "
				+ channelsSettingAsNumber);

	}

	@Override
	public void run() {
		dataWritten = 0;
		int[] valsFft;

		// In directory mode FileManager creates a date-named file; if that throws, newFile stays
		// null and is still passed on below.
		fm = FileManager.getInstance(context, fileDir, FileManager.MODE_DIR);
		String newFile = null;
		try {
			newFile = fm.createFile(FileManager.getNewName(filePrefix,
					fileExtension, FileManager.FILENAME_MODE_DATE));
		} catch (FileManagerStateException e1) {
			e1.printStackTrace();
		}

		// From here on, every fm call acts on the file just created.
		fm = FileManager.getInstance(context, newFile, FileManager.MODE_FILE);

		long longSampleRate = sampleRateSetting;
		// Example: 44100 Hz stereo gives 44100 * 16 * 2 / 8 = 176400 bytes per second.
		long byteRate = longSampleRate * 16 * (channelsSettingAsNumber) / 8;

		try {

			int noPieces = 2;
			// Two read blocks of shorts; directBuffer below has exactly the matching byte size
			// (blocks * 2 bytes).
			short[] buffer = new short[bufferMinSize * noPieces];
			int bufferRead = 0;

			Log.d(TAG, "Buffer size: " + bufferMinSize + "x " + noPieces);

			ByteBuffer directBuffer = ByteBuffer
					.allocateDirect(bufferMinSize * noPieces * 2);

			fm.openFileForWrite(directBuffer);

			Log.d("AUDIO SETTINGS", "LongSampleRate: " + longSampleRate);
			Log.d("AUDIO SETTINGS", "ByteRate: " + byteRate);
			Log.d("AUDIO SETTINGS", "channelsSettingAsNumber: "
					+ channelsSettingAsNumber);

			Effect cutSilenceEffect = new EfCutSilence();
			((EfCutSilence) cutSilenceEffect).setParams(-58);
			// Empty bytes for later header write

			byte[] emptyHeader = new byte[WaveFormat.HEADER_SIZE];
			// Reserving HEADER_SIZE bytes first puts the audio after the header, which is written
			// at position 0 when recording ends.
			directBuffer.put(emptyHeader);

			if (fm.getState() == FileManager.STATE_OPEN_WRITE)
				fm.write();
			else
				Log.d("AudioRecord", "Blad zapisu EmptyBuffer");

			mAudioRecord.startRecording();
			int buffersCountForDisplay=0;

			do {

				// Each read asks for bufferMinSize shorts starting at bufferRead. When the next
				// read would not fit, filling restarts at 0, which drops any block left unwritten.
				if (bufferMinSize + bufferRead > buffer.length)
					bufferRead = 0;

				int bufferReadSingle = 0;

				buffersCountForDisplay++;
				bufferReadSingle = mAudioRecord.read(buffer, bufferRead,
						bufferMinSize);

				// bufferRead grows by the count the read actually returned. Example: with
				// bufferMinSize 4096, two full reads give 8192 > 4096 + 4096 - 4096, which
				// triggers the write; short reads delay it.
				bufferRead += bufferReadSingle;

				if (bufferMinSize + bufferRead > buffer.length) {

						// applyEffect returning null marks the block as silent; it is then not
						// written and is overwritten after the wrap above.
						Boolean isSilence = cutSilenceEffect.applyEffect(
								buffer, 0, bufferRead) == null;
						if(!isSilence){
							
							if(buffersCountForDisplay<0){
								
								valsFft = null;
							
							if (buffer.length > 0) {
								double[] bufferAsDouble = new double[buffer.length];
								for (int j = 0; j < buffer.length; j++) {
									bufferAsDouble[j] = buffer[j];
								}

							} else {
								valsFft = new int[visualSpectrumWidht];
								Arrays.fill(valsFft, 0);
							}

							addToUpdater(valsFft);
							}
							// clear the buffer // position 0, limit 0
							
							directBuffer.clear();
							// copy buffer content to directBuffer.

							directBuffer.put(AudioBuffer.short2byte(buffer), 0,
									bufferRead * 2);

							// The header uses the byte total from getWrittenBytesSize after the
							// loop, which replaces this running count.
							dataWritten += buffer.length;

							try {
								if (fm.getState() == FileManager.STATE_OPEN_WRITE) {
									fm.write();
									Log.d("AudioRecord",
											"Zapisano audio buffer ;)");
								}

								else {
									Log.d("AudioRecord",
											"Blad zapisu audio buffer");
								}
								// Reset only after a write attempt. If it throws, the wrap check
								// at the top of the loop resets the position instead.
								bufferRead = 0;
							} catch (FileManagerStateException e) {
								e.printStackTrace();
							}
						}
				}

			} while (!(isStopped));

			// Releasing and clearing mAudioRecord makes startRecording build a fresh one for the
			// next recording.
			mAudioRecord.stop();

			dataWritten = fm.getWrittenBytesSize();
			Log.d("WrittenBytesSize", Long.toString(dataWritten));
			fm.closeFile();
			Log.d(TAG, "AudioRedorder finished job.");
			mAudioRecord.release();
			mAudioRecord = null;

		} catch (FileManagerStateException e) {
			e.printStackTrace();
		}

		Log.d("AudioRecord", "Writing header...");

		// The header is built from the rate, channel count, byte rate and byte total, then written
		// over the placeholder. This happens even when the loop ended with a
		// FileManagerStateException.
		WaveFormat wav = new WaveFormat();
		byte[] readyHeader = wav.generateHeader(longSampleRate,
				channelsSettingAsNumber, byteRate, dataWritten);

		fm.openAndWriteAtPos(0, readyHeader, 0, WaveFormat.HEADER_SIZE);
		Log.d("AudioRecord", "Header written.");
	}

	public synchronized void pauseMe() {

		isPaused = true;
	}

}
