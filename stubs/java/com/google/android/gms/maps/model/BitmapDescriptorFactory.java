/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (com.google.android.gms.maps.model):
 * makes BitmapDescriptors for marker icons. Written for this project from its callers.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
