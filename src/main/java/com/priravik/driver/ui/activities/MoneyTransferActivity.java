/*
 * Builds the transfer form only once the base activity reports its content ready. Subclasses can
 * change the title, the form setup, the recipient and the order id through the protected hooks,
 * while send() keeps the shared checks and request flow. On a tap, send() checks the input,
 * disables the button, shows progress and posts the transfer through an anonymous MessageHelper.
 * Its result callback either closes the screen or re-enables the button for another try.
 */
package com.priravik.driver.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

/**
 * Money transfer from the driver's account (menu "Money transfer"): recipient callsign and amount,
 * sent with DriverHelper.transferMoney; the screen closes when the transfer is accepted.
 * MoneyTransferCliActivity uses the same form for the client of an order.
 */
public class MoneyTransferActivity extends BaseActivity {
    protected EditText recipientEdit;
    protected EditText amountEdit;
    protected TextView descriptionText;
    protected Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up only in onPostCreate, after this layout is set.
        setLayoutResource(R.layout.money_transfer);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When content is not ready, the view fields stay null and no click listener is attached,
        // so send() cannot run.
        if (contentReady) {
            setTitleResource(getTitleId());
            recipientEdit = (EditText) findViewById(R.id.recipient);
            amountEdit = (EditText) findViewById(R.id.amount);
            descriptionText = (TextView) findViewById(R.id.description);
            sendButton = (Button) findViewById(R.id.send);
            FontUtils.applyRegularFontScale(true, new TextView[]{recipientEdit, amountEdit, descriptionText});
            FontUtils.applyBold(new TextView[]{sendButton});
            // setupForm runs before the listener is attached, so a subclass can hide fields or
            // finish first.
            setupForm();
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
        }
    }

    protected int getTitleId() {
        return R.string.menu_transfer;
    }

    /**
     * A transfer to another driver: the recipient is typed in, there is no order.
     */
    protected void setupForm() {
        descriptionText.setVisibility(View.GONE);
    }

    protected String getRecipient() {
        return recipientEdit.getText().toString().trim();
    }

    protected String getOrderId() {
        return "";
    }

    private void send() {
        String recipient = getRecipient();
        String sum = amountEdit.getText().toString().trim();
        // An empty recipient is accepted only when an order id is present; with the default empty
        // order id and a blank recipient, focus moves to the recipient field. TextUtils.isEmpty
        // also treats a null order id as empty.
        if (TextUtils.isEmpty(recipient) && TextUtils.isEmpty(getOrderId())) {
            recipientEdit.requestFocus();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
            return;
        }
        // Only emptiness is checked; the trimmed amount text is sent as a string.
        if (TextUtils.isEmpty(sum)) {
            amountEdit.requestFocus();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
            return;
        }
        // The button stays disabled until a failed result comes back, which blocks a second send
        // while one is pending.
        sendButton.setEnabled(false);
        setProgressVisible(true);
        new MessageHelper(this) {
            @Override
            protected void onResult(String message, RequestState state) {
                // After destroy, the result is dropped before the base handler or any view is
                // touched.
                if (destroyed) return;
                super.onResult(message, state);
                setProgressVisible(false);
                // Progress is hidden in both cases; only a loaded state closes the screen.
                if (state.isLoaded) {
                    finish();
                } else {
                    sendButton.setEnabled(true);
                }
            }
        }.transferMoney(recipient, getOrderId(), sum);
    }
}
