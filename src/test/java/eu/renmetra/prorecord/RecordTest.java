package eu.renmetra.prorecord;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.preferences.PreferencesActivity;
import eu.renmetra.prorecord.activities.widgets.RecordWidget;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.recorder.AudioPreviewer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /** Samples the recorder writes at a time: 8 reads of the microphone's 100 ms buffer. */
    private static final int CHUNK = 8 * Host.SAMPLE_RATE / 10 * 2;
    private static final double CHUNK_SECONDS = 0.8;

    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void recordAndStopWritesTheInputToANewWavShownInTheList() throws Exception {
        short[] input = Host.tone(-12, 4);
        Main main = start(input);

        assertTrue("the level meter moves with the input", hasLevel(main.findViewById(R.id.frequencyView)));

        click(main, R.id.record);
        Host.run(2600);
        assertEquals(View.GONE, main.findViewById(R.id.record).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
        assertEquals(R.drawable.state_icon_rec, iconOf(main));
        String counted = ((TextView) main.findViewById(R.id.chronometerTimer)).getText().toString();
        assertTrue(counted, counted.matches("00:0[2-9]"));

        click(main, R.id.stop);
        Host.run(1500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.record).getVisibility());
        assertEquals(R.drawable.state_icon_stop, iconOf(main));
        assertEquals("00:00", ((TextView) main.findViewById(R.id.chronometerTimer)).getText().toString());

        File wav = onlyRecording();
        assertTrue(wav.getName(), wav.getName().matches("Rec\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.WAV"));
        String base = wav.getName().substring(0, wav.getName().length() - 4);
        assertTrue(new File(Host.folder(), base + ".xml").exists());

        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(Host.SAMPLE_RATE, header.getInt(24));
        assertEquals(Host.SAMPLE_RATE * 4, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(bytes.length - 44, header.getInt(40));

        short[] samples = Host.samples(wav);
        assertTrue("whole chunks of what was heard", samples.length >= CHUNK && samples.length % CHUNK == 0);
        assertArrayEquals(Arrays.copyOf(input, samples.length), samples);

        assertTrue(listedNames(main).toString(), listedNames(main).contains(base));
    }

    @Test
    public void pauseLeavesThePausedStretchOutAndTheWidgetFollows() throws Exception {
        // A tone whose level rises, so that every chunk of the input is a different one.
        short[] input = new short[10 * Host.SAMPLE_RATE * 2];
        for (int i = 0; i < input.length; i++) {
            input[i] = (short) (Math.sin(i * 0.01) * i / 30);
        }
        Main main = start(input);
        int widget = shadowOf(AppWidgetManager.getInstance(main.getApplication())).createWidget(RecordWidget.class, R.layout.widget_record);

        click(main, R.id.record);
        Host.run(2000);
        assertEquals("Recording", widgetText(widget));
        click(main, R.id.pause);
        Host.run(2000);
        assertEquals(R.drawable.state_icon_pause, iconOf(main));
        assertEquals("Paused", widgetText(widget));
        click(main, R.id.pause);
        Host.run(2000);
        assertEquals(R.drawable.state_icon_rec, iconOf(main));
        assertEquals("Recording", widgetText(widget));
        click(main, R.id.stop);
        Host.run(1000);
        assertEquals("Idle", widgetText(widget));

        short[] samples = Host.samples(onlyRecording());
        assertEquals(0, samples.length % CHUNK);
        List<Integer> chunks = new ArrayList<>();
        for (int c = 0; c < samples.length / CHUNK; c++) {
            chunks.add(chunkOfInput(input, Arrays.copyOfRange(samples, c * CHUNK, (c + 1) * CHUNK)));
        }
        // About 1.5 s before the pause and 1.5 s after it: the chunks heard while paused are gone.
        assertEquals(chunks.toString(), 0, (int) chunks.get(0));
        int gaps = 0;
        for (int c = 1; c < chunks.size(); c++) {
            assertTrue(chunks.toString(), chunks.get(c) > chunks.get(c - 1));
            gaps += chunks.get(c) - chunks.get(c - 1) - 1;
        }
        assertTrue(chunks.toString(), gaps >= 2 && chunks.size() >= 2);
    }

    @Test
    public void liveCutOutLeavesQuietChunksOutAtTheLevelSetOnItsScreen() throws Exception {
        short[] input = Host.concat(Host.tone(-12, CHUNK_SECONDS), Host.tone(-60, CHUNK_SECONDS), Host.tone(-12, CHUNK_SECONDS));
        Main main = start(input);
        AppController app = (AppController) main.getApplication();

        click(main, R.id.liveCutOutSilenceSettings);
        Host.run(1500);
        List<Short> chart = ReflectionHelpers.getField(main.findViewById(R.id.frequencyView), "data");
        assertEquals("the settings screen's chart shows the preview", 16, chart.size());
        SeekBar slider = main.findViewById(R.id.activeSilenceSeekBar);
        slider.setProgress(92 - 40);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("-40dB", ((TextView) main.findViewById(R.id.dbCurrent)).getText().toString());
        assertEquals("-40", app.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_VALUE"));
        click(main, R.id.btnActiveSilenceSetupClose);
        Host.run(500);

        click(main, R.id.activeCutOutSwitch);
        assertEquals("1", app.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS"));
        // Settings opened and left untouched keep the switch's value.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = Host.open(main, PreferencesActivity.class);
        settings.onBackPressed();
        Host.close(settings);
        Host.back(main);
        assertEquals("1", app.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS"));
        short[] on = record(main);
        assertArrayEquals(Host.concat(Arrays.copyOfRange(input, 0, CHUNK), Arrays.copyOfRange(input, 2 * CHUNK, 3 * CHUNK)), on);

        Host.run(1000);
        click(main, R.id.activeCutOutSwitch);
        assertEquals("0", app.appPreferences.getCurrentValue("AUDIO_ACTIVE_CUTSILENCE_STATUS"));
        short[] off = record(main);
        assertTrue(off.length >= 3 * CHUNK);
        assertArrayEquals(Arrays.copyOf(input, off.length), off);
    }

    /** A recording started while the level preview is still starting up has the microphone alone. */
    @Test
    public void recordRightAfterTheStartStopsThePreview() throws Exception {
        Host.start(volume.getRoot(), Host.tone(-12, 2));
        Host.saveSetup();
        Main main = Host.launch();
        click(main, R.id.record);
        Host.run(1500);
        assertTrue(Host.replies.toString(), Host.replies.toString().contains("CONFIRMED_RECORD_START"));
        Thread preview = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AudioPreviewer.class, "instance"), "thread");
        assertTrue(preview == null || !preview.isAlive());
    }

    /** The free space keeps being refreshed after a longer stay in Settings. */
    @Test
    public void freeSpaceIsRefreshedAgainAfterSettings() throws Exception {
        Main main = start(new short[0]);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = Host.open(main, PreferencesActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        settings.onBackPressed();
        Host.close(settings);
        Host.back(main);

        TextView freeSpace = main.findViewById(R.id.freeSpaceText);
        String shown = freeSpace.getText().toString();
        freeSpace.setText("");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(shown, freeSpace.getText().toString());
    }

    @Test
    public void exitWhileRecordingShowsTheNotificationThatOpensTheList() throws Exception {
        Main main = start(Host.tone(-12, 5));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        click(main, R.id.record);
        Host.run(1000);
        main.onBackPressed();
        Host.run(200);
        View yes = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExitDialog"))
                .getDialog().findViewById(R.id.btnExitYes);
        yes.performClick();
        Host.run(200);
        assertTrue(main.isFinishing());
        Host.close(main);

        Notification recording = shadowOf(notifications).getNotification(123);
        assertNotNull(recording);
        Intent[] stack = shadowOf(recording.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertTrue(open.getBooleanExtra("APP_START_FROM_NOTIFICATION", false));

        Main again = Host.launch(Main.class, open);
        Host.run(1500);
        assertNull(shadowOf(notifications).getNotification(123));
        assertEquals(View.VISIBLE, again.findViewById(R.id.stop).getVisibility());
        click(again, R.id.stop);
        Host.run(1500);
        String base = onlyRecording().getName().replace(".WAV", "");
        assertTrue(listedNames(again).toString(), listedNames(again).contains(base));
    }

    /** A new process with a finished setup, started from the launcher; the preview is running. */
    private Main start(short[] input) throws Exception {
        Host.start(volume.getRoot(), input);
        Host.saveSetup();
        Main main = Host.launch();
        Host.run(1500);
        return main;
    }

    /** Records the whole input (3 chunks and a bit), stops and returns the new file's samples. */
    private short[] record(Main main) throws Exception {
        List<File> before = recordings();
        click(main, R.id.record);
        Host.run(3300);
        click(main, R.id.stop);
        Host.run(1000);
        List<File> after = recordings();
        after.removeAll(before);
        assertEquals(1, after.size());
        return Host.samples(after.get(0));
    }

    private static void click(Main main, int id) {
        assertTrue(main.findViewById(id).performClick());
        Host.run(100);
    }

    private static int iconOf(Main main) {
        return shadowOf(((ImageView) main.findViewById(R.id.stateIcon)).getDrawable()).getCreatedFromResId();
    }

    private static boolean hasLevel(View frequencyView) {
        List<Short> levels = ReflectionHelpers.getField(frequencyView, "data");
        if (levels == null) {
            return false;
        }
        for (short level : levels) {
            if (level > 0) {
                return true;
            }
        }
        return false;
    }

    private static String widgetText(int widget) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widgetState)).getText().toString();
    }

    private List<File> recordings() {
        List<File> wavs = new ArrayList<>();
        for (File file : Host.folder().listFiles()) {
            if (file.getName().endsWith(".WAV")) {
                wavs.add(file);
            }
        }
        return wavs;
    }

    private File onlyRecording() {
        List<File> wavs = recordings();
        assertEquals(wavs.toString(), 1, wavs.size());
        return wavs.get(0);
    }

    /** The names the Recordings tab's list shows. */
    private static List<String> listedNames(Main main) {
        List<String> names = new ArrayList<>();
        android.widget.ListView list = main.findViewById(R.id.contentView).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    /** Which whole chunk of the input the samples are. */
    private static int chunkOfInput(short[] input, short[] chunk) {
        for (int c = 0; (c + 1) * CHUNK <= input.length; c++) {
            if (Arrays.equals(Arrays.copyOfRange(input, c * CHUNK, (c + 1) * CHUNK), chunk)) {
                return c;
            }
        }
        throw new AssertionError("a chunk that is not a chunk of the input");
    }
}
