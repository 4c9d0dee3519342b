package eu.renmetra.prorecord.activities.features;

import eu.renmetra.prorecord.core.features.FeaturesOption;

/**
 * Interface needed to share status of changed Option with whole class.
 */
public interface OnFeatureChangeListener {
    /**
     * Passes the position of the changed option together with the option itself.
     */
    void onFeatureChanged(int position, FeaturesOption currentFeaturesOptionsList);
}
