/*
 * Shows AddressItem rows with name and region and narrows them to names that start with the typed
 * text. The Filter built in the constructor collects matches from items, and publishResults copies
 * them into filteredItems and sets filterActive. From then on getCount, getItemAt and getItemId
 * read filteredItems instead of items, until an empty query turns the filter off again.
 */
package com.priravik.driver.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.AddressItem;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists AddressItem rows and narrows them by name prefix. T must be both a Context and a
 * PrefsProvider, because a failed row inflation calls finishWithError on it.
 */
public class FilterableListAdapter<T extends Context & PrefsProvider> extends BaseAdapter implements Filterable {

	private static class TwoLineHolder {
		private final TextView firstLine, secondLine;

		private TwoLineHolder(View view) {
			firstLine = (TextView) view.findViewById(android.R.id.text1);
			secondLine = (TextView) view.findViewById(android.R.id.text2);
			FontUtils.applyRegularFontScale(true, firstLine, secondLine);
		}
	}

	private final T context;
	private final LayoutInflater inflater;
	/**
	 * The caller's list is kept as given, not copied, and a null list becomes an empty one.
	 */
	private final List<AddressItem> items;

	/**
	 * Selects which list backs the rows: filteredItems when true, items otherwise.
	 */
	private Boolean filterActive;
	private List<AddressItem> filteredItems;

	public FilterableListAdapter(T context, List<AddressItem> items) {
		if (items == null) {
			this.items = new ArrayList<AddressItem>();
		} else {
			this.items = items;
		}
		filterActive = false;
		filteredItems = new ArrayList<AddressItem>();
		filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				// An empty query returns null, which publishResults takes as turning the filter
				// off and showing all items.
				if (charSequence.length() <= 0) {
					results = null;
					return results;
				} else {
					List<AddressItem> list = FilterableListAdapter.this.items;
					// Matching ignores case and surrounding spaces; for example, " ab" matches the
					// name "Abc". A query of only spaces trims to empty, so every name matches
					// while the filter stays active.
					String s = charSequence.toString().trim().toUpperCase();
					List<AddressItem> list1 = new ArrayList<AddressItem>();
					Iterator<AddressItem> iterator = list.iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						AddressItem item = (AddressItem) iterator.next();
						if (item.name.toUpperCase().startsWith(s)) {
							list1.add(item);
						}
					} while (true);
					results.count = list1.size();
					results.values = list1;
					// publishResults copies these values into filteredItems and then marks the
					// filter active.
					return results;
				}

			}

			@Override
			protected void publishResults(CharSequence charsequence, FilterResults filterresults) {
				if (filterresults == null || filterresults.values == null) {
					filterActive = false;
				} else {
					filteredItems.clear();
					filteredItems.addAll((List<AddressItem>) filterresults.values);
					filterActive = true;
				}
				notifyDataSetChanged();
			}

		};

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public AddressItem getItemAt(int position) {
		List<AddressItem> list = filterActive ? filteredItems : items;
		if (position < 0 || position >= list.size()) {
			return null;
		} else {
			return list.get(position);
		}
	}

	@Override
	public int getCount() {
		if (filterActive) {
			return filteredItems.size();
		} else {
			return items.size();
		}
	}

	private Filter filter;

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows in range use the item's id, and out-of-range positions fall back to the position
		// itself.
		List<AddressItem> list = filterActive ? filteredItems : items;
		if (position < 0 || position >= list.size()) {
			return (long) position;
		} else {
			return (long) list.get(position).id;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		View view = convertView;
		TwoLineHolder holder;

		// A new row stores its holder under R.attr.holderTag, and recycled rows read it back. A
		// failed inflation finishes the context with an error and returns an empty view.
		if (view == null) {
			try {
				view = inflater.inflate(R.layout.simple_list_item_2, viewgroup, false);
			} catch (Throwable t) {
				context.finishWithError();
				return new View(context);
			}
			holder = new TwoLineHolder(view);
			view.setTag(R.attr.holderTag, holder);
		} else {
			holder = (TwoLineHolder) view.getTag(R.attr.holderTag);
		}
		AddressItem item = getItemAt(position);
		if (item == null) {
			holder.firstLine.setText("");
			holder.secondLine.setText("");
		} else {
			holder.firstLine.setText(TextUtils.isEmpty(item.name) ? "" : item.name);
			holder.secondLine.setText(TextUtils.isEmpty(item.region) ? "" : item.region);
		}

		return view;
	}

}
