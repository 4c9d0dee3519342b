/*
 * Measures the time elapsed between start and stop and logs it, in whole milliseconds, under the
 * given label.
 */
package eu.renmetra.prorecord.core;

import com.garvidex.basetools.Logger;

public class SpeedTester {

    private static final String TAG = "SpeedTester";

    private long startTime, endTime;
    private String tag;

    public SpeedTester(String tag) {
        this.tag = tag;
    }

    public void start() {
        startTime = System.nanoTime();
    }

    public void stop() {
        endTime = System.nanoTime();
        // Integer division truncates, so 2,999,999 ns is logged as 2 ms.
        Logger.log(TAG, this.tag + ": " + Long.toString((endTime - startTime)/1000000) + " ms");
    }

}
