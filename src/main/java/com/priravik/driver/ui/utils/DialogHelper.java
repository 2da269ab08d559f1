/*
 * Applies the app's font settings to dialogs and adjusts their windows, buttons and list adapters,
 * as static helpers added on top of DialogUtils. The one-argument applyDefaults restyles the
 * window's view tree through setDecorEnabled. The overload that also takes a context goes further:
 * it swaps an AlertDialog's list adapter for a ListAdapterWrapper and keeps the rows that were
 * checked. Both read AppSettings.fontScaleDialogs on every call.
 */
package com.priravik.driver.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.ListAdapterWrapper;
import com.priravik.driver.app.PrefsProvider;

import ru.priravik.tools.DialogUtils;

public abstract class DialogHelper extends DialogUtils {
	
	public static void applyDefaults(Dialog dialog) {
		DialogHelper.setDecorEnabled(AppSettings.fontScaleDialogs, dialog);
	}

	public static <T extends Context & PrefsProvider> void applyDefaults(T context, Dialog dialog) {
		DialogHelper.wrapListAdapter(AppSettings.fontScaleDialogs, context, dialog);
	}
    /**
     * Any failure, such as a dialog with no window, is swallowed, so this call never throws.
     */
    public static void setSoftInputMode(AlertDialog dialog, int softInputMode) {
        try {
            dialog.getWindow().setSoftInputMode(softInputMode);
        } catch (Throwable e) {}
    }
	
	/**
	 * Sets the enabled state of the positive, neutral and negative buttons from three DialogParams
	 * flags; buttons the dialog lacks are skipped and any exception is ignored.
	 */
	public static void updateButtonStates(AlertDialog dialog, DialogParams params) {
		try {
			Button btnOk = null;
			Button btnNeutral = null;
			Button btnCancel = null;
			btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			
			if (btnOk != null)
				btnOk.setEnabled(!params.autoDismiss);
			if (btnNeutral != null)
				btnNeutral.setEnabled(!params.showIcon);
			if (btnCancel != null)
				btnCancel.setEnabled(!params.fullWidth);
			
		} catch (Throwable e) {
			// ignore all
		}
	}

	/**
	 * A null dialog does nothing; a dialog without a window still reaches applyTypefaceRecursive,
	 * but with a null view.
	 */
	public static void setDecorEnabled(boolean fontScale, Dialog dialog) {
		View view = null;
		if (dialog != null) {
			Window w = dialog.getWindow();
			if (w != null) {
				view = w.getDecorView();
			}
			FontUtils.applyTypefaceRecursive(fontScale, view);
		}
	}
	
	/**
	 * Restyles the decor first; the adapter is replaced only for an AlertDialog that has a list
	 * view with an adapter.
	 */
	public static <T extends Context & PrefsProvider> void wrapListAdapter(boolean fontScale, T context, Dialog dialog) {
		setDecorEnabled(fontScale, dialog);
		if (dialog != null) {
			ListView list = null;
			if (dialog instanceof AlertDialog) {
				list = ((AlertDialog) dialog).getListView();	
			}
			if (list != null) {
				ListAdapter listAdapter = list.getAdapter();
				if (listAdapter != null) {
					final int checkedItemPosition = list.getCheckedItemPosition();
					final SparseBooleanArray liveChecked = list.getCheckedItemPositions();
					// The copy is taken before setAdapter so the checked rows are still known
					// after the adapter swap.
					final SparseBooleanArray checked = liveChecked != null ? liveChecked.clone() : null;
					ListAdapterWrapper listAdapterWrapper = new ListAdapterWrapper<>(context, listAdapter);
					if (fontScale) {
						// The wrapper's view recycling is switched on only when font scaling is
						// on.
						listAdapterWrapper.setRecyclingEnabled(true);
					}
					list.setAdapter(listAdapterWrapper);
					
					// restore the checked state lost when the adapter was replaced
					if (checked != null) {
						for (int i = 0; i < checked.size(); i++) {
							if (checked.valueAt(i)) {
								list.setItemChecked(checked.keyAt(i), true);
							}
						}
					}
					
					// Single-choice lists report their selection here, so it is re-applied after
					// the multi-choice set; INVALID_POSITION means nothing was selected.
					if (checkedItemPosition != ListView.INVALID_POSITION) {
						list.setItemChecked(checkedItemPosition, true);
					}
				}
			}
		}
	}
	
}
