/*
 * DiffUtil callback for two Option lists: items count as the same entry when their id fields
 * compare equal with ==, and as unchanged when equals() holds. DiffUtil can then emit moves and
 * change events instead of a full reload.
 */
package com.priravik.driver.ui.utils;

import com.priravik.driver.model.Option;

import java.util.List;

public class DiffCallback extends android.support.v7.util.DiffUtil.Callback {

    private final List<Option> oldItems;
    private final List<Option> newItems;

    public DiffCallback(List<Option> oldItems, List<Option> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).id == newItems.get(newItemPosition).id;
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }
}
