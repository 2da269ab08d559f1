/*
 * Stand-in for android-maps-utils' ClusterItem (com.google.maps.android.clustering): one item a
 * ClusterManager places on the map. Written for this project from its callers.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
