/*
 * Lets the user pick a binding, enter a sum and submit it with DriverHelper.addFunds, tagged with
 * a request id that is created in onCreate and renewed only after a reply with status "1", so a
 * rejected or failed submit is sent again with the same id. A reply with status "1" and a detail
 * URL opens WebViewActivity under request code 207; without detail it shows the reply text and
 * finishes with RESULT_OK. Once the layout is ready, a bindings request fills the list and routes
 * items keyed "url" to a hyperlink and "paymentinfo" to the sum hint.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.BindingAdapter;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddFundsActivity extends BaseActivity {

	/**
	 * A random UUID string, sent as the request id with each addFunds call.
	 */
	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The progress always shows while the form is disabled, and only then.
	 */
	protected void setFormEnabled(boolean enabled) {
		setProgressVisible(!enabled);
		// The button is null when the content was not ready in onPostCreate or after onDestroy, so
		// only the progress changes then.
		if (addButton != null) {
			addButton.setEnabled(enabled);
		}
	}

	private class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Null before onPostCreate wires the views or after onDestroy, in which case the click
			// does nothing.
			if (sumInput != null) {
				String sum = sumInput.getText().toString();
				// Only an empty field is stopped here; any other text, such as "0", goes to
				// addFunds as typed.
				if (TextUtils.isEmpty(sum)) {
					ToastUtils.showToast(AddFundsActivity.this, R.string.SpecifySumm, false);
				} else {
					// Disabling blocks a second submit until onResult, which re-enables the form
					// first whatever the outcome.
					setFormEnabled(false);
					new DriverHelper<ChatItem>(AddFundsActivity.this, ChatItem.class) {
						@Override
						protected void onResult(ChatItem value, RequestState state) {
							setFormEnabled(true);
							if (state.isLoaded && value != null) {
								// Any status other than "1" just shows value.text and keeps the
								// current requestId for the next submit.
								if (!TextUtils.isEmpty(value.status) && "1".equals(value.status)) {
									requestId = newRequestId();
									// A non-empty detail is opened as a URL and the outcome comes
									// back through onActivityResult.
									if (!TextUtils.isEmpty(value.detail)) {
										try {
											Intent webIntent = new Intent(AddFundsActivity.this, WebViewActivity.class);
											webIntent.putExtra("web_url", value.detail);
											webIntent.putExtra("web_tittle", AddFundsActivity.this.getString(R.string.AddFunds));

											// The post parameters extra is set only when the reply
											// carries a non-empty value.
											if (!TextUtils.isEmpty(value.postParams)) {
												webIntent.putExtra("web_post_params", value.postParams);
											}
											AddFundsActivity.this.startActivityForResult(webIntent, 207);
										} catch (OutOfMemoryError e) {
											ToastUtils.showToast(AddFundsActivity.this, R.string.NotEnoughMemory, false);
										} catch (Throwable e) {
											ToastUtils.showToast(AddFundsActivity.this, R.string.ErrorTryAgain, false);
										}
									} else {
										ToastUtils.showToast(AddFundsActivity.this, value.text, false);

										AddFundsActivity.this.setResult(RESULT_OK);
										AddFundsActivity.this.finish();
									}
								} else {
									ToastUtils.showToast(AddFundsActivity.this, value.text, false);
								}
							} else {
								showError(state);
							}
						}
					}.addFunds(sum, bindingsAdapter.getBoundId(), requestId);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only this request code is handled; any other result code for it leaves the activity
			// open for another try.
			case 207:
				// 107 is returned by the web view when the payment went through
				if (resultCode == 107) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}
	}

	private TextView bindingLabel;
	private EditText sumInput;
	private Button addButton;

	private ListView bindingsList;
	private BindingAdapter<AddFundsActivity> bindingsAdapter;

	private TextView hyperlinkView;

	/**
	 * Set in onCreate, replaced after each status "1" reply and cleared in onDestroy.
	 */
	private String requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayoutResource(R.layout.add_funds);

		requestId = newRequestId();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The references are cleared only after super.onDestroy has run.
		requestId = null;

		bindingLabel = null;
		sumInput = null;
		addButton = null;

		bindingsList = null;
		hyperlinkView = null;

		bindingsAdapter = null;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Without ready content nothing is wired, and the views and adapter stay null, which is
		// why the click path checks for null.
		if (contentReady) {
			setTitleResource(R.string.AddFunds);

			bindingLabel = (TextView) findViewById(R.id.selectBindingLabel);

			sumInput = (EditText) findViewById(R.id.sum);

			addButton = (Button) findViewById(R.id.buttonAddFunds);
			addButton.setOnClickListener(new SubmitClickListener());

			bindingsList = (ListView) findViewById(R.id.bindings);
			// The adapter is created before the bindings request, so onResult always has one to
			// fill.
			bindingsList.setAdapter(bindingsAdapter = new BindingAdapter<AddFundsActivity>(this));

			FontUtils.applyRegularDefault(new TextView[]{bindingLabel, sumInput});

			new DriverHelper<ChatItem[]>(this, ChatItem[].class) {
				{
					// The helper attaches itself during construction, before requestBindings is
					// called.
					AddFundsActivity.this.attachHelper(this);
				}

				@Override
				protected void onResult(ChatItem[] value, RequestState state) {
					// A reply that arrives after destruction is dropped and the helper stays
					// attached.
					if (!AddFundsActivity.this.destroyed) {
						AddFundsActivity.this.detachHelper(this);
						if (state.isLoaded && value != null) {
							List<ChatItem> bindings = new ArrayList<ChatItem>();
							for (final ChatItem item : value) {
								// Keys are matched case-insensitively, so "URL" and "PaymentInfo"
								// also match; items with an empty key always become bindings.
								if (!TextUtils.isEmpty(item.key) && "url".equals(item.key.toLowerCase())) {
									// With several "url" items, each overwrites the last, so the
									// last one's text and link remain.
									hyperlinkView = (TextView) AddFundsActivity.this.findViewById(R.id.hyperlink);
									hyperlinkView.setText(Html.fromHtml(String.format("<a href=http://>%1s</a>", item.text)));
									hyperlinkView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(AddFundsActivity.this, WebViewActivity.class);
											intent.putExtra("web_url", item.detail);
											intent.putExtra("web_tittle", item.text);
											AddFundsActivity.this.startIntentSafely(intent);
										}
									});
									hyperlinkView.setVisibility(View.VISIBLE);
								} else if (!TextUtils.isEmpty(item.key) && "paymentinfo".equals(item.key.toLowerCase())) {
									sumInput.setHint(item.text);
								} else {
									bindings.add(item);
								}
							}

							final int total = bindings.size();
							// The adapter's items are replaced only when at least one binding is
							// left; with none it keeps its old items, but it is still notified.
							if (total > 0) {
								ChatItem[] items = new ChatItem[total];
								bindings.toArray(items);

								bindingsAdapter.setItems(items, true);
							}

							bindingsAdapter.notifyDataSetChanged();
						}
					}
				}
			}.requestBindings();
		}
	}

}
