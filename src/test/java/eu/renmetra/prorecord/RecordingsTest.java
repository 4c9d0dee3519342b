/*
 * Drives the recordings screens of Main under Robolectric as a user would, against WAV files and
 * note sidecars the test writes into a temporary folder. Each test calls Host.start with the
 * folder root and a sample array, writes files with wav and sidecar, then launches Main. The
 * user-step helpers press views and then call Host.run with a fixed wait, so the next assertion
 * sees a settled screen. Results are checked in three places: the visible list rows and detail
 * fields, the replies gathered in Host.replies, and the files left on disk.
 */
package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.renmetra.prorecord.activities.components.CustomViewPager;
import eu.renmetra.prorecord.activities.main.GoogleMapsFragment;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.TextFormatterHelper;
import eu.renmetra.prorecord.player.RecordingsPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * A fresh folder for each test, removed after it; its root is handed to Host.start, and files
     * are then written under Host.folder().
     */
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    /**
     * Runs after every test, passed or failed, so one test's Host session is closed before the
     * next begins.
     */
    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void listShowsRecordingsNewestFirstAndOpensDetails() throws Exception {
        // The two tests that record pass a tone here; all the others pass an empty array.
        Host.start(volume.getRoot(), Host.tone(-6, 3));
        // Modification times are set relative to now: Interview two hours back (7200_000 ms),
        // Lecture one hour back, so Lecture is newer and must be listed first.
        long now = System.currentTimeMillis();
        File interview = wav("Interview", Host.tone(-6, 2), now - 7200_000);
        File lecture = wav("Lecture", Host.tone(-20, 1), now - 3600_000);
        Main main = launch();

        // Each row reads name|duration|size|date, and the date is formatted from the file's stored
        // lastModified, so the expected string follows whatever time the file system kept.
        assertEquals(Arrays.asList("Lecture|0:01|172.31 kB|" + TextFormatterHelper.timestampToString(lecture.lastModified()),
                "Interview|0:02|344.57 kB|" + TextFormatterHelper.timestampToString(interview.lastModified())), rows(main));

        record(main);
        List<String> rows = rows(main);
        assertEquals(3, rows.size());
        // After recording, the new file is newest and so row 0; its name plus .WAV must exist, and
        // its duration and size must match what FileManager formats for that file.
        String[] row = rows.get(0).split("\\|");
        File recorded = new File(Host.folder(), row[0] + ".WAV");
        assertTrue(rows.toString(), row[0].startsWith("Rec") && recorded.exists());
        assertEquals(FileManager.readableDuration((int) Host.durationMs(recorded.getPath())), row[1]);
        assertEquals(FileManager.readableFileSize(recorded.length()), row[2]);

        // Row 1 is Lecture now that the recording sits at row 0; its details must show the same
        // name, duration and size as its row.
        open(main, 1);
        assertEquals("Lecture", text(main, R.id.textFileName));
        assertEquals("0:01", text(main, R.id.textDurationValue));
        assertEquals("172.31 kB", text(main, R.id.textSizeValue));
    }

    /** A reload, as after a recording stops, changes the rows only on the screen's own thread. */
    @Test
    public void reloadTellsTheListBeforeItsRowsChange() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("One", Host.tone(-6, 1), System.currentTimeMillis() - 60_000);
        Main main = launch();
        // Two is written after launch, so only the reload below can bring it into the list.
        wav("Two", Host.tone(-6, 1), System.currentTimeMillis());

        Host.fragment(main, RecordingsActivityRootFragment.class).refreshFilesList(Host.treeUri().toString());
        // A wall-clock wait gives any work off the screen's thread time to finish before the two
        // counts are compared.
        Thread.sleep(1000);
        // The ListView's cached count must still equal its adapter's count; rows changed off the
        // screen's thread without telling the list would make them differ.
        assertEquals(list(main).getCount(), list(main).getAdapter().getCount());
        Host.run(500);
        // Only after Host.run(500) is the adapter expected to hold both files.
        assertEquals(2, list(main).getAdapter().getCount());
    }

    @Test
    public void playReachesTheEnd() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Song", Host.tone(-6, 2), System.currentTimeMillis());
        Main main = launch();
        open(main, 0);
        Host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loudnessView).getVisibility());
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar);

        click(main, R.id.btnPlayPause);
        Host.run(600);
        // Host.replies is put in the failure message so the replies actually received can be seen.
        assertTrue(Host.replies.toString(), replied("CONFIRMED_PLAYER_PLAYING"));
        assertTrue(seekBar.getProgress() > 0);
        // Delete stays disabled while playing and must be enabled again once playback stops.
        assertFalse(main.findViewById(R.id.btnDelete).isEnabled());

        // Back while playing pauses instead of leaving the details: the player reports paused and
        // the file name is still shown.
        main.onBackPressed();
        Host.run(300);
        assertTrue(replied("CONFIRMED_PLAYER_PAUSED"));
        assertEquals("Song", text(main, R.id.textFileName));
        // Two reads 300 ms apart must match, so the seek bar is frozen while paused.
        int paused = seekBar.getProgress();
        Host.run(300);
        assertEquals(paused, seekBar.getProgress());

        // Calls the listener directly with fromUser true, as a drag would, moving to 90 so the
        // rest of the two-second tone is expected to end within the next 1000 ms, after which the
        // bar is back at 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90, true);
        click(main, R.id.btnPlayPause);
        Host.run(1000);
        assertTrue(Host.replies.toString(), replied("CONFIRMED_PLAYER_STOPPED"));
        assertEquals(0, seekBar.getProgress());
        assertTrue(main.findViewById(R.id.btnDelete).isEnabled());
    }

    /** The loudness chart is there again whenever the screen redraws it. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void chartIsDrawnOnEveryRedraw() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Song", Host.tone(-6, 2), System.currentTimeMillis());
        Main main = launch();
        open(main, 0);
        Host.run(500);
        View chart = main.findViewById(R.id.loudnessView);
        // NATIVE graphics mode makes the Canvas really rasterize; the first draw is discarded and
        // only the redraw is counted, so a chart that paints only once fails.
        drawnPixels(chart);
        assertTrue(drawnPixels(chart) > 0);
    }

    /** After a playback error, Play prepares the recording again and plays it. */
    @Test
    public void playAgainAfterAPlaybackError() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Song", Host.tone(-6, 2), System.currentTimeMillis());
        Main main = launch();
        open(main, 0);
        click(main, R.id.btnPlayPause);
        // Reads RecordingsPlayer's private static instance and its mMediaPlayer by reflection; the
        // same MediaPlayer object is checked at the end, so Play is expected to reuse it.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(RecordingsPlayer.class, "instance"), "mMediaPlayer");
        // The error is raised before ASSERT is turned on, so only the app's calls after the error
        // are held to valid states.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // As on a phone, a call in the wrong state throws.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Host.run(300);

        // With ASSERT on, any call the app makes on the player in a wrong state during these two
        // presses fails the test; afterwards the player must be playing.
        click(main, R.id.btnPlayPause);
        click(main, R.id.btnPlayPause);
        assertTrue(player.isPlaying());
    }

    @Test
    public void renameThenNotesShareAndDeleteOnTheSameScreen() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Take", Host.tone(-6, 1), System.currentTimeMillis());
        sidecar("Take", "first");
        Main main = launch();
        open(main, 0);
        // The note shown comes from the sidecar written before launch.
        assertEquals("first", text(main, R.id.textNotes));

        // Renaming moves both the WAV and its .xml sidecar, and no other file may appear.
        rename(main, "Renamed");
        assertEquals("[Renamed.WAV, Renamed.xml]", files());
        assertEquals("Renamed", text(main, R.id.textFileName));

        // Editing the note rewrites Renamed.xml in place, so the file list stays the same.
        note(main, "second");
        assertEquals("[Renamed.WAV, Renamed.xml]", files());
        assertTrue(read("Renamed.xml"), read("Renamed.xml").contains("<note>second</note>"));

        // Share from the details must point at the renamed file's document URI.
        assertEquals(uri("Renamed.WAV"), shareFromDetails(main).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Delete asks first; confirming removes both files and the list row.
        click(main, R.id.btnDelete);
        dialogClick(main, "DeleteDialog", R.id.btnDeleteConfirm);
        assertEquals("[]", files());
        assertEquals(0, list(main).getCount());
    }

    @Test
    public void renameOntoAnExistingName() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        short[] sound = Host.tone(-6, 1);
        // Keep holds a quieter tone (-30 against -6) and is a minute older, so Take is row 0 and a
        // replace can be checked by its samples.
        wav("Keep", Host.tone(-30, 1), System.currentTimeMillis() - 60_000);
        sidecar("Keep", "old note");
        wav("Take", sound, System.currentTimeMillis());
        sidecar("Take", "new note");
        Main main = launch();
        open(main, 0);

        rename(main, "Keep");
        // Cancelling the replace dialog leaves all four files untouched.
        dialogClick(main, "ReplaceDialog", R.id.btnReplaceCancel);
        assertEquals("[Keep.WAV, Keep.xml, Take.WAV, Take.xml]", files());

        // Back leaves the details; row 0 is still Take and is opened again for the confirmed
        // replace.
        main.onBackPressed();
        Host.run(1000);
        open(main, 0);
        rename(main, "Keep");
        dialogClick(main, "ReplaceDialog", R.id.btnReplaceConfirm);
        // Confirming replaces Keep: only Keep's pair remains, holding Take's samples and Take's
        // note.
        assertEquals("[Keep.WAV, Keep.xml]", files());
        assertTrue(Arrays.equals(sound, Host.samples(new File(Host.folder(), "Keep.WAV"))));
        assertTrue(read("Keep.xml").contains("new note"));
        assertEquals("Keep", text(main, R.id.textFileName));
        assertEquals(uri("Keep.WAV"), shareFromDetails(main).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        main.onBackPressed();
        Host.run(1000);
        // Back on the list, only one row remains.
        assertEquals(1, list(main).getCount());
    }

    @Test
    public void noteIsKeptInTheSidecar() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Memo", Host.tone(-6, 1), System.currentTimeMillis());
        Main main = launch();
        open(main, 0);
        // Without a sidecar, the notes box shows the app's no-notes text.
        assertEquals(main.getString(R.string.notes_box_no_notes_set), text(main, R.id.textNotes));

        note(main, "Call back at five");
        // Saving a note creates Memo.xml next to the WAV.
        assertEquals("[Memo.WAV, Memo.xml]", files());
        // Leaving and reopening reads the note back from the sidecar.
        main.onBackPressed();
        Host.run(1000);
        open(main, 0);
        assertEquals("Call back at five", text(main, R.id.textNotes));
    }

    @Test
    public void deleteFromTheRowPopup() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Old", Host.tone(-6, 1), System.currentTimeMillis() - 60_000);
        wav("Gone", Host.tone(-6, 1), System.currentTimeMillis());
        sidecar("Gone", "bye");
        Main main = launch();

        // Gone is newer, so it is row 0; cancelling the dialog keeps all three files.
        popup(main, 0, R.id.action_delete);
        dialogClick(main, "DeleteDialog", R.id.btnDeleteCancel);
        assertEquals("[Gone.WAV, Gone.xml, Old.WAV]", files());

        // Confirming removes Gone's WAV and sidecar, leaving Old as the only row.
        popup(main, 0, R.id.action_delete);
        dialogClick(main, "DeleteDialog", R.id.btnDeleteConfirm);
        assertEquals("[Old.WAV]", files());
        assertEquals(1, list(main).getCount());
        assertTrue(rows(main).get(0).startsWith("Old|"));
    }

    @Test
    public void shareFromTheRowPopup() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        wav("Talk", Host.tone(-6, 1), System.currentTimeMillis());
        Main main = launch();

        // Share from the popup starts a chooser whose inner intent sends the WAV's document URI as
        // audio/x-wav.
        popup(main, 0, R.id.action_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/x-wav", send.getType());
        assertEquals(uri("Talk.WAV"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void geoTaggedRecordingShowsItsPlaceOnTheMap() throws Exception {
        Host.start(volume.getRoot(), Host.tone(-6, 3));
        // With GPS off, turning on the geotags feature shows GPSDialog, whose settings button
        // opens the location settings.
        Host.gps(false);
        Main main = launch();

        tab(main, 2);
        featureToggle(main.findViewById(R.id.main_pager), main.getString(R.string.features_geotags_title)).performClick();
        Host.run(500);
        dialogClick(main, "GPSDialog", R.id.btnGpsSettings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // GPS comes on with a fixed position before recording, so the new sidecar is expected to
        // carry those coordinates.
        Host.gps(true);
        Host.fix(52.2297, 21.0122);

        record(main);
        // The recording is newest and so row 0; its name locates its sidecar.
        String name = rows(main).get(0).split("\\|")[0];
        assertTrue(read(name + ".xml"), read(name + ".xml").contains("<coord x=\"52.2297\" y=\"21.0122\" />"));
        open(main, 0);
        assertEquals("52.2297", text(main, R.id.coordsX));
        assertEquals("21.0122", text(main, R.id.coordsY));

        click(main, R.id.btnShowMap);
        // Show map must add the map fragment under Main's tag, with the coordinates as its
        // arguments.
        GoogleMapsFragment map = (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentByTag(Main.TAG_FRAGMENT_GOOGLE_MAPS);
        assertTrue(map != null && map.isVisible());
        assertEquals(52.2297, map.getArguments().getDouble("PARAM_LATITUDE"), 1e-9);
        assertEquals(21.0122, map.getArguments().getDouble("PARAM_LONGITUDE"), 1e-9);
        // Back from the map returns to the same details.
        main.onBackPressed();
        Host.run(500);
        assertEquals(name, text(main, R.id.textFileName));
        assertEquals("52.2297", text(main, R.id.coordsX));
    }

    // ---- the user's steps ----

    private static Main launch() {
        // Host.saveSetup is called before Host.launch on every launch in this class.
        Host.saveSetup();
        Main main = Host.launch();
        // Every test starts on tab 0, the recordings list.
        tab(main, 0);
        return main;
    }

    private static void tab(Main main, int page) {
        ((CustomViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(page);
        Host.run(1000);
    }

    /** Records about 2.5 s through the Main tab, then comes back to the Recordings tab. */
    private static void record(Main main) {
        // Tab 1 holds the record and stop buttons: 2500 ms of recording, then 1500 ms for the stop
        // to be confirmed.
        tab(main, 1);
        main.findViewById(R.id.record).performClick();
        Host.run(2500);
        main.findViewById(R.id.stop).performClick();
        Host.run(1500);
        assertTrue(Host.replies.toString(), replied("CONFIRMED_RECORD_STOP"));
        tab(main, 0);
    }

    private static boolean replied(String confirmation) {
        for (String reply : Host.replies) {
            // A substring search over all of Host.replies: any reply holding a dot followed by the
            // confirmation matches, so an earlier reply still satisfies a later check.
            if (reply.contains("." + confirmation)) {
                return true;
            }
        }
        return false;
    }

    private static void click(Main main, int id) {
        main.findViewById(id).performClick();
        // Every click is followed by 300 ms of Host.run so its effects land before the next step.
        Host.run(300);
    }

    /** The user edits the name in the details and confirms it with the edit button. */
    private static void rename(Main main, String name) {
        // The same edit button opens the field and then confirms it; the text is set between the
        // two presses.
        click(main, R.id.btnFileNameEdit);
        ((TextView) main.findViewById(R.id.editFileName)).setText(name);
        click(main, R.id.btnFileNameEdit);
    }

    private static void note(Main main, String note) {
        click(main, R.id.btnNoteEdit);
        ((TextView) main.findViewById(R.id.editNotes)).setText(note);
        click(main, R.id.btnNoteEdit);
    }

    private static void dialogClick(Main main, String tag, int button) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when the dialog is missing or not showing, before any
        // click is tried.
        assertTrue(tag + " shown", dialog != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(button).performClick();
        Host.run(1000);
    }

    /** The user opens a row's overflow popup and picks an item. */
    private static void popup(Main main, int row, int item) {
        // getChildAt counts only attached rows, so the row must be on screen.
        list(main).getChildAt(row).findViewById(R.id.btnOverflow).performClick();
        Host.run(300);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either the menu ListView itself or a view holding it under
        // android.R.id.list.
        ListView menu = window.getContentView() instanceof ListView ? (ListView) window.getContentView()
                : (ListView) window.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                // performItemClick needs a row view, so one is built from the adapter for position
                // i; every item with a matching id is clicked.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
            }
        }
        Host.run(500);
    }

    /** What the chooser that Share started offers to send. */
    private static Intent shared() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Intent shareFromDetails(Main main) {
        click(main, R.id.btnShare);
        return shared();
    }

    private static String uri(String name) {
        // Builds the document URI for primary:FOLDER/name under the tree URI, with ':' and '/'
        // percent-encoded as %3A and %2F.
        return Host.treeUri() + "/document/primary%3A" + Host.FOLDER + "%2F" + name;
    }

    private static void open(Main main, int row) {
        ListView list = list(main);
        // Clicks the attached row view at that position, as a tap on the list does, then waits
        // 1000 ms for the details.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Host.run(1000);
    }

    /** The ON/OFF button of a feature's row in the Features tab. */
    private static View featureToggle(View root, String title) {
        // findViewById searches this view and its descendants, so the check uses the first
        // toggleButton and textName found under root; on a title match that toggle is returned.
        if (root.findViewById(R.id.toggleButton) != null && root.findViewById(R.id.textName) != null
                && title.equals(((TextView) root.findViewById(R.id.textName)).getText().toString())) {
            return root.findViewById(R.id.toggleButton);
        }
        // Otherwise the children are searched depth-first; null means no view matched.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View toggle = featureToggle(((ViewGroup) root).getChildAt(i), title);
            if (toggle != null) {
                return toggle;
            }
        }
        return null;
    }

    private static ListView list(Main main) {
        // The recordings list is looked up inside contentView under android.R.id.list.
        return (ListView) main.findViewById(R.id.contentView).findViewById(android.R.id.list);
    }

    /** Each row of the recordings list as the user reads it: name, duration, size, date. */
    private static List<String> rows(Main main) {
        ListView list = list(main);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so the result holds the rows currently laid out, not
        // the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.fileName) + "|" + text(row, R.id.fileDuration) + "|" + text(row, R.id.fileSize)
                    + "|" + text(row, R.id.fileDate));
        }
        return rows;
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawnPixels(View view) {
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above zero was
        // painted by draw; the bitmap takes the view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return drawn;
    }

    private static String files() {
        String[] names = Host.folder().list();
        // Sorting makes the result independent of directory order, giving strings such as
        // [Gone.WAV, Gone.xml, Old.WAV].
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(Host.folder(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** A sidecar holding a note, as the app writes it. */
    private static void sidecar(String name, String note) throws IOException {
        // The coord element is written with empty attributes, so only the note carries data.
        Files.write(new File(Host.folder(), name + ".xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<coord x=\"\" y=\"\" /><note>" + note + "</note>").getBytes(StandardCharsets.UTF_8));
    }

    /** A WAV file of the given samples in the recordings folder, last modified at the given time. */
    private static File wav(String name, short[] samples, long modified) throws IOException {
        File file = new File(Host.folder(), name + ".WAV");
        Host.writeWav(file, samples);
        // The list orders rows by this time, newest first, so tests set it to decide which file is
        // row 0.
        file.setLastModified(modified);
        return file;
    }
}
