/*
 * Streams GPS fixes from the platform LocationManager to a single ILocationReceiverListener. The
 * manager is obtained only in the constructor, and only if fine location permission is granted at
 * that moment. getLocation then checks that the GPS provider is on and that permission is still
 * held before it registers one listener. Each fix goes to whatever listener is set when it
 * arrives.
 */
package eu.renmetra.prorecord.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.garvidex.basetools.Logger;

public class LocationReceiver {

    private static final String TAG = "LocationReceiver";

    private Context context;

    private LocationManager locationManager;
    private boolean isGpsEnabled;
    private ILocationReceiverListener mListener;
    private boolean isStarted = false;

    public LocationReceiver(Context context)
    {
        this.context = context;
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = ContextCompat.checkSelfPermission(context, permission);
        boolean hasPermission = (res == PackageManager.PERMISSION_GRANTED);

        if(hasPermission)
        {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
}

    /**
     * Does nothing when GPS is off. Set a listener before calling this: every fix calls mListener
     * without a null check. Only the first call registers a LocationListener.
     */
    public void getLocation() {
        Logger.log(TAG, "Preparing for get location...");
        if(locationManager != null) {
            Logger.log(TAG, "LocationManager OK");
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(isGpsEnabled) {
                Logger.log(TAG, "GPS enabled OK");
                try {
                    String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    // Checked again because permission can be revoked after construction.
                    int res = ContextCompat.checkSelfPermission(context, permission);
                    boolean hasPermission = (res == PackageManager.PERMISSION_GRANTED);

                    if (hasPermission && !isStarted) {
                        Logger.log(TAG, "Permission granted OK");
                        LocationListener locListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                Logger.log(TAG, "Location received." + location.getLatitude() + "/" + location.getLongitude());
                                mListener.onLocationReceived(location);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}
                            @Override
                            public void onProviderEnabled(String provider) {
                                Logger.log(TAG, "Provider is Enabled");
                            }
                            @Override
                            public void onProviderDisabled(String provider) {
                                Logger.log(TAG, "Provider is Disabled");
                            }
                        };

                        Logger.log(TAG, "Start listening for GPS coords changes...");
                        // A minimum time of 0 and a minimum distance of 0 ask for every fix the
                        // GPS provider produces.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                0, (float) 0.0, locListener);
                        // Never reset, so later calls only recheck GPS and permission and register
                        // nothing more.
                        isStarted = true;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else {
                Logger.log(TAG, "GPS disabled !!!");
            }
        }
    }

    /**
     * The listener can be swapped at any time, because the registered LocationListener reads
     * mListener on each fix.
     */
    public void setOnLocationReceiverListener(ILocationReceiverListener listener) {
        mListener = listener;
    }
}
