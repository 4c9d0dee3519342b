/*
 * Reads a WAV file through FileManager and turns it into two display series sized to the given
 * resolutions: a loudness curve and an FFT magnitude spectrum. processFile maps one short window
 * of 32 frames at each of loudnessResolution.x evenly spaced positions and keeps every second
 * 16-bit value, starting with the first. It computes the dB power of each window and, if an FFT
 * resolution is given, averages the same samples into FFT inputs. It then scales loudness into
 * loudnessResolution.y and the spectrum into fttResolution.y. Each call clears the previous
 * results, which are read through the two getters; IO and state errors are printed and leave
 * whatever was built so far.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Point;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.effectsprocessing.effects.EffectsHelper;
import eu.renmetra.prorecord.recorder.SignalPower;
import eu.renmetra.prorecord.recorder.WaveFormat;

import org.apache.commons.math3.complex.Complex;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class AudioDisplay {
	
	protected Context context;
	protected List<Short> fttDisplayData;
	protected List<Short> loudnessDisplayData;
	/**
	 * Silence (negative infinity dB) is replaced by minus this value, and loudness is mapped from
	 * the range -92..0 dB onto 0..loudnessResolution.y.
	 */
	protected static int MIN_DECIBELS_VALUE = 92;
	protected Point fttResolution;
	protected Point loudnessResolution;
	
	public AudioDisplay(Context context, Point fftResolution, Point loudnessResolution) {
		this.context = context;
		this.fttResolution = fftResolution;
		this.loudnessResolution = loudnessResolution;
		this.fttDisplayData = new ArrayList<Short>();
		this.loudnessDisplayData = new ArrayList<Short>();
	}
	
	
	
	public void processFile(String sourceFile, Effect effect) {
		FileManager fmIn = FileManager.getInstance(context, sourceFile, 100);
		int noOfSamples = getNumOfSamples(fmIn.getFileSize());
		// Frames between window starts, floor(frames / columns); e.g. 48000 frames over 300
		// columns gives 160 frames, a stride of 640 bytes.
		long blockSize = Math.round(Math.floor(noOfSamples/(float)loudnessResolution.x));
		int noOfSamplesToReadOnce = 32;
		int sampleSize = 4;
		int iloscFtt, sumowanychFtt = 0; 
		int averagePart = 0;
		long bytesReadTotal = 0;
		// Windows start right after the WAV header.
		long currentPosition = WaveFormat.HEADER_SIZE;
		int sumaFtt = 0;
		int noOfReads = 0;
		fttDisplayData.clear();
		loudnessDisplayData.clear();
		List <Short> rawData = new ArrayList<Short>();
		List <Complex> fftToProcess = new ArrayList<Complex>();
		MappedByteBuffer mem;
		
		try {
			FileChannel fc = fmIn.openFileForRead(null);
			fmIn.position(WaveFormat.HEADER_SIZE);
			// One iteration per display column, so rawData ends with exactly loudnessResolution.x
			// values.
			while(loudnessResolution.x > noOfReads) {
				// Maps 32 frames of 4 bytes (128 bytes) at the current position; only these bytes
				// are read, and the position then jumps a whole block ahead.
				mem = fc.map(FileChannel.MapMode.READ_ONLY, currentPosition, noOfSamplesToReadOnce*sampleSize);
				byte[] data = new byte[noOfSamplesToReadOnce*sampleSize];
				mem.get(data);
				bytesReadTotal += mem.position();
				noOfReads++;
				currentPosition += blockSize*sampleSize;
				short dataShort[] = EffectsHelper.convertByteToShort(data);
				// Takes every second short, so 64 shorts give 32 mono values.
				short dataShortMono[] = new short[dataShort.length/2];
				int monoCount=0;
				for(int i=0;i<dataShort.length;i+=2) {
					dataShortMono[monoCount++] = dataShort[i];
				}
				double result = SignalPower.calculatePowerDb(dataShortMono, 0, dataShortMono.length);
				// A window of all zeros has no finite dB value and is clamped to the display
				// floor.
				if(result == Double.NEGATIVE_INFINITY) {
					result = -MIN_DECIBELS_VALUE;
				}
				rawData.add((short)Math.round(result));
				
				int fftRes = 128;
				if(fttResolution != null) {
					// Each FFT input is the mean of iloscFtt kept samples, out of the 32 kept per
					// column, e.g. 300 columns give 9600/128 = 75. The running sum carries over
					// from one window to the next.
					iloscFtt = Math.round((float)(noOfSamplesToReadOnce*loudnessResolution.x)/(float)fftRes); //obliczamy ile FFT trzeba zrobiæ na ca³y plik 
					for(int i=0;i<dataShortMono.length;i++) {
						if(sumowanychFtt<iloscFtt) {  //sumowanie wartoœci do zrobienia i-tej FFT
							sumowanychFtt++;
							sumaFtt += dataShortMono[i];
							if(sumowanychFtt == iloscFtt) {
								averagePart++;
								// Each completed group becomes one real-valued FFT input.
								fftToProcess.add(new Complex((double)sumaFtt/(double)sumowanychFtt, 0.0f));
								
								sumowanychFtt = 0;
								sumaFtt = 0;
							}
						}
					}
				}
			}
			fmIn.closeFile();
			
			int sumowanych = 0, suma = 0, outPos=0;
			// rawData has exactly loudnessResolution.x entries here, so ratio is 1 and each value
			// becomes its own output column.
			float ratio = ((float)loudnessResolution.x)/rawData.size();
			for(int i=0;i<rawData.size();i++) {
				sumowanych++;
				suma += rawData.get(i);
				if(Math.round((i+1)*ratio) > outPos) {
					outPos=Math.round((i+1)*ratio);
					loudnessDisplayData.add((short)Math.round(suma/(double)sumowanych));
					sumowanych = 0;
					suma = 0;
				}
			}
			
			if(fttResolution != null) {
				Complex[] fftData = new Complex[fftToProcess.size()];
				for(int m=0;m<fftToProcess.size();m++) {
					fftData[m] = fftToProcess.get(m);
				}
				// The magnitude of every returned bin is kept, in bin order.
				Complex[] res = FFT.fft(fftData);
				for(Complex item : res) {
					fttDisplayData.add((short)Math.round((item).abs()));
				}
			}
			
			// Example: y = 184 gives ratio 2, so -46 dB maps to (92 - 46) * 2 = 92 and -92 dB maps
			// to 0.
			float loudnessRatio = loudnessResolution.y/(float)MIN_DECIBELS_VALUE;
			for(int i=0;i<loudnessDisplayData.size();i++) {
				loudnessDisplayData.set(i, (short)Math.round((MIN_DECIBELS_VALUE + loudnessDisplayData.get(i))*loudnessRatio));
			}
			if(fttResolution != null) {
				// Bin 0 is replaced by bin 1 when at least two bins exist.
				if(fttDisplayData.size()>=2) {
					fttDisplayData.set(0, fttDisplayData.get(1)); //pozbywamy sie zak³ócenia wartoœci pierwszej muzyki
				}
				int ave = 0;
				for(int i=0;i<fttDisplayData.size();i++) {
					ave += fttDisplayData.get(i);
				}
				// Scaling is by the mean magnitude, so the mean maps to fttResolution.y and larger
				// values are clamped: with a mean of 50 and y = 100 the ratio is 2, so 80 becomes
				// 160 and is clamped to 100.
				ave = Math.round(ave/(float)fttDisplayData.size());
				float freqRatio = fttResolution.y/(float)ave;
				
				
				
				for(int i=0;i<fttDisplayData.size();i++) {
					int value = Math.round(fttDisplayData.get(i)*freqRatio);
					if(value > fttResolution.y) value = fttResolution.y;
					fttDisplayData.set(i, (short)value);
				}
			}
		} catch (FileManagerStateException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Frames after the header at 4 bytes each, the same frame size processFile reads.
	 */
	protected int getNumOfSamples(long fileSize) {
		return (int)((fileSize-WaveFormat.HEADER_SIZE)/4); 
	}

	/**
	 * Mean of the array as a double, summed in a long; an empty array gives 0 / 0.0, which is NaN.
	 */
	protected double srednia(short in[]) {
		long suma = 0;
		for(int i=0;i<in.length;i++) {
			suma += in[i];
		}
		return (suma/(double)in.length); 
	}
	
	public List<Short> getFttDisplayData() {
		return fttDisplayData;
	}
	
	public List<Short> getLoudnessDisplayData() {
		return loudnessDisplayData;
	}
}
