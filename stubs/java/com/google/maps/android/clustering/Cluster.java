/*
 * Stand-in for android-maps-utils' Cluster (com.google.maps.android.clustering): a group of nearby
 * ClusterItems. Written for this project from its callers.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
