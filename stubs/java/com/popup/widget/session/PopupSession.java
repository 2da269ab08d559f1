/*
 * Stand-in for com.popup.widget.session.PopupSession (a popup window library not available here):
 * a handle on one popup window shown over an activity. The app only asks whether it is showing and
 * dismisses it. Written for this project from its callers.
 */
package com.popup.widget.session;

import android.view.View;
import android.widget.PopupWindow;

public class PopupSession {
    private final PopupWindow window;

    public PopupSession(View content) {
        window = new PopupWindow(content, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void show(View anchor) {
        window.showAtLocation(anchor, android.view.Gravity.CENTER, 0, 0);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
