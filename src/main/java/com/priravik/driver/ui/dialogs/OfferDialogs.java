/*
 * Shows a non-cancelable offer dialog with a request button and a cancel button, and closes it by
 * itself twenty seconds after it appears if no choice was made. One OfferState flag is shared by
 * the request listener, the cancel button, the cancel listener and the timeout. The completion
 * runnable checks and sets that flag, so the offered item is removed from the controller and the
 * callback runs at most once. Choosing request sends a message built from the params' subtitle
 * before completing. The timeout holds the dialog only through a WeakReference, so the pending
 * delay does not keep it alive.
 */
package com.priravik.driver.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;

import ru.priravik.tools.UiThread;

public abstract class OfferDialogs implements AppConstants {

    public static interface CompletionCallback {
        void onComplete();
    }

    /**
     * Set once by the completion runnable; every later path checks it and does nothing.
     */
    private static class OfferState {
        private boolean handled;
    }

    private static class TimeoutRunnable implements Runnable {
        private final OfferState state;
        private final Runnable onTimeout;
        private final WeakReference<AlertDialog> dialogRef;

        private TimeoutRunnable(OfferState state, WeakReference<AlertDialog> dialogRef, Runnable onTimeout) {
            this.state = state;
            this.dialogRef = dialogRef;
            this.onTimeout = onTimeout;
        }

        @Override
        public void run() {
            // The first check skips scheduling when the offer was already handled by the time this
            // posted task runs. The second check, after 20000 ms, skips the dismiss if a button
            // was pressed during the wait.
            if (!state.handled) {
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!state.handled) {
                            // get() yields null if the dialog has already been collected.
                            DialogHelper.dismiss((Dialog) dialogRef.get());
                            onTimeout.run();
                        }
                    }
                }, 20000L);
            }
        }
    }

    /**
     * Sends the offer request and then runs onDone, which is the shared completion runnable.
     */
    private static class DoRequestListener<T extends Activity & ContextProvider> implements DialogInterface.OnClickListener {
        private final T activity;
        private final DialogParams offer;
        private WeakReference<AlertDialog> dialogRef;
        private final Runnable onDone;

        public DoRequestListener(T activity, DialogParams offer, Runnable onDone) {

            this.activity = activity;
            this.offer = offer;
            this.onDone = onDone;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialogRef != null) {
                DialogHelper.dismiss(dialogRef.get());
                dialogRef = null;
            }

            // The request payload is offer.subtitle; onDone runs after sendRequest, so the item is
            // removed and the callback fired once the request is sent.
            MessageHelper call = new MessageHelper(activity);
            call.sendRequest(offer.subtitle);
            onDone.run();
        }
    }

    public static <T extends Activity & ContextProvider> AlertDialog createOfferDialog(final T activity, final AppController controller,
                                                                                      final DialogParams params, final CompletionCallback callback) {
        // Created for each dialog, so separate offers never share the handled flag.
        final OfferState state = new OfferState();
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Guards against double completion, for example the timeout firing after the
                    // request button already ran this.
                    if (!state.handled) {
                        state.handled = true;
                        if (controller != null)
                            controller.removeItem(params);
                        if (callback != null)
                            callback.onComplete();
                    }
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            // As in the message dialog, the body text is params.negativeText; the title is a fixed
            // string.
            dialogBuilder.setMessage(params.negativeText);
            dialogBuilder.setTitle(R.string.MissionOfferExcl);
            // Non-cancelable, so the cancel listener below fires only when code cancels the
            // dialog.
            dialogBuilder.setCancelable(false);

            DialogButtons.setPositiveButton(dialogBuilder, R.string.DoRequestCaps, new DoRequestListener<T>(activity, params, runnable));
            DialogButtons.setNegativeButton(dialogBuilder, R.string.CancelCaps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runnable.run();
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    runnable.run();
                }
            });
            final AlertDialog dialog = dialogBuilder.show();

            DialogHelper.applyDefaults(dialog);
            DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);

            final WeakReference<AlertDialog> dialogRef = new WeakReference<AlertDialog>(dialog);
            // The twenty-second delay is scheduled from inside this posted task, so it starts only
            // once the task runs after show().
            UiThread.post(new TimeoutRunnable(state, dialogRef, runnable));
            return dialog;
        } catch (WindowManager.BadTokenException ex) {
            // the window is no longer valid, nothing is shown
        } catch (OutOfMemoryError ex) {
            // An out-of-memory failure shows a toast and completes; a bad window token returns
            // null without completing. On these failures the timeout is never posted.
            ToastUtils.showToast(activity, R.string.NotEnoughMemoryForOffer, false);
            if (callback != null) callback.onComplete();
        } catch (Throwable ex) {
            if (callback != null) callback.onComplete();
        }

        return null;
    }
}
