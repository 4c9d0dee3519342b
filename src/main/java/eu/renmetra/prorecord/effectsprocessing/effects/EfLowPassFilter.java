/*
 * Smooths 16-bit samples with a one-pole exponential filter, either over one channel or separately
 * over interleaved left/right samples, and also offers a Fourier-based low-pass that removes
 * spectral bins at or above a cutoff. The smoothing state oldValue is kept between calls. In mono
 * this carries the filter across consecutive buffers, while in stereo each call reseeds it from
 * the first sample of each channel. Static counters add up the samples passed through all
 * instances, and the byte overload logs them.
 */
package eu.renmetra.prorecord.effectsprocessing.effects;

import com.garvidex.basetools.Logger;

import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class EfLowPassFilter implements Effect {

	private double cutoffFrequency;
	/**
	 * Each output moves this fraction of the way from the previous output to the new input: with
	 * old 100, input 200 and alpha 0.25, the result is 125.
	 */
	private double alpha;
	/**
	 * Null means there is no previous output yet, so the next sample passes through unchanged and
	 * seeds the filter.
	 */
	private Double oldValue;
	private boolean isMono;
	
	public EfLowPassFilter(double alpha, boolean monoNotStereo) {
		this.alpha = alpha;
		this.isMono = monoNotStereo;
	}
	
	private double filterOne(double value) {
		if(oldValue == null) {
			oldValue = value;
		} else {
			double newValue = oldValue + alpha * (value - oldValue);
			oldValue = newValue;
			value = newValue;
		}
		
		return value;
	}

	public short[] filter(short[] values) {
		short[] toRet = new short[values.length];
		
		if(isMono) {

			for(int i = 0; i < values.length; i++) {
				toRet[i] = (short) filterOne(values[i]);
			}
		} 
		
		// Stereo mode reads values[0] and values[1], so it needs at least two samples. With an odd
		// count, the final left sample is skipped by the loop and stays 0.
		if (!isMono) {
			 // filter left
			oldValue = (double) values[0];
			
			for(int i = 0; i < values.length-1; i += 2) {
				toRet[i] = (short) filterOne(values[i]);
			}
			
			// filter right
			oldValue = (double) values[1];
			
			for(int i = 1; i < values.length; i += 2) {
				toRet[i] = (short) filterOne(values[i]);
			}
		}
		
		dataIn += values.length;
		dataOut += toRet.length;
		
		return toRet;
	}
	
	/**
	 * Shared by every instance and never reset; both grow equally, because the output length
	 * always equals the input length.
	 */
	private static long dataIn = 0;
	private static long dataOut = 0; // testing filled coefficient
	
	@Override
	public short[] applyEffect(short[] data, int startPos, int endPos) {
		return filter(data);
	}

	@Override
	public byte[] applyEffect(byte[] data, int startPos, int endPos) {
		short[] output = filter(EffectsHelper.convertByteToShort(data));

		Logger.log("LowPassStats", "DataIn: " + dataIn + " / Out: " + dataOut);  
		
		return EffectsHelper.convertShortToByte(output);
	}

	@Override
	public List<Short> analize(byte[] data, int startPos, int endPos) {
		// Returns null rather than a list, so callers must check for it.
		return null;
	}
	
	
	/**
	 * Low pass filter based on Fourier transform
	 * @param data
	 * @param lowPass
	 * @param frequency
	 * @return filtered data
	 */
	public double[] fourierLowPassFilter(double[] data, double lowPass, double frequency){
        
        double filteredData[] = new double[data.length];
        
        // a) add zeros to the end of data array so length is equal to power of 2
        int finalSize = 1; // just the beginning value, must be equal 1
        while(finalSize < data.length)finalSize = finalSize*2;
        
        // FastFourierTransformer needs a power-of-two length, so the input is zero-padded: 1000
        // samples become 1024.
        double[] dataToProcess = new double[finalSize];
        for (int i = 0; i < data.length; i++){
            dataToProcess[i] = data[i];
        }
        
        // b) Process Fourier Transform
    FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
    Complex[] fourierTransform = transformer.transform(dataToProcess, TransformType.FORWARD);
    
        
        // c) Calculate data size
        int realDataSize = fourierTransform.length;
        
        
        // d) Create data which represent frequency at each point
        double[] frequencyData = new double[realDataSize];
        
        
        for (int i = 0; i < frequencyData.length; i++){
            // Bin i lies at i times the sample rate over N: with 44100 Hz and N = 1024, bin 10 is
            // about 430.7 Hz.
            frequencyData[i] = i*frequency/fourierTransform.length   ;
        }
        
        
        // e) Zero array (disable frequencies over LowPass coefficient)
        double[] zeroArray = new double[frequencyData.length];
        
        // the same size as frequencyData
        zeroArray[0] = 1;   // Because zero index is DC current, and we don't want to block it.
        for (int i = 1; i < zeroArray.length; i ++){
            if(frequencyData[i] < lowPass){
            // Bins in the upper half carry the mirrored negative frequencies and are labelled
            // above half the rate, so for a cutoff below half the rate they are zeroed. Doubling
            // the kept bins makes the real part of the inverse keep the original amplitude.
            zeroArray[i] = 2;  
            }
            else {
            	zeroArray[i] = 0;
            }
        }
        
        
        // g) Multiply fourier transform by zero array, in that way we are zeroing some peaks
        for (int i = 0; i < fourierTransform.length; i++){
        fourierTransform[i] = fourierTransform[i].multiply(zeroArray[i]);
        }
        
        
        // i) Make Inverse to real and restore sample number
        Complex[] filteredComplex = transformer.transform(fourierTransform,TransformType.INVERSE);
        for (int i = 0; i < filteredData.length; i++){
            filteredData[i] = filteredComplex[i].getReal();
        }
        
		return filteredData;
	}	
	
/**
 * Applies the same padded FFT mask as fourierLowPassFilter, but takes shorts and returns shorts.
 */
public short[] fourierLowPassFilterOnShort(short[] data, double lowPass, double frequency){
        
		short[] inputData = data;
		int dataSize = data.length;
		double[] filteredData = new double[dataSize];
        
        int finalSize = 1;
        while(finalSize < dataSize)finalSize = finalSize*2;
        double[] dataToProcess = new double[finalSize];
        for (int i = 0; i < dataSize; i++){
            dataToProcess[i] = (double)inputData[i];
        }
        
    FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
    Complex[] fourierTransform = transformer.transform(dataToProcess, TransformType.FORWARD);
    
        int realDataSize = fourierTransform.length;
        double[] frequencyData = new double[realDataSize];
        for (int i = 0; i < frequencyData.length; i++){
            frequencyData[i] = i* frequency/fourierTransform.length   ;
        }
        double[] zeroArray = new double[frequencyData.length];
        zeroArray[0] = 1;
        for (int i = 1; i < zeroArray.length; i ++){
            if(frequencyData[i] < lowPass)zeroArray[i] = 2;  else zeroArray[i] = 0;
        }
        
        for (int i = 0; i < fourierTransform.length; i++){
        fourierTransform[i] = fourierTransform[i].multiply(zeroArray[i]);
        }
        
        
        Complex[] filteredComplex = transformer.transform(fourierTransform,TransformType.INVERSE);
       
        for (int i = 0; i < filteredData.length; i++){
            filteredData[i] = filteredComplex[i].getReal();
        }
        
        short[] outputData = new short[filteredData.length];
        for (int i = 0; i < outputData.length; i++){
            // Each value is rounded to the nearest whole number before it is narrowed to a 16-bit
            // sample.
            outputData[i] = (short)Math.round(filteredData[i]);
        }
        
		return outputData;
	}	

}
