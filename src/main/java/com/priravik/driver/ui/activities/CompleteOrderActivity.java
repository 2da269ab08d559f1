/*
 * Completes the current order, identified by TrackingStore.driverCode, using one of two forms
 * chosen by TrackingStore.errorMessage: a taximeter form with urban length, interurban length and
 * idle time, or a form with length and order time. Editing any of those fields turns the bottom
 * button into an update button, whose listener (UpdateOrderListener or SubmitPricesListener) sends
 * the new values to the server. A successful reply turns it back into the complete button with
 * CompleteClickListener. Each server reply arrives in a DriverHelper or RefreshMessageHelper
 * subclass that checks `destroyed` before touching views. The `updating` and `priceChanged` flags
 * stop text set from replies from re-triggering the button swap.
 */
package com.priravik.driver.ui.activities;

import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.StateListener;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.dialogs.TimePickerDialogs;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.ParseFormat;
import com.priravik.driver5.R;

import ru.priravik.tools.UiThread;
import ru.priravik.tools.SimpleTextWatcher;
import ru.priravik.tools.ViewUtils;

public class CompleteOrderActivity extends BaseActivity implements StateListener {

	/**
	 * Keys shared by the launch intent and the saved state; EXTRA_URBAN, EXTRA_INTERURBAN and
	 * EXTRA_IDLE hold a float or long in the intent but field text in the bundle, and
	 * EXTRA_IGNORED_WARNING is only tested for presence in the intent.
	 */
	private static final String EXTRA_LENGTH = "length";
	private static final String EXTRA_ORDER_TIME = "ordertime";
	private static final String EXTRA_PRICE = "price";
	private static final String EXTRA_IGNORED_WARNING = "ignored_warning";
	private static final String EXTRA_FINAL_ORDER_PRICE = "final_order_price_extra";

	private static final String EXTRA_URBAN = "urban_extra";
	private static final String EXTRA_INTERURBAN = "interurban_extra";
	private static final String EXTRA_IDLE = "idle_extra";

	private ViewGroup priceContainer;

	private TextView lengthLabel;
	private EditText lengthInput;
	private TextView orderTimeLabel;
	private View orderTimeContainer;
	private EditText orderTimeInput;
	private ImageButton changeOrderTimeButton;

	private TextView urbanLengthLabel;
	private TextView interurbanLengthLabel;
	private TextView idleTimeLabel;
	private EditText urbanLengthInput;
	private EditText interurbanLengthInput;
	private EditText idleTimeInput;

	private TextView priceLabel;
	private EditText priceInput;
	private View dividerView;

	private Button completeButton;

	/**
	 * True while order params are being loaded or updated, so OrderTextWatcher ignores the text
	 * that replies write into the fields.
	 */
	private boolean updating;
	/**
	 * Raised before the final-price request and lowered in its reply.
	 */
	private boolean fetchingPrice;

	/**
	 * Set once the server returned a non-zero final price; kept across recreation through the
	 * saved state.
	 */
	private boolean finalPriceExtra;
	/**
	 * True between sending taximeter values and a successful reply, so TaximeterTextWatcher leaves
	 * the button alone meanwhile.
	 */
	private boolean priceChanged;
	/**
	 * Passed to completeOrder only while TrackingStore.isRefreshing is false.
	 */
	private boolean ignoredWarning;

	/**
	 * Set when a reply has filled the form; onStateChanged consumes it once and resets the price
	 * field.
	 */
	private boolean dataLoaded;

	/**
	 * Order id captured in onCreate; onStateChanged compares it with the live
	 * TrackingStore.driverCode.
	 */
	private String orderId;

	/**
	 * Launch-intent values, not the edited fields, that a failed taximeter completion hands to
	 * TrackingStore.saveRequestExtra.
	 */
	private float urbanExtra;
	private float interurbanExtra;
	private long idleExtra;

	/**
	 * Listener which sends the changed length and order time to update the order
	 */
	private class UpdateOrderListener implements View.OnClickListener {

