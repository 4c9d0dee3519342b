// Stand-in for Google Maps: only what GoogleMapsFragment calls. It draws no map tiles, only a
// marker shape and the coordinates as text on a plain background.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the markers and the camera of one MapView, which draws them.
 */
public final class GoogleMap {
    private final MapView view;
    final List<MarkerOptions> markers = new ArrayList<>();
    /**
     * Null until moveCamera: the view then centres on the first marker.
     */
    LatLng cameraTarget;
    float cameraZoom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.invalidate();
    }
}
