/*
 * Drops a whole audio buffer when its signal power in dB falls below a threshold, and otherwise
 * returns the buffer unchanged. The short overload measures only startPos to endPos. The byte
 * overload converts the bytes to 16-bit samples and measures all of them. Both overloads return an
 * empty array when the buffer counts as silence.
 */
package eu.renmetra.prorecord.effectsprocessing.effects;

import android.util.Log;

import eu.renmetra.prorecord.recorder.SignalPower;

import java.util.ArrayList;
import java.util.List;

public class EfCutSilence implements Effect{ // TODO: split it into 2 classes!

	private static final String TAG = EfCutSilence.class.getSimpleName();
	/**
	 * Threshold in dB that SignalPower results are compared against; it stays 0 until setParams is
	 * called.
	 */
	private int aprovedLevel;
	
	@Override
	public short[] applyEffect(short[] data, int startPos, int endPos) {
		double signalPower = SignalPower.calculatePowerDb(data, startPos, endPos);
		
		if(signalPower < aprovedLevel) {
			Log.d(TAG, "Silence detected (level: " + signalPower + ")");
			// The whole array is replaced, not just the measured range, so callers must accept a
			// zero-length result.
			data = new short[0];
		} else {
			Log.d(TAG, "Voice detected (level: " + signalPower + ")");
		}
		
		return data;
	}
	
	@Override
	public byte[] applyEffect(byte[] data, int startPos, int endPos) {
		short[] dataShort = EffectsHelper.convertByteToShort(data);
		
		double signalPower = SignalPower.calculatePowerDb(dataShort, 0, dataShort.length);
		
		if(signalPower < aprovedLevel) {
			Log.d(TAG, "Silence detected (level: " + signalPower + ")");
			data = new byte[0];
		} else {
			Log.d(TAG, "Voice detected (level: " + signalPower + ")");
		}
		
		return data;
	}

	public void setParams(int aprovedLevel) {
		this.aprovedLevel = aprovedLevel;
	}

	@Override
	public List<Short> analize(byte[] data, int startPos, int endPos) {
		// No analysis is done; each call returns a new empty list.
		return new ArrayList<Short>();
	}
	
}