		/**
		 * Both fields must parse as integers, e.g. "12" and "45" give length 12 and orderTime 45.
		 * The listener re-requests the order params first, then sends result[0] and result[1] as
		 * the urban and interurban values together with the entered length and time.
		 */
		@Override
		public void onClick(View v) {
			final String orderKey = TrackingStore.driverCode;
			// An empty or "0" code means there is no active order, so the screen closes instead of
			// sending anything.
			if (TextUtils.isEmpty(orderKey) || "0".equals(orderKey)) {
				ToastUtils.showToast(CompleteOrderActivity.this, R.string.ThisOrderIsAlreadyCanceled, false);
				finish();
			} else {
				if ((lengthInput != null) && (orderTimeInput != null)) {
					final String orderLength = lengthInput.getText().toString().trim();
					final int length;
					try {
						// Integer.valueOf throws on "" or "12.5"; the catch shows a hint and
						// returns before any request is made.
						length = Integer.valueOf(orderLength);
					} catch (Throwable ex) {
						ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderLength, false);
						return;
					}

					final String orderOrderTimeText = orderTimeInput.getText().toString().trim();
					final int orderTime;
					try {
						orderTime = Integer.valueOf(orderOrderTimeText);
					} catch (Throwable ex) {
						ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderTime, false);
						return;
					}

					// setBusy(false) shows progress and disables the button for both requests, and
					// `updating` keeps the watcher from swapping the button meanwhile.
					setBusy(false);
					updating = true;

					new DriverHelper<String []>(CompleteOrderActivity.this, String [].class) {
						{
							// Registers the helper while its request is pending; onResult detaches
							// it.
							attachHelper(this);
						}

						@Override
						protected void onResult(String [] result, RequestState state) {
							if (destroyed) {
								return;
							}

							detachHelper(this);

							// A reply with fewer than four entries counts as a failure: the button
							// is re-enabled, the error shown, and `updating` cleared so later
							// edits can swap the button again.
							if (!state.isLoaded || (result == null) || (result.length < 4)) {
								setBusy(true);
								showError(state);
								updating = false;
							} else {
								int urbanValue = 0;
								int interurbanValue = 0;

								// An unparsable entry falls back to 0 rather than aborting the
								// update.
								try {
									urbanValue = Integer.valueOf(result[0]);
								} catch (Throwable ex) {
								}

								try {
									interurbanValue = Integer.valueOf(result[1]);
								} catch (Throwable ex) {
								}

								// Progress stays visible until UpdateOrderRequest replies.
								setBusy(false);

								new UpdateOrderRequest().updateOrder(orderKey, urbanValue, length, interurbanValue, orderTime);
							}
						}

					}.requestOrderParams(TrackingStore.driverCode);
				}
			}
		}
	}

	/**
	 * Whatever the outcome, the reply to the order update re-enables the form, marks dataLoaded
	 * and restores the complete button before the base class handles the result.
	 */
	private class UpdateOrderRequest extends RefreshMessageHelper {
		UpdateOrderRequest() {
			super(CompleteOrderActivity.this);
			attachHelper(this);
		}

		@Override
		protected void onResult(String orderId, RequestState state) {
			if (destroyed) return;

			detachHelper(this);

			setBusy(true);
			dataLoaded = true;
			updating = false;

			if (completeButton != null) {
				completeButton.setText(R.string.CompleteCaps);
				completeButton.setOnClickListener(new CompleteClickListener());
			}

			super.onResult(orderId, state);
		}
	}

	/**
	 * Final-price request used when the price container is hidden; its reply fills the price field
	 * through showMessage.
	 */
	private class PriceLoadRequest extends DriverHelper<String> {
		PriceLoadRequest() {
			super(CompleteOrderActivity.this, String.class);
		}

		@Override
		protected void onResult(String result, RequestState state) {
			super.onResult(result, state);

			fetchingPrice = false;

			setBusy(true);

			// A failed, empty or "0" result shows TrackingStore.driverPhone instead; only a real
			// price sets finalPriceExtra.
			if (!state.isLoaded || TextUtils.isEmpty(result) || "0".equals(result)) {
				showMessage(TrackingStore.driverPhone);
			} else {
				finalPriceExtra = true;
				showMessage(result);
			}
		}
	}

	/**
	 * Loads order params, fills the length from result[2] and the order time from result[3], then
	 * sends all four values back with sendOrderParams; that reply clears `updating` and refreshes
	 * the controller.
	 */
	private void loadOrderParams() {

		updating = true;

		new DriverHelper<String[]>(CompleteOrderActivity.this, String[].class) {
			{
				attachHelper(this);
			}

			@Override
			protected void onResult(String[] result, RequestState state) {

				if (destroyed) return;

				dataLoaded = true;

				detachHelper(this);

				setBusy(true);

				if (lengthInput != null) {
					// For example, "15" shows 15 enabled with the cursor at the end, "-15" shows
					// 15 but disabled, and "" or "0" clears the text and leaves the enabled state
					// alone. Non-numeric text disables both the field and its label.
					if (state.isLoaded && (result != null) && (result.length >= 3)) {
						try {
							if (TextUtils.isEmpty(result[2]) || result[2].equals("0")) {
								lengthInput.setText("");
							} else {
								int val = Integer.parseInt(result[2]);
								int val_abs = Math.abs(val);
								lengthInput.setText(String.valueOf(val_abs));
								ViewUtils.setEnabled(lengthInput, val > 0);
								if (val > 0) {
									lengthInput.setSelection(lengthInput.length());
								}
							}

							ViewUtils.setEnabled(lengthLabel, true);

						} catch (NumberFormatException e) {
							lengthInput.setText("");
							ViewUtils.setEnabled(lengthInput, false);
							ViewUtils.setEnabled(lengthLabel, false);
						}
					} else {
						lengthInput.setText("");
					}

					lengthInput.setSelection(lengthInput.length());
				}

				if ((orderTimeInput != null) && (changeOrderTimeButton != null)) {
					// A negative time disables both the field and the change-time button. An empty
					// entry clears the text but keeps the enabled state, and a failed or short
					// reply disables both.
					if (state.isLoaded && (result != null) && (result.length >= 4)) {
						try {
							if(TextUtils.isEmpty(result[3])){
								orderTimeInput.setText("");
							}else{
								int val = Integer.parseInt(result[3]);
								int val_abs = Math.abs(val);
								orderTimeInput.setText(String.valueOf(val_abs));
								ViewUtils.setEnabled(orderTimeInput, val > 0);
								if (val > 0) {
									orderTimeInput.setSelection(orderTimeInput.length());
								}

								ViewUtils.setEnabled(changeOrderTimeButton, val > 0);
							}
						} catch (NumberFormatException e) {
							orderTimeInput.setText("");
							ViewUtils.setEnabled(orderTimeInput, false);
							ViewUtils.setEnabled(changeOrderTimeButton, false);
						}
					} else {
						orderTimeInput.setText("");
						ViewUtils.setEnabled(orderTimeInput, false);
						ViewUtils.setEnabled(changeOrderTimeButton, false);
					}
				}

				// Only a reply with all four values is echoed back, and only that echo's reply
				// clears `updating`.
				if(state.isLoaded && (result != null) && (result.length >= 4)){

					String driverCode = TrackingStore.driverCode;

					final DriverHelper<String> pr;
					pr = new DriverHelper<String>(CompleteOrderActivity.this, String.class) {
						@Override
						protected void onResult(String result, RequestState state) {

							if (destroyed) return;

							updating = false;

							// The controller may be gone, so refresh runs only when the reference
							// still yields one.
							AppController ctrl = controllerRef.get();
							if (ctrl != null) {
								ctrl.refresh();
							}
						}

					};
					pr.sendOrderParams(driverCode, result[0], result[1], result[2], result[3]);
				}
			}
		}.requestOrderParams(TrackingStore.driverCode);
	}

	/**
	 * Listener which completes the order with the entered price
	 */
	private class CompleteClickListener implements View.OnClickListener {
		/**
		 * The price only has to parse as a number. Taximeter mode completes with the price plus
		 * the three taximeter values; other modes send the price and the warning flag.
		 */
		@Override
		public void onClick(View v) {
			final String orderId = TrackingStore.driverCode;

			if (TextUtils.isEmpty(orderId) || "0".equals(orderId)) {
				ToastUtils.showToast(CompleteOrderActivity.this, R.string.ThisOrderIsAlreadyCanceled, false);
				finish();
			} else {
				if (priceInput != null) {
					// An empty field and text such as "abc" both show the same hint.
					if (priceInput.length() <= 0) {
						ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderPrice, false);
					} else {
						final String priceText = priceInput.getText().toString().trim();
						try {
							//noinspection ResultOfMethodCallIgnored
							Double.valueOf(priceText);

						} catch (Throwable ex) {
							ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderPrice, false);
							return;
						}

						setBusy(false);

						if ("TAXIMETER".equals(TrackingStore.errorMessage)) {

							float urbanValue = 0.0f;
							float interurbanValue = 0.0f;
							long idleValue = 0;

							// Each parse failure or missing field falls back to 0; e.g. urban
							// "3.5" gives 3.5f, while idle "2.5" gives 0 because idle time is
							// parsed as an integer.
							try {
								urbanValue = (urbanLengthInput == null) ? 0.0f : Float.parseFloat(urbanLengthInput.getText().toString());
							} catch (NumberFormatException e) {
							}
							try {
								interurbanValue = (interurbanLengthInput == null) ? 0.0f : Float.parseFloat(interurbanLengthInput.getText().toString());
							} catch (NumberFormatException e) {
							}
							try {
								idleValue = (idleTimeInput == null) ? 0 : Integer.parseInt(idleTimeInput.getText().toString());
							} catch (NumberFormatException e) {
							}

							new CompleteOrderRequest(orderId).completeTaximeterOrder(orderId, priceText, urbanValue, interurbanValue, idleValue);

						} else {
							new CompleteOrderRequest(orderId).completeOrder(orderId, priceText, ignoredWarning && !TrackingStore.isRefreshing);
						}
					}
				}
			}
		}
	}

	private class SubmitPricesListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Raises priceChanged before sending, so edits during the request don't swap the
			// button again.
			setProgressVisible(true);
			priceChanged = true;
			sendPrices();
		}
	}

	/**
	 * Validates the three taximeter fields and sends them with setTaximeterPrices; the reply fills
	 * the price and sets which fields stay editable.
	 */
	private void sendPrices()
	{
		final String orderId = TrackingStore.driverCode;
		if(TextUtils.isEmpty(orderId) || "0".equals(orderId)){
			ToastUtils.showToast(CompleteOrderActivity.this, R.string.ThisOrderIsAlreadyCanceled, false);
			finish();
		}else{
			if(urbanLengthInput != null && interurbanLengthInput != null && idleTimeInput != null){

				final String urban_extra = urbanLengthInput.getText().toString().trim();
				float urban_extra_f = (float)0.0;
				try{
					// Float.valueOf accepts "3.5"; "" or "abc" shows a hint and returns before any
					// request.
					urban_extra_f = Float.valueOf(urban_extra);
				}catch(Throwable ex){
					ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderLength, false);
					return;
				}

				final String interurban_extra = interurbanLengthInput.getText().toString().trim();
				float interurban_extra_f = (float)0.0;
				try{
					interurban_extra_f = Float.valueOf(interurban_extra);
				}catch(Throwable ex){
					ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyOrderLength, false);
					return;
				}

				final String idle_time = idleTimeInput.getText().toString().trim();
				int idle_time_i = 0;
				try{
					idle_time_i = Integer.valueOf(idle_time);
				}catch(Throwable ex){
					ToastUtils.showToast(CompleteOrderActivity.this, R.string.SpecifyIdleTime, false);
					return;
				}

				new DriverHelper<ChatItem>(CompleteOrderActivity.this, ChatItem.class) {
					{attachHelper(this);}

					@Override
					protected void onResult(ChatItem result, RequestState state) {
						super.onResult(result, state);


						if (destroyed) return;

						detachHelper(this);

						setBusy(true);

						// A failed reply leaves the price, the flags and the button as they were.
						if (state.isLoaded && (result != null)) {

							if(priceInput != null){

								// The price field is editable only when priceMode is "0"; an empty
								// price falls back to TrackingStore.driverPhone, and priceMode "1"
								// moves the cursor to the end.
								if (TextUtils.isEmpty(result.price)) {
									priceInput.setText(TrackingStore.driverPhone);
									ViewUtils.setEnabled(priceInput, "0".equals(result.priceMode));
								} else {
									priceInput.setText(result.price);
									ViewUtils.setEnabled(priceInput, "0".equals(result.priceMode));
									if ("1".equals(result.priceMode)) {
										priceInput.setSelection(priceInput.length());
									}
								}

							}

							// The three taximeter fields stay editable only when paramsMode is
							// "0".
							ViewUtils.setEnabled(urbanLengthInput, "0".equals(result.paramsMode));
							ViewUtils.setEnabled(interurbanLengthInput, "0".equals(result.paramsMode));
							ViewUtils.setEnabled(idleTimeInput, "0".equals(result.paramsMode));

							// Clearing the flag lets the next edit turn the button into an update
							// button again.
							priceChanged = false;

							if(completeButton != null){
								completeButton.setText(R.string.CompleteCaps);
								completeButton.setOnClickListener(new CompleteClickListener());
							}

						}
					}
				}.setTaximeterPrices(orderId, urban_extra_f, interurban_extra_f, idle_time_i);
			}
		}
	}

	/**
	 * Puts text into the price field, moves the cursor to the end and always makes the field
	 * editable.
	 */
	private void showMessage(String message) {
		if (priceInput != null) {
			priceInput.setText(message);
			priceInput.setSelection(priceInput.length());
			ViewUtils.setEnabled(priceInput, true);
		}
	}

	/**
	 * Shows the price form and loads the order data, or hides it and loads the final price
	 */
	private void loadPrices() {

		// errorMessage "1" shows the length/time container and loads order params; any other value
		// hides it and requests the final price. Both branches hold progress until the reply calls
		// setBusy(true).
		if("1".equals(TrackingStore.errorMessage)) {
			ViewUtils.setVisibility(priceContainer, View.VISIBLE);
			ViewUtils.setVisibility(dividerView, View.VISIBLE);

			setBusy(false);

			loadOrderParams();

		}else {
			ViewUtils.setVisibility(priceContainer, View.GONE);
			ViewUtils.setVisibility(dividerView, View.GONE);

			setBusy(false);

			fetchingPrice = true;
			new PriceLoadRequest().requestFinalPrice();
		}
	}



	/**
	 * Closes the screen when the order changed since creation. Otherwise, once after a reply set
	 * dataLoaded, it resets the price to TrackingStore.driverPhone.
	 */
	@Override
	public void onStateChanged(RequestState state) {
		final String orderId = TrackingStore.driverCode;
		// For example, created with "42" and now "43", empty or null: the screen finishes.
		if (!TextUtils.isEmpty(this.orderId) && !this.orderId.equals(orderId)) {
			finish();
		} else {
			if (dataLoaded) {
				dataLoaded = false;
				setBusy(true);
				showMessage(TrackingStore.driverPhone);
			}
		}
	}

	/**
	 * setBusy(true) hides progress and enables the complete button; setBusy(false) shows progress
	 * and disables it.
	 */
	protected void setBusy(boolean busy) {
		setProgressVisible(!busy);
		ViewUtils.setEnabled(completeButton, busy);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no active order the screen finishes before any layout is set.
		this.orderId = TrackingStore.driverCode;
		if (TextUtils.isEmpty(this.orderId) || "0".equals(this.orderId)) {
			ToastUtils.showToast(this, R.string.ThisOrderIsAlreadyCanceled, false);
			finish();
		} else {
			setLayoutResource(R.layout.complete);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Views are looked up only when contentReady is set.
		if (contentReady) {
			setTitleResource(R.string.CompleteOrder);

			final ViewGroup container = (ViewGroup) findViewById(R.id.container);

			// Only one price layout is inflated into the container; the other layout's fields stay
			// null, which the null checks elsewhere skip.
			if("TAXIMETER".equals(TrackingStore.errorMessage)){
				priceContainer = (ViewGroup) View.inflate(this, R.layout.fragment_taximetr_prices, container);

				urbanLengthLabel = (TextView)priceContainer.findViewById(R.id.label_urban_length);
				urbanLengthInput = (EditText)priceContainer.findViewById(R.id.urban_length);
				interurbanLengthLabel = (TextView)priceContainer.findViewById(R.id.label_interurban_length);
				interurbanLengthInput = (EditText)priceContainer.findViewById(R.id.interurban_length);
				idleTimeLabel = (TextView)priceContainer.findViewById(R.id.label_idle_time);
				idleTimeInput = (EditText)priceContainer.findViewById(R.id.idle_time);

			}else {
				priceContainer = (ViewGroup) View.inflate(this, R.layout.fragment_add_prices, container);

				lengthLabel = (TextView) priceContainer.findViewById(R.id.LabelLength);
				orderTimeLabel = (TextView) priceContainer.findViewById(R.id.LabelOrderTime);
				lengthInput = (EditText) priceContainer.findViewById(R.id.Length);
				orderTimeContainer = priceContainer.findViewById(R.id.OrderTimeContainer);
				orderTimeInput = (EditText) orderTimeContainer.findViewById(R.id.OrderTime);
				changeOrderTimeButton = (ImageButton) orderTimeContainer.findViewById(R.id.ChangeOrderTime);
			}

			// Price field, complete button and divider come from the activity layout shared by
			// both modes.
			priceLabel = (TextView) findViewById(R.id.LabelPrice);
			priceInput = (EditText) findViewById(R.id.Price);
			completeButton = (Button) findViewById(R.id.Complete);

			dividerView = (View) findViewById(R.id.divider);

			// On first start the form comes from the intent; after recreation it comes from the
			// saved bundle.
			if (savedInstanceState == null) {
				final Intent intent = getIntent();
				if (intent != null) {
					ignoredWarning = intent.hasExtra(EXTRA_IGNORED_WARNING);

					if("TAXIMETER".equals(TrackingStore.errorMessage)) {
						urbanExtra = intent.getFloatExtra(EXTRA_URBAN, 0.0f);
						urbanLengthInput.setText(ParseFormat.formatFloat(urbanExtra));
						urbanLengthInput.setSelection(urbanLengthInput.length());

						interurbanExtra = intent.getFloatExtra(EXTRA_INTERURBAN, 0.0f);
						interurbanLengthInput.setText(ParseFormat.formatFloat(interurbanExtra));
						interurbanLengthInput.setSelection(interurbanLengthInput.length());

						idleExtra = intent.getLongExtra(EXTRA_IDLE, 0);
						idleTimeInput.setText(String.valueOf(idleExtra));
						idleTimeInput.setSelection(idleTimeInput.length());

						// The "get_tax_prices" item sets enablement and price the same way a
						// sendPrices reply does. Without it, every field is disabled and the price
						// shows TrackingStore.stackTag.
						final ChatItem item = intent.getParcelableExtra("get_tax_prices");
						if (item != null) {
							ViewUtils.setEnabled(urbanLengthInput, "0".equals(item.paramsMode));
							ViewUtils.setEnabled(interurbanLengthInput, "0".equals(item.paramsMode));
							ViewUtils.setEnabled(idleTimeInput, "0".equals(item.paramsMode));

							if (TextUtils.isEmpty(item.price)) {
								priceInput.setText(TrackingStore.driverPhone);
								ViewUtils.setEnabled(priceInput, "0".equals(item.priceMode));
							} else {
								priceInput.setText(item.price);
								ViewUtils.setEnabled(priceInput, "0".equals(item.priceMode));
								if ("1".equals(item.priceMode)) {
									priceInput.setSelection(priceInput.length());
								}
							}

						} else {
							ViewUtils.setEnabled(urbanLengthInput, false);
							ViewUtils.setEnabled(interurbanLengthInput, false);
							ViewUtils.setEnabled(idleTimeInput, false);

							ViewUtils.setEnabled(priceInput, false);

							priceInput.setText(TrackingStore.stackTag);
						}
					}else{
						loadPrices();
					}
				}
			} else {

				if("TAXIMETER".equals(TrackingStore.errorMessage)) {
					// The values to store on a failed completion are still the launch intent's.
					urbanExtra = getIntent().getFloatExtra(EXTRA_URBAN, 0.0f);
					interurbanExtra = getIntent().getFloatExtra(EXTRA_INTERURBAN, 0.0f);
					idleExtra = getIntent().getLongExtra(EXTRA_IDLE, 0);

					// A key that wasn't saved because its field was empty reads as null, which
					// leaves the field empty.
					urbanLengthInput.setText(savedInstanceState.getCharSequence(EXTRA_URBAN));
					urbanLengthInput.setSelection(urbanLengthInput.length());

					interurbanLengthInput.setText(savedInstanceState.getCharSequence(EXTRA_INTERURBAN));
					interurbanLengthInput.setSelection(interurbanLengthInput.length());

					idleTimeInput.setText(savedInstanceState.getCharSequence(EXTRA_IDLE));
					idleTimeInput.setSelection(idleTimeInput.length());
				}else{

					// Restoring does not call loadPrices, so recreation sends no request.
					lengthInput.setText(savedInstanceState.getCharSequence(EXTRA_LENGTH));
					lengthInput.setSelection(lengthInput.length());

					orderTimeInput.setText(savedInstanceState.getCharSequence(EXTRA_ORDER_TIME));
					orderTimeInput.setSelection(orderTimeInput.length());

					priceInput.setText(savedInstanceState.getCharSequence(EXTRA_PRICE));
					priceInput.setSelection(priceInput.length());
				}
				ignoredWarning = savedInstanceState.getBoolean(EXTRA_IGNORED_WARNING);

				finalPriceExtra = savedInstanceState.getBoolean(EXTRA_FINAL_ORDER_PRICE);
			}

			// Watchers are added only after the initial text is set, so filling from the intent or
			// bundle doesn't swap the button.
			if("TAXIMETER".equals(TrackingStore.errorMessage)) {
				urbanLengthInput.addTextChangedListener(new TaximeterTextWatcher());
				interurbanLengthInput.addTextChangedListener(new TaximeterTextWatcher());
				idleTimeInput.addTextChangedListener(new TaximeterTextWatcher());
			}else{


				lengthInput.addTextChangedListener(new OrderTextWatcher());
				orderTimeInput.addTextChangedListener(new OrderTextWatcher());

				changeOrderTimeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The picker starts at the current minutes split into hours and minutes,
						// e.g. 135 gives 2:15; picking 1:30 writes "90". Non-numeric text starts
						// it at 0:00.
						int minutes = 0;

						if (orderTimeInput != null) {
							orderTimeInput.setEnabled(false);
							try {
								minutes = Integer.valueOf(orderTimeInput.getText().toString().trim());
							} catch (Throwable ex) {
							}
						}

						final int orderTime = minutes;

						UiThread.post(new Runnable() {
							@Override
							public void run() {
								TimePickerDialogs.createTimePicker(
										CompleteOrderActivity.this,
										new TimePickerDialog.OnTimeSetListener() {
											@Override
											public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
												final String orderText = String.valueOf(hourOfDay * 60 + minute);
												// Writing only a different value avoids a text
												// change that would turn the button into an update
												// button for nothing.
												if (!orderText.equals(orderTimeInput.getText().toString())) {
													orderTimeInput.setText(orderText);
												}
											}
										},
										orderTime / 60,
										orderTime % 60
								);
								// The field was disabled when the click was handled and is
								// re-enabled once createTimePicker returns.
								orderTimeInput.setEnabled(true);
							}
						});
					}
				});
			}

			// Lists labels and inputs from both layouts; the ones from the layout not inflated are
			// null.
			FontUtils.applyRegularFontScale(true, new TextView[]{
					lengthLabel, orderTimeLabel, lengthInput, orderTimeInput,
					priceLabel, priceInput,
					urbanLengthLabel, urbanLengthInput, interurbanLengthLabel, interurbanLengthInput, idleTimeLabel, idleTimeInput
			});
			FontUtils.applyBold(new TextView[] {completeButton});

			// Every mode starts with the complete action on the button.
			completeButton.setOnClickListener(new CompleteClickListener());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only non-empty fields are saved, which is why restoring may read null; both flags are
		// always saved.
		super.onSaveInstanceState(outState);

		if((lengthInput != null) && (lengthInput.length() > 0)) {
			outState.putCharSequence(EXTRA_LENGTH, lengthInput.getText());
		}

		if((orderTimeInput != null) && (orderTimeInput.length() > 0)) {
			outState.putCharSequence(EXTRA_ORDER_TIME, orderTimeInput.getText());
		}

		if((priceInput != null) && (priceInput.length() > 0)) {
			outState.putCharSequence(EXTRA_PRICE, priceInput.getText());
		}

		if((urbanLengthInput != null) && (urbanLengthInput.length() > 0)) {
			outState.putCharSequence(EXTRA_URBAN, urbanLengthInput.getText());
		}

		if((interurbanLengthInput != null) && (interurbanLengthInput.length() > 0)) {
			outState.putCharSequence(EXTRA_INTERURBAN, interurbanLengthInput.getText());
		}

		if((idleTimeInput != null) && (idleTimeInput.length() > 0)) {
			outState.putCharSequence(EXTRA_IDLE, idleTimeInput.getText());
		}

		outState.putBoolean(EXTRA_IGNORED_WARNING, ignoredWarning);
		outState.putBoolean(EXTRA_FINAL_ORDER_PRICE, finalPriceExtra);
	}


	/**
	 * Any edit while `updating` is false turns the button into an update button with a fresh
	 * UpdateOrderListener, replacing the previous listener on each keystroke.
	 */
	private class OrderTextWatcher extends SimpleTextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);

			if (!updating) {
				if (completeButton != null) {
					completeButton.setText(R.string.DoUpdateCaps);
					completeButton.setOnClickListener(new UpdateOrderListener());
				}
			}
		}
	}



	/**
	 * Same swap for taximeter fields, gated by priceChanged and leading to SubmitPricesListener.
	 */
	private class TaximeterTextWatcher extends SimpleTextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);

			if (!priceChanged) {
				if (completeButton != null) {
					completeButton.setText(R.string.DoUpdateCaps);
					completeButton.setOnClickListener(new SubmitPricesListener());
				}
			}
		}
	}

	private class CompleteOrderRequest extends RefreshMessageHelper {

		/**
		 * Order id captured at click time, used to build the track and to save values after a
		 * failure.
		 */
		private String orderId;

		CompleteOrderRequest(String orderId) {
			super(CompleteOrderActivity.this);
			this.orderId = orderId;
			attachHelper(this);
		}

		@Override
		protected void onResult(String result, RequestState state) {
			if (destroyed) return;

			detachHelper(this);

			super.onResult(result, state);

			setBusy(true);

			// On success the stored track for this order is built into JSON and sent only if
			// non-empty.
			if (state.isLoaded) {
				final String trackJson = TrackingStore.buildTrackJson(DriverHelper.getStorage(CompleteOrderActivity.this), orderId);
				if (!TextUtils.isEmpty(trackJson)) {
					new DriverHelper<Void>(CompleteOrderActivity.this, Void.class).sendTrack(trackJson);
				}
			} else {
				// On failure in taximeter mode a dialog is queued on the controller. Its positive
				// action saves the launch-intent values for this order and closes the screen, and
				// a call action is added only when TrackingStore.routeKey is non-empty.
				if("TAXIMETER".equals(TrackingStore.errorMessage)) {

					final DialogParams params = new DialogParams();

					params.positiveText = "Завершение заказа";
					params.negativeText = String.format(
							"Соединение с интернетом отсутствует. \r\n" +
									"Чтобы завершить заказ при появлении соединения с интернетом нажмите ЗАВЕРШИТЬ, либо позвоните оператору и сообщите параметры заказа.",
							ParseFormat.formatFloat((TrackingStore.speed + TrackingStore.bearing) / 1000f),
							TrackingStore.lastFixTimestamp / 60,
							TrackingStore.stackTag
					);

					params.neutralText = "Завершить";
					params.positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TrackingStore.saveRequestExtra(
									context,
									orderId,
									urbanExtra,
									interurbanExtra,
									idleExtra
							);
							finish();
						}
					};

					if (!TextUtils.isEmpty(TrackingStore.routeKey)) {
						params.message = "Позвонить";
						params.negativeListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// ACTION_DIAL opens the dialer with the number filled in; if
									// no app handles it, a retry toast is shown.
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", TrackingStore.routeKey)));
									startActivity(intent);
								} catch (ActivityNotFoundException ex) {
									ToastUtils.showToast(CompleteOrderActivity.this, R.string.ErrorTryAgain, false);
								}
							}
						};
					}

					// Without a controller the dialog is not shown.
					AppController ctrl = getController();
					if (ctrl != null) {
						ctrl.enqueueItem(params);
					}
				}
			}
		}
	}
}
