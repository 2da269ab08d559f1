/*
 * Lists the shifts the driver can buy and takes each purchase through a confirm dialog. onCreate
 * builds the adapter and list only when contentReady, and onPostCreate then sets the title and
 * starts the first load. Tapping a row shows a confirm dialog. Confirming sends a buy request, and
 * the list reloads when that request's result arrives. Each request attaches itself to the
 * activity while in flight and detaches on its result, and results that arrive after the destroyed
 * flag is set are dropped without touching the views.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.priravik.driver.app.ConfirmDialogBuilder;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.BaseRecyclerAdapter;
import com.priravik.driver.ui.adapters.ShiftsAdapter;
import com.priravik.driver.ui.utils.DividerItemDecoration;
import com.priravik.driver5.R;

public class ShiftPurchaseActivity extends BaseActivity {

	/**
	 * Set to null in onDestroy, so the load callback checks it before pushing new rows.
	 */
	private ShiftsAdapter shiftAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayoutResource(R.layout.actionbar_recyclerview);

		if (contentReady) {
			shiftAdapter = new ShiftsAdapter(new BaseRecyclerAdapter.ItemSelectListener() {

				@Override
				public void onSelect(ChatItem item) {
					// Any dialog still showing is dismissed before the confirmation for the newly
					// tapped shift is built.
					dismissCurrentDialog();
					try {
						// The format gets the shift name, price and currency symbol. A null symbol
						// is passed as an empty string, so the text never shows the word null.
						String text = getString(
								R.string.BuyShiftForPriceTextFmt,
								item.name,
								item.price,
								TrackingStore.currencySymbol == null ? ""
										: TrackingStore.currencySymbol);
						final ConfirmDialogBuilder builder = new ConfirmDialogBuilder(
								ShiftPurchaseActivity.this,
								getString(R.string.Shift), text,
								new PurchaseConfirmListener(item), new RetryClickListener());
						builder.setCancelable(false);
						// When tryToShow returns null, or when the builder throws DialogException,
						// showNextDialog is called in place of the confirm dialog.
						dialog = builder.tryToShow();
						if (dialog == null) {
							showNextDialog();
						}
					} catch (ConfirmDialogBuilder.DialogException e) {
						showNextDialog();
					}
				}
			});

			RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listview);
			recyclerView
					.setLayoutManager(new LinearLayoutManager(ShiftPurchaseActivity.this));
			recyclerView.addItemDecoration(new DividerItemDecoration(
					ShiftPurchaseActivity.this, R.drawable.divider_flat,
					1));
			recyclerView.setAdapter(shiftAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		shiftAdapter = null;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (contentReady) {
			setTitleResource(R.string.BuyShifts);
			loadShifts();
		}
	}

	/**
	 * Holds the tapped shift, so the positive button buys that shift and not whatever row was
	 * tapped later.
	 */
	private class PurchaseConfirmListener implements DialogInterface.OnClickListener {
		private final ChatItem shift;

		PurchaseConfirmListener(ChatItem shift) {
			this.shift = shift;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The helper registers itself in its initializer. On its result it detaches, lets the
			// base class handle the state, and reloads the list so the purchase shows up. A result
			// after destruction is ignored.
			new MessageHelper(ShiftPurchaseActivity.this) {
				{
					attachHelper(this);
				}

				@Override
				protected void onResult(String id, RequestState state) {
					if (!destroyed) {
						detachHelper(this);
						super.onResult(id, state);
						loadShifts();
					}
				}
			}.buyShift(shift.id);
			// Runs as soon as the buy request is sent, without waiting for its result.
			showNextDialog();
		}
	}

	/**
	 * The progress shows while shifts load and is hidden when any result arrives. On failure
	 * the old list stays.
	 */
	private void loadShifts() {
		setProgressVisible(true);
		new DriverHelper<ChatItem[]>(ShiftPurchaseActivity.this,
				ChatItem[].class) {
			{
				attachHelper(this);
			}

			@Override
			protected void onResult(ChatItem[] result, RequestState state) {
				if (!destroyed) {
					detachHelper(this);
					setProgressVisible(false);
					// A loaded state with a null array still counts as failure and goes to
					// handleError.
					if (!state.isLoaded || result == null) {
						handleError(state);
						return;
					} else {
						if (shiftAdapter != null) {
							shiftAdapter.setItems(result, true);
							shiftAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}.loadShifts();
	}
}
