/*
 * Stand-in for Google Play services' SettingsApi (com.google.android.gms.location): checks whether
 * the device's location settings allow the requested updates. Written for this project from its
 * callers.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {
    PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request);
}
