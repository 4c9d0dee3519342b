/*
 * Defines the geo-tags feature option. It uses a time-based demo with initialTimeInDays set to 5
 * and is persisted under preference keys starting with FEATURE_1.
 */
package eu.renmetra.prorecord.core.features;

public class FOGeoTags extends FeaturesOption {

    public FOGeoTags(){
        super();
        // Both setters must run before any preferences are read into this option.
        setType();
        setDemoModeOptions();
    }

    @Override
    public void setType() {
        this.type = TYPE_GEO_TAGS;
    }

    @Override
    public void setDemoModeOptions() {
        this.demoModeOptions = new FeaturesDemoModeOptions();
        this.demoModeOptions.setDemoType(FeaturesDemoModeOptions.DEMO_TYPE_TIME);
        this.demoModeOptions.setInitialTimeInDays(5);
    }

    @Override
    protected String typeToString() {
        String retVal = "GEO_TAGS";

        return retVal;
    }
}
