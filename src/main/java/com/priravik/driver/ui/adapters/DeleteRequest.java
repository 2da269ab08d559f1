/*
 * Sends the delete request for a bound item and handles the ResultMessage it gets back. It
 * attaches itself to the activity on creation and detaches once the response is handled.
 */
package com.priravik.driver.ui.adapters;

import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.ui.utils.ToastUtils;

class DeleteRequest extends DriverHelper<ResultMessage> {

    final DeleteConfirmListener listener;

    DeleteRequest(DeleteConfirmListener listener, ContextProvider c, Class<ResultMessage> rtype) {
        super(c, rtype);
        this.listener = listener;
        listener.activity.attachHelper(this);
    }

    @Override
    protected void onResponse(ResultMessage result, RequestState state) {

        // Once the activity is destroyed, nothing is done, not even detaching.
        if (listener.activity.isDestroyed()) return;

        // On a loaded result, success removes the item from the owning adapter's list and redraws
        // it, and in either case the returned message is shown as a toast. A load that failed or
        // returned null goes to handleError.
        if (state.isLoaded && result != null) {
            //обрабатываем тут
            if (result.success) {
                listener.clickListener.adapter.items.remove(listener.clickListener.item);
                listener.clickListener.adapter.notifyDataSetChanged();

                ToastUtils.showToast(listener.activity, result.message, false);

            } else {
                ToastUtils.showToast(listener.activity, result.message, false);
            }
        } else {
            handleError(state);
        }

        listener.activity.detachHelper(this);

    }
}
