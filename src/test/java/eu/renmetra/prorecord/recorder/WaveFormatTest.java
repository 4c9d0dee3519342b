/*
 * Checks the 44-byte PCM header from WaveFormat.generateHeader field by field, then checks that
 * updateAudioLength rewrites only the two size fields in place. The sizes are read back as
 * unsigned 32-bit values beyond the int range.
 */
package eu.renmetra.prorecord.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WaveFormatTest {

    @Test
    public void headerDescribesPcmAndTheFileLengthWithoutHeader() {
        WaveFormat wav = new WaveFormat();
        // Arguments are sample rate, channels, byte rate and the whole file's length including the
        // header: 1044 bytes here.
        byte[] header = wav.generateHeader(44100, 2, 176400, 1044);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals(44, header.length);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is 1044 - 8 = 1036.
        assertEquals(1036, fields.getInt(4));
        assertEquals("WAVEfmt ", new String(header, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, fields.getInt(16));
        assertEquals(1, fields.getShort(20));
        assertEquals(2, fields.getShort(22));
        assertEquals(44100, fields.getInt(24));
        assertEquals(176400, fields.getInt(28));
        // The block align is 2 channels × 2 bytes, at 16 bits per sample.
        assertEquals(4, fields.getShort(32));
        assertEquals(16, fields.getShort(34));
        assertEquals("data", new String(header, 36, 4, StandardCharsets.US_ASCII));
        // The data size is 1044 - 44 = 1000.
        assertEquals(1000, fields.getInt(40));

        // 3,000,000,044 is above Integer.MAX_VALUE, so the fields are masked and read back as
        // unsigned; the buffer wraps the same array, so it sees the in-place update.
        wav.updateAudioLength(header, 3_000_000_044L);
        assertEquals(3_000_000_036L, fields.getInt(4) & 0xffffffffL);
        assertEquals(3_000_000_000L, fields.getInt(40) & 0xffffffffL);
        // The sample rate is left untouched by the length update.
        assertEquals(44100, fields.getInt(24));
    }
}
