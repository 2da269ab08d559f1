/*
 * Shows a 24-hour TimePickerDialog at the given hour and minute with the shared dialog styling and
 * returns it, or returns null when creation or display fails; an out-of-memory failure also shows
 * a short toast.
 */
package com.priravik.driver.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public abstract class TimePickerDialogs {

    public static <T extends Activity & ContextProvider> AlertDialog createTimePicker(
            final T activity, final TimePickerDialog.OnTimeSetListener listener, final int hour, int minute) {
        try {
            // The final true argument selects the 24-hour clock view.
            TimePickerDialog dialog = new TimePickerDialog(activity, listener, hour, minute, true);
            dialog.show();
            DialogHelper.applyDefaults(dialog);
            DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
            DialogHelper.applyNoMessageLayout(dialog);
            return dialog;
        } catch (OutOfMemoryError ex) {
            ToastUtils.showToast(activity, R.string.NotEnoughMemoryForOffer, false);
        } catch (Throwable ex) {
            // no picker is shown
        }

        return null;
    }
}
