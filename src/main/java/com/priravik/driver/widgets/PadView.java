/*
 * View that passes the system window insets it receives in fitSystemWindows to an optional
 * listener. It never consumes them, so they go on to the rest of the hierarchy.
 */
package com.priravik.driver.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PadView extends View {
    public interface WindowInsetsListener {

        void applyInsets(Rect insets);
    }

    public PadView(Context context) {
        super(context);
    }

    public PadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private WindowInsetsListener insetsListener;

    /**
     * Returns false whether or not a listener is set, so the insets are not marked as handled.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        if (insetsListener != null) {
            insetsListener.applyInsets(insets);
        }

        return false;
    }

    /**
     * Passing null stops the forwarding.
     */
    public void setMyOnApplyWindowInsetsListener(WindowInsetsListener insetsListener) {
        this.insetsListener = insetsListener;
    }
}
