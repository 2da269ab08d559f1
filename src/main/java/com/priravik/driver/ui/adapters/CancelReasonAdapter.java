/*
 * Presents cancellation reasons as a single-choice radio list in a ListView. The first row is the
 * default choice until the user checks another, which sets selectedItem, notifies the listener and
 * redraws the list. If the checked reason has commentEnabled "1", it also shows its comment field.
 * That field is kept so the caller can read the entered text through getCommentField.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

public class CancelReasonAdapter<T extends Activity & PrefsProvider> extends BaseItemAdapter<T> {

	private ChatItem selectedItem;

	private ReasonSelectListener listener;

    /**
     * Set in getView to the comment field that is visible for the checked row.
     */
    private EditText commentField;

	public CancelReasonAdapter(T activity, ReasonSelectListener listener) {
		super(activity);

        this.listener = listener;
	}

	public ChatItem getSelectedItem() {
		return selectedItem;
	}

	public interface ReasonSelectListener {
		void onReasonSelected(ChatItem selectedItem);
	}

	private static class ReasonViewHolder {

		private RadioButton radio;
		private EditText comment;

		private ReasonViewHolder(View view) {
			radio = (RadioButton) view.findViewById(R.id.Select);
			comment = (EditText) view.findViewById(R.id.Comment);

			FontUtils.applyRegularDefault(radio);
		}
	}

    public EditText getCommentField() {
        return commentField;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReasonViewHolder holder;
		View view;
		if (convertView == null) {
			try {
				view = inflater.inflate(R.layout.cancel_reason_item, parent, false);
			}
			catch (Throwable e) {
				//catch InflateException
				activity.finishWithError();
				return new View(activity);
			}
			holder = new ReasonViewHolder(view);
			view.setTag(R.attr.holderTag, holder);
		} else {
			view = convertView;
			holder = (ReasonViewHolder) view.getTag(R.attr.holderTag);
		}
		ChatItem item = itemAt(position);
		if (item != null) {

			holder.radio.setText(item.name);
			holder.radio.setTag(item.id);
			// The new listener is attached before setChecked, so checking the default row during
			// binding can already run it and make that item selectedItem.
			holder.radio.setOnCheckedChangeListener(new ReasonCheckListener(item));
			holder.radio.setChecked(
					selectedItem == null ?
							(getCount() == 1 || position == 0) :
							(!TextUtils.isEmpty(item.id) &&
									item.id.equals(selectedItem.id)));

            // The comment field shows only for the checked row whose commentEnabled is "1". Every
            // other row hides it, because a recycled view keeps its old visibility.
            if (!TextUtils.isEmpty(item.commentEnabled)
                && "1".equals(item.commentEnabled)
                && holder.radio.isChecked()) {
                holder.comment.setVisibility(View.VISIBLE);
                commentField = holder.comment;
            }
            else {
                holder.comment.setVisibility(View.GONE);
            }
		}
		return view;
	}

	private class ReasonCheckListener implements CompoundButton.OnCheckedChangeListener {

		private ChatItem item;

		ReasonCheckListener(ChatItem item) {
			this.item = item;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String tag = (String) buttonView.getTag();
			// Calls are ignored unless the button's tag still matches this listener's item id.
			if (item == null || !item.id.equals(tag)) return;
			// Unchecks are ignored. A check records the item, notifies the listener and redraws
			// the list so the former choice unchecks.
			if (isChecked) {
				selectedItem = item;
				if (listener != null) {
					listener.onReasonSelected(selectedItem);
				}

				notifyDataSetChanged();
			}
		}
	}
	
}
