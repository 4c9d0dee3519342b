// Stand-in for Google Maps: only what GoogleMapsFragment calls. It draws no map tiles, only a
// marker shape and the coordinates as text on a plain background.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
