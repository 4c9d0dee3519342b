package eu.renmetra.prorecord.visuals.display;

import android.graphics.Point;
import android.net.Uri;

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

@RunWith(RobolectricTestRunner.class)
public class AudioDisplayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A file of fewer than 32 frames per chart column (here 30 ms, what cut silence leaves of a
     * recording with one short sound) is charted without the read position running backwards.
     */
    @Test
    public void shortFileIsChartedWithoutANegativePosition() throws IOException {
        int frames = 1323;
        File wav = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(new WaveFormat().generateHeader(44100, 2, 176400, 44 + frames * 4L));
            out.write(new byte[frames * 4]);
        }
        new AudioDisplay(RuntimeEnvironment.getApplication(), null, new Point(120, 27)).processFile(Uri.fromFile(wav).toString(), null);
    }
}
