/*
 * Map cluster item built from a ChatItem order, holding its position, label, highlight flag and
 * id, plus a custom info window for such markers. bindOrder copies the order's fields once, so
 * later changes to the order are not seen until it is bound again. The info window adapter reads
 * the item back from the marker tag set by OrderClusterRenderer and draws title, snippet and a
 * highlight mark.
 */
package com.priravik.driver.ui.maps.markers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

public class OrderClusterItem implements ClusterItem {

	private Context context;
	private LatLng position;
	private String title;
	private String snippet;
	private boolean highlighted;
	private String label;
	private String orderId;
	
	public OrderClusterItem(Context context) {
		this.context = context;
	}

	@Override
	public LatLng getPosition() {
		// Stays null until bindOrder has run, so items must be bound before going to the cluster
		// manager.
		return position;
	}

	public void bindOrder(ChatItem order) {
		this.position = new LatLng(order.lat, order.lon);
		// Every item gets the same localized title; only the snippet varies by order.
		this.title = context.getString(R.string.Order);
		this.snippet = order.description;
		this.highlighted = order.isFlagged();
		// Maps a null or empty order name to an empty label so callers never get null.
		this.label = TextUtils.isEmpty(order.name) ? "" : order.name;
		this.orderId = order.id;
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSnippet() {
		return snippet;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public String getLabel() {
		return label;
	}

	public final static class OrderInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker m) {
			// Returning null here and building the whole window in getInfoWindow replaces the
			// default frame entirely.
			return null;
		}

		@Override
		public View getInfoWindow(Marker m) {
			View view = null;
			// Untagged markers, and those tagged with something other than an item, such as
			// cluster markers, return null and so get the map's default window.
			if (m.getTag() == null) 
				return view;
			
			if (m.getTag() instanceof OrderClusterItem) {
				LayoutInflater inflater = (LayoutInflater) DriverApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent because the map only draws the returned view.
				view = inflater.inflate(R.layout.bonuspack_bubble, null);
				
				TextView bubble_title = (TextView)view.findViewById(R.id.bubble_title);
				TextView bubble_description = (TextView)view.findViewById(R.id.bubble_description);
				FontUtils.applyBold(bubble_title);
				FontUtils.applyRegularDefault(bubble_description);
				
				// Text comes from the marker's title and snippet, not from the tagged item.
				bubble_title.setText(m.getTitle());
				bubble_description.setText(m.getSnippet());
				// The highlight view is set both ways because every call inflates a fresh layout.
				if (((OrderClusterItem)m.getTag()).isHighlighted()) {
					View marker_bubble = view.findViewById(R.id.marker);
					marker_bubble.setVisibility(View.VISIBLE);
				} else {
					View marker_bubble = view.findViewById(R.id.marker);
					marker_bubble.setVisibility(View.GONE);
				}
			}
			return view;
		}
		
	}
}
