/*
 * Shows a confirm dialog that cannot be cancelled, with params.negativeText as its message and
 * positive and negative buttons. When a ConfirmCallback is given, each button runs the params
 * listener first and then onDone(). The title comes from params.positiveText and is hidden when
 * that is empty. A BadTokenException gives null with no callback, while any other failure still
 * calls onDone() and returns null.
 */
package com.priravik.driver.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public abstract class ConfirmDialog implements AppConstants {

	public static <T extends Activity & ContextProvider> AlertDialog showConfirmDialog(
			final T context, final DialogParams params, final ConfirmCallback callback) {
		
		try {
			try {
				// Without a callback the params listener is passed as is, which may be null; with
				// one, a wrapper runs it if present and then onDone().
				final DialogInterface.OnClickListener positiveListener = (callback == null) ? params.positiveListener : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (params.positiveListener != null) params.positiveListener.onClick(dialog, which);
						callback.onDone();
					}
				};
				
				final DialogInterface.OnClickListener neutralListener = (callback == null) ? params.neutralListener : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (params.neutralListener != null) params.neutralListener.onClick(dialog, which);
						callback.onDone();
					}
				};
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(params.negativeText);
				builder.setCancelable(false);

				// A buttonStyle of 2 selects the StartOrderCaps label; any other value selects
				// wait_predv.
				DialogButtons.setPositiveButton(builder, (params.buttonStyle == 2) ? R.string.StartOrderCaps : R.string.wait_predv, positiveListener);
				// The negative button is wired to neutralListener.
				DialogButtons.setNegativeButton(builder, R.string.cancel_predv, neutralListener);
				
				// positiveText supplies the title, not a button label; null or empty hides the
				// title after show().
				final boolean hasPositiveButton = !TextUtils.isEmpty(params.positiveText);
				if (hasPositiveButton) builder.setTitle(params.positiveText);
				
				final AlertDialog dialog = builder.show();

				// These adjustments need the dialog already shown, so they come after
				// builder.show().
				if (params.showClose) DialogHelper.showCloseButton(dialog);
				if (!hasPositiveButton) DialogHelper.hideTitle(dialog);
				DialogHelper.applyDefaults(dialog);

				DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
				DialogHelper.updateButtonStates(dialog, params);
				
				return dialog;
			} catch (WindowManager.BadTokenException e) {
				return null;
			}
		} catch (OutOfMemoryError e) {
			// Out of memory shows a toast, and onDone() still runs.
			ToastUtils.showToast(context, R.string.NotEnoughMemoryForMessage, false);
			
			if (callback != null) callback.onDone();
			return null;
		} catch (Throwable e) {
			if (callback != null) callback.onDone();
			return null;
		}
	}
	
	public interface ConfirmCallback {
		void onDone();
	}
}
