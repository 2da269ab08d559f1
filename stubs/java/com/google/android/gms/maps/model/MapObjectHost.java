/*
 * Part of the stand-in for Google Play services maps (not a class of the real library): the link
 * from the map objects (Marker, Circle, Polyline, TileOverlay) back to the GoogleMap stand-in that
 * keeps and draws them.
 */
package com.google.android.gms.maps.model;

public interface MapObjectHost {
    /** An object's look or position changed: redraw. */
    void onChanged();

    /** The object was removed from the map. */
    void onRemoved(Object object);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);
}
