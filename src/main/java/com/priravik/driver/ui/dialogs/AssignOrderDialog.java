/*
 * Shows a dialog that cannot be cancelled, with three arrival-time buttons taken from
 * TrackingStore.getRouteParams() and a cancel button. The time buttons and cancel all call one
 * close runnable. A ClickedFlag lets it report the close to the controller and the caller at most
 * once. A time button dismisses the dialog through a weak reference and checks that the order
 * still belongs to TrackingStore.driverCode. It then accepts the order with the chosen time and,
 * on the result, plays a sound and restarts the controller. On failure it returns null.
 */
package com.priravik.driver.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;

public abstract class AssignOrderDialog implements AppConstants {

	public static <T extends Activity & ContextProvider> AlertDialog showAssignOrderDialog(
			final T context, final AppController controller, final DialogParams params, final DismissCallback callback) {
		// Флаг закрытия диалога
		final ClickedFlag clicked = new ClickedFlag();
		
		try {
			// One runnable is shared by the three time buttons and cancel, so whichever fires
			// first reports the close.
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Повторный вызов игнорируем
					if (clicked.done) return;
					// Устанавливаем флаг
					clicked.done = true;

					if (controller != null) controller.onOrderDialogClosed(params);
					
					if (callback != null) callback.onDone();
				}
			};
			
			// Below API 11 the dialog theme is applied through a ContextThemeWrapper; from 11 on
			// the activity context is used directly.
			final View view = View.inflate ((Build.VERSION.SDK_INT >= 11) ? context : new ContextThemeWrapper(context, R.style.TaximaximDialog),
					R.layout.assign_order, null);

			((TextView)view.findViewById(R.id.order_text)).setText(params.negativeText);

			// The result needs at least three entries; entries 0 to 2 label and drive the three
			// buttons.
			final String[] times = TrackingStore.getRouteParams();
			
			final Button b1 = (Button)view.findViewById(R.id.time1);
			b1.setText(context.getString(R.string.minutesShortFmt, times[0]));
			final TimeButtonListener timeListener1 = new TimeButtonListener<T>(context, params, times[0], runnable);
			b1.setOnClickListener(timeListener1);
			final Button b2 = (Button)view.findViewById(R.id.time2);
			b2.setText(context.getString(R.string.minutesShortFmt, times[1]));
			final TimeButtonListener timeListener2 = new TimeButtonListener<T>(context, params, times[1], runnable);
			b2.setOnClickListener(timeListener2);
			final Button b3 = (Button)view.findViewById(R.id.time3);
			b3.setText(context.getString(R.string.minutesShortFmt, times[2]));
			final TimeButtonListener timeListener3 = new TimeButtonListener<T>(context, params, times[2], runnable);
			b3.setOnClickListener(timeListener3);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(R.string.OrderAssignedExcl);
			builder.setCancelable(false);
			builder.setView(view);
			
			builder.setNeutralButton(R.string.DoCancelCaps, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runnable.run();
					// The close logic runs before params.neutralListener, which is called with no
					// null check.
					params.neutralListener.onClick(dialog, which);
				}
			});

			final AlertDialog dialog = builder.show();
			
			DialogHelper.applyDefaults(dialog);
			DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
			
			// Listeners are built before the dialog exists, so the reference is set after show();
			// a tap before this point skips the dismiss.
			final WeakReference<AlertDialog> ref = new WeakReference<AlertDialog>(dialog);
			timeListener1.dialogRef = ref;
			timeListener2.dialogRef = ref;
			timeListener3.dialogRef = ref;

			return dialog;
		} catch (WindowManager.BadTokenException e) {
			return null;
		} catch (OutOfMemoryError e) {
			ToastUtils.showToast(context, R.string.NotEnoughMemoryForOffer, false);
			
			if (callback != null) callback.onDone();
			return null;
		} catch (Throwable e) {
			if (callback != null) callback.onDone();
			return null;
		}
	}
	
	private static class TimeButtonListener<T extends Activity & ContextProvider> implements View.OnClickListener {
		
		/**
		 * Weak, so the listener does not keep the dialog alive; it is cleared after the first
		 * dismiss so a later tap does not dismiss again.
		 */
		private WeakReference<AlertDialog> dialogRef;
			
		private final T activity;
		private final DialogParams order;
		private final String time;
		private final Runnable callback;
		
		public TimeButtonListener(final T activity, final DialogParams order,
				final String time, final Runnable callback) {
			super();
			this.activity = activity;
			this.order = order;
			this.time = time;
			this.callback = callback;
		}

		@Override
		public void onClick(final View v) {
			if (this.dialogRef != null) {
				DialogHelper.dismiss(this.dialogRef.get());
				this.dialogRef = null;
			}
			
			// subtitle is compared with the current driver code; if they differ, only a toast is
			// shown and nothing is accepted.
			if (!this.order.subtitle.equals(TrackingStore.driverCode)) {
				ToastUtils.showToast(this.activity, R.string.ThisOrderIsAlreadyCanceled, false);
			} else {
				TrackingStore.isAvailable = true;
				
				new MessageHelper(this.activity, this.activity.getString(R.string.OrderAccepted)) {
					@Override
					protected void onResult(final String message, final RequestState state) {
						super.onResult(message, state);

						// The controller is fetched from the activity when the result arrives,
						// then sound, stop, resume and isActive are called in that order.
						final AppController controller = TimeButtonListener.this.activity.getController();

						if (controller != null) {
							controller.startSound(SoundEvent.EVENT_ORDER_ASSIGNED);
							controller.stop();
							controller.resume();
							controller.isActive();
						}
					}
				}.acceptOrder(this.order.subtitle, this.time);
			}
			
			// Runs in both branches, after the dismiss.
			this.callback.run();
		}
	}
	
	/**
	 * Mutable holder, because the anonymous Runnable can only capture a final local.
	 */
	private static class ClickedFlag {
		
		private boolean done;
	}
	
	public interface DismissCallback {
		void onDone();
	}
}
