/*
 * Shows one message whose id and title come from the parcelable "item" extra, then loads its full
 * text and date with requestAdmMessage. The returned text is linkified for web URLs, and the
 * activity sets RESULT_OK only when non-blank text arrives; otherwise it shows the request error.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

public class AdmMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayoutResource(R.layout.adm);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (contentReady) {
			// load item data
			String id = null;
			String title = null;
			Intent intent = getIntent();
			ChatItem item = (ChatItem) intent.getParcelableExtra("item");
			// An item with empty text counts as absent, so the id becomes "" and the title falls
			// back to the Announcement string.
			if (item != null && !TextUtils.isEmpty(item.text)) {
				id = item.key;
				title = item.text;
			} else {
				id = "";
				title = getString(R.string.Announcement);

				item = new ChatItem();
				item.key = "";
				item.text = title;
			}

			// set title
			setRawTitleText(title);

			final TextView text = (TextView) findViewById(R.id.text);
			final TextView date = (TextView) findViewById(R.id.date);

			FontUtils.applyRegularFontScale(true, new TextView[]{text, date});

			// The progress shows while the request runs and is hidden once any result arrives.
			setProgressVisible(true);
			final DriverHelper<ChatItem> helper = new DriverHelper<ChatItem>(this, ChatItem.class) {
				@Override
				protected void onResult(ChatItem value, RequestState state) {
					AdmMessageActivity activity = AdmMessageActivity.this;
					// Once the activity is destroyed the reply is ignored and the progress is left
					// as is.
					if (!activity.destroyed) {
						activity.detachHelper(this);
						activity.setProgressVisible(false);

						// Whitespace-only text counts as a failure, so a reply of "  " leads to
						// showError.
						if (state.isLoaded && value != null && value.text != null && value.text.trim().length() > 0) {
							AdmMessageActivity.this.setResult(RESULT_OK);

							text.setText(value.text);
							date.setText(value.detail);
							// A linkify failure is swallowed, and the text simply stays without
							// links.
							try {
								Linkify.addLinks(text, Linkify.WEB_URLS);
							} catch (Throwable e) {
							}
						} else {
							showError(state);
						}
					}
				}
			};
			// The helper is attached before the request starts.
			attachHelper(helper);
			helper.requestAdmMessage(id);
		}
	}

}
