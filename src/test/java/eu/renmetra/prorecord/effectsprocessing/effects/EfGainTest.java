/*
 * Checks EfGain on five little-endian samples, for a 6 dB rise and a 6 dB cut, including clipping
 * at the limit.
 */
package eu.renmetra.prorecord.effectsprocessing.effects;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EfGainTest {

    /** Each little-endian sample is multiplied by 10^(dB/20), rounded, and clipped to ±32760. */
    @Test
    public void multipliesByTheLevelsFactorAndClips() {
        short[] in = {1000, -1000, 20000, -20000, 0};
        // 10^(6/20) = 1.9953, so 1000 becomes 1995, and 20000 becomes 39905, which clips to 32760;
        // the call covers bytes 0 to 10, which is five samples.
        assertArrayEquals(new short[] {1995, -1995, 32760, -32760, 0},
                EffectsHelper.convertByteToShort(new EfGain((short) 6).applyEffect(bytes(in), 0, 10)));
        // 10^(-6/20) = 0.5012, so 1000 becomes 501 and 20000 becomes 10023.7, which rounds to
        // 10024.
        assertArrayEquals(new short[] {501, -501, 10024, -10024, 0},
                EffectsHelper.convertByteToShort(new EfGain((short) -6).applyEffect(bytes(in), 0, 10)));
    }

    /**
     * Writes each sample as its low byte then its high byte; EfNormalizeTest reuses this helper.
     */
    static byte[] bytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}
