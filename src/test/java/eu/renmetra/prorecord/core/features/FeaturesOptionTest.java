/*
 * Checks the status that FeaturesOption.setStatus returns for paid, unpaid and free features.
 * Turning on an unpaid feature starts its demo, an expired demo turns it off until payment, and a
 * free feature goes straight on with no demo.
 */
package eu.renmetra.prorecord.core.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FeaturesOptionTest {
    /**
     * One hour in milliseconds, used to date demo starts in the past.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void unpaidFeatureTurnedOnStartsItsDemo() {
        FeaturesOption effects = new FOEffects();
        // setStatus returns the status actually taken: ON on an unpaid feature becomes DEMO and
        // stamps a demo start time.
        assertEquals(FeaturesOption.STATUS_DEMO, effects.setStatus(FeaturesOption.STATUS_ON));
        assertNotEquals(0, effects.getDemoModeOptions().getStartTime());
        assertEquals(FeaturesOption.STATUS_OFF, effects.setStatus(FeaturesOption.STATUS_OFF));
        assertEquals(FeaturesOption.STATUS_DEMO, effects.setStatus(FeaturesOption.STATUS_DEMO));
    }

    @Test
    public void expiredDemoStaysOffUntilPaid() {
        FeaturesOption geoTags = new FOGeoTags();
        geoTags.getDemoModeOptions().setStartTime(System.currentTimeMillis() - 4 * HOUR);
        // A demo started 4 hours ago still runs, but one started 6 hours ago has expired, so for
        // geotags the demo limit lies between the two.
        assertEquals(FeaturesOption.STATUS_DEMO, geoTags.setStatus(FeaturesOption.STATUS_ON));

        geoTags.getDemoModeOptions().setStartTime(System.currentTimeMillis() - 6 * HOUR);
        assertEquals(FeaturesOption.STATUS_OFF, geoTags.setStatus(FeaturesOption.STATUS_ON));
        // The refused ON also leaves the stored status at OFF.
        assertEquals(FeaturesOption.STATUS_OFF, geoTags.getStatus());

        geoTags.setPaymentStatus(FeaturesOption.PAYMENT_PAID);
        // Payment lifts the expired demo, so ON is taken as asked.
        assertEquals(FeaturesOption.STATUS_ON, geoTags.setStatus(FeaturesOption.STATUS_ON));
    }

    @Test
    public void freeFeatureIsOnWithoutDemo() {
        FeaturesOption notes = new FONotes();
        assertEquals(FeaturesOption.STATUS_ON, notes.setStatus(FeaturesOption.STATUS_ON));
        // A free feature never stamps a demo start.
        assertEquals(0, notes.getDemoModeOptions().getStartTime());
        // A demo request on a free feature yields OFF.
        assertEquals(FeaturesOption.STATUS_OFF, notes.setStatus(FeaturesOption.STATUS_DEMO));
    }
}
