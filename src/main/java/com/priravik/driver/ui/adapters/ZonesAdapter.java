/*
 * Adapter that draws zone rows with a name, two counters and two side markers. The constructor
 * copies the TariffSet items into zones. reload() refills them, sorts them with the host
 * preferences and column count, and notifies the list. getView() inflates or recycles a row and
 * caches its children in a ViewHolder tag. It then sets counter widths and visibility from the
 * hide flags and places markers and padding from the flags on the item and the set. In grid mode,
 * positions are mapped through SizeFormatter.modularIndex before indexing zones.
 */
package com.priravik.driver.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.TariffSet;
import com.priravik.driver.model.Zone;
import com.priravik.driver.util.OrderSorter;
import com.priravik.driver.util.SizeFormatter;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the zones of one TariffSet as a list or a grid. T supplies the preferences used for
 * sorting in reload() and finishWithError() when a row cannot be inflated.
 */
public class ZonesAdapter<T extends Context & PrefsProvider> extends BaseAdapter {

	private final T context;
	private final String zoneKey;
	private final TariffSet zoneData;
	/**
	 * Filled by TariffSet.fillCollection and starts empty. getZone() checks bounds against this
	 * list, while getCount() uses zoneData.items, so a position past the end of zones is drawn as
	 * a "???" placeholder.
	 */
	private final List<Zone> zones = new ArrayList<Zone>(0);
	/**
	 * Pixel sizes read once from dimension resources in the constructor; a missing resource leaves
	 * the default set there.
	 */
	private final int minHeight, leftMargin, leftMarginMinusMarker, rightPadding, markerWidth;
	
	private final LayoutInflater inflater;
	private final int columns;
	private final boolean gridMode;
	/**
	 * Changed only through the setters, which do not call notifyDataSetChanged(), so a change
	 * shows on rows bound after it.
	 */
	private boolean hideDrivers, hideOrders, showZeroCounters;
	
	/**
	 * -1 means not measured yet; each value is measured once, on the first row this adapter
	 * inflates.
	 */
	private int ordersMinWidth = -1, zeroMinWidth = -1;
	
	// Отрицательный minHeight не меняет высоту элемента
	public ZonesAdapter(final T context, final String zoneKey, final TariffSet zoneData,
			final int columns, final boolean gridMode, final int minHeight) {
		super();
		
		// A null set is replaced by an empty TariffSet so later calls need no null check, and
		// zones stays empty. The constructor does not sort; only reload() does.
		if (zoneData == null) {
			this.zoneData = new TariffSet();
		} else {
			this.zoneData = zoneData;
			this.zoneData.fillCollection(this.zones);
		}
		
		// Clamped to at least one column, e.g. 0 or -3 becomes 1, which selects the list layout
		// and turns grid mode off.
		this.columns = Math.max(1, columns);
		
		this.gridMode = (this.columns > 1) && gridMode;
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.minHeight = minHeight;
		
		final Resources res = context.getResources();
		
		int leftMargin = 0;
		// Each dimension is read in its own try, so one missing resource does not drop the others.
		try { leftMargin = res.getDimensionPixelSize(R.dimen.actionbar_title_left_margin); } catch (Throwable e) {}
		
		int leftMarginMinusMarker = 0;
		try { leftMarginMinusMarker = res.getDimensionPixelSize(R.dimen.actionbar_title_left_margin_minus_marker); } catch (Throwable e) {}
		
		int rightPadding = 1;
		// rightPadding is counters_padding raised to at least 1, then capped by padding:
		// counters_padding 8 with padding 6 gives 6, and counters_padding 0 with padding 6 gives
		// 1.
		try { rightPadding = Math.max(1, res.getDimensionPixelSize(R.dimen.counters_padding)); } catch (Throwable e) {}
		try { rightPadding = Math.min(rightPadding, res.getDimensionPixelSize(R.dimen.padding)); } catch (Throwable e) {}
		
		int markerWidth = 0;
		try { markerWidth = res.getDimensionPixelSize(R.dimen.marker); } catch (Throwable e) {}
		
		this.leftMargin = leftMargin;
		this.leftMarginMinusMarker = leftMarginMinusMarker;
		this.rightPadding = rightPadding;
		this.markerWidth = markerWidth;
		
		this.context = context;
		this.zoneKey = zoneKey;
	}
	
	private int toGridPosition(final int position) {
		// Passes the position, the row count and the column count to SizeFormatter.modularIndex;
		// the result is used directly as the index into zones.
		return SizeFormatter.modularIndex(position, getCount(), this.columns);
	}
	
