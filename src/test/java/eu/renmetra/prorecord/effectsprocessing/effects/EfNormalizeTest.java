package eu.renmetra.prorecord.effectsprocessing.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EfNormalizeTest {

    /**
     * The analysis gives the signed peak of a chunk; the ratio brings that peak to the desired
     * level (0 dB is 32600), and a louder sample than the analysed peak is clipped at either sign.
     */
    @Test
    public void analysedPeakSetsTheRatioAndLouderSamplesClip() {
        short[] chunk = {100, -16300, 8150, 0};
        assertEquals(Collections.singletonList((short) -16300),
                new EfNormalize((short) -20, (short) 0).analize(EfGainTest.bytes(chunk), 0, 8));

        EfNormalize normalize = new EfNormalize((short) 0, (short) 16300);
        assertArrayEquals(new short[] {200, -32600, 16300, 0},
                EffectsHelper.convertByteToShort(normalize.applyEffect(EfGainTest.bytes(chunk), 0, 8)));
        assertArrayEquals(new short[] {32600, 32600, -32600, 32600, -32600, 0},
                EffectsHelper.convertByteToShort(normalize.applyEffect(EfGainTest.bytes(new short[] {16300, 16310, -16310, 20000, -20000, 0}), 0, 12)));
    }
}
