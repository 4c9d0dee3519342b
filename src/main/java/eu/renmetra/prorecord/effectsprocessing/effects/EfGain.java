package eu.renmetra.prorecord.effectsprocessing.effects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Gain effect have ability to change sounds values by specified parameters, it invokes conversions between dB and Amplitude
 *
 */
public class EfGain implements Effect {
	protected static final String TAG = "SoundGain Class";
	
	private short maxLevel = 32760;
	private short desiredLevel;
	
	/**
	 * Constructor
	 * @param gainLevel gain level in dB
	 */
	public EfGain(short gainLevel) {
		desiredLevel = gainLevel;
	}
	
	@Override
	public short[] applyEffect(short[] data, int startPos, int endPos) {
		// Works in place: the caller's array is changed and the same reference is returned.
		// startPos and endPos are ignored.
		short[] toRet = data;
		
		processPart(toRet);
		
		return toRet;
	}
	
	@Override
	public byte[] applyEffect(byte[] data, int startPos, int endPos) {
		short[] toRet = EffectsHelper.convertByteToShort(data);
		
		processPart(toRet);
		
		return EffectsHelper.convertShortToByte(toRet);
	}
	
	/**
	 * Calculates Average level of chunk of incoming data
	 * @param values - incoming data chunk
	 * @return average (as short format {@link short})
	 */
	private short calculateAvgSampleLevel(short[] values) {
		long sum = 0;
		for(int i = 0; i < values.length; i++) {
			sum += Math.abs(values[i]);
		}
		
		// values must not be empty, because a long division by zero throws ArithmeticException.
		short avg = (short) (sum / values.length);
		
		return avg;
	}
	
	private void processPart(short[] valuesIn) { // TODO: max level estimation doesn't look good, check it
		
		double factor = getDecibelToAmplitudeFactor(desiredLevel);
		
		for(int i = 0; i < valuesIn.length; i++) {
			// With +6 dB the factor is about 1.995, so 20000 becomes 39905 and is clipped to
			// 32760.
			long newValue = Math.round(valuesIn[i] * factor);
			if(newValue > maxLevel) newValue = maxLevel;
			if(newValue < -maxLevel) newValue = -maxLevel;
			
			valuesIn[i] = (short) newValue;
		}
	}
	
	// calculate Decibel
	private long getSampleToDecibel(int sample) {
		
		// Relative to maxLevel: 16380 gives about -6 dB. A sample of 0 gives log10(0) = -Infinity,
		// which Math.round maps to Long.MIN_VALUE.
		long dB = Math.round(20 * Math.log10((double)sample/maxLevel));

		return dB;
	}
	
	/**
	 * Converts decibel value to factor of amplitude parameter
	 * @param dB - gain level in dB
	 * @return factor by which amplitudes of signal have to be multiplied
	 */
	public static double getDecibelToAmplitudeFactor(int dB) {
		
		double amplitude = Math.pow(10, (double)dB/20);
		
		Log.d(TAG, "Amplitude: " + amplitude);
		
		return amplitude;
	}

	@Override
	public List<Short> analize(byte[] data, int startPos, int endPos) {
		return new ArrayList<Short>();
	}


}
