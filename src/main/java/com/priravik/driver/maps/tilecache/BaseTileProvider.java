/*
 * Default BoundedTileProvider that is never empty and so always reports valid, serves no tiles
 * (getTile returns null), has no bounds and accepts every zoom until a subclass narrows the range.
 * The package-private setters let providers in this package set bounds and zoom limits.
 */
package com.priravik.driver.maps.tilecache;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;

/**
 * Базовый провайдер тайлов
 */
public class BaseTileProvider implements BoundedTileProvider {
    private LatLngBounds bounds;
    private int minZoom = Integer.MIN_VALUE;
    private int maxZoom = Integer.MAX_VALUE;

    void setBounds(LatLngBounds bounds){
        this.bounds = bounds;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isValid() {
        return !isEmpty();
    }

    /**
     * Both limits are inclusive; with the default limits every int zoom passes.
     */
    boolean isZoomValid(int zoom) {
        return zoom >= getMinZoom() && zoom <= getMaxZoom();
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    void setMinZoom(int minZoom){
        this.minZoom = minZoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    void setMaxZoom(int maxZoom){
        this.maxZoom = maxZoom;
    }

    @Override
    public void close() {
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        return null;
    }
}
