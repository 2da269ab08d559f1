/*
 * Wraps another ListAdapter and forwards every call to it unchanged, except getView. getView
 * applies the app's typefaces to rows the wrapped adapter did not recycle, and turns a failing row
 * into a call to the host context's finishWithError. The context type must be both a Context and a
 * PrefsProvider, which lets it serve as the parent for a placeholder View and as the receiver of
 * finishWithError.
 */
package com.priravik.driver.app;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class ListAdapterWrapper<T extends Context & PrefsProvider> implements WrapperListAdapter {
    private final ListAdapter adapter;
    private final T context;
    /**
     * Passed to FontUtils.applyTypefaceRecursive for each new row; it stays false until
     * setRecyclingEnabled is called.
     */
    private boolean recyclingEnabled;

    public ListAdapterWrapper(T context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void setRecyclingEnabled(boolean recyclingEnabled) {
        this.recyclingEnabled = recyclingEnabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        return adapter.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return adapter.getItemId(i);
    }

    @Override
    public int getItemViewType(int i) {
        return adapter.getItemViewType(i);
    }

    /**
     * When the wrapped adapter returns the same convertView it was given, that view is returned as
     * is and the typeface pass is skipped; any other view goes through FontUtils first.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;
        try {
            result = adapter.getView(i, view, viewGroup);
            if (result == view) {
                return result;
            }
        } catch (Throwable ex) {
            // Any Throwable from the wrapped adapter is caught here. With no context, null is
            // returned; otherwise the context's finishWithError runs and an empty View is returned
            // in place of the row.
            if (context == null) {
                // Ignore
                return null;
            } else {
                context.finishWithError();
                return new View(context);
            }
        }
        FontUtils.applyTypefaceRecursive(recyclingEnabled, new View[]{result});
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int i) {
        return adapter.isEnabled(i);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Observers are registered directly on the wrapped adapter, so its change notifications
        // reach the list without passing through this wrapper.
        adapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        adapter.unregisterDataSetObserver(dataSetObserver);
    }
}
