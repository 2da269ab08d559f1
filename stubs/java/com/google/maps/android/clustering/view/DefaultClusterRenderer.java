/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (com.google.maps.android.clustering.view):
 * puts one marker per item, or one per cluster where shouldRenderAsCluster says so, into the
 * ClusterManager's marker collections, calling the subclass hooks before and after each marker is
 * added. An item's marker is kept while the item stays on its own. Written for this project from
 * its callers.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> itemMarkers = new IdentityHashMap<T, Marker>();

    /**
     * Context and map are ignored by this stub; the library's renderer uses the context for its
     * cluster icons and screen density.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Empty here; the library's renderer sets its click and info-window listeners on the manager's
     * marker collections.
     */
    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        clusterManager.getMarkerCollection().clear();
        clusterManager.getClusterMarkerCollection().clear();
        itemMarkers.clear();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.getClusterMarkerCollection().clear();
        Map<T, Marker> keep = new IdentityHashMap<T, Marker>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterManager.getClusterMarkerCollection().addMarker(options);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = itemMarkers.remove(item);
                    if (marker != null) {
                        marker.setPosition(item.getPosition());
                    } else {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition());
                        if (item.getTitle() != null)
                            options.title(item.getTitle());
                        if (item.getSnippet() != null)
                            options.snippet(item.getSnippet());
                        onBeforeClusterItemRendered(item, options);
                        marker = clusterManager.getMarkerCollection().addMarker(options);
                        onClusterItemRendered(item, marker);
                    }
                    keep.put(item, marker);
                }
            }
        }
        for (Marker stale : itemMarkers.values())
            clusterManager.getMarkerCollection().remove(stale);
        itemMarkers.clear();
        itemMarkers.putAll(keep);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * This stub puts the size in the title; the library's renderer sets an icon showing the size
     * bucket instead.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.title(String.valueOf(cluster.getSize()));
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

}
