/*
 * Blends two map positions by a fraction, which the marker animator uses to place a marker between
 * its start and end.
 */
package com.priravik.driver.ui.maps.animation;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

    public LatLng interpolate(float fraction, LatLng a, LatLng b);
    
    public class LinearLatLngInterpolator implements LatLngInterpolator {

        public LinearLatLngInterpolator(){
        }

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Straight blend of degrees: fraction 0.5 between latitude 10 and 20 gives 15,
            // fraction 0 gives a and 1 gives b.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
