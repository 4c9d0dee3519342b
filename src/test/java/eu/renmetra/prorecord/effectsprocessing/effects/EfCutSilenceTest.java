/*
 * Checks that EfCutSilence drops a whole chunk quieter than its level by returning an empty array,
 * and returns the same array for a louder chunk. At the lowest setting only all-zero samples are
 * cut.
 */
package eu.renmetra.prorecord.effectsprocessing.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import eu.renmetra.prorecord.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class EfCutSilenceTest {

    @Test
    public void aChunkBelowTheLevelIsCutAndOneAboveItKept() {
        EfCutSilence cut = new EfCutSilence();
        cut.setParams(-40);
        byte[] quiet = bytes(Host.tone(-60, 0.1));
        byte[] loud = bytes(Host.tone(-20, 0.1));
        // A -60 tone lies below the -40 level, so the whole chunk is cut.
        assertEquals(0, cut.applyEffect(quiet, 0, quiet.length).length);
        // A kept chunk comes back as the very same array, not a copy.
        assertSame(loud, cut.applyEffect(loud, 0, loud.length));

        // At the lowest level of the slider, only digital silence is cut.
        cut.setParams(-92);
        byte[] silence = new byte[quiet.length];
        // At -92 even the -60 tone is kept.
        assertSame(quiet, cut.applyEffect(quiet, 0, quiet.length));
        assertEquals(0, cut.applyEffect(silence, 0, silence.length).length);
    }

    /**
     * Packs the samples little-endian through a ShortBuffer view over the byte array.
     */
    private static byte[] bytes(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }
}
