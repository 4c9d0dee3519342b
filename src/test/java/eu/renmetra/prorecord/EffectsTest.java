/*
 * Drives the recorder app in Robolectric through the shared Host helper: each test writes
 * take.WAV, opens its Effects screen the way a user would, applies one effect and compares the
 * samples of the temp WAV the service writes with values worked out here from the same input. The
 * field main is set by openEffects, so openEffects must run before tab, apply, saveAs or preview.
 * Host.replies collects the service's replies as text, and tempFile expects exactly one tmp*.WAV
 * in the recordings folder. Sliders are moved with real touch events, so their listeners run as
 * they would on a device.
 */
package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.renmetra.prorecord.activities.effects.EffectGainFragment;
import eu.renmetra.prorecord.activities.effects.EffectNormalizeFragment;
import eu.renmetra.prorecord.activities.effects.EffectSilenceFragment;
import eu.renmetra.prorecord.activities.features.FeaturesListFragment;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Effects, reached as a user does: Features tab toggle (starts the demo), Recordings tab, a
 * recording's details, Effects. The workers cut the file in chunks of 0.4 s here
 * (AudioRecord.getMinBufferSize(44100, mono, 16 bit) * 8 bytes), so the made WAVs come in parts of
 * 0.8 s.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * Its root is the volume that openEffects hands to Host.start.
     */
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    private Main main;

    @After
    public void stop() {
        // JUnit runs this even when a test fails, so the next test's Host.start does not find the
        // host still running.
        Host.stop();
    }

    @Test
    public void cutSilenceLeavesOutTheChunksBelowTheSliderLevel() throws Exception {
        // Two 0.8 s tones, each two 0.4 s chunks. The sequence is quiet, silence of the same
        // length, then loud.
        short[] quiet = Host.tone(-30, 0.8), loud = Host.tone(-10, 0.8);
        openEffects(Host.concat(quiet, new short[quiet.length], loud));
        View tab = tab(EffectSilenceFragment.class);
        // Before any cut, the silent middle shows up as a zero loudness column.
        assertTrue(bars(tab).contains((short) 0));

        // The label checked next shows that progress p means p - 92 dB, so 72 sets -20 dB. That
        // level lies between the -30 dB and -10 dB tones, so only the loud part stays.
        drag((SeekBar) tab.findViewById(R.id.decibelsBar), -20 + 92);
        assertEquals("-20dB", ((TextView) tab.findViewById(R.id.dbCurrent)).getText().toString());
        apply(tab);

        File result = tempFile();
        // Arrays.toString is compared so that a failure prints both sample lists.
        assertEquals(Arrays.toString(loud), Arrays.toString(Host.samples(result)));
        assertFalse(bars(tab).contains((short) 0));
    }

    @Test
    public void gainMultipliesTheSamplesByTheSliderLevelsFactor() throws Exception {
        short[] samples = Host.concat(Host.tone(-20, 0.8), Host.tone(-6, 0.8));
        openEffects(samples);
        View tab = tab(EffectGainFragment.class);
        drag((SeekBar) tab.findViewById(R.id.decibelsBar), 10);
        // This is a copy, so the comparison still means something if the view refills the same
        // list in place.
        List<Short> before = new ArrayList<>(bars(tab));
        apply(tab);
        assertNotEquals(before, bars(tab));

        // Slider progress 10 is taken as +10 dB, a factor of 10^(10/20) ≈ 3.162.
        double factor = Math.pow(10, 10 / 20.0);
        short[] expected = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Each product is rounded and then clamped to ±32760, the range the expected result is
            // held to.
            expected[i] = (short) Math.max(-32760, Math.min(32760, Math.round(samples[i] * factor)));
        }
        assertEquals(Arrays.toString(expected), Arrays.toString(Host.samples(tempFile())));
    }

    @Test
    public void normalizeBringsThePeakToTheTarget() throws Exception {
        short[] samples = Host.concat(Host.tone(-20, 0.8), Host.tone(-12, 0.8));
        openEffects(samples);
        View tab = tab(EffectNormalizeFragment.class);
        // Here progress p means p - 54 dB, so 48 sets -6 dB.
        drag((SeekBar) tab.findViewById(R.id.decibelsBar), -6 + 54);
        assertEquals("-6dB", ((TextView) tab.findViewById(R.id.dbCurrent)).getText().toString());
        List<Short> before = new ArrayList<>(bars(tab));
        apply(tab);
        assertNotEquals(before, bars(tab));

        // Peak is the largest absolute sample over both tones. It is held in an int, so |-32768|
        // cannot overflow.
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        // -6 dB of the 32600 full level.
        int target = (int) Math.round(Math.pow(10, -6 / 20.0) * 32600);
        // 10^(-6/20) · 32600 ≈ 16338.7, so target is 16339, and every sample is scaled by 16339 /
        // peak.
        double ratio = (double) target / peak;
        short[] expected = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            expected[i] = (short) Math.round(samples[i] * ratio);
        }
        short[] result = Host.samples(tempFile());
        assertEquals(Arrays.toString(expected), Arrays.toString(result));
        // Both ends are taken as ints, so negating min(result) cannot overflow. The larger of the
        // two magnitudes must land exactly on target.
        assertEquals(target, Math.max(max(result), -min(result)));
    }

    @Test
    public void previewUndoAndSaveAs() throws Exception {
        // Tone, silence, tone makes 2.4 s; the silence tab at its starting level leaves 1.6 s.
        short[] tone = Host.tone(-20, 0.8), original = Host.concat(tone, new short[tone.length], tone);
        openEffects(original);
        View tab = tab(EffectSilenceFragment.class);

        // Preview plays the original (2.4 s), Preview processed the result (1.6 s).
        Host.replies.clear();
        tab.findViewById(R.id.btnPreview).performClick();
        Host.run(500);
        assertTrue(Host.replies.toString(), Host.replies.contains(PLAYER + "INITIALIZED 2400"));
        close(preview());

        apply(tab);
        File result = tempFile();
        Host.replies.clear();
        tab.findViewById(R.id.btnPreviewProcessed).performClick();
        Host.run(300);
        assertTrue(Host.replies.toString(), Host.replies.contains(PLAYER + "INITIALIZED 1600"));
        assertTrue(Host.replies.toString(), Host.replies.contains(PLAYER + "PLAYING 0"));
        // The dialog's seek bar is taken to count in ms, so 1200 lies inside the 1600 ms result.
        SeekBar seek = preview().getDialog().findViewById(R.id.previewDialogSeekBar);
        drag(seek, 1200);
        Host.run(250);
        assertTrue(Host.replies.toString(), lastPosition() >= 1200);
        close(preview());

        // Undo must delete the temp WAV and bring back the original chart, silent column included.
        tab.findViewById(R.id.btnUndo).performClick();
        Host.run(500);
        assertFalse(result.exists());
        assertTrue(bars(tab).contains((short) 0));

        apply(tab);
        short[] cut = Host.samples(tempFile());
        saveAs(tab, "kept");
        assertEquals(Arrays.toString(cut), Arrays.toString(Host.samples(new File(Host.folder(), "kept.WAV"))));

        // A second cut, saved under the existing name take, must ask before replacing.
        apply(tab);
        cut = Host.samples(tempFile());
        saveAs(tab, "take");
        DialogFragment replace = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ReplaceDialog");
        replace.getDialog().findViewById(R.id.btnReplaceCancel).performClick();
        Host.run(300);
        // After Cancel the folder holds kept.WAV, take.WAV and the temp file, and take.WAV is
        // unchanged.
        assertEquals(3, Host.folder().list().length);
        assertEquals(Arrays.toString(original), Arrays.toString(Host.samples(new File(Host.folder(), "take.WAV"))));

        // The SaveAsDialog is still open with the name take, so confirming it again brings the
        // ReplaceDialog back.
        DialogFragment saveAs = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SaveAsDialog");
        saveAs.getDialog().findViewById(R.id.btnSaveAsConfirm).performClick();
        Host.run(300);
        replace = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ReplaceDialog");
        replace.getDialog().findViewById(R.id.btnReplaceConfirm).performClick();
        Host.run(500);
        // Replacing consumes the temp file, leaving just the two named WAVs.
        assertEquals(Arrays.asList("kept.WAV", "take.WAV"), sorted(Host.folder().list()));
        assertEquals(Arrays.toString(cut), Arrays.toString(Host.samples(new File(Host.folder(), "take.WAV"))));

        // Two Backs lead from the effects screen back to the recordings list, which must show both
        // names without .WAV.
        main.onBackPressed();
        Host.run(300);
        main.onBackPressed();
        Host.run(1000);
        ListView list = Host.fragment(main, RecordingsActivityRootFragment.class).getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        assertEquals(Arrays.asList("kept", "take"), sorted(names.toArray(new String[0])));
    }

    /**
     * Sorts the array in place, so the order the folder or list gives does not matter.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * A reply is recorded as action, message and info joined by spaces, for example this prefix
     * plus "INITIALIZED 2400" for 2400 ms, or "STOPPED null" when no info came.
     */
    private static final String PLAYER = "eu.renmetra.prorecord.CONFIRMATION eu.renmetra.prorecord.CONFIRMED_PLAYER_";

    private DialogFragment preview() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PreviewDialog");
    }

    /** Close stops the player: the service confirms and sends no more positions. */
    private void close(DialogFragment preview) {
        preview.getDialog().findViewById(R.id.btnClose).performClick();
        Host.run(300);
        assertNull(preview());
        // lastIndexOf picks the stop caused by this close, not one from an earlier preview.
        int stopped = Host.replies.lastIndexOf(PLAYER + "STOPPED null");
        assertTrue(Host.replies.toString(), stopped >= 0);
        // Waits once more so that a position sent late would still be caught by the loop below.
        Host.run(300);
        for (String reply : Host.replies.subList(stopped, Host.replies.size())) {
            assertFalse(reply, reply.contains("PLAYER_POSITION"));
        }
    }

    /** The playing position the service sent last, in ms. */
    private static int lastPosition() {
        // Stays -1 when no position was sent.
        int position = -1;
        for (String reply : Host.replies) {
            if (reply.startsWith("eu.renmetra.prorecord.PLAYER_POSITION ")) {
                // The second space-separated token is the position in ms.
                position = Integer.parseInt(reply.split(" ")[1]);
            }
        }
        return position;
    }

    /**
     * The dialog adds .WAV to the typed name, as the callers' file checks show.
     */
    private void saveAs(View tab, String name) {
        tab.findViewById(R.id.btnSave).performClick();
        Host.run(300);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SaveAsDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.saveAsFileName)).setText(name);
        dialog.getDialog().findViewById(R.id.btnSaveAsConfirm).performClick();
        Host.run(500);
    }

    private static int max(short[] samples) {
        // Starts at the opposite extreme so that the first sample always replaces it. An empty
        // array returns Short.MIN_VALUE.
        int max = Short.MIN_VALUE;
        for (short s : samples) {
            max = Math.max(max, s);
        }
        return max;
    }

    private static int min(short[] samples) {
        int min = Short.MAX_VALUE;
        for (short s : samples) {
            min = Math.min(min, s);
        }
        return min;
    }

    private void openEffects(short[] samples) throws IOException {
        // Host.start is given an empty sample array; take.WAV is written after saveSetup.
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Host.writeWav(new File(Host.folder(), "take.WAV"), samples);
        main = Host.launch();
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Page 2 is the Features tab, whose first toggle starts the demo the Effects button needs;
        // page 0 is Recordings.
        pager.setCurrentItem(2);
        Host.run(300);
        ListView features = Host.fragment(main, FeaturesListFragment.class).getView().findViewById(android.R.id.list);
        features.getChildAt(0).findViewById(R.id.toggleButton).performClick();
        Host.run(300);
        pager.setCurrentItem(0);
        Host.run(1000);
        ListView recordings = Host.fragment(main, RecordingsActivityRootFragment.class).getView().findViewById(android.R.id.list);
        recordings.performItemClick(recordings.getChildAt(0), 0, 0);
        Host.run(500);
        View effects = main.findViewById(R.id.button_effects);
        // The Effects button must be visible on the details of the first recording before it is
        // pressed.
        assertTrue(effects.isShown());
        effects.performClick();
        Host.run(1000);
    }

    private View tab(Class<? extends Fragment> type) {
        ViewPager tabs = main.findViewById(R.id.pager);
        // Tab order: 0 silence, 1 gain, 2 normalize.
        tabs.setCurrentItem(type == EffectSilenceFragment.class ? 0 : type == EffectGainFragment.class ? 1 : 2);
        Host.run(500);
        return Host.fragment(main, type).getView();
    }

    /** Apply: the dialog shows while the service works, then closes; the temp WAV's header fits its data. */
    private void apply(View tab) throws IOException {
        tab.findViewById(R.id.btnApply).performClick();
        // Runs the pending transactions so the ApplyDialog can be found at once, before Host.run
        // lets the service work.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ApplyDialog");
        assertTrue(dialog.getDialog().isShowing());
        Host.run(1500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ApplyDialog"));
        File result = tempFile();
        // Reads only the first 44 bytes, little-endian as in WaveFormat. Offset 4 holds the file
        // length minus 8 and offset 40 the length minus 44.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(result.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(result.length() - 8, header.getInt(4));
        assertEquals(result.length() - 44, header.getInt(40));
    }

    /** The loudness columns the tab's chart draws. */
    private static List<Short> bars(View tab) {
        // Reads the view's private field data by reflection.
        return ReflectionHelpers.getField(tab.findViewById(R.id.loudnessView), "data");
    }

    private static File tempFile() {
        File[] temp = Host.folder().listFiles((dir, name) -> name.startsWith("tmp") && name.endsWith(".WAV"));
        // Fails unless exactly one temp WAV exists, so a leftover or missing one shows up here.
        assertEquals(1, temp.length);
        return temp[0];
    }

    /** The user puts a finger on the slider's thumb, drags it to the given progress and lifts it. */
    private static void drag(SeekBar bar, int progress) {
        // The track spans the width minus both paddings, and progress p sits at paddingLeft +
        // width · p / max. For example, a 200 px track with max 100 puts p = 10 at 20 px past the
        // left padding.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax();
        float to = bar.getPaddingLeft() + width * progress / bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the current thumb, one move, then up, 50 ms apart. A tap on the track alone
        // could be handled differently.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Checks that the rounding of the x position hit the exact progress.
        assertEquals(progress, bar.getProgress());
        // Lets the slider's listeners update the labels.
        Host.run(100);
    }
}
