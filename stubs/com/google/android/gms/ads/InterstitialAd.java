// Stand-in for AdMob: never has an ad. Nothing loads, and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener is never called, because no ad is ever loaded.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void show() {
    }
}
