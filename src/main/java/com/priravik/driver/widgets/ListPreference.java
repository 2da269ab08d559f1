/*
 * List preference that relabels its dialog's negative button and, below API level 11, can put a
 * background resource behind its row view. getView saves the padding of the first row it meets in
 * a static field shared by all instances. It also tags styled rows, so a recycled row can be
 * returned to plain styling when its preference has no background.
 */
package com.priravik.driver.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priravik.driver5.R;

import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public class ListPreference extends android.preference.ListPreference {
	/**
	 * Stored under R.attr.iconTag on rows this class styled; only its presence is ever checked.
	 */
	private static final Object iconTagMarker = new Object();

	/**
	 * Padding of the first row seen by any instance, kept for the rest of the process.
	 */
	protected static Rect defaultPadding;

	protected int backgroundRes;
	protected Drawable iconDrawable;
	
	public ListPreference(Context context) {
		super(context);
	}

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The method has no effect on API level 11 and newer.
	 * @param backgroundRes
	 */
	public void setBackgroundRes(int backgroundRes) {
		if (Build.VERSION.SDK_INT < 11) {
			this.backgroundRes = backgroundRes;
			this.iconDrawable = null;
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Deferred because the dialog does not exist yet while the builder is being prepared;
		// getDialog is read only when the posted runnable runs.
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = ListPreference.this.getDialog();
				if (dialog instanceof AlertDialog) {
					Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
					if (negativeButton != null) {
						negativeButton.setText(R.string.CancelCaps);
					}
				}
			}
		});
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		if (Build.VERSION.SDK_INT < 11 && view != null) {
			Rect defaultPadding1 = defaultPadding;
			if (defaultPadding1 == null) {
				defaultPadding1 = defaultPadding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			}
			// Keeps the row's current left padding but restores top, right and bottom from the
			// saved values, since setting a background may replace the padding.
			if (backgroundRes != 0) {
				view.setBackgroundResource(backgroundRes);
				view.setPadding(view.getPaddingLeft(), defaultPadding1.top, defaultPadding1.right, defaultPadding1.bottom);
				view.setTag(R.attr.iconTag, iconTagMarker);
			} else if (iconDrawable != null) {
				ViewUtils.setBackground(view, iconDrawable);
				view.setPadding(view.getPaddingLeft(), defaultPadding1.top, defaultPadding1.right, defaultPadding1.bottom);
				view.setTag(R.attr.iconTag, iconTagMarker);
			} else {
				// Only rows carrying the tag are reset, so rows never styled here keep whatever
				// background they had.
				if (view.getTag(R.attr.iconTag) != null) {
					ViewUtils.setBackground(view, null);
					view.setPadding(defaultPadding1.left, defaultPadding1.top, defaultPadding1.right, defaultPadding1.bottom);
					view.setTag(R.attr.iconTag, null);
				}
			}
		}
		
		return view;
	}
}
