/*
 * Cancels the driver's current order. The order id is taken from `TrackingStore.driverCode` at
 * start-up, and the activity closes at once if there is none. The cancellation reasons are fetched
 * from the server for that order and shown in a list, where choosing one updates the description
 * and may show a call-client button. The cancel button checks the chosen reason, and its comment
 * when one is required, then sends the cancellation. The server's reply is shown in a dialog whose
 * confirm button closes the activity.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.CancelReasonAdapter;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.ViewUtils;

public class CancelOrderActivity extends BaseActivity {

    /**
     * Copied from `TrackingStore.driverCode` in `onCreate`; an empty value or "0" is treated as no
     * order to cancel.
     */
    private String orderId;

    private TextView reasonLabel;
    private TextView descriptionView;
    private Button callClientButton;
    private Button cancelButton;

    private ChatItem[] reasons;
    private ListView reasonsList;
    private CancelReasonAdapter<CancelOrderActivity> reasonsAdapter;
    private ChatItem selectedReason;

    private void showReasons() {
        reasonsAdapter.setItems(reasons, true);
        reasonsAdapter.notifyDataSetChanged();
    }

    /**
     * The progress is the inverse of the cancel button. While a request is in flight the button
     * is disabled and the progress shows.
     */
    protected void setCancelEnabled(boolean enabled) {
        setProgressVisible(!enabled);
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
    }

    // region Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderId = TrackingStore.driverCode;
        // The check runs before any layout is set, so the activity finishes without building its
        // views.
        if (TextUtils.isEmpty(orderId) || "0".equals(orderId)) {
            ToastUtils.showToast(this, R.string.ThisOrderIsAlreadyCanceled, false);
            finish();
            return;
        }

        setLayoutResource(R.layout.cancel);

        new ReasonsLoader().requestReasons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelButton = null;
        descriptionView = null;
        callClientButton = null;
        reasonLabel = null;
        selectedReason = null;
        reasonsList = null;
        reasonsAdapter = null;
        orderId = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {

            setTitleResource(R.string.CancelOrder);

            reasonLabel = (TextView) findViewById(R.id.selectReason);
            descriptionView = (TextView) findViewById(R.id.Description);
            callClientButton = (Button) findViewById(R.id.call2client);
            cancelButton = (Button) findViewById(R.id.Cancel);

            FontUtils.applyRegularFontScale(true,
                    reasonLabel, descriptionView
            );

            FontUtils.applyBold(cancelButton);

            reasonsList = (ListView) findViewById(R.id.reasons);
            // Selecting a reason replaces the description only when the reason has text, so
            // otherwise the previous text stays. The call button is shown only when
            // `showCallButton` is "1".
            reasonsList.setAdapter(reasonsAdapter = new CancelReasonAdapter<>(this, new CancelReasonAdapter.ReasonSelectListener() {
                @Override
                public void onReasonSelected(ChatItem reason) {
                    if (!TextUtils.isEmpty(reason.text)) {
                        descriptionView.setText(reason.text);
                    }
                    ViewUtils.setVisibility(callClientButton, "1".equals(reason.showCallButton) ? View.VISIBLE : View.GONE);
                }
            }));


            // The call listener is built with the order id and `TrackingStore.timeText` as read at
            // this point.
            callClientButton.setOnClickListener(new ClientCallListener(orderId, TrackingStore.timeText));
            cancelButton.setOnClickListener(new CancelClickListener());
        }
    }

    // endregion Activity

    // region ReasonsLoader
    private class ReasonsLoader extends DriverHelper<ChatItem[]> {
        ReasonsLoader() {
            super(CancelOrderActivity.this, ChatItem[].class);
            attachHelper(this);
        }

        /**
         * Turns on the progress indicator before requesting reasons for the current `orderId`;
         * `onResponse` turns it off.
         */
        void requestReasons() {
            setProgressVisible(true);
            super.fetch(orderId);
        }

        @Override
        protected void onResponse(ChatItem[] payload, RequestState state) {
            // Responses arriving after the activity is destroyed are ignored, so no views or
            // adapter are touched.
            if (!destroyed) {
                detachHelper(this);
                setProgressVisible(false);

                if (state.isLoaded && payload != null) {
                    reasons = payload;
                    showReasons();
                } else {
                    // Any unloaded state or null payload goes to the shared error handling, and
                    // the list stays empty.
                    handleError(state);
                }
            }
        }
    }

    // endregion ReasonsLoader

    // region CancelClickListener
    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // On success, the server's reply string is the dialog's text and confirming closes the
            // activity. Any failure shows a server-fault toast and re-enables the button.
            // Responses after destruction are dropped.
            final DriverHelper<String> helper = new DriverHelper<String>(CancelOrderActivity.this, String.class) {
                @Override
                protected void onResponse(String payload, RequestState state) {
                    if (!CancelOrderActivity.this.destroyed) {
                        detachHelper(this);

                        if (state.isLoaded && payload != null) {
                            DialogParams params = new DialogParams();
                            getResources();
                            params.negativeText = payload;
                            params.positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            };
                            showItem(params);
                        } else {
                            ToastUtils.showToast(CancelOrderActivity.this, R.string.ServerFaultText, true);
                            setCancelEnabled(true);
                        }
                    }
                }
            };

            attachHelper(helper);
            // The button is disabled before validation. Each early exit below, and any exception,
            // turns it back on so the driver can try again.
            setCancelEnabled(false);

            try {
                selectedReason = reasonsAdapter.getSelectedItem();
                if (selectedReason == null || TextUtils.isEmpty(selectedReason.id)) {
                    ToastUtils.showToast(CancelOrderActivity.this, R.string.SelectReasonText, false);
                    setCancelEnabled(true);
                } else {
                    EditText commentField = reasonsAdapter.getCommentField();
                    // A comment is needed only when `commentRequired` is "1" and the adapter
                    // provides a comment field. Otherwise the request is sent with a null comment.
                    if (!TextUtils.isEmpty(selectedReason.commentRequired) && "1".equals(selectedReason.commentRequired) && commentField != null) {
                        String comment = commentField.getText().toString();
                        if (TextUtils.isEmpty(comment)) {
                            ToastUtils.showToast(CancelOrderActivity.this, R.string.EnterComment, false);
                            setCancelEnabled(true);
                        } else {
                            helper.send(orderId, selectedReason.id, comment);
                        }
                    } else {
                        helper.send(orderId, selectedReason.id, null);
                    }
                }
            } catch (Throwable ex) {
                ToastUtils.showToast(CancelOrderActivity.this, R.string.ErrorTryAgain, false);
                setCancelEnabled(true);
            }
        }
    }

    // endregion CancelClickListener
}
