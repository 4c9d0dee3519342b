// Stand-in for Google Play services: the connection of the stand-in client never fails, so no
// result is ever made.
package com.google.android.gms.common;

public class ConnectionResult {

    private ConnectionResult() {
    }
}
