/*
 * Lets the driver rate the client of one order. The rating and reasons come from ReviewActivity's
 * readResult, the comment comes from a text field, and a DriverHelper sends them. Controls are
 * disabled while sending and re-enabled when the result arrives; on success the screen ends with
 * result code 106.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public class RateClientActivity extends ReviewActivity {

    private long orderId;
    private Button sendButton;
    private EditText commentField;

    private boolean isOrderIdMissing() {
        // An order id of 0, the default when the extra or saved value is absent, marks the screen
        // as unusable.
        return orderId == 0;
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        // The progress shows while the controls are disabled, that is while sending.
        setProgressVisible(!enabled);
        if (sendButton != null)
            sendButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // After recreation the id comes from the saved state instead of the intent.
        if (state == null) {
            Intent intent = getIntent();
            if (intent != null)
                orderId = intent.getLongExtra("order", 0);
        } else orderId = state.getLong("order", 0L);
        // Without an order the screen closes before any layout is set, and onPostCreate then skips
        // its setup.
        if (isOrderIdMissing()) {
            ToastUtils.showToast(this, R.string.InvalidOrderTryAgain, false);
            finish();
        } else setLayoutResource(R.layout.rate_client);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putLong("order", orderId);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendButton = null;
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        if (contentReady && !isOrderIdMissing()) {
            setTitleResource(R.string.DoRateClient);
            TextView orderLabel = (TextView) findViewById(R.id.order);
            sendButton = (Button) findViewById(R.id.send);
            commentField = (EditText) findViewById(R.id.comment_rate);
            FontUtils.applyRegularDefault(new TextView[]{orderLabel});
            orderLabel.setText(R.string.OrderTextIsEmpty);
            sendButton.setOnClickListener(new SendRatingListener());
            FontUtils.applyBold(new TextView[]{sendButton});
        }
    }

    private class SendRatingListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!isOrderIdMissing()) {
                ReviewActivity.ReviewResult result = readResult();
                // A negative rating means none has been chosen yet.
                if (result.rating < 0)
                    ToastUtils.showToast(RateClientActivity.this, R.string.SpecifyRating, false);
                else {
                    String comment = "";
                    if (commentField != null)
                        comment = commentField.getText().toString();
                    // A comment is required only when readResult reports hasMandatory; otherwise
                    // an empty comment is sent as it is.
                    if (!TextUtils.isEmpty(comment) || !result.hasMandatory) {
                        setControlsEnabled(false);
                        new RatingSender().sendClientRating(String.valueOf(orderId), result.rating, result.reasons, comment);
                    } else
                        ToastUtils.showToast(RateClientActivity.this, R.string.EnterComment, false);
                }
            }
        }
    }

    private class RatingSender extends DriverHelper<String> {

        public RatingSender() {
            super(RateClientActivity.this, String.class);
            // Attached on construction and detached again in onResult.
            attachHelper(this);
        }

        @Override
        protected void onResult(String result, RequestState state) {
            if (!destroyed) {
                detachHelper(this);
                setControlsEnabled(true);
                // An empty response means the rating was saved; any non-empty text is shown to the
                // driver, and the screen stays open.
                if (state.isLoaded) {
                    if (TextUtils.isEmpty(result)) {
                        ToastUtils.showToast(RateClientActivity.this, R.string.RatingIsSaved, false);
                        // Result code 106 reports the saved rating to the caller.
                        setResult(106);
                        finish();
                    } else ToastUtils.showToast(RateClientActivity.this, result, false);
                } else showError(state);
            }
        }
    }
}
