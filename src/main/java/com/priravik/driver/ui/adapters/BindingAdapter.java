/*
 * Shows ChatItems as a radio-button list in a ListView and remembers the item id the user picked
 * in boundId. Until a pick is made, the first row is shown checked; after that, only the row whose
 * id equals boundId is checked. Rows whose state is "1" also show a delete button. For items with
 * a non-empty id, that button asks the owning AddFundsActivity to show a confirmation dialog whose
 * positive action runs DeleteConfirmListener.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.activities.AddFundsActivity;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver5.R;

public class BindingAdapter<T extends Activity & PrefsProvider> extends BaseItemAdapter<T> {

	private String boundId;

	public BindingAdapter(T activity) {
		super(activity);
	}

	public String getBoundId() {
		return boundId;
	}

	/**
	 * Each row gets its own listener carrying its id. A click stores that id and redraws all rows
	 * so the other radios uncheck.
	 */
	private class BindingClickListener implements View.OnClickListener {

		private String id;

		private BindingClickListener(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View view) {
			boundId = id;
			BindingAdapter.this.notifyDataSetChanged();
		}
	}

	private static class BindingViewHolder {

		private RadioButton radio;
		private ImageButton deleteButton;

		BindingViewHolder(View view) {
			radio = (RadioButton) view.findViewById(R.id.bind);
			deleteButton = (ImageButton) view.findViewById(R.id.delete);

			FontUtils.applyRegularDefault(radio);
		}
	}

	class DeleteClickListener implements View.OnClickListener {

		// owning adapter, used by the delete request to drop the item
		final BindingAdapter<T> adapter = BindingAdapter.this;

		ChatItem item;

		DeleteClickListener(ChatItem item) {
			this.item = item;
		}

		/**
		 * Items without an id are ignored. The activity is cast to AddFundsActivity, so deletion
		 * works only inside that activity.
		 */
		@Override
		public void onClick(View view) {
			if (!TextUtils.isEmpty(item.id)) {

				final AddFundsActivity a = (AddFundsActivity) activity;

				DialogParams params = new DialogParams();

				Resources res = a.getResources();
				params.negativeText = res.getString(R.string.ConfirmAction);
				params.neutralText = res.getString(R.string.DeleteCaps);
                params.positiveListener = new DeleteConfirmListener(this, a);
				params.hint = res.getString(R.string.Cancel).toUpperCase();

				a.showItem(params);
			}

		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		BindingViewHolder currentViewHolder;
		View v0;
		// A fresh view is inflated and tagged with its holder, and a recycled view reuses the
		// holder from its tag. If inflation fails, the activity is finished with an error and a
		// blank view is returned.
		if (v == null) {
			try {
				v0 = inflater.inflate(R.layout.binding_radiobutton, parent, false);
			} catch (Throwable e) {
				//catch InflateException
				activity.finishWithError();
				return new View(activity);
			}
			BindingViewHolder radioHolder = new BindingViewHolder(v0);
			currentViewHolder = radioHolder;
			v0.setTag(R.attr.holderTag, radioHolder);
		} else {
			v0 = v;
			currentViewHolder = (BindingViewHolder) v0.getTag(R.attr.holderTag);
		}

		ChatItem item = itemAt(position);
		if (item != null) {
			currentViewHolder.radio.setText(item.name);
			currentViewHolder.radio.setTag(item.id);
			// Example: with boundId empty, position 0 (or the only row) is checked; with boundId
			// "7", only the row whose id is "7" is checked.
			currentViewHolder.radio.setChecked(TextUtils.isEmpty(boundId) ? (getCount() == 1 || position == 0) : (!TextUtils.isEmpty(item.id) && item.id.equals(boundId)));
			currentViewHolder.radio.setOnClickListener(new BindingClickListener(item.id));

			// Visibility is set in both branches because a recycled row keeps the delete button
			// state of the row it showed before.
			if (!TextUtils.isEmpty(item.state) && "1".equals(item.state)) {
				currentViewHolder.deleteButton.setVisibility(View.VISIBLE);
				currentViewHolder.deleteButton.setOnClickListener(new DeleteClickListener(item));
			} else {
				currentViewHolder.deleteButton.setVisibility(View.GONE);
			}
		}

		return v0;
	}
}
