// Stand-in for Google Analytics: sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * The configuration resource is not read; the tracker it gives sends nothing.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
