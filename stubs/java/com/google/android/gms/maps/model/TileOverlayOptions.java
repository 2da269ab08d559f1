/*
 * Stand-in for Google Play services' TileOverlayOptions (com.google.android.gms.maps.model): the
 * settings of a tile overlay (its TileProvider) to add to the map. Written for this project from
 * its callers.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

}