	public Zone getZone(final int position) {
		// The range check uses the raw position, before any grid mapping; out of range or negative
		// gives null.
		return ((position >= 0) && (this.zones != null) && (position < this.zones.size())) ? this.zones.get((gridMode && (this.columns > 1)) ? toGridPosition(position) : position) : null;
	}
	
	public void reload() {
		this.zoneData.fillCollection(this.zones);
		
		// Sorting takes zoneKey, the host preferences and the column count, so the same zones can
		// come out in a different order for a different key or column count.
		OrderSorter.sortList(this.zoneKey, this.zones, this.context.getPreferences(), this.columns);
		notifyDataSetChanged();
	}
	
	public void setHideDrivers(final boolean hideDrivers) {
		this.hideDrivers = hideDrivers;
	}
	
	public void setHideOrders(final boolean hideOrders) {
		this.hideOrders = hideOrders;
	}
	
	public void setShowZeroCounters(final boolean showZeroCounters) {
		this.showZeroCounters = showZeroCounters;
	}
	
	@Override
	public int getCount() {
		// Row count comes from zoneData.items, not from zones.
		return ((this.zoneData != null) && (this.zoneData.items != null)) ? this.zoneData.items.length : 0;
	}

	@Override
	public Object getItem(final int position) {
		return getZone(position);
	}

