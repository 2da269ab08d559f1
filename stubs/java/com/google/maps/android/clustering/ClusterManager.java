/*
 * Stand-in for android-maps-utils' ClusterManager (com.google.maps.android.clustering): keeps the
 * items, groups those closer than 100 dp at the camera's zoom into clusters when cluster() is
 * called, and hands the clusters to its renderer, which puts markers on the map. Re-clusters when
 * the camera settles at another zoom. Written for this project from its callers.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private static final double MAX_DISTANCE_DP = 100;

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<T>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ClusterRenderer<T> renderer;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        MarkerManager markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<T>(context, map, this);
        renderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        renderer.onAdd();
        cluster();
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Groups the items at the current zoom and has the renderer show the result (on the main thread). */
    public void cluster() {
        // This stub clusters on the main thread, posting there from other threads; the library's
        // ClusterManager runs its algorithm on a background executor and only renders on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            render();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
        }
    }

    private void render() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = zoom;
        List<T> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<T>(items);
        }
        double scale = 256.0 * Math.pow(2, zoom);
        int n = snapshot.size();
        double[] xs = new double[n], ys = new double[n];
        for (int i = 0; i < n; i++) {
            LatLng p = snapshot.get(i).getPosition();
            if (p == null)
                continue;
            double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
            xs[i] = (p.longitude + 180.0) / 360.0 * scale;
            ys[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        }
        boolean[] taken = new boolean[n];
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        for (int i = 0; i < n; i++) {
            if (taken[i] || snapshot.get(i).getPosition() == null)
                continue;
            List<T> group = new ArrayList<T>();
            for (int j = i; j < n; j++) {
                if (!taken[j] && snapshot.get(j).getPosition() != null
                        && Math.abs(xs[j] - xs[i]) <= MAX_DISTANCE_DP / 2 && Math.abs(ys[j] - ys[i]) <= MAX_DISTANCE_DP / 2) {
                    taken[j] = true;
                    group.add(snapshot.get(j));
                }
            }
            clusters.add(new StaticCluster<T>(group));
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom)
            cluster();
    }

    /** Item and cluster markers take no click of their own here: the map's default (info window) applies. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Always false in this stub; the library's ClusterManager hands the click to its
        // MarkerManager, which passes it to the listener of the collection that owns the marker.
        return false;
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        StaticCluster(List<T> items) {
            this.items = items;
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            // This stub uses the averaged position; the library's distance-based algorithm places
            // a cluster at the position of the item it grew from.
            position = items.size() == 1 ? items.get(0).getPosition() : new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
