package com.priravik.driver.drag;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow builder that simply draw nothing.
 */
public class EmptyDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * Both outputs are left untouched, so no shadow size or touch point is set.
     */
    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
    }
}
