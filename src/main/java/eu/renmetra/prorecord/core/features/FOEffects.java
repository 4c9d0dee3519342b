/*
 * Defines the effects feature option. It uses a time-based demo with initialTimeInDays set to 5.
 * It stamps each instance with its creation time, so the printed type of one instance can be told
 * apart from another.
 */
package eu.renmetra.prorecord.core.features;

public class FOEffects extends FeaturesOption{
    private static final String TAG = "FOEffects";
    private long uid;

    public FOEffects() {
        super();
        // The type and demo options must both be set here, because readValuesFromPreferences
        // builds its keys from the type and writes into demoModeOptions.
        setType();
        setDemoModeOptions();
        // This is the creation time in milliseconds, and it is used only in typeToString output.
        uid = System.currentTimeMillis();
    }

    @Override
    public void setType() {
        this.type = TYPE_EFFECTS;
    }

    @Override
    public void setDemoModeOptions() {
        this.demoModeOptions = new FeaturesDemoModeOptions();
        this.demoModeOptions.setDemoType(FeaturesDemoModeOptions.DEMO_TYPE_TIME);
        this.demoModeOptions.setInitialTimeInDays(5);
    }
    @Override
    protected String typeToString() {
        String retVal = "TYPE_EFFECTS (" + uid + ")";

        return retVal;
    }
}
