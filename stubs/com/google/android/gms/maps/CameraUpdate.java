// Stand-in for Google Maps: only what GoogleMapsFragment calls. It draws no map tiles, only a
// marker shape and the coordinates as text on a plain background.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera position: the point shown at the centre of the view and the zoom level.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
