package eu.renmetra.prorecord.core.features;

/**
 * Defines the notes feature option with demo type NONE. setStatus treats that as a free feature: a
 * request for ON always gives ON, a request for DEMO gives OFF, and no demo clock is ever started.
 */
public class FONotes extends FeaturesOption{
    public FONotes() {
        super();
        setType();
        setDemoModeOptions();
    }

    @Override
    public void setType() {
        this.type = TYPE_NOTES;
    }

    @Override
    public void setDemoModeOptions() {
        this.demoModeOptions = new FeaturesDemoModeOptions();
        this.demoModeOptions.setDemoType(FeaturesDemoModeOptions.DEMO_TYPE_NONE);
    }

    @Override
    protected String typeToString() {
        String retVal = "NOTES";

        return retVal;
    }
}
