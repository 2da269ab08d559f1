/*
 * Stand-in for Google Play services' LocationSettingsStates (com.google.android.gms.location): which
 * location sources the device has and can use now. Written for this project from its callers.
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean networkPresent;
    private final boolean networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }

}
