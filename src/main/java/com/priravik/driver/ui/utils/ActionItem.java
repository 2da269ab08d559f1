/*
 * Immutable pairing of a title with the click listener for it; both are set once in the
 * constructor and only read afterwards.
 */
package com.priravik.driver.ui.utils;

import android.view.View;

public class ActionItem {
    private final String title;
    private final View.OnClickListener listener;

    public ActionItem(String title, View.OnClickListener listener) {
        this.title = title;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
