/*
 * Positive-button handler of the delete confirmation dialog. It starts a DeleteRequest with the id
 * of the item held by the originating DeleteClickListener and passes itself, so the response can
 * reach that listener's adapter, item and activity.
 */
package com.priravik.driver.ui.adapters;

import android.content.DialogInterface;

import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.ui.activities.AddFundsActivity;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final BindingAdapter.DeleteClickListener clickListener;
    final AddFundsActivity activity;

    DeleteConfirmListener(BindingAdapter.DeleteClickListener clickListener, AddFundsActivity activity) {
        this.clickListener = clickListener;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        new DeleteRequest(this, activity, ResultMessage.class).execute(clickListener.item.id);

    }
}
