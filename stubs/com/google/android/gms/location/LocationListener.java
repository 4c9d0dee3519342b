// Stand-in for the Google Play services location listener: the stand-in fused API feeds it
// the platform LocationManager's fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
