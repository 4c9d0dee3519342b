// Stand-in for Google Analytics: sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            // Always empty here, unlike the library's builder, which sets the hit type.
            return new HashMap<>();
        }
    }
}
