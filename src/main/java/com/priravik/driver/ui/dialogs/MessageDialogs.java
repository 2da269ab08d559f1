/*
 * Builds and shows a non-cancelable alert from a DialogParams, and returns the shown AlertDialog
 * or null when showing fails. When a callback is given, each button listener is wrapped so the
 * caller's own listener runs first and the callback fires after it. Without a callback, the params
 * listeners are passed through as they are. Up to three buttons are added, with labels read from
 * params fields, and after show() the shared DialogHelper styling and button-state update are
 * applied. A failure other than a bad window token still fires the callback, so the caller is not
 * left waiting.
 */
package com.priravik.driver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public abstract class MessageDialogs {

    public interface ActionCallback {
        void onComplete();
    }

    public static AlertDialog createMessageDialog(Context context, final DialogParams params, final ActionCallback callback) {
        try {
            try {
                android.content.DialogInterface.OnClickListener listener;
                // Without a callback the raw positive listener is used and may be null; the
                // wrapper tolerates a null params listener and still completes.
                if (callback == null) {
                    listener = params.positiveListener;
                } else {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (params.positiveListener != null) params.positiveListener.onClick(dialog, which);
                            callback.onComplete();
                        }
                    };
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                // The body text comes from params.negativeText, the positive label from
                // params.neutralText and the title from params.positiveText, as read here and
                // below.
                dialogBuilder.setMessage(params.negativeText);
                dialogBuilder.setCancelable(false);

                // A label made only of whitespace counts as empty, so "  " falls back to the "OK"
                // label.
                boolean isActionButton = !TextUtils.isEmpty(params.neutralText) && params.neutralText.trim().length() > 0;
                if (isActionButton)
                    DialogButtons.setPositiveButton(dialogBuilder, params.neutralText, listener);
                else
                    DialogButtons.setPositiveButton(dialogBuilder, "OK", listener);

                // From here on, isActionButton means that a title was set; it is read again after
                // show() to choose the layout.
                isActionButton = !TextUtils.isEmpty(params.positiveText);
                if (isActionButton)
                    dialogBuilder.setTitle(params.positiveText);

                // The negative button appears when params.hint has visible text or a neutral
                // listener exists; a listener with no label gets the CancelCaps string.
                boolean isNegativeButton = !TextUtils.isEmpty(params.hint) && params.hint.trim().length() > 0;
                if (isNegativeButton || params.neutralListener != null) {
                    if (callback == null)
                        listener = params.neutralListener;
                    else {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (params.neutralListener != null) params.neutralListener.onClick(dialog, which);
                                callback.onComplete();
                            }
                        };
                    }
                    if (isNegativeButton)
                        DialogButtons.setNegativeButton(dialogBuilder, params.hint, listener);
                    else
                        DialogButtons.setNegativeButton(dialogBuilder, R.string.CancelCaps, listener);
                }

                // The neutral button follows the same rule, using params.message and
                // params.negativeListener, and also falls back to CancelCaps.
                isNegativeButton = !TextUtils.isEmpty(params.message) && params.message.trim().length() > 0;
                if (isNegativeButton || params.negativeListener != null) {
                    if (callback == null)
                        listener = params.negativeListener;
                    else {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (params.negativeListener != null) params.negativeListener.onClick(dialog, which);
                                callback.onComplete();
                            }
                        };
                    }
                    if (isNegativeButton)
                        dialogBuilder.setNeutralButton(params.message, listener);
                    else
                        dialogBuilder.setNeutralButton(R.string.CancelCaps, listener);
                }

                // The helpers below act on the created dialog window, so they run after show().
                AlertDialog dialog = dialogBuilder.show();
                if (params.showClose)
                    DialogHelper.showCloseButton(dialog);
                // Applied only when params.positiveText was empty, so an untitled dialog gets the
                // no-message layout.
                if (!isActionButton)
                    DialogHelper.applyNoMessageLayout(dialog);
                DialogHelper.applyDefaults(dialog);
                DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
                DialogHelper.updateButtonStates(dialog, params);
                return dialog;
            } catch (WindowManager.BadTokenException ex) {
                // the window is no longer valid, nothing is shown
            }
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError shows a short toast and then completes the callback; a bad
            // token, caught inside, returns null without completing it.
            ToastUtils.showToast(context, R.string.NotEnoughMemoryForMessage, false);
            if (callback != null) callback.onComplete();
        } catch (Throwable ex) {
            // Any other failure completes the callback silently and falls through to return null.
            if (callback != null) callback.onComplete();
        }

        return null;
    }
}
