package eu.renmetra.prorecord.recorder;

/**
 * Loudness of a block of 16-bit PCM samples.
 */
public class SignalPower {

    private static final double FULL_SCALE = 32768.0;

    /**
     * RMS power of data[offset .. offset+count) in dB relative to 16-bit full scale (0 dB at the
     * top). An all-zero block, or an empty one, gives Double.NEGATIVE_INFINITY.
     */
    public static double calculatePowerDb(short[] data, int offset, int count) {
        double sum = 0;
        for (int i = offset; i < offset + count; i++) {
            sum += (double) data[i] * data[i];
        }
        if (sum == 0)
            return Double.NEGATIVE_INFINITY;

        return 10 * Math.log10(sum / count / (FULL_SCALE * FULL_SCALE));
    }
}
