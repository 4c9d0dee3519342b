package eu.renmetra.prorecord.effectsprocessing.effects;

/**
 * Class stores static methods for conversion between byte and short (and reverse) ! ;)
 * 
 *
 */
public class EffectsHelper {
	/**
	 * Main method which convert byte array into short array (for MONO only)
	 * @param data     byte array (always 2 times bigger than final short array)
	 * @return
	 */
	public static short[] convertByteToShort(byte[] data) {
		short[] micBufferData = new short[data.length / 2]; // divide by 2 because it's 16 bit mode TODO: information about mode should be somewhere for ALL objects
		
		int bufIndex = 0;
		// The loop advances two bytes per sample; an odd trailing byte is ignored.
		for(int i = 0; i< data.length-1; i++) { // TODO: add check if it's 8bit track to set i++ !
			short sample = 0;
	        // Little-endian, low byte first. The mask stops the low byte's sign from spreading,
	        // while the high byte keeps its sign. So 0xFF,0xFF gives -1 and 0x34,0x12 gives
	        // 0x1234.
	        sample = (short) (sample | (data[i] & 0xFF)); // low byte
	        sample = (short) (sample | (data[i+1] << 8)); // high byte
	       
	        micBufferData[bufIndex++] = sample;
	        i++;
		}
		
		return micBufferData;
	}
	
	/**
	 * Main method which convert short array (MONO) into byte array which is suitable for AudioTrack
	 * Input array is cleared (filled with zeros)
	 * @param sData short array (always 2 times smaller)
	 * @return
	 */
	public static byte[] convertShortToByte(short[] sData) {
		 int shortArrsize = sData.length;
		 byte[] bytes = new byte[shortArrsize * 2];

		 for (int i = 0; i < shortArrsize; i++) {
		    bytes[i * 2] = (byte) (sData[i] & 0x00FF);  
		    bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
		    // Clears the input after copying, so callers must not reuse sData.
		    sData[i] = 0;
		 }
		return bytes;
	}
	

	/**
	 * Main method which convert byte array into double array (for MONO only)
	 * @param data     byte array (always 2 times bigger than final double array)
	 * @return
	 */
	public static double[] convertByteToDouble(byte[] data) {
		double[] micBufferData = new double[data.length / 2]; // divide by 2 because it's 16 bit mode TODO: information about mode should be somewhere for ALL objects
		
		int bufIndex = 0;
		for(int i = 0; i< data.length-1; i++) { // TODO: add check if it's 8bit track to set i++ !
			double sample = 0;
	        // Same little-endian order as convertByteToShort: 0x00,0x80 gives -32768.
	        sample =  (data[i] & 0xFF) | (data[i+1] << 8);
	       
	        micBufferData[bufIndex++] = sample;
	        i++;
		}
		return micBufferData;
	}

	/**
	 * Converts double array (MONO) into byte array, high byte first
	 * Input array is cleared (filled with zeros)
	 * @param sData double array (always 2 times smaller)
	 * @return
	 */
	public static byte[] convertDoubleToByte(double[] sData) {
		 int shortArrsize = sData.length;
		 byte[] bytes = new byte[shortArrsize * 2];

		 for (int i = 0; i < shortArrsize; i++) {
		    // The cast truncates toward zero, so -1.7 is written as -1. The high byte goes first,
		    // which is the reverse of the order convertByteToDouble reads.
		    bytes[i * 2] = (byte) ((short)sData[i] >> 8);  
		    bytes[(i * 2) + 1] = (byte) ((short)sData[i] & 0x00FF);
		    sData[i] = 0;
		 } 

		return bytes;
	}
	
}
