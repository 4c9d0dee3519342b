/*
 * Drives Main's first-start setup and its settings screens with Robolectric, checking what each
 * step leaves on screen and in the default SharedPreferences. Every test starts a process with
 * Host.start on its own TemporaryFolder root and an empty microphone input, launches Main and
 * clicks through real views. Where persistence matters, a test calls Host.stop and Host.start
 * again on the same root before launching anew. Stored values are read back through saved() by
 * their keys, such as STORAGE_DIR and ACCOUNT_ACTIVE_NAME.
 */
package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.activities.components.CustomViewPager;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.preferences.PreferencesActivity;
import eu.renmetra.prorecord.core.AppController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Each test gets its own empty root, so folders and recordings from one test never show in
     * another.
     */
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        // Host.stop ends the process first; logging is then set off again because the first test
        // turns it on.
        Host.stop();
        Logger.setLevel(Logger.LEVEL_OFF);
    }

    /**
     * In these tests this store outlives Host.stop and Host.start: the first test still reads
     * STORAGE_DIR after a restart, and the account test has to clear it by hand to get a first
     * start again.
     */
    private static SharedPreferences saved() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A missing id gives false instead of a NullPointerException; isShown() also needs every
     * ancestor to be visible.
     */
    private static boolean shown(Main main, int id) {
        return main.findViewById(id) != null && main.findViewById(id).isShown();
    }

    /**
     * The only account is taken, backing out of the picker keeps the storage step, the folder is
     * picked, Finish opens the pager; the next start keeps it.
     */
    @Test
    public void wizardWithOneAccountEndsInThePagerAndTheNextStartSkipsIt() throws Exception {
        // An empty sample array gives the microphone no input, so every read returns silence. With
        // the single account Host provides, launch skips the account step and opens on storage.
        Host.start(volume.getRoot(), new short[0]);
        Main main = Host.launch();
        assertTrue(shown(main, R.id.storageSetupScreen));

        main.findViewById(R.id.btnSetupStorage).performClick();
        // A null folder backs out of the picker, so nothing may be stored yet.
        Host.chooseFolder(main, null);
        assertTrue("backing out of the picker keeps the storage step", shown(main, R.id.storageSetupScreen));
        assertEquals("", saved().getString("STORAGE_DIR", ""));
        main.findViewById(R.id.btnSetupStorage).performClick();
        // With no name, chooseFolder picks the folder whose URI Host.treeUri() returns, and that
        // URI string is what setup stores.
        Host.chooseFolder(main);
        assertTrue(shown(main, R.id.finishScreen));
        assertEquals(Host.treeUri().toString(), saved().getString("STORAGE_DIR", ""));
        assertEquals(Host.ACCOUNT, saved().getString("ACCOUNT_ACTIVE_NAME", ""));

        // Logging is on from here until stop(), the span in which refusals() counts log lines.
        Logger.setLevel(Logger.LEVEL_ON);
        main.findViewById(R.id.btnSetupFinish).performClick();
        // The second after the click gives the feature pull time to reach the server.
        Host.run(1000);
        // The trailing space in the prefix keeps lines such as "Refusing request 10 " out of the
        // count.
        assertEquals("the feature pull reached the server", 1, refusals("Refusing request 1 "));
        PagerAdapter pages = ((CustomViewPager) main.findViewById(R.id.main_pager)).getAdapter();
        assertEquals(3, pages.getCount());
        assertFalse(shown(main, R.id.finishScreen));

        // A second process on the same root: launch must now go straight to the pager because
        // STORAGE_DIR is kept.
        Host.stop();
        Host.start(volume.getRoot(), new short[0]);
        main = Host.launch();
        assertTrue(shown(main, R.id.main_pager));
        assertFalse(shown(main, R.id.storageSetupScreen));
        assertEquals(Host.treeUri().toString(), saved().getString("STORAGE_DIR", ""));
    }

    /** The setup's account step: several accounts → the picked one after Next; none → a toast and the app finishes. */
    @Test
    public void accountStepTakesThePickedAccountOrFinishesWithoutOne() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        // Together with Host's own account, the picker lists two entries.
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("second.user@gmail.com", "com.google"));
        Main main = Host.launch();
        assertTrue(shown(main, R.id.accountSetupScreen));
        assertFalse(main.findViewById(R.id.btnAccountSetupNext).isEnabled());

        ListView list = main.findViewById(R.id.accountsListView);
        assertEquals(2, list.getCount());
        // Row 1 is the added account; Host.run after Next gives the app time to move on to the
        // storage step.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        main.findViewById(R.id.btnAccountSetupNext).performClick();
        Host.run(100);
        assertTrue(shown(main, R.id.storageSetupScreen));
        main.findViewById(R.id.btnSetupStorage).performClick();
        Host.chooseFolder(main);
        // Once the storage step is done, ACCOUNT_ACTIVE_NAME holds the picked account, not the
        // first one.
        assertEquals("second.user@gmail.com", saved().getString("ACCOUNT_ACTIVE_NAME", ""));

        Host.stop();
        // commit() writes at once, so the next process reads empty preferences and its launch is a
        // first start again.
        saved().edit().clear().commit();
        Host.start(volume.getRoot(), new short[0]);
        // The accounts are removed after Host.start but before launch, so they are gone by the
        // time Main reaches its account step.
        shadowOf(accounts).removeAllAccounts();
        main = Host.launch();
        assertEquals(main.getString(R.string.account_needed_to_procced), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /** Menu Settings → the storage-folder preference → Storage → back in Main the list shows the new folder. */
    @Test
    public void settingsStorageChangeReloadsTheListFromTheNewFolder() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        // Old.WAV is in the saved folder and New.WAV is in a sibling folder named Other under the
        // same root. The list rows show the names without their extension.
        wav(new File(Host.folder(), "Old.WAV"));
        wav(new File(volume.getRoot(), "Other/New.WAV"));
        Main main = Host.launch();
        ((CustomViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(0);
        Host.run(1000);
        assertTrue(Host.visibleTexts(main).toString(), Host.visibleTexts(main).contains("Old"));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = Host.open(main, PreferencesActivity.class);
        // PreferencesActivity puts its PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        click(fragment, "STORAGE_DIR");
        // This picks the sibling folder Other in the picker that the storage preference opens.
        Host.chooseFolder(settings, "Other");
        // Back press, close, then back in Main is the path a user's back press takes. The list
        // must then come from the new folder, so Old is gone.
        settings.onBackPressed();
        Host.close(settings);
        Host.back(main);
        Host.run(1000);

        List<String> texts = Host.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("New"));
        assertFalse(texts.toString(), texts.contains("Old"));
    }

    /** Each preference opens its dialog and keeps the value picked there, also in the next process. */
    @Test
    public void preferencesKeepTheirValues() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = Host.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = Host.open(main, PreferencesActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        click(fragment, "FILE_PREFIX");
        // The latest dialog is the one FILE_PREFIX just opened; android.R.id.edit is the EditText
        // of an EditTextPreference dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Talk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Item 1 is the second entry of each list, stored below as CAMCORDER, MONO and 22050.
        pick(fragment, "AUDIO_SOURCE", 1);
        pick(fragment, "AUDIO_CHANNEL", 1);
        pick(fragment, "AUDIO_SAMPLE", 1);

        AppController app = (AppController) main.getApplication();
        String[] keys = {"FILE_PREFIX", "AUDIO_SOURCE", "AUDIO_CHANNEL", "AUDIO_SAMPLE"};
        String[] values = {"Talk", "CAMCORDER", "MONO", "22050"};
        for (int i = 0; i < keys.length; i++) {
            // The key doubles as the assertion message, so a failure names the preference.
            assertEquals(keys[i], values[i], app.appPreferences.getCurrentValue(keys[i]));
        }
        settings.onBackPressed();
        Host.close(settings);
        Host.back(main);

        // A restart must bring back the same four values.
        Host.stop();
        Host.start(volume.getRoot(), new short[0]);
        Host.launch();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], app.appPreferences.getCurrentValue(keys[i]));
        }
    }

    /**
     * Taps the preference's row, then row item of the list dialog it opens, and gives the app 100
     * ms to store the choice.
     */
    private static void pick(PreferenceFragment fragment, String key, int item) {
        click(fragment, key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
        Host.run(100);
    }

    /**
     * Counts ShadowLog entries under the tag RefusingLicenceServer whose message contains start.
     */
    private static int refusals(String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RefusingLicenceServer")) {
            if (item.msg.contains(start)) {
                count++;
            }
        }
        return count;
    }

    /** The user taps the preference's row in the settings list. */
    private static void click(PreferenceFragment fragment, String key) {
        // The rows of the settings list are the Preference objects themselves.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with findPreference(key). A key that is absent from the
            // list runs through the loop and ends in the AssertionError below.
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                // A null view is enough here, because the click passes its position and id to the
                // list's listener.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                Host.run(100);
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** A second of silence as a recording (16-bit stereo 44.1 kHz). */
    private static void wav(File file) throws IOException {
        // mkdirs creates a parent such as Other for New.WAV, and does nothing when the parent
        // exists.
        file.getParentFile().mkdirs();
        // 2 * SAMPLE_RATE shorts make SAMPLE_RATE frames of two channels, all zero.
        Host.writeWav(file, new short[2 * Host.SAMPLE_RATE]);
    }
}
