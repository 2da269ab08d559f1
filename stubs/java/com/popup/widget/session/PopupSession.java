/*
 * Stand-in for com.popup.widget.session.PopupSession (a popup window library not available here):
 * a handle on one popup window shown over an activity. Nothing in the app makes one; it only asks
 * whether one is showing and dismisses it. Written for this project from its callers.
 */
package com.popup.widget.session;

public class PopupSession {
    private boolean showing;

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
    }
}
