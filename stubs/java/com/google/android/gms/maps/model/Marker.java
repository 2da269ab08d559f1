/*
 * Stand-in for Google Play services' Marker (com.google.android.gms.maps.model): an icon placed on
 * the map at a position, with a title, snippet, tag and info window. Written for this project from
 * its callers; the getters let the map view draw it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private static int nextId;

    private final MapObjectHost host;
    private final String id;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Anchor, flatness and z-index are fixed at creation here; the real Marker can change them
     * with setAnchor, setFlat and setZIndex, and also has setTitle and setSnippet.
     */
    private final float anchorU;
    private final float anchorV;
    private final boolean flat;
    private boolean visible;
    private final float zIndex;
    private float rotation;
    private String title;
    private String snippet;
    private Object tag;
    private boolean removed;

    /** Made by GoogleMap.addMarker (stand-in). */
    public Marker(MarkerOptions options, MapObjectHost host) {
        if (options.position == null)
            throw new IllegalArgumentException("no position in MarkerOptions");
        this.host = host;
        synchronized (Marker.class) {
            // The id only shows in toString here; the real Marker returns its id from getId.
            id = "m" + nextId++;
        }
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        flat = options.flat;
        visible = options.visible;
        zIndex = options.zIndex;
        rotation = options.rotation;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        host.onChanged();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.onChanged();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible)
            hideInfoWindow();
        host.onChanged();
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        host.onChanged();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!removed && visible)
            host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.onRemoved(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + (visible ? "" : " hidden") + "}";
    }
}
