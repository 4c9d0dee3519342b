/*
 * Checks SignalPower.calculatePowerDb, the power in dB of full scale over a block given by offset
 * and length. Square waves are used because their RMS equals their amplitude.
 */
package eu.renmetra.prorecord.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalPowerTest {

    /**
     * Alternates +amplitude and -amplitude, so every sample has the same magnitude.
     */
    private static short[] square(int amplitude, int length) {
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
        }
        return data;
    }

    @Test
    public void powerIsInDecibelsOfFullScale() {
        assertEquals(0.0, SignalPower.calculatePowerDb(square(32767, 64), 0, 64), 0.01);
        // 20 * log10(328 / 32767) = -39.99, which is within 0.01 of -40.
        assertEquals(-40.0, SignalPower.calculatePowerDb(square(328, 64), 0, 64), 0.01);
    }

    @Test
    public void silenceAndEmptyBlocksAreMinusInfinity() {
        short[] loudThenSilent = new short[128];
        System.arraycopy(square(32767, 64), 0, loudThenSilent, 0, 64);

        assertEquals(Double.NEGATIVE_INFINITY, SignalPower.calculatePowerDb(loudThenSilent, 64, 64), 0);
        // An all-zero block and a zero-length block both give negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, SignalPower.calculatePowerDb(loudThenSilent, 0, 0), 0);
        // Half full-scale and half silence halve the power: 10 * log10(0.5) = -3.01.
        assertEquals(-3.01, SignalPower.calculatePowerDb(loudThenSilent, 0, 128), 0.01);
    }
}
