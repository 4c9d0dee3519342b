/*
 * Runs the cut-silence effect through PostEffectsProcessor on WAV files built from a 44-byte
 * header plus loud, silent and half-length loud parts. The test checks the output length and that
 * the header keeps the source's format bytes. It also checks that the RIFF and data sizes are
 * rewritten to match what was actually written, including an output that is only the header.
 */
package eu.renmetra.prorecord.effectsprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;

import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.recorder.WaveFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PostEffectsProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The output keeps the source's header (here 8 kHz mono) with its RIFF and data sizes patched
     * to what was written, down to an empty result.
     */
    @Test
    public void outputKeepsTheSourceHeaderWithItsLengthsPatched() throws IOException {
        // The test sizes its parts in these chunks: the minimum record buffer for 44.1 kHz mono
        // 16-bit, times 8.
        int chunk = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
        byte[] loud = new byte[chunk];
        for (int i = 1; i < chunk; i += 2) {
            // Odd bytes are the high bytes of little-endian samples, so the samples alternate
            // +16384 (0x4000) and -16384 (0xc000), with low bytes 0.
            loud[i] = (byte) (i % 4 == 1 ? 0x40 : 0xc0);
        }
        // The header declares 8 kHz mono at 16000 bytes per second, with a total length of header
        // plus two chunks and a half.
        byte[] header = new WaveFormat().generateHeader(8000, 1, 16000, 44 + 2L * chunk + chunk / 2);
        File source = wav(header, loud, new byte[chunk], Arrays.copyOf(loud, chunk / 2));

        byte[] out = cutSilence(source);
        // Only the silent chunk is cut, leaving 44 + chunk + chunk / 2 bytes.
        assertEquals(44 + chunk + chunk / 2, out.length);
        checkHeader(header, out);

        File silent = wav(new WaveFormat().generateHeader(8000, 1, 16000, 44 + chunk), new byte[chunk]);
        byte[] empty = cutSilence(silent);
        assertEquals(44, empty.length);
        // The silent file's header differs from the first only in its sizes, so bytes 8 to 40
        // still match.
        checkHeader(header, empty);
    }

    private byte[] cutSilence(File source) throws IOException {
        File output = folder.newFile();
        EfCutSilence effect = new EfCutSilence();
        // -50 is the level below which a chunk counts as silence.
        effect.setParams(-50);
        new PostEffectsProcessor(RuntimeEnvironment.getApplication())
                .processFile(Uri.fromFile(source).toString(), Uri.fromFile(output).toString(), effect);
        return Files.readAllBytes(output.toPath());
    }

    private static void checkHeader(byte[] sourceHeader, byte[] out) {
        ByteBuffer fields = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 excludes its first 8 bytes, and the data size at offset 40
        // excludes the 44-byte header.
        assertEquals(out.length - 8, fields.getInt(4));
        assertEquals(out.length - 44, fields.getInt(40));
        // Bytes 8 to 40 hold the WAVE tag, the fmt chunk and the data tag; the format must be
        // copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(sourceHeader, 8, 40), Arrays.copyOfRange(out, 8, 40));
    }

    /**
     * Writes the parts into a new temporary file in the order given.
     */
    private File wav(byte[]... parts) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }
}
