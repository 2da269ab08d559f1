/*
 * Stand-in for android-maps-utils' ClusterRenderer (com.google.maps.android.clustering.view): what
 * shows a ClusterManager's clusters on the map. Written for this project from its callers.
 */
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void onAdd();

    void onRemove();
}
