/*
 * Asks for a delay in minutes, prefilled with 5, and sends it together with
 * TrackingStore.driverCode through DelayRequest. The keyboard Send action and the Enter key both
 * press the update button. The click is refused with a toast when there is no valid code or the
 * field is blank. Once the request returns, the base result handling runs, the progress is hidden
 * and the activity finishes, whatever the result.
 */
package com.priravik.driver.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public class EditDelayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.editdelay);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            setTitleResource(R.string.ArrivalTime);

            TextView labelDelay = (TextView) findViewById(R.id.LabelDelay);
            final EditText delayEdit = (EditText) findViewById(R.id.delay);
            // Prefilled with 5, with the cursor placed after it so typing replaces or extends the
            // value.
            delayEdit.setText("5");
            delayEdit.requestFocus();
            delayEdit.setSelection(delayEdit.length());

            final Button updateButton = (Button) findViewById(R.id.extend);

            FontUtils.applyRegularFontScale(true, new TextView[] {labelDelay, delayEdit});
            FontUtils.applyBold(new TextView[] {updateButton});

            delayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        updateButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            delayEdit.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter presses update on key down; true for every Enter event keeps the key
                    // from reaching the field.
                    if (keyCode == KeyEvent.KEYCODE_ENTER || (Build.VERSION.SDK_INT >= 11 && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            updateButton.performClick();
                        }
                        return true;
                    }
                    return false;
                }

            });

            updateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditDelayActivity activity = EditDelayActivity.this;
                    String orderId = TrackingStore.driverCode;

                    // A blank or "0" code means there is nothing to delay, so a toast is shown and
                    // no request is made.
                    if (TextUtils.isEmpty(orderId) || "0".equals(orderId)) {
                        ToastUtils.showToast(activity, R.string.ThisOrderIsAlreadyCanceled, false);
                        return;
                    }

                    String minutes = delayEdit.getText().toString().trim();

                    // A blank field sends nothing; focus returns to it with a hint toast.
                    if (minutes.length() <= 0) {
                        delayEdit.requestFocus();
                        delayEdit.setSelection(delayEdit.length());
                        ToastUtils.showToast(activity, R.string.SpecifyTime, false);
                        return;
                    }

                    // The button stays disabled from here on, because the activity finishes on any
                    // result.
                    updateButton.setEnabled(false);
                    activity.setProgressVisible(true);

                    new DelayRequest().sendDelay(orderId, minutes);
                }
            });

        }
    }

    private class DelayRequest extends RefreshMessageHelper {

        public DelayRequest() {
            super(EditDelayActivity.this);
            // Attaching before the send lets the result be matched and detached in onResult.
            EditDelayActivity.this.attachHelper(this);
        }

        @Override
        protected void onResult(String option, RequestState state) {
            EditDelayActivity activity = EditDelayActivity.this;

            // Dropped after destroy, so finish is not called twice.
            if (activity.destroyed)
                return;

            activity.detachHelper(this);

            // The base handling runs first; the activity then closes on failure as well as on
            // success.
            super.onResult(option, state);

            activity.setProgressVisible(false);
            activity.finish();
        }

    }

}
