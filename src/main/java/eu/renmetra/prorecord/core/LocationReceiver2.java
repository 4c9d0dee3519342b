/*
 * Gets high-accuracy location updates through the Google Play Services fused location API and
 * forwards each one to a single ILocationReceiverListener. The constructor only builds the
 * GoogleApiClient. start connects it, the onConnected callback calls getLocation to register for
 * updates about every 5 seconds, and stop unregisters and disconnects. Fixes arrive only after a
 * successful connection, and only if fine location permission is granted when that connection
 * completes.
 */
package eu.renmetra.prorecord.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garvidex.basetools.Logger;

public class LocationReceiver2 {

    private static final String TAG = "LocationReceiver2";
    private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    private Context context;

    private GoogleApiClient mGoogleApiClient;
    private boolean isGpsEnabled;
    private ILocationReceiverListener mListener;
    private LocationListener locListener;

    public LocationReceiver2(Context context)
    {
        this.context = context;
        buildGoogleApiClient();
    }

    protected void buildGoogleApiClient() {
        Logger.log(TAG, "Connecting to Google Play Services...");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Logger.log(TAG, "Connected to service");
                        // Runs on every connection, so a reconnect builds and registers a new
                        // locListener in place of the old one.
                        getLocation();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Logger.log(TAG, "Connection suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        // A failed connection is only logged, and no updates arrive.
                        Logger.log(TAG, "Connection failed onConnectionFailed");
                    }
                })
                .addApi(LocationServices.API)
                .build();
        Logger.log(TAG, "Connection built");
    }

    /**
     * Static check of the platform GPS provider, separate from the Play Services client;
     * getLocation does not call it.
     */
    public static boolean checkIfGpsIsOnAndReady(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    protected void getLocation() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for an update every 5000 ms.
        locationRequest.setInterval(5000);

        // Kept in a field so that stop can pass the same instance to removeLocationUpdates.
        // mListener is called without a null check, so set it before start.
        locListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.log(TAG, "Location received." + location.getLatitude() + "/" + location.getLongitude());
                mListener.onLocationReceived(location);
            }
        };

        // Without permission, locListener is still assigned but never registered.
        int res = ContextCompat.checkSelfPermission(context, LOCATION_PERMISSION);
        boolean hasPermission = (res == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            Logger.log(TAG, "Start listening for GPS coords changes...");
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, locationRequest, locListener);
        } else {
            Logger.log(TAG, "Permission danied.");
        }
    }

    public void setOnLocationReceiverListener(ILocationReceiverListener listener) {
        mListener = listener;
    }

    public void start() {
        // connect returns at once; registration happens later, in onConnected.
        mGoogleApiClient.connect();
    }

    public void stop() {
        // locListener is set only once the client has connected.
        if (locListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, locListener);
        }
        Logger.log(TAG, "Disconnecting from Google Play Api...");
        // Updates are removed before the disconnect, while the client is still connected.
        mGoogleApiClient.disconnect();
    }
}
