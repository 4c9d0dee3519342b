/*
 * Builds display series from a WAV file with 4-byte frames. It always makes a loudness curve with
 * one value per loudnessResolution column, and a frequency spectrum only when fttResolution is
 * non-null. processFile reads 32 frames at evenly spaced offsets and turns each read into a
 * decibel value. It also averages runs of mono values into FFT input. Afterwards it scales
 * loudness into the range 0 to loudnessResolution.y and normalizes spectrum magnitudes against
 * their mean. Results stay in the two list fields, which the getters expose directly.
 */
package eu.renmetra.prorecord.visuals2.display;

import android.content.Context;
import android.graphics.Point;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.effectsprocessing.effects.EffectsHelper;
import eu.renmetra.prorecord.recorder.SignalPower;
import eu.renmetra.prorecord.recorder.WaveFormat;
import eu.renmetra.prorecord.visuals.display.FFT;

import org.apache.commons.math3.complex.Complex;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class AudioDisplay {
	
	/**
	 * x sets the number of reads and loudness values; y is the top of the scaled loudness range.
	 */
	protected Point loudnessResolution;
	/**
	 * When null, all FFT work is skipped and fttDisplayData stays empty.
	 */
	protected Point fttResolution;
	protected Context context;
	
	protected List<Short> loudnessDisplayData;
	protected List<Short> fttDisplayData;
	
	public AudioDisplay(Context context, Point fttResolution, Point loudnessResolution) {
		this.context = context;
		this.fttResolution = fttResolution;
		this.loudnessResolution = loudnessResolution;
		this.fttDisplayData = new ArrayList<Short>();
		this.loudnessDisplayData = new ArrayList<Short>();
	}
	
	public void processFile(String sourceFile, Effect effect) {
		FileManager fmIn = FileManager.getInstance(context, sourceFile, 100);		
		
		// Get basic variables...
		int noOfSamples = getNumOfSamples(fmIn.getFileSize());
		Logger.log("ContentValues", "SpeedTest: noOfSamples: " + noOfSamples);
		
		// Frames between read starts, floored. For example, 120000 frames over 120 columns gives
		// 1000. With fewer frames than columns it is 0, so every read starts right after the
		// header.
		long samplesPerPoint = Math.round(Math.floor((float)noOfSamples / (float)loudnessResolution.x));
		Logger.log("ContentValues", "SpeedTest: samplesPerPoint: " + samplesPerPoint);
		// Each read maps 32 frames times sampleSize 4 bytes, so 128 bytes.
		int noOfSamplesToReadOnce = 32;
		
		int sampleSize = 4;
		
		// The lists are cleared before the try block, so a failed read leaves them empty or only
		// partly filled.
		fttDisplayData.clear();
		loudnessDisplayData.clear();
		
		// Declare some temporary vars...
		List<Short> rawData = new ArrayList<Short>();
		List<Complex> fftToProcess = new ArrayList<Complex>();
		try {
			// Read data in chunks and process in quicker operations!
			FileChannel fc = fmIn.openFileForRead(null);
			
			// Skip wave header
			fmIn.position(WaveFormat.HEADER_SIZE);
			
			long offsetInFile = 0;
			
			int noOfReads = 0;
			long firstRead = WaveFormat.HEADER_SIZE;

			int iloscFtt = 0;
			int sumaFtt = 0;
			int iloscZrobionychFtt = 0;
			
			while (loudnessResolution.x > noOfReads) {
				// Each column reads only 32 frames. Reads start samplesPerPoint frames apart.
				// Example: with 1000 frames per column, read n starts at byte 44 + n * 4000.
				long currentRead = firstRead + noOfReads * samplesPerPoint * sampleSize;
				MappedByteBuffer mem = fc.map(FileChannel.MapMode.READ_ONLY, currentRead, noOfSamplesToReadOnce * sampleSize);
				byte[] mybytearray = new byte[noOfSamplesToReadOnce * sampleSize];
				mem.get(mybytearray);
				offsetInFile += mem.position();
				noOfReads++;
				short[] dataShort = EffectsHelper.convertByteToShort(mybytearray);

				// Keeps every other converted value, starting with the first, so only the first
				// 16-bit value of each frame is used.
				short[] dataShortMono = new short[dataShort.length/2];
				int x = 0;
				for (int i=0; i<dataShort.length; i = i+2) {
					dataShortMono[x++] = dataShort[i];
				}
				
				
				// Fill loudness data
				double result = SignalPower.calculatePowerDb(dataShortMono, 0, dataShortMono.length);
				
				// Silence is pinned to -92 dB, the bottom of the scale, so the later scaling maps
				// it to 0 instead of working with infinity.
				if (result ==  Double.NEGATIVE_INFINITY) result = -MIN_DECIBELS_VALUE;
				
				// One raw dB value is added per read, so rawData ends with exactly
				// loudnessResolution.x entries.
				rawData.add((short)Math.round(result));		
				
				
				// Fill FFT data
				int fftRes = 128;
				if (fttResolution != null) {
					// Each FFT input is the mean of 1/128 of the mono values read, 32 per column.
					// The running sum and count carry across reads. Example: 120 columns give
					// 3840 / 128 = 30 values per input.
					iloscFtt = Math.round((float) (noOfSamplesToReadOnce * loudnessResolution.x) / fftRes);
					int j = 0;
					while (j < dataShortMono.length && iloscZrobionychFtt < iloscFtt) {
						iloscZrobionychFtt++;
						sumaFtt += dataShortMono[j++];
						
						if (iloscZrobionychFtt == iloscFtt) {
							offsetInFile++;
							fftToProcess.add(new Complex((double) sumaFtt / (double) iloscZrobionychFtt, 0));
							iloscZrobionychFtt = 0;
							sumaFtt = 0;
						}
					}
				}
				
			}	
			fmIn.closeFile();			
			Logger.log("ContentValues", "SpeedTest: noOfReads: " + noOfReads);
			
			for (int k = 0; k < rawData.size(); k++) {
				
			}
			Logger.log("ContentValues", "raw data: " + rawData.toString());
			
			// DANE DO LOUDNESS
			int sumowanych = 0;
			int suma = 0;
			float ratio;
			// The bucket loop averages consecutive raw values until the scaled index advances.
			// Here rawData.size() equals loudnessResolution.x, so ratio is 1 and the test passes
			// at every i. Each raw value is therefore written unchanged.
			ratio = (float)loudnessResolution.x / (float)rawData.size();
			int lastWrittenX = 0;
			
			for (int i = 0; i < rawData.size(); i++) {
				sumowanych++;
				suma += rawData.get(i);
				
				if (Math.round(ratio * (i + 1)) > lastWrittenX) {
					lastWrittenX = Math.round(ratio * (i + 1));
					loudnessDisplayData.add((short) Math.round((double) suma / sumowanych));	
					sumowanych = 0;
					suma = 0;
				}
			}
			
			Logger.log("ContentValues", loudnessDisplayData.toString());
			Logger.log("ContentValues", "Loudness Size: " + loudnessDisplayData.size());
			
			// DANE DO FFT
			if (fttResolution != null) {
				Complex[] real = new Complex[fftToProcess.size()];
				for (int i = 0; i < fftToProcess.size(); i++) {				
					real[i] = fftToProcess.get(i);
				}
				// Each output bin's magnitude is rounded to a short.
				Complex[] complex = FFT.fft(real);
				for (Complex col : complex) {
					fttDisplayData.add((short)Math.round(col.abs()));
				}
			}
			
			Logger.log("ContentValues", fttDisplayData.toString());
			Logger.log("ContentValues", "FFT size: " + fttDisplayData.size());
						

			
			// Maps -92 dB to 0 and 0 dB to loudnessResolution.y. For example, with y = 27, -46 dB
			// gives round(46 * 27 / 92) = round(13.5) = 14.
			float ratioLoudness = (float)loudnessResolution.y/(float)MIN_DECIBELS_VALUE;
			int val;
			for (int i = 0; i < loudnessDisplayData.size(); i++) {
				val = Math.round((MIN_DECIBELS_VALUE + loudnessDisplayData.get(i)) * ratioLoudness);
				loudnessDisplayData.set(i, (short) val);
			}
			if (fttResolution != null) {
				if (fttDisplayData.size() >= 2) {
					// Bin 0 is overwritten with bin 1 before averaging, so bin 0's own magnitude
					// affects neither the mean nor the plot.
					fttDisplayData.set(0, fttDisplayData.get(1));
				}
				int ave = 0;
				for (int i = 0; i < fttDisplayData.size(); i++) {
					ave += fttDisplayData.get(i);
				}				
				ave = Math.round((float)ave/(float)fttDisplayData.size());
				Logger.log("ContentValues", "AVE: " + ave);
				// Scales so that the mean magnitude lands on fttResolution.y and clamps anything
				// above it. For example, with y = 40 and ave = 50 the ratio is 0.8, so 30 becomes
				// 24 and 80 becomes 64, clamped to 40. An empty list gives ave = round(NaN) = 0
				// and the loop does nothing.
				float freqRatio = (float)fttResolution.y/(float)ave;
				for (int i = 0; i < fttDisplayData.size(); i++) {
					val = Math.round(fttDisplayData.get(i) * freqRatio);
					if (val > fttResolution.y) val = fttResolution.y;
					fttDisplayData.set(i, (short) val);
					
				}
			}
			
			Logger.log("ContentValues", "Po normalizacji do wyswietlenia");
			Logger.log("ContentValues", loudnessDisplayData.toString());
			Logger.log("ContentValues", fttDisplayData.toString());
			
		} catch (FileManagerStateException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Depth of the dB scale. It serves both as the value silence is replaced with and as the
	 * offset in loudness scaling.
	 */
	protected static int MIN_DECIBELS_VALUE = 92;
	
	protected int getNumOfSamples(long fileSize) {
		// Counts 4-byte frames after the header, matching sampleSize in processFile.
		return (int) ((fileSize - WaveFormat.HEADER_SIZE) / 4);
	}
	
	/**
	 * Mean of the values; an empty array gives NaN from 0.0 / 0.0.
	 */
	protected double srednia(short[] in) {
		long suma = 0;
		for (int i = 0; i < in.length; i++) {
			suma+= in[i];
		}
		return (double)suma/(double)in.length;
	}
	

	/**
	 * @return the fttDisplayData
	 */
	public List<Short> getFttDisplayData() {
		// Returns the live field, which a later processFile clears and refills in place.
		return fttDisplayData;
	}

	/**
	 * @return the loudnessDisplayData
	 */
	public List<Short> getLoudnessDisplayData() {
		// Same live list that processFile clears and rescales, so callers see each new result
		// through one reference.
		return loudnessDisplayData;
	}
	
}
