/*
 * Stand-in for Google Play services' Circle (com.google.android.gms.maps.model): a circle of a radius
 * in metres around a centre on the map. Written for this project from its callers; the getters let
 * the map view draw it.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final MapObjectHost host;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private int fillColor;
    /**
     * Stroke width and z-index are fixed at creation in this stub, while the real Circle can
     * change them through setStrokeWidth and setZIndex.
     */
    private final float strokeWidth;
    private final float zIndex;
    private boolean visible;
    private boolean removed;

    /** Made by GoogleMap.addCircle (stand-in). */
    public Circle(CircleOptions options, MapObjectHost host) {
        if (options.center == null)
            throw new IllegalArgumentException("no center in CircleOptions");
        this.host = host;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null)
            throw new IllegalArgumentException("center cannot be null");
        this.center = center;
        host.onChanged();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        host.onChanged();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        host.onChanged();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        host.onChanged();
    }

    public float getStrokeWidth() {
        return strokeWidth;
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
