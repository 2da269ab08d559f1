/*
 * Base for ListView adapters over a list of ChatItem, owned by an activity that also implements
 * PrefsProvider. It holds the list, a layout inflater taken from the activity and bounds-checked
 * access by index. Subclasses supply getView.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.ChatItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T extends Activity & PrefsProvider> extends BaseAdapter {
	
	protected final T activity;
	public final List<ChatItem> items;
	protected final LayoutInflater inflater;
	private boolean hasLoaded;

	public BaseItemAdapter(T activity) {
		this(activity, null);
	}

	@SuppressWarnings("unchecked")
	public BaseItemAdapter(T activity, List<ChatItem> items) {
		// A null list is replaced by an empty one, so the final items field is never null.
		this.items = (items == null ? new ArrayList<ChatItem>() : items);
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ChatItem itemAt(int index) {
		// Indexes outside the list return null instead of throwing.
		return (index < 0 || index >= items.size() ? null : items.get(index));
	}
	
	/**
	 * Non-null items are inserted at the front, in array order, ahead of any items kept, and null
	 * entries are dropped. This method does not notify observers, so the caller has to call
	 * notifyDataSetChanged.
	 */
	public void setItems(ChatItem[] items, boolean clear) {			
		if (!hasLoaded)
			hasLoaded = true;			

		List<ChatItem> list = this.items;
		if (clear) {
			list.clear();
		}
		if (items != null) {
			List<ChatItem> fixed = new ArrayList<>(items.length);
			for (int i = 0; i < items.length; i++) {
				ChatItem item = items[i];
				if (item != null) {
					fixed.add(item);
				}
			}
			list.addAll(0, fixed);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		final List<ChatItem> items = this.items;
		if (position < 0 || position >= items.size()) {
			return position;
		}
		try {
			return Long.parseLong(items.get(position).id);
		} catch (Throwable e) {
			return position;
		}
	}

}
