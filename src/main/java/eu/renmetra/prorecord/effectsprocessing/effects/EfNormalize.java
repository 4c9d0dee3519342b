package eu.renmetra.prorecord.effectsprocessing.effects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalize is changing loudest sound to the sound on calculated level.
 * Example: if loudest level in the sample is on 5 point of scale and you want to normalize it, this class
 * will scale up all sounds to desired level
 *
 */
public class EfNormalize implements Effect {
	protected static final String TAG = EfNormalize.class.getSimpleName();
	
	private short maxLevel = 32600;
	private short desiredLevel;
	private short maxAnalizedLevel;
	
	private double ratio;
	
	public EfNormalize(short desiredDbLevel, short maxAnalizedLevel) {
		desiredLevel = desiredDbLevel;
		this.maxAnalizedLevel = maxAnalizedLevel;
		
		// Scales the analysed peak to the desired level: at 0 dB (32600) a peak of 16300 gives a
		// ratio of 2.0. A negative maxAnalizedLevel would flip the sign of every sample.
		this.ratio = (double)getDecibelToSample(desiredDbLevel) / maxAnalizedLevel;
	}
	
	@Override
	public short[] applyEffect(short[] data, int startPos, int endPos) {
		// startPos and endPos are ignored; the whole array is scaled.
		short[] toRet = data;
		
		processSample(toRet); // object will be left modified :)
		
		return toRet;
	}
	
	@Override
	public byte[] applyEffect(byte[] data, int startPos, int endPos) {
		short[] toRet = EffectsHelper.convertByteToShort(data);
		
		processSample(toRet);
		
		return EffectsHelper.convertShortToByte(toRet);
	}
	
	/**
	 * Calculates Average level of chunk of incoming data
	 * @param values - incoming data chunk
	 * @return average (as short format {@link short})
	 */
	@SuppressWarnings("unused")
	private short calculateAvgSampleLevel(short[] values) {
		long sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += Math.abs(values[i]);
		}
		
		short avg = (short) (sum / values.length);
		
		return avg;
	}
	
	/**
	 * This method will find loudes peak (maximum level) in window (part)
	 * 
	 * @param values
	 *            window of data ( short format )
	 * @return index (int) of loudest peak
	 */
	private int findLoudestSample(short[] values) {
		// values must not be empty. On ties the first index found is kept.
		long max = Math.abs(values[0]);
		int maxIndex = 0;
		for (int i = 0; i < values.length; i++) {
			if (max < Math.abs(values[i])) {
				max = Math.abs(values[i]);
				maxIndex = i;
			}
		}
		return maxIndex;
	}
	
	private void processPart(short[] valuesIn) {
		
		for (int i = 0; i < valuesIn.length; i++) {
			// Clipped before the cast, so a louder sample can't wrap to the other sign.
			long scaled = Math.round(valuesIn[i] * ratio);
			if (scaled > maxLevel)
				scaled = maxLevel;
			else if (scaled < -maxLevel)
				scaled = -maxLevel;
			valuesIn[i] = (short) scaled;
		}
	}
	
	private void processSample(short[] valuesIn) {
		Log.i(TAG, "Processing Normalize smple ...");
		
		Log.d(TAG, "Loudest level: " + maxAnalizedLevel + "  Ratio: " + ratio);
		
		short[] piece = new short[valuesIn.length / 2];
		for (int half = 0; half < 2; half++) {
			for (int j = 0; j < piece.length; j++) {
				piece[j] = valuesIn[half * piece.length + j];
			}
			
			processPart(piece);
			
			for (int j = 0; j < piece.length; j++) {
				valuesIn[half * piece.length + j] = piece[j];
			}
			
		}
		// An odd count leaves one sample after the two halves.
		if (valuesIn.length % 2 == 1) {
			short[] last = {valuesIn[valuesIn.length - 1]};
			processPart(last);
			valuesIn[valuesIn.length - 1] = last[0];
		}
	}
	
	// calculate Decibel
	private long getSampleToDecibel(int sample) {
		
		long dB = Math.round(20 * Math.log10((double) sample / maxLevel));

		return dB;
	}
	
	/**
	 * Converts decibel value to sample level
	 * @param dB - level in dB
	 * @return sample level
	 */
	private long getDecibelToSample(int dB) {
		
		// -6 dB gives an amplitude of about 0.501, which is sample 16339 against maxLevel 32600.
		double amplitude = Math.pow(10, (double)dB / 20);
		double sample = amplitude * maxLevel;
		
		return Math.round(sample);
	}
	
	@Override
	public List<Short> analize(byte[] data, int startPos, int endPos) {
		short[] dataAsShort = EffectsHelper.convertByteToShort(data);
		int i = findLoudestSample(dataAsShort);
		
		List<Short> retList = new ArrayList<Short>();
		// Returns the signed sample at the peak, so a peak of -20000 comes back as -20000.
		// startPos and endPos are ignored.
		retList.add(dataAsShort[i]);
		
		return retList;
	}
	
}
