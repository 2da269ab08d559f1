package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.view.View;

import com.priravik.driver5.R;

/**
 * Money transfer to the client of an order (order action "MoneyTransferCli"). It is the screen
 * BaseActivity.startMoneyTransfer opens, with the order id under "id" and its description under
 * "order"; reset() registers it there.
 */
public class MoneyTransferCliActivity extends MoneyTransferActivity {
    private String orderId;

    /**
     * Called at log-in: makes this screen the target of BaseActivity.startMoneyTransfer again.
     */
    public static void reset() {
        targetActivityClass = MoneyTransferCliActivity.class;
    }

    @Override
    protected int getTitleId() {
        return R.string.MoneyTransferCli;
    }

    @Override
    protected void setupForm() {
        Intent intent = getIntent();
        orderId = intent != null ? intent.getStringExtra("id") : null;
        String description = intent != null ? intent.getStringExtra("order") : null;
        if (orderId == null) {
            finish();
            return;
        }
        recipientEdit.setVisibility(View.GONE);
        descriptionText.setVisibility(description == null ? View.GONE : View.VISIBLE);
        descriptionText.setText(description);
    }

    @Override
    protected String getRecipient() {
        return "";
    }

    @Override
    protected String getOrderId() {
        return orderId;
    }
}
