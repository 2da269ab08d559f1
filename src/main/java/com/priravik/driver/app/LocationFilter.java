/*
 * LocationListener base with empty callbacks, so subclasses override only onLocationChanged, plus
 * static helpers that measure the distance between fixes and decide whether a fix is usable.
 * isAccurate rejects mock fixes, fixes whose accuracy reaches either TrackingStore threshold, and
 * fixes too far from the server time.
 */
package com.priravik.driver.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

public abstract class LocationFilter implements LocationListener {
    // Haversine distance on a sphere with the Earth's mean radius, in meters
    protected static float distanceMeters(double lat0, double lng0, double lat1, double lng1) {
        double dLat = Math.toRadians(lat1 - lat0);
        double dLng = Math.toRadians(lng1 - lng0);
        double sinDLat = Math.sin(dLat / 2);
        double sinDLng = Math.sin(dLng / 2);
        double q = sinDLat * sinDLat
                + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1))
                * sinDLng * sinDLng;
        double c = 2 * Math.atan2(Math.sqrt(q), Math.sqrt(1 - q));
        // Example: a one-degree change in latitude gives c = pi/180 and about 111195 m.
        return (float)(6371E3 * c);
    }

    /**
     * Returns 0 when either fix is null, so a first fix adds nothing to trip distance.
     */
    public static float distanceBetween(Location lastLocation, Location location) {
        boolean unavailabale = lastLocation == null || location == null;
        return unavailabale ? 0
                : distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());
    }

    public static float distanceBetween(LatLng lastLocation, LatLng location) {
        boolean unavailabale = lastLocation == null || location == null;
        return unavailabale ? 0
                : distanceMeters(lastLocation.latitude, lastLocation.longitude, location.latitude, location.longitude);
    }

    public static boolean isAccurate(Location location) {
        long referenceTime = TrackingStore.getServerTime();
        return isValid(location, referenceTime);
    }

    /**
     * With getMaxWait at 0 or less, every non-null fix counts as fresh. Otherwise a fix is stale
     * when referenceTime is 0, when the time gap exceeds maxAge, or, while orderCount is positive,
     * when the gap exceeds orderCount seconds. For example, maxAge 30000, orderCount 5 and a gap
     * of 6000 ms reject the fix.
     */
    private static boolean isFresh(Location location, long referenceTime) {
        boolean unavailabale = location == null;
        if (unavailabale)
            return false;
        long maxAge = TrackingStore.getMaxWait();
        long delay = TrackingStore.orderCount * 1000;
        if (maxAge > 0) {
            long locationTime = TrackingStore.toServerTime(location);
            // dont allow old data
            unavailabale = referenceTime == 0 || Math.abs((referenceTime - locationTime)) > maxAge || delay > 0 && Math.abs(referenceTime - locationTime) > delay;
        }
        return !unavailabale;
    }

    /**
     * An accuracy equal to a threshold already fails, so a limit of 50 rejects a 50 m fix. Fixes
     * without accuracy pass both checks, and mock detection runs only above API 18.
     */
    private static boolean isValid(Location location, long referenceTime) {
        int inaccuracy = TrackingStore.getRefreshDelay();
        int inaccuracy2 = TrackingStore.zoneCount;
        boolean isMock = location != null && !(Build.VERSION.SDK_INT <= 18) && location.isFromMockProvider();
        boolean unavailabale = isMock || location == null
                || inaccuracy > 0 && location.hasAccuracy() && location.getAccuracy() >= inaccuracy
                || inaccuracy2 > 0 && location.hasAccuracy() && location.getAccuracy() >= inaccuracy2
                || !isFresh(location, referenceTime);
        return !unavailabale;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }
}
