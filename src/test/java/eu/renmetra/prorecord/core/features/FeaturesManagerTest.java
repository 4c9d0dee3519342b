/*
 * Checks how FeaturesManager merges a server copy of the effects feature into the local one. The
 * earliest demo start is kept, and a payment status replaces the local one only if its update time
 * is newer. The merge changes the local option object in place, so the tests read it after each
 * call. The application is initialised before the singleton is fetched, and the singleton is
 * cleared after each test so the next one builds its own.
 */
package eu.renmetra.prorecord.core.features;

import static org.junit.Assert.assertEquals;

import eu.renmetra.prorecord.core.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merge of the server's copy of a feature into the local one (the sync at start). */
@RunWith(RobolectricTestRunner.class)
public class FeaturesManagerTest {
    private FeaturesManager manager;

    @Before
    public void load() {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        app.init();
        manager = FeaturesManager.getInstance(app);
    }

    @After
    public void forget() {
        // Clearing the static instance keeps one test's merged state from leaking into the next.
        FeaturesManager.instance = null;
    }

    /**
     * Builds the server's copy of the effects option with the given demo start, payment status and
     * payment update time.
     */
    private static FeaturesOption server(long demoStart, int payment, long paymentTime) {
        FeaturesOption effects = new FOEffects();
        effects.getDemoModeOptions().setStartTime(demoStart);
        effects.setPaymentStatus(payment);
        effects.setPaymentUpdateTime(paymentTime);
        return effects;
    }

    @Test
    public void theEarlierDemoStartWins() {
        // This is the manager's own object, which compareAndReplaceIfNeeded updates in place.
        FeaturesOption local = manager.get(FeaturesOption.TYPE_EFFECTS);

        manager.compareAndReplaceIfNeeded(FeaturesOption.TYPE_EFFECTS, server(5000, 0, 0));
        assertEquals("a demo never started here takes the server's start", 5000, local.getDemoModeOptions().getStartTime());

        // 3000 is earlier than the 5000 held, so it replaces it.
        manager.compareAndReplaceIfNeeded(FeaturesOption.TYPE_EFFECTS, server(3000, 0, 0));
        assertEquals(3000, local.getDemoModeOptions().getStartTime());

        manager.compareAndReplaceIfNeeded(FeaturesOption.TYPE_EFFECTS, server(4000, 0, 0));
        assertEquals("a later server start does not renew the demo", 3000, local.getDemoModeOptions().getStartTime());
    }

    @Test
    public void theNewerPaymentWins() {
        FeaturesOption local = manager.get(FeaturesOption.TYPE_EFFECTS);
        local.setPaymentUpdateTime(2000);

        // A server payment stamped 1000 is older than the local 2000, so both status and time stay
        // local.
        manager.compareAndReplaceIfNeeded(FeaturesOption.TYPE_EFFECTS, server(0, FeaturesOption.PAYMENT_PAID, 1000));
        assertEquals(FeaturesOption.PAYMENT_UNPAID, local.getPaymentStatus());
        assertEquals(2000, local.getPaymentUpdateTime());

        manager.compareAndReplaceIfNeeded(FeaturesOption.TYPE_EFFECTS, server(0, FeaturesOption.PAYMENT_PAID, 3000));
        assertEquals(FeaturesOption.PAYMENT_PAID, local.getPaymentStatus());
        assertEquals(3000, local.getPaymentUpdateTime());
        // The newer payment is also written to preferences, where the stored value reads "1".
        assertEquals("1", ((AppController) RuntimeEnvironment.getApplication()).appPreferences.getCurrentValue("FEATURE_4_PAYMENT_STATUS"));
    }
}
