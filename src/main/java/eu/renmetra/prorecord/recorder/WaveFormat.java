package eu.renmetra.prorecord.recorder;

/**
 * The canonical 44-byte little-endian header of a 16-bit PCM WAV file. The length the callers pass
 * is the whole file's length, header included.
 */
public class WaveFormat {

    public static final int HEADER_SIZE = 44;

    public byte[] generateHeader(long sampleRate, int channels, long byteRate, long audioLen) {
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, channels * 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        updateAudioLength(header, audioLen);
        return header;
    }

    /** Rewrites the RIFF and data sizes of the header in place. */
    public void updateAudioLength(byte[] header, long audioLen) {
        putInt(header, 4, audioLen - 8);
        putInt(header, 40, audioLen - HEADER_SIZE);
    }

    private static void putAscii(byte[] header, int pos, String id) {
        for (int i = 0; i < id.length(); i++)
            header[pos + i] = (byte) id.charAt(i);
    }

    private static void putShort(byte[] header, int pos, int value) {
        header[pos] = (byte) (value & 0xff);
        header[pos + 1] = (byte) ((value >> 8) & 0xff);
    }

    private static void putInt(byte[] header, int pos, long value) {
        for (int i = 0; i < 4; i++)
            header[pos + i] = (byte) ((value >> (8 * i)) & 0xff);
    }
}
