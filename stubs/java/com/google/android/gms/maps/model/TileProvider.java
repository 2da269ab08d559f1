/*
 * Stand-in for Google Play services' TileProvider (com.google.android.gms.maps.model): the source of
 * a tile overlay's images, asked for tile (x, y) at a zoom level; NO_TILE means "no tile here".
 * Written for this project from its callers.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
