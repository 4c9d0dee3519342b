/*
 * Builds a MapView in code, places a titled marker at the latitude and longitude passed to
 * newInstance, and moves the camera onto it once the map is ready. The MapView must follow the
 * fragment lifecycle: onCreateView creates it, onResume and onPause forward to it, and
 * onDestroyView destroys and releases it.
 */
package eu.renmetra.prorecord.activities.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvidex.basetools.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.renmetra.prorecord.R;

/**
 * Map centred on a recording's geo tag, with a marker on it. It needs no listener from its host;
 * Back returns to the previous screen.
 */
public class GoogleMapsFragment extends Fragment {
    private static final String TAG = "GoogleMapsFragment";
    private static final String PARAM_LATITUDE = "PARAM_LATITUDE";
    private static final String PARAM_LONGITUDE = "PARAM_LONGITUDE";
    /**
     * Zoom level given to newLatLngZoom; a higher value shows a smaller area.
     */
    private static final float MAP_ZOOM = 15;

    /**
     * Both stay 0 when no arguments were set, which puts the marker at 0,0.
     */
    private double latitude;
    private double longitude;
    private MapView mapView;

    public GoogleMapsFragment() {

    }

    public static GoogleMapsFragment newInstance(double latitude, double longitude) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();

        Bundle args = new Bundle();
        args.putDouble(PARAM_LATITUDE, latitude);
        args.putDouble(PARAM_LONGITUDE, longitude);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            latitude = getArguments().getDouble(PARAM_LATITUDE);
            longitude = getArguments().getDouble(PARAM_LONGITUDE);

            Logger.log(TAG, "Fragment params (latitude): " + latitude);
            Logger.log(TAG, "(longitude): " + longitude);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        // The MapView needs its own onCreate forwarded before getMapAsync is used.
        mapView.onCreate(savedInstanceState);

        // The title is read now, while the fragment has its resources, and captured for the
        // callback, which runs later.
        final String markerTitle = getString(R.string.map_marker_title);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LatLng point = new LatLng(latitude, longitude);
                googleMap.addMarker(new MarkerOptions().position(point).title(markerTitle));
                // Jumps without animation; for example, newInstance(52.2, 21.0) centres the map on
                // that point at zoom 15.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, MAP_ZOOM));
            }
        });

        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // Dropping the reference after onDestroy keeps a destroyed view from being reused; the
        // next onCreateView makes a new one.
        mapView = null;
        super.onDestroyView();
    }
}
