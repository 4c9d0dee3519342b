/*
 * Builds the same loudness and FFT display series as the file-based display, but from one
 * in-memory buffer of 16-bit values in pairs. processData keeps every second value, starting with
 * the first, and splits these into loudnessResolution.x equal slices, computing the dB power of
 * each. For the spectrum it averages groups into at most 128 FFT inputs, keeps the first half of
 * the bins and resamples them into fttResolution.x columns. Loudness is then mapped into
 * loudnessResolution.y, and the spectrum is scaled so its largest value reaches fttResolution.y.
 * Each call replaces the previous results.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Point;

import eu.renmetra.prorecord.effectsprocessing.effects.EffectsHelper;
import eu.renmetra.prorecord.recorder.SignalPower;

import org.apache.commons.math3.complex.Complex;

import java.util.ArrayList;
import java.util.List;

public class AudioDisplayLive {
	
	protected Context context;
	protected List<Short> fttDisplayData;
	protected List<Short> loudnessDisplayData;
	protected static int MIN_DECIBELS_VALUE = 92;
	protected Point fttResolution;
	protected Point loudnessResolution;
	
	public AudioDisplayLive(Context context, Point fftResolution, Point loudnessResolution) {
		this.context = context;
		this.fttResolution = fftResolution;
		this.loudnessResolution = loudnessResolution;
		this.fttDisplayData = new ArrayList<Short>();
		this.loudnessDisplayData = new ArrayList<Short>();
	}
	
	
	
	public void processData(byte[] buffer) {
		int noOfSamples = getNumOfSamples(buffer.length);
		long blockSize = Math.round(Math.floor(noOfSamples/(float)loudnessResolution.x));
		int iloscFtt, sumowanychFtt = 0; 
		int sumaFtt = 0;
		int noOfReads = 0;
		fttDisplayData.clear();
		loudnessDisplayData.clear();
		List <Short> rawData = new ArrayList<Short>();
		List <Complex> fftToProcess = new ArrayList<Complex>();
		{
				noOfReads++;
				short dataShort[] = EffectsHelper.convertByteToShort(buffer);
				short dataShortMono[] = new short[dataShort.length/2];
				int monoCount=0;
				for(int i=0;i<dataShort.length;i+=2) {
					dataShortMono[monoCount++] = dataShort[i];
				}
				
				// Slice length is floor(mono values / columns); e.g. a 4096-byte buffer gives 2048
				// shorts, 1024 mono values, and with 256 columns 4 per slice, and any remainder
				// after the last slice is ignored.
				int aveSamplesPerPoint = (int)Math.round(Math.floor(dataShortMono.length/(float)loudnessResolution.x));
				for(int i=0;i<loudnessResolution.x;i++) {
					// Slice i starts at i * aveSamplesPerPoint and spans aveSamplesPerPoint
					// values.
					double result = SignalPower.calculatePowerDb(dataShortMono, i*aveSamplesPerPoint, aveSamplesPerPoint);
					if(result == Double.NEGATIVE_INFINITY) {
						result = -MIN_DECIBELS_VALUE;
					}
					rawData.add((short)Math.round(result));
				}
				
				int fftRes = 128;
				if(fttResolution != null) {
					fftToProcess.clear();
					// Group size is floor(mono values / 128), e.g. 1024 / 128 = 8; with fewer than
					// 128 mono values it is 0 and no FFT input is collected.
					iloscFtt = (int) Math.round(Math.floor((float)dataShortMono.length/(float)fftRes));
					int averagePart = 0;
					// The averagePart cap stops collection at 128 inputs even when the division
					// leaves a remainder.
					for(int i=0;i<dataShortMono.length && averagePart<fftRes;i++) {
						if(sumowanychFtt<iloscFtt) {  //sumowanie wartoœci do zrobienia i-tej FFT
							sumowanychFtt++;
							sumaFtt += dataShortMono[i];
							if(sumowanychFtt >= iloscFtt) {
								averagePart++;
								fftToProcess.add(new Complex((double)sumaFtt/(double)sumowanychFtt, 0.0f));								
								sumowanychFtt = 0;
								sumaFtt = 0;
							}
						}
					}
				}
			
			int sumowanych = 0, suma = 0, outPos=0;
			// rawData holds exactly loudnessResolution.x values, so ratio is 1 and each value
			// passes through as one column.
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
				Complex[] res = FFT.fft(fftData);
				// Only the first half of the bins is kept; for real input the magnitudes of the
				// second half mirror the first.
				List<Short> fftRawData = new ArrayList<Short>(res.length/2);
				for(int j=0;j < res.length/2;j++) {
					fftRawData.add((short)Math.round((res[j]).abs()));
				}
				
				sumowanych = 0;
				suma = 0;
				outPos=0;
				// Averages bins into display columns whenever the rounded column index advances;
				// with 64 bins and 32 columns (ratio 0.5) columns close after bins 0, 2, 4 … 62,
				// so the first column holds bin 0 alone and bin 63 is dropped, and a ratio above 1
				// gives fewer columns than fttResolution.x.
				ratio = ((float)fttResolution.x)/fftRawData.size();
				for(int i=0;i<fftRawData.size();i++) {
					sumowanych++;
					suma += fftRawData.get(i);
					if(Math.round((i+1)*ratio) > outPos) {
						outPos=Math.round((i+1)*ratio);
						fttDisplayData.add((short)Math.round(suma/(double)sumowanych));
						sumowanych = 0;
						suma = 0;
					}
				}
			}
		}
			
			float loudnessRatio = loudnessResolution.y/(float)MIN_DECIBELS_VALUE;
			for(int i=0;i<loudnessDisplayData.size();i++) {
				loudnessDisplayData.set(i, (short)Math.round((MIN_DECIBELS_VALUE + loudnessDisplayData.get(i))*loudnessRatio));
			}
			if(fttResolution != null) {
				if(fttDisplayData.size()>=2) {
					fttDisplayData.set(0, fttDisplayData.get(1)); //pozbywamy sie zak³ócenia wartoœci pierwszej muzyki
				}
				// Scales by the maximum, so the largest bin maps to exactly fttResolution.y and no
				// clamping is needed.
				if(fttDisplayData.size()>0) {
					float maxValue = fttDisplayData.get(0);
					for(int i=0;i<fttDisplayData.size();i++) {
						if(maxValue<fttDisplayData.get(i)) maxValue = fttDisplayData.get(i);
					}
					float fftValueRatio = fttResolution.y/(float)maxValue;
					for(int i=0;i<fttDisplayData.size();i++) {
						fttDisplayData.set(i, (short)Math.round(fttDisplayData.get(i)*fftValueRatio));
					}
				}
			}
	}
	
	/**
	 * Frames of 4 bytes each, so a 4096-byte buffer holds 1024 frames.
	 */
	protected int getNumOfSamples(long dataSize) {
		return (int)(dataSize/4); 
	}

	/**
	 * Mean of the array as a double, summed in a long; an empty array gives NaN.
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
