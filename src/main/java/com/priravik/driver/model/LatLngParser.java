/*
 * Turns a "lat;lon" string into a LatLng, e.g. "55.7;37.6"; extra parts are ignored, and empty
 * input, fewer than two parts or an unparsable number give null.
 */
package com.priravik.driver.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

public class LatLngParser {
    public static LatLng parseLatLng(String est) {
        LatLng latLng = null;
        if ( !TextUtils.isEmpty( est ) ) {
            try {
                String[] latlon = est.split( ";" );
                if ( latlon != null && latlon.length >= 2 )
                    latLng = new LatLng( Double.parseDouble( latlon[0] ), Double.parseDouble( latlon[1] ) );
            } catch ( Exception ignored ) {
            }
        }
        return latLng;
    }
}
