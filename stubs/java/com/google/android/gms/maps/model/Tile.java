/*
 * Stand-in for Google Play services' Tile (com.google.android.gms.maps.model): one map tile image
 * (width, height in pixels and the encoded image bytes) as a TileProvider returns it. Written for
 * this project from its callers.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
