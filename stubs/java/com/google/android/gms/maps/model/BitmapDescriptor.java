/*
 * Stand-in for Google Play services' BitmapDescriptor (com.google.android.gms.maps.model): a
 * reference to a marker image, made by BitmapDescriptorFactory. Written for this project from its
 * callers; getResourceId() is this stand-in's own accessor (the map view draws the image from it).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id of the image (stand-in only). */
    public int getResourceId() {
        return resourceId;
    }
}
