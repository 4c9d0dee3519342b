// Stand-in for the Google Play services location request: holds the interval that the stand-in
// fused API passes on to the platform LocationManager (whose GPS provider it always uses).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 0;

    /**
     * Not kept: the stand-in always asks the GPS provider, the platform's most accurate one.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
