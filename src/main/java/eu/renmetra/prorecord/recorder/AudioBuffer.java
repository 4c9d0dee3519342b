/*
 * A fixed-size array of shorts with one cursor that both put and get advance, plus a count of
 * shorts written since the last reset. Static helpers convert between shorts and little-endian
 * byte pairs.
 */
package eu.renmetra.prorecord.recorder;

public class AudioBuffer {
		
        public short[] data;
        private int position;
        private int dataWritten;
 
        public AudioBuffer(int size) {
            data = new short[size];
            position = 0;
            dataWritten = 0;
        }
 
        public void setPosition(int newPosition) {
            // Clamps to the last index. For example, size 10 with setPosition(15) gives 9.
            // Negative values are stored unchanged.
            this.position = newPosition < data.length ? newPosition : data.length - 1;
        }
 
        public int position() {
            return position;
        }
 
        public int spaceLeft() {
            // One less than the free slots. For example, size 10 at position 0 gives 9.
            return data.length - position-1;
        }
 
        public void put(short oneShort) {
            data[position++] = oneShort;
            // Only put raises this count; setPosition and get leave it alone.
            dataWritten++;
        }
 
        /**
         * Writing past the end throws ArrayIndexOutOfBoundsException.
         */
        public void put(short[] shortArray, int countShorts) {
        	for(int i=0;i<countShorts;i++) {
        		put(shortArray[i]);
        	}
        }
 
        public short get() {
            // Shares the cursor with put, so reading after writing needs setPosition or reset
            // first.
            return data[position++];
        }
        
        public int getWrittenCount () {
        	return dataWritten;
        }
        
        public void reset () {
        	setPosition(0);
        	dataWritten=0;
        }
        
        public Boolean hasDataRemaining () {
        	return position<data.length;
        }
        
        /**
         * Writes the low byte first. For example, 0x1234 becomes 0x34, 0x12, and -2 becomes 0xFE,
         * 0xFF. It also zeroes each input element once that element is converted.
         */
        public static byte[] short2byte(short[] sData) {
            int shortArrsize = sData.length;
            byte[] bytes = new byte[shortArrsize * 2];
 
            for (int i = 0; i < shortArrsize; i++) {
                bytes[i * 2] = (byte) (sData[i] & 0x00FF);
                bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
                sData[i] = 0;
            }
            return bytes;
        }
        
        //STARA METODA KTORA NIE UWZGLEDNIALA < 0
        public static short byte2shortOldWrong(byte byte_1, byte byte_2) {
           return (short)(byte_1<<8 | byte_2);
        }

        /** 
        * Combines two bytes in little-endian order into a signed short.
        */
        public static short byte2short2 (byte byte1, byte byte2) {
        	byte[] BytesLitteEndian;
        	BytesLitteEndian=new byte[]{byte1,byte2};
        	int returnValueAsInt =
            	( BytesLitteEndian[0] &0xff       ) |
            	((BytesLitteEndian[1] & 0xff) << 8 )
                ;
        	return (short)returnValueAsInt;
        }
   
}
