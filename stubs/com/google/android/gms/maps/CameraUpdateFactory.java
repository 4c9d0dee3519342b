// Stand-in for Google Maps: only what GoogleMapsFragment calls. It draws no map tiles, only a
// marker shape and the coordinates as text on a plain background.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
