/*
 * Seek bar that, when its max is between 1 and 99, moves each touch's x position to the right
 * before the platform handles it; a max of 0 or 100 and above passes through unchanged.
 */
package com.priravik.driver.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Seek bar that shifts touch positions to the right when it has few steps.
 */
public class SeekBar extends android.widget.SeekBar {

	public SeekBar(Context context) {
		super(context);
	}
	
	public SeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event != null) {
			final int max = getMax();
			if (max > 0 && max < 100) {
				final float x = event.getX() - getPaddingLeft();
				final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
				// Half a step's width. With 200 px usable and max 4, one step is 50 and tickWidth
				// is 25. Touches left of 37.5 move 12.5, those right of 162.5 move 37.5, and all
				// others move 25.
				final float tickWidth = (float) availableWidth / (max << 1);
				final float correction;
				if (x < 1.5f * tickWidth) {
					correction = tickWidth / 2;
				} else if (x > availableWidth - 1.5f * tickWidth) {
					correction = 1.5f * tickWidth;
				} else {
					correction = tickWidth;
				}
				event.offsetLocation(correction, 0);
			}
		}
		
		return super.onTouchEvent(event);
	}
}
