package eu.renmetra.prorecord.effectsprocessing.effects;

import java.util.List;

/**
 * Every effect/class in application is basing on this interface
 * 
 *
 * TODO: refactor - rethink it! for example - use stepCounter?
 */
public interface Effect {
	/**
	 * Apply effect on shorts window, this is most popular case
	 * @param data data in shorts MONO mode ! TODO: add stereo
	 * @param startPos real start position for processing (other has to stay unchanged)
	 * @param endPos real end position for processing
	 * @return returns changed data
	 */
	public short[] applyEffect(short[] data, int startPos, int endPos); 
	
	/**
	 * Apply effect on byte window, this method could be "expensive" because of conversions
	 * @param data raw data MONO or STEREO, effect has take this into ACCOUNT
	 * @param startPos real start position for processing (other has to stay unchanged)
	 * @param endPos real end position for processing
	 * @return returns changed data
	 */
	public byte[] applyEffect(byte[] data, int startPos, int endPos);
	
	/**
	 * For effects which make analize and then need to change data by whole effect part
	 * @param data
	 * @param startPos
	 * @param endPos
	 * @return
	 */
	public List<Short> analize(byte[] data, int startPos, int endPos); 

}
