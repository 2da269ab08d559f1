/*
 * Part of the stand-in for Google Play services maps (not a class of the real library): Web
 * Mercator arithmetic. World coordinates run 0..256 across the world at zoom 0 (one 256 dp tile);
 * at zoom z the world is 256 * 2^z dp wide.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class Mercator {
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112878;

    private Mercator() {
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * TILE_SIZE;
    }

    static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double lng = x / TILE_SIZE * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / TILE_SIZE;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    /** Metres per dp at the given latitude and zoom. */
    static double metresPerDp(double latitude, double zoom) {
        return 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
    }
}
