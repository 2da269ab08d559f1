/*
 * Stand-in for Google Play services' PolylineOptions (com.google.android.gms.maps.model): the
 * settings of a line to add to the map. Written for this project from its callers.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xFF000000;
    float width = 10.0F;
    float zIndex;
    boolean visible = true;

    public PolylineOptions() {
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
