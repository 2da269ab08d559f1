/*
 * Stand-in for Google Play services' OnMapReadyCallback (com.google.android.gms.maps): told when a
 * MapView's or SupportMapFragment's GoogleMap is ready. Written for this project from its callers.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
