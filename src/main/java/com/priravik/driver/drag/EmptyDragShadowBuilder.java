package com.priravik.driver.drag;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow builder that simply draw nothing.
 */
public class EmptyDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * A 1x1 shadow: from target SDK 28 on, a zero-sized shadow makes startDrag throw.
     */
    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(1, 1);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
    }
}
