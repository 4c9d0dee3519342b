// Stand-in for Google Analytics: sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit: nothing is stored or sent anywhere.
     */
    public void send(Map<String, String> params) {
    }
}
