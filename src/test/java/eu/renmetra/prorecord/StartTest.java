/*
 * Checks the two ways Main opens after a fresh Host.start. Without a saved setup it shows the
 * storage setup step. After Host.saveSetup it opens the three-page pager, and the service's
 * confirmation is among Host.replies. Each test uses its own TemporaryFolder root, and @After
 * stops the process.
 */
package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import eu.renmetra.prorecord.activities.components.CustomViewPager;
import eu.renmetra.prorecord.activities.main.Main;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void firstStartOpensTheSetupWizard() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Main main = Host.launch();

        assertEquals(View.VISIBLE, main.findViewById(R.id.storageSetupScreen).getVisibility());
    }

    @Test
    public void startWithSavedFolderOpensThePagerAndReachesTheService() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = Host.launch();

        PagerAdapter pages = ((CustomViewPager) main.findViewById(R.id.main_pager)).getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("Recordings", pages.getPageTitle(0).toString());
        // Host.replies is printed on failure; the confirmation must carry CONFIRMED_SERVICE_STATE
        // with value 1.
        assertTrue(Host.replies.toString(), Host.replies.contains("eu.renmetra.prorecord.CONFIRMATION eu.renmetra.prorecord.CONFIRMED_SERVICE_STATE 1"));
    }
}
