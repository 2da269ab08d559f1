/*
 * Passes location updates to a listener held only through a weak reference, so registering the
 * forwarder does not keep that listener reachable; once it is collected, updates are silently
 * dropped.
 */
package com.priravik.driver.util;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.lang.ref.WeakReference;

public class LocationForwarder implements LocationListener {
    private final WeakReference<LocationListener> listener;

    public LocationForwarder(LocationListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener target = listener.get();
        if (target != null) {
            target.onLocationChanged(location);
        }
    }
}
