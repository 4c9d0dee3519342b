package eu.renmetra.prorecord.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The SKU of each paid feature and back (buy, consume and the finished purchase rest on it). */
public class InAppBillingTest {

    @Test
    public void eachPaidFeatureHasItsOwnSkuAndNothingElseMaps() {
        int[] features = {4, 3, 1};
        String[] skus = {"0001_effects", "0002_time_recordings", "0003_geotags"};
        for (int i = 0; i < features.length; i++) {
            assertEquals(skus[i], InAppBilling.featureTypeToSku(features[i]));
            assertEquals(Integer.valueOf(features[i]), InAppBilling.skuToFeatureType(skus[i]));
        }
        assertNull("notes are free", InAppBilling.featureTypeToSku(2));
        assertNull(InAppBilling.skuToFeatureType("0004_notes"));
    }
}
