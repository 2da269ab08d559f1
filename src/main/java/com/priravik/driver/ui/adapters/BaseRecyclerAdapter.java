/*
 * Default RecyclerView adapter over a ChatItem list that subclasses extend by overriding count,
 * holder creation and binding. Used on its own, it shows no rows.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.priravik.driver.model.ChatItem;

import java.util.ArrayList;
import java.util.List;

public class BaseRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected List<ChatItem> items;

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {

    }

    public interface ItemSelectListener {
        void onSelect(ChatItem item);
    }

    /**
     * Drops null entries, inserts the rest at the front of the existing list in array order, then
     * redraws everything. For example, with clear false, adding [a, b] to [x] gives [a, b, x]. A
     * null array changes nothing beyond the optional clear and triggers no redraw. The items field
     * has to be set before this is called.
     */
    public void setItems(ChatItem[] items, boolean clear) {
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
            notifyDataSetChanged();
        }
    }
}
