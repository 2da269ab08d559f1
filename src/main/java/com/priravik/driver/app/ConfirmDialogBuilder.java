/*
 * Builds a cancelable yes/no alert dialog and routes callers through tryToShow instead of show.
 * The convenience constructors resolve string resources and delegate to the main constructor,
 * which sets the title, message and both buttons. tryToShow displays the dialog, applies the
 * shared dialog styling and the hardware acceleration setting, and reports a bad window token as a
 * checked DialogException.
 */
package com.priravik.driver.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.util.DialogCancelListener;
import com.priravik.driver5.R;

public class ConfirmDialogBuilder extends AlertDialog.Builder {
    /**
     * A title id of 0 means no title; the null no-listener falls back to a DialogCancelListener.
     */
    public ConfirmDialogBuilder(Context mContext, int title, int message, DialogInterface.OnClickListener yesListener) {
        this(mContext, title != 0 ? mContext.getString(title) : null, mContext.getString(message), yesListener, null);
    }

    public ConfirmDialogBuilder(Context mContext, int title, int message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        this(mContext, title != 0 ? mContext.getString(title) : null, mContext.getString(message), yesListener, noListener);
    }

    /**
     * Yes goes on the negative button and No on the positive one; a null listener for either is
     * replaced by a new DialogCancelListener.
     */
    public ConfirmDialogBuilder(Context mContext, CharSequence title, CharSequence message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        super(mContext);
        setCancelable(true);
        if (title != null) setTitle(title);
        setMessage(message);
        DialogButtons.setNegativeButton(this, R.string.Yes, yesListener == null ? new DialogCancelListener() : yesListener);
        DialogButtons.setPositiveButton(this, R.string.No, noListener == null ? new DialogCancelListener() : noListener);
    }

    /**
     * Overridden only to return this type, so chained calls keep the ConfirmDialogBuilder type.
     */
    public ConfirmDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Blocks the inherited show, so every caller goes through tryToShow's error handling.
        throw new UnsupportedOperationException("call tryToShow instead");
    }

    /**
     * A BadTokenException becomes a DialogException. Any other failure returns null, including a
     * failure in the styling calls after super.show() has already displayed the dialog.
     */
    public AlertDialog tryToShow() throws DialogException {
        AlertDialog dialog = null;
        try {
            dialog = super.show();
            DialogHelper.applyDefaults(dialog);
            DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
        } catch (WindowManager.BadTokenException e) {
            throw new DialogException(e);
        } catch (Throwable e) {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Being checked, this exception makes callers of tryToShow handle the bad-token case
     * explicitly.
     */
    public static class DialogException extends Exception {

        public DialogException(Throwable cause) {
            super(cause);
        }
    }
}
