/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location): last
 * known location and location updates through a connected GoogleApiClient. Written for this project
 * from its callers; the stand-in hands on the platform LocationManager's fixes (LocationServices).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
