/*
 * Defines the time-recordings feature option. It is configured like geo tags, with a time-based
 * demo and initialTimeInDays set to 5, and is persisted under preference keys starting with
 * FEATURE_3.
 */
package eu.renmetra.prorecord.core.features;

public class FOTimeRecordings extends FeaturesOption {
    public FOTimeRecordings() {
        super();
        setType();
        // readValuesFromPreferences uses the type and the demo object, so they must be ready
        // before it runs.
        setDemoModeOptions();
    }

    @Override
    public void setType() {
        this.type = TYPE_TIME_RECORDINGS;
    }

    @Override
    public void setDemoModeOptions() {
        this.demoModeOptions = new FeaturesDemoModeOptions();
        this.demoModeOptions.setDemoType(FeaturesDemoModeOptions.DEMO_TYPE_TIME);
        this.demoModeOptions.setInitialTimeInDays(5);
    }

    @Override
    protected String typeToString() {
        String retVal = "TIME_RECORDINGS";

        return retVal;
    }
}
