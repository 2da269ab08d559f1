/*
 * Stand-in for Google Play services' fused-location LocationListener (com.google.android.gms.location):
 * receives location fixes requested through FusedLocationProviderApi. Written for this project from
 * its callers.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
