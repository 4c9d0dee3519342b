/*
 * Lets Gson create a FeaturesOption while decoding by returning an anonymous subclass, which Gson
 * then fills from the JSON fields.
 */
package eu.renmetra.prorecord.core.servercomms;

import com.google.gson.InstanceCreator;

import eu.renmetra.prorecord.core.features.FeaturesDemoModeOptions;
import eu.renmetra.prorecord.core.features.FeaturesOption;

import java.lang.reflect.Type;

/** Klasa tworzy dla Gson instancję klasy FeaturesOption
 * jako prosty obiekt pozbawiony wszelkiej treści.
 */
public class FeaturesOptionClassAdapter implements InstanceCreator<FeaturesOption> {
    @Override
    public FeaturesOption createInstance(Type type) {
        // The requested type is ignored, so every call returns a new empty instance. Its overrides
        // give type 0, empty demo options and a null type name.
        return new FeaturesOption() {
            @Override
            public void setType() {
                this.type = 0;
            }

            @Override
            public void setDemoModeOptions() {
                this.demoModeOptions = new FeaturesDemoModeOptions();
            }

            @Override
            protected String typeToString() {
                return null;
            }
        };
    }
}
