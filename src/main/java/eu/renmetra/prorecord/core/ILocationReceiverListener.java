/*
 * Callback that receives each location fix from a location receiver.
 */
package eu.renmetra.prorecord.core;

import android.location.Location;

public interface ILocationReceiverListener {
    void onLocationReceived(Location location);
}
