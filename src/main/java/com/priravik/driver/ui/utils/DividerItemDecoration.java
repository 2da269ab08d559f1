/*
 * Draws a drawable divider under every visible RecyclerView child, the last one included. The
 * divider spans the parent's width inside its padding, narrowed by the left and right offsets, and
 * starts just below the child's bottom margin. It is dividerHeight pixels tall, or the drawable's
 * own height when dividerHeight is -1.
 */
package com.priravik.driver.ui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int dividerHeight;
    private float rightOffset;
    private float leftOffset;

    public DividerItemDecoration(Context context, int resId, int dividerHeight) {
        divider = android.support.v4.content.ContextCompat.getDrawable(context, resId);
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft() + (int) leftOffset;
        final int right = parent.getWidth() - parent.getPaddingRight() - (int) rightOffset;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            // With dividerHeight 2, a child bottom of 300 and a bottom margin of 8, the divider
            // covers y 308 to 310.
            final int bottom = top + ((dividerHeight == -1) ? divider.getIntrinsicHeight() : dividerHeight);
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
