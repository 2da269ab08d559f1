/*
 * ListView adapter for AddressPoint entries, each shown as two lines. The title is the main
 * address, and the subtitle is either a fixed street label, the sub-address, or hidden. The items
 * list is never null and can be cleared or extended through setItems, which appends without
 * redrawing. getView reuses a holder stored in the view's tag and handles positions past the end
 * and null entries.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.AddressPoint;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleAddressAdapter<T extends Activity & PrefsProvider> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final T activity;
    private List<AddressPoint> items;

    @SuppressWarnings("unchecked")
    public SimpleAddressAdapter(T activity, List<AddressPoint> items) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = (items == null ? new ArrayList<AddressPoint>() : items);
    }

    /**
     * Returns null for any index outside the list.
     */
    public AddressPoint itemAt(int index) {
        return (index < 0 || index >= items.size() ? null : items.get(index));
    }

    /**
     * Appends in array order after the existing items and keeps null entries. Observers are not
     * notified here.
     */
    public void setItems(AddressPoint[] items, boolean clear) {
        if (clear) {
            this.items.clear();
        }
        if (items != null) {
            Collections.addAll(this.items, items);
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
        // The position doubles as the row id, so ids change when items are added or removed before
        // a row.
        return position;
    }
    
    private static class TwoLineViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;

        private TwoLineViewHolder(View view) {
            titleView = (TextView) view.findViewById(android.R.id.text1);
            subtitleView = (TextView) view.findViewById(android.R.id.text2);
            FontUtils.applyRegularFontScale(true, titleView, subtitleView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoLineViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            // If inflation throws, finishWithError is called and an empty placeholder View with no holder
            // tag is returned.
            try {
                view = inflater.inflate(R.layout.simple_list_item_2, parent, false);
            }catch (Throwable e) {
                //catch InflateException
                activity.finishWithError();
                return new View(activity);
            }
            holder = new TwoLineViewHolder(view);
            view.setTag(R.attr.holderTag, holder);
        } else {
            holder = (TwoLineViewHolder) view.getTag(R.attr.holderTag);
        }

        // A position past the end shows the no-near-addresses message as the title and leaves the
        // subtitle untouched.
        if (position >= getCount()) {
            holder.titleView.setText(R.string.NoKnownNearAddresses);
        } else {
            AddressPoint item = itemAt(position);
            if (item == null) {
                holder.titleView.setText("");
                holder.subtitleView.setText("");
            } else {
                holder.titleView.setText(TextUtils.isEmpty(item.mainAddress) ? "" : item.mainAddress);
                // A pointType of 2 shows the street string as subtitle and ignores subAddress.
                // Other types show subAddress, or hide the line when subAddress is empty.
                if (item.pointType == 2) {
                	holder.subtitleView.setText(R.string.street);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                	if (TextUtils.isEmpty(item.subAddress)) {
                		holder.subtitleView.setVisibility(View.GONE);
                	} else {
                		holder.subtitleView.setText(item.subAddress);
                		holder.subtitleView.setVisibility(View.VISIBLE);	
                	}
                }
            }
        }
        return view;
    }
}
