/*
 * Stand-in for Google Play services' CameraUpdateFactory (com.google.android.gms.maps): makes
 * CameraUpdates (to a point, a point and zoom, a camera position, bounds with padding, zoom in/out).
 * Written for this project from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density, double w, double h) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density, double w, double h) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density, double w, double h) {
                return cameraPosition;
            }
        });
    }

    /** Centres the bounds and zooms so they fit the viewport less padding (px) on each side; bearing and tilt go to 0. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density, double w, double h) {
                double west = Mercator.worldX(bounds.southwest.longitude);
                double east = Mercator.worldX(bounds.northeast.longitude);
                // Bounds that cross the antimeridian have east left of west in world units; adding
                // one world width keeps the span positive, so 170 to -170 longitude spans 20
                // degrees, not 340.
                if (east < west)
                    east += Mercator.TILE_SIZE;
                double north = Mercator.worldY(bounds.northeast.latitude);
                double south = Mercator.worldY(bounds.southwest.latitude);
                double availW = Math.max(1.0, w - 2.0 * padding / density);
                double availH = Math.max(1.0, h - 2.0 * padding / density);
                double spanX = Math.max(east - west, 1e-9), spanY = Math.max(south - north, 1e-9);
                // The zoom is log2 of the tighter fit ratio and is left fractional: a 64-unit span
                // in 320 dp gives log2(5), about 2.32.
                float zoom = (float) (Math.log(Math.min(availW / spanX, availH / spanY)) / Math.log(2));
                LatLng center = Mercator.fromWorld((west + east) / 2.0, (north + south) / 2.0);
                return new CameraPosition(center, zoom, 0.0F, 0.0F);
            }
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1.0F);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1.0F);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density, double w, double h) {
                return new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing);
            }
        });
    }
}
