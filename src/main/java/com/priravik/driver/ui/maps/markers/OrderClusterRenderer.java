/*
 * Renders each order cluster item as its own marker with a fixed point icon, never grouping them.
 * It tags item markers with the item itself and cluster markers with the string "cluster", which
 * OrderClusterItem's info window adapter reads to decide what to show.
 */
package com.priravik.driver.ui.maps.markers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.priravik.driver5.R;

public class OrderClusterRenderer<T extends OrderClusterItem> extends DefaultClusterRenderer<T> {

	public OrderClusterRenderer(Context context, GoogleMap map,
			ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
	}

	@Override
	protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
		marker.setTag("cluster");
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions options) {
		super.onBeforeClusterRendered(cluster, options);
	}

	@Override
	protected void onClusterItemRendered(T item, Marker marker) {
		// The tag lets the info window adapter get the item's highlight flag back from the marker.
		marker.setTag(item);
	}

	@Override
	protected void onBeforeClusterItemRendered(T item, MarkerOptions options) {
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_location_point);
        // The high z-index draws order points above other map markers with a lower z-index.
        options.zIndex(104);
        options.icon(bitmap);
	}
	
	@Override
	protected boolean shouldRenderAsCluster(Cluster cluster) {
		// Returning false for every cluster makes the renderer draw each item separately, so the
		// cluster hooks above are not reached through this renderer's own grouping.
		return false;
	}
}
