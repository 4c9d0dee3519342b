// Stand-in for Google Play services location: the fused API hands on to the platform
// LocationManager (GPS provider, the request's interval), so fixes come from the device's GPS.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    /** Marker for GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final FusedLocationApiStandIn FusedLocationApi = new FusedLocationApiStandIn();

    private LocationServices() {
    }

    public static class FusedLocationApiStandIn {

        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<>();

        FusedLocationApiStandIn() {
        }

        /**
         * Asks the platform LocationManager for GPS fixes at the request's interval and hands each
         * one to the listener on the main looper. Throws SecurityException like the platform when
         * the location permission is missing.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener =
                    new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            listener.onLocationChanged(location);
                        }
                    };
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, platformListener, Looper.getMainLooper());
            registered.put(listener, platformListener);
        }

        /**
         * Removes the updates asked for with this listener; does nothing for an unknown or null
         * listener.
         */
        public synchronized void removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            android.location.LocationListener platformListener = registered.remove(listener);
            if (platformListener != null) {
                locationManager(client).removeUpdates(platformListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
