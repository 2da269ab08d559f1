/*
 * Mutable holder for one map tile's image, grid coordinates, zoom, size, cache key, loaded flag
 * and timestamp. Every field has a plain getter and setter with no checks, so callers set the
 * fields in any order.
 */
package com.priravik.driver.ui.maps;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class TileInfo {
    /**
     * Starts as the Maps API NO_TILE value rather than null until an image is set.
     */
    private Tile tile = TileProvider.NO_TILE;
    /**
     * -1 marks a zoom that has not been set yet.
     */
    private int zoom = -1;
    private String key;
    private boolean loaded;
    private int tileX;
    private int tileY;
    private int tileSize;
    /**
     * -1 marks a timestamp that has not been set yet.
     */
    private long timestamp = -1;

    public Tile getTile() {
        return tile;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setTile(Tile tile) {
        this.tile = tile;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getZoom() {
        return zoom;
    }
    public void setTileX(int tileX) {
        this.tileX = tileX;
    }

    public String getKey() {
        return key;
    }
    public void setTileY(int tileY) {
        this.tileY = tileY;
    }
    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }
    public boolean isLoaded() {
        return loaded;
    }
    public int getTileX() {
        return tileX;
    }
    public int getTileY() {
        return tileY;
    }

    public int getTileSize() {
        return tileSize;
    }
    public long getTimestamp() {
        return timestamp;
    }
}
