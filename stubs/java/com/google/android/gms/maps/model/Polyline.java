/*
 * Stand-in for Google Play services' Polyline (com.google.android.gms.maps.model): a line through a
 * list of points on the map. Written for this project from its callers; the getters let the map
 * view draw it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapObjectHost host;
    private List<LatLng> points;
    private int color;
    private float width;
    private final float zIndex;
    private boolean visible;
    private boolean removed;

    /** Made by GoogleMap.addPolyline (stand-in). */
    public Polyline(PolylineOptions options, MapObjectHost host) {
        this.host = host;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    /** A copy of the points, as the real map returns. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        host.onChanged();
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.onChanged();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.onRemoved(this);
        }
    }
}
