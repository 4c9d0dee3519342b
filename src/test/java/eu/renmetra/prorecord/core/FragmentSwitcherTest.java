/*
 * Drives FragmentSwitcher on a launched Main activity and checks the support FragmentManager for
 * which tagged fragment is resumed. A details screen is shown with arguments and then refreshed,
 * and the test checks that its arguments survive. The pager is then shown on top of it and
 * refreshed, and Back must resume the details screen below. The host is started, its setup saved
 * and Main launched before the switcher is built.
 */
package eu.renmetra.prorecord.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;

import eu.renmetra.prorecord.Host;
import eu.renmetra.prorecord.activities.main.Main;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentSwitcherTest {
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * A refreshed screen comes back with its arguments and keeps its place on the stack, so Back
     * still leads to the screen below it; listing the cache keeps it.
     */
    @Test
    public void refreshAndBackKeepTheScreensAndTheirArguments() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = Host.launch();
        FragmentSwitcher switcher = new FragmentSwitcher(main);
        // Back with nothing yet shown must not fail.
        switcher.backToPrevious();

        switcher.showFragment(FragmentSwitcher.TAG_FRAGMENT_MAIN_PAGER);
        // The string "3" comes back as the int argument FEATURE_TYPE, checked after the refresh.
        switcher.showFragment(FragmentSwitcher.TAG_FRAGMENT_FEATURES_DETAILS, new String[] {"3"});
        Host.run(500);
        switcher.refreshFragment();
        Host.run(500);
        // The fragment found after the refresh must be resumed and carry the same argument.
        assertEquals(3, shown(main, FragmentSwitcher.TAG_FRAGMENT_FEATURES_DETAILS).getArguments().getInt("FEATURE_TYPE"));

        switcher.showFragment(FragmentSwitcher.TAG_FRAGMENT_MAIN_PAGER);
        Host.run(500);
        switcher.refreshFragment();
        Host.run(500);
        // After the pager is refreshed, Back must still lead to the details screen it covered.
        switcher.backToPrevious();
        Host.run(500);
        shown(main, FragmentSwitcher.TAG_FRAGMENT_FEATURES_DETAILS);

        // Printing the active fragments must leave the cache as it was, so the pager is still
        // found.
        switcher.printActiveFragments();
        assertNotNull(switcher.getFragmentIfExists(FragmentSwitcher.TAG_FRAGMENT_MAIN_PAGER));
    }

    /**
     * Returns the fragment under the tag and fails, with the tag as the message, unless it exists
     * and is resumed.
     */
    private static Fragment shown(Main main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment != null && fragment.isResumed() ? fragment : null);
        return fragment;
    }
}