	@Override
	public long getItemId(final int position) {
		final Zone zone = getZone(position);
		// A non-numeric zone id makes Long.parseLong throw NumberFormatException; a missing zone
		// falls back to the position.
		return (zone != null) ? Long.parseLong(zone.id) : position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		View content; TextView name, orders, drivers; View marker, marker2;
		
		// A recycled row may lack a holder, for example one not inflated here, so its children are
		// looked up once and the holder is attached under R.attr.holderTag.
		if (view instanceof ViewGroup) {
			final Object tag = view.getTag(R.attr.holderTag);
			
			if (tag instanceof ViewHolder) {
				final ViewHolder holder = (ViewHolder)tag;
				content = holder.content;
				name = holder.name;
				orders = holder.orders;
				drivers = holder.drivers;
				marker = holder.marker;
				marker2 = holder.marker2;
			} else {
				content = view.findViewById(R.id.content);
				name = (TextView)content.findViewById(R.id.name);
				orders = (TextView)content.findViewById(R.id.orders);
				drivers = (TextView)content.findViewById(R.id.drivers);
				marker = view.findViewById(R.id.marker);
				marker2 = view.findViewById(R.id.marker2);
				
				view.setTag(R.attr.holderTag, new ViewHolder(content, name, orders, drivers, marker, marker2));
			}
		} else {
			try {
				// The layout follows the column count, so a multi-column adapter uses the grid
				// item even when gridMode was passed as false.
				view = this.inflater.inflate((this.columns > 1) ? R.layout.zones_grid_item : R.layout.zones_list_item, parent, false);
			} catch (OutOfMemoryError e) {
				this.context.finishWithError();
				return new View(this.context);
			} catch (Throwable e) {
				this.context.finishWithError();
				return new View(this.context);
			}
			
			content = view.findViewById(R.id.content);
			name = (TextView)content.findViewById(R.id.name);
			orders = (TextView)content.findViewById(R.id.orders);
			drivers = (TextView)content.findViewById(R.id.drivers);
			marker = view.findViewById(R.id.marker);
			marker2 = view.findViewById(R.id.marker2);
			
			view.setTag(R.attr.holderTag, new ViewHolder(content, name, orders, drivers, marker, marker2));
			
			FontUtils.applyRegularFontScale(true, new TextView[] { name, orders, drivers });
			
			// Замер минимальной ширины счётчиков
			if (this.ordersMinWidth < 0) {
				orders.setText(R.string.counters_pad);
				orders.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				this.ordersMinWidth = orders.getMeasuredWidth();
			}
			if (this.zeroMinWidth < 0) {
				orders.setText("0");
				orders.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				this.zeroMinWidth = orders.getMeasuredWidth();
			}
		}
		
		final Zone item = getZone(position);
		
		int left = 0, right = this.rightPadding;
		
		// Hidden orders lose their min width. With drivers hidden, orders only needs room for one
		// digit. Otherwise orders get the wider counters_pad width. Drivers always get the
		// one-digit width while shown.
		if (this.hideOrders) {
			orders.setVisibility(View.GONE);
			orders.setText("");
			orders.setMinWidth(0);
		} else if (this.hideDrivers) {
			if (this.zeroMinWidth > 0) orders.setMinWidth(this.zeroMinWidth);
		} else {
			if (this.ordersMinWidth > 0) orders.setMinWidth(this.ordersMinWidth);
		}
		if (this.hideDrivers) {
			drivers.setVisibility(View.GONE);
			drivers.setText("");
			drivers.setMinWidth(0);
		} else {
			if (this.zeroMinWidth > 0) drivers.setMinWidth(this.zeroMinWidth);
		}
		
		// Placeholder row: the markers are INVISIBLE rather than GONE, so they keep their space.
		if (item == null) {
			name.setText("???");
			
			orders.setText(this.showZeroCounters ? "0" : "");
			drivers.setText(this.showZeroCounters ? "0" : "");
			
			// hasFlaggedItems is static on TariffSet, so it is shared by every set; when it is
			// true the left padding is reduced to leave room for the marker.
			if (TariffSet.hasFlaggedItems && !this.hideOrders) {
				left = this.leftMarginMinusMarker;
				marker.setVisibility(View.INVISIBLE);
			} else {
				left = this.leftMargin;
				marker.setVisibility(View.INVISIBLE);
			}
			
			// Reserves markerWidth on the right when the set has my-tariff or the special flag and
			// orders are shown, e.g. rightPadding 6 and markerWidth 4 give right 10.
			if (this.zoneData.hasMyTariff && !this.hideOrders) {
				marker2.setVisibility(View.INVISIBLE);
				right += this.markerWidth;
			} else if (this.zoneData.hasSpecialFlag && !this.hideOrders) {
				marker2.setVisibility(View.INVISIBLE);
				right += this.markerWidth;
			} else marker2.setVisibility(View.INVISIBLE);
		} else {
			name.setText((item.name == null) ? "???" : item.name);
			
			if (!this.hideDrivers) {
				drivers.setVisibility(View.VISIBLE);
				drivers.setText((item.drivers == null) ? (this.showZeroCounters ? "0" : "") : item.drivers);
			}
			
			if (!this.hideOrders) {
				orders.setVisibility(View.VISIBLE);
				orders.setText((item.orders == null) ? (this.showZeroCounters ? "0" : "") : item.orders);
			}
			
			if (TariffSet.hasFlaggedItems && !this.hideOrders) {
				left = this.leftMarginMinusMarker;
				marker.setVisibility(item.marked ? View.VISIBLE : View.INVISIBLE);
			} else {
				left = this.leftMargin;
				// With no flagged items the marker is GONE, so the name starts at the full left
				// margin.
				marker.setVisibility(View.GONE);
			}
			
			if (this.zoneData.hasMyTariff && !this.hideOrders) {
				marker2.setVisibility(View.INVISIBLE);
				right += this.markerWidth;
			} else if (this.zoneData.hasSpecialFlag && !this.hideOrders) {
				marker2.setVisibility(View.INVISIBLE);
				right += this.markerWidth;
			} else marker2.setVisibility(View.GONE);
			
			// selected wins over highlighted; either one shows marker2 in its color, even where it
			// was set GONE just above.
			if (item.selected) {
				marker2.setVisibility(View.VISIBLE);
				marker2.setBackgroundColor(this.context.getResources().getColor(R.color.selected2));
			} else if (item.highlighted) {
				marker2.setVisibility(View.VISIBLE);
				marker2.setBackgroundColor(this.context.getResources().getColor(R.color.selected3));
			}
		}

		// && binds tighter than ||, so padding changes when a non-zero left differs from the
		// current left, or when right differs. For example left 0 and right going from 6 to 10
		// gives setPadding(current left, 0, 10, 0); top and bottom are reset to 0.
		if ((left != 0) && (content.getPaddingLeft() != left) || (content.getPaddingRight() != right)) {
			content.setPadding((left == 0) ? content.getPaddingLeft() : left, 0, right, 0);
		}
		
		// Applied on every bind because rows are recycled.
		if (this.minHeight >= 0) content.setMinimumHeight(this.minHeight);
		
		return view;
	}
	
	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		private final View content;
		private final TextView name, orders, drivers;
		private final View marker, marker2;
		
		private ViewHolder(final View content, final TextView name, final TextView orders, final TextView drivers,
				final View marker, final View marker2) {
			super();
			
			this.content = content;
			this.name = name;
			this.orders = orders;
			this.drivers = drivers;
			this.marker = marker;
			this.marker2 = marker2;
		}
	}
}
