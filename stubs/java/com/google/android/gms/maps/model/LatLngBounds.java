/*
 * Stand-in for Google Play services' LatLngBounds (com.google.android.gms.maps.model): a
 * latitude/longitude rectangle with its Builder. Written for this project from its callers.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the real LatLngBounds, this stub does not override equals or hashCode, so two bounds with
 * equal corners are equal only if they are the same object.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
            return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        // Crosses the antimeridian.
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // Grow towards whichever side needs the smaller extension.
                if (((west - lng + 360.0) % 360.0) < ((lng - east + 360.0) % 360.0))
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            if (west <= east)
                return west <= lng && lng <= east;
            return west <= lng || lng <= east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
