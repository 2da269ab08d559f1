/*
 * Loads the driver's additional price values for TrackingStore.driverCode, lets the driver edit
 * them and sends them back. TrackingStore.addPricesMode "1" shows length, luggage and order time;
 * any other mode shows wait and luggage. onCreate builds the keyboard chain across the visible
 * inputs and disables every input and both update buttons. onPostCreate then calls
 * loadPrices(true), whose result fills the fields and enables them again. The shared update
 * listener reads every field, disables the form and sends the values after 500 ms through
 * PricesRequest. That request's result reloads the prices 500 ms later without moving focus.
 */
package com.priravik.driver.ui.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.ui.dialogs.TimePickerDialogs;
import com.priravik.driver5.R;

import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public class EditAddPricesActivity extends BaseActivity {

    private EditText waitEdit;
    private EditText lengthEdit;
    private EditText luggageEdit;
    /**
     * First visible input of the current mode; it receives focus after the initial load.
     */
    private EditText focusedEdit;
    private EditText orderTimeEdit;
    private View orderTimeContainer;
    /**
     * Opens a time picker for the order time field; it is enabled only when the loaded order time
     * is positive.
     */
    private ImageButton changeOrderTimeButton;

    /**
     * Two update buttons share one click listener and are always enabled or disabled together; the
     * screen shape decides which one is visible.
     */
    private Button updateButton;
    private Button updateSecondButton;

    /**
     * Shows the absolute value and enables the field only for a positive value. Example: -30 shows
     * "30" disabled, 0 shows "0" disabled, 20 shows "20" enabled. A null view is skipped.
     */
    private static void setEditValue(EditText editText, int value) {
        if (editText != null) {
            editText.setText(String.valueOf(Math.abs(value)));
            editText.setEnabled(value > 0);
            editText.setSelection(editText.length());
        }
    }

    /**
     * An empty string or "0" is shown as a blank field; the enabled state is left unchanged.
     */
    private static void setEditText(EditText editText, String text) {
        if (editText != null) {
            if (TextUtils.isEmpty(text) || text.equals("0"))
                text = "";

            editText.setText(text);
            editText.setSelection(editText.length());
        }
    }

    /**
     * Fetches the current values; focus is true only for the first load from onPostCreate, so
     * reloads after sending do not pop the keyboard.
     */
    private void loadPrices(final boolean focus) {
        setProgressVisible(true);

        DriverHelper<String[]> helper =new DriverHelper<String[]>(this, String[].class) {

            @Override
            protected void onResult(String[] prices, RequestState state) {
                if (EditAddPricesActivity.this.destroyed)
                    return;

                EditAddPricesActivity.this.detachHelper(this);
                EditAddPricesActivity.this.setProgressVisible(false);

                ImageButton editTime = changeOrderTimeButton;

                // At least four entries are required and are read as [0] wait, [1] luggage, [2]
                // length, [3] order time, which differs from the on-screen order.
                if (state.isLoaded && prices != null && prices.length >= 4) {

                    setEditText(waitEdit, prices[0]);
                    setEditText(luggageEdit, prices[1]);
                    setEditText(lengthEdit, prices[2]);

                    try {
                        // A blank order time clears the field but leaves its enabled state and the
                        // time button as they were.
                        if (TextUtils.isEmpty(prices[3])) {
                            setEditText(orderTimeEdit, "");
                        }
                        else {
                            // The parsed value sets both the field and the time button. Example:
                            // "45" enables both, while "-45" shows "45" with both disabled.
                            int value = Integer.parseInt(prices[3]);
                            setEditValue(orderTimeEdit, value);
                            ViewUtils.setEnabled(editTime, value > 0);
                        }
                    } catch (NumberFormatException e) {
                        // An unparseable value shows "0" and disables both the field and the time
                        // button.
                        setEditValue(orderTimeEdit, 0);
                        ViewUtils.setEnabled(editTime, false);
                    }
                }
                else {
                    // On failure every field is cleared and order time is disabled; the steps
                    // below still enable the other inputs and buttons so the form stays usable.
                    showError(state);
                    ViewUtils.setText(waitEdit, "");
                    ViewUtils.setText(luggageEdit, "");
                    ViewUtils.setText(lengthEdit, "");
                    ViewUtils.setText(orderTimeEdit, "");
                    ViewUtils.setEnabled(orderTimeEdit, false);
                }

                // Runs after both outcomes. Order time is not listed here because its state was
                // set above.
                ViewUtils.setEnabled(waitEdit, true);
                ViewUtils.setEnabled(lengthEdit, true);
                ViewUtils.setEnabled(luggageEdit, true);
                ViewUtils.setEnabled(updateButton, true);
                ViewUtils.setEnabled(updateSecondButton, true);

                if (focus) {
                    // Posted so it runs after the current UI pass. It asks for the keyboard on
                    // each existing field and then moves focus to focusedEdit.
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) EditAddPricesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                if (luggageEdit != null) {
                                    imm.showSoftInput(luggageEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                                if (lengthEdit != null) {
                                    imm.showSoftInput(lengthEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                                if (waitEdit != null) {
                                    imm.showSoftInput(waitEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                                if (orderTimeEdit != null) {
                                    imm.showSoftInput(orderTimeEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                            if (focusedEdit != null) {
                                focusedEdit.requestFocus();
                            }
                        }
                    });
                }
            }
        };
        attachHelper(helper);

        // The request is keyed by TrackingStore.driverCode, the same value used when sending.
        helper.requestAddPrices(TrackingStore.driverCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Wide but not high screens show updateSecondButton; all others show updateButton.
        // onCreate applies only the wide case.
        if (isWideScreen(this) && !isHighScreen(this)) {
            ViewUtils.setVisibility(updateButton, View.GONE);
            ViewUtils.setVisibility(updateSecondButton, View.VISIBLE);
        }
        else {
            ViewUtils.setVisibility(updateButton, View.VISIBLE);
            ViewUtils.setVisibility(updateSecondButton, View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.editaddprices);

        if (contentReady) {
            String layout = TrackingStore.addPricesMode;

            TextView labelWait = (TextView) findViewById(R.id.LabelWait);
            TextView labelLength = (TextView) findViewById(R.id.LabelLength);
            TextView labelLuggage = (TextView) findViewById(R.id.LabelLuggage);
            TextView labelOrderTime = (TextView) findViewById(R.id.LabelOrderTime);

            waitEdit = (EditText) findViewById(R.id.wait);
            lengthEdit = (EditText) findViewById(R.id.length);
            luggageEdit = (EditText) findViewById(R.id.luggage);
            orderTimeContainer = findViewById(R.id.OrderTimeContainer);
            // The order time field is looked up inside its container, which is hidden as a whole
            // in the non-"1" modes.
            orderTimeEdit = (EditText) orderTimeContainer.findViewById(R.id.orderTime);
            changeOrderTimeButton = (ImageButton) findViewById(R.id.ChangeOrderTime);

            updateButton = (Button) findViewById(R.id.update);
            updateSecondButton = (Button) findViewById(R.id.update2);

            EditText focusedInput;
            final EditText[] inputs;

            // Mode "1" chains length, luggage and order time, starting on length. Other modes
            // chain wait and luggage. Hidden fields are still read when sending.
            if ("1".equals(layout)) {
                focusedInput = lengthEdit;
                inputs = new EditText[] {lengthEdit, luggageEdit, orderTimeEdit};
                ViewUtils.setVisibility(labelWait, View.GONE);
                ViewUtils.setVisibility(waitEdit, View.GONE);
            }
            else {
                focusedInput = waitEdit;
                inputs = new EditText[] {waitEdit, luggageEdit};
                ViewUtils.setVisibility(labelLength, View.GONE);
                ViewUtils.setVisibility(lengthEdit, View.GONE);
                ViewUtils.setVisibility(labelOrderTime, View.GONE);
                ViewUtils.setVisibility(orderTimeContainer, View.GONE);
            }

            this.focusedEdit = focusedInput;

            int imeFlags1 = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // API 11 and later also suppress the fullscreen keyboard.
            if (Build.VERSION.SDK_INT >= 11) {
                imeFlags1 = EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN;
            }

            // Action flags are combined with the shared flags: NEXT for inner fields and SEND for
            // the last.
            int imeFlags2 = imeFlags1|EditorInfo.IME_ACTION_NEXT;
            int imeFlags3 = imeFlags1|EditorInfo.IME_ACTION_SEND;

            String nextText = getString(R.string.NextCaps);
            String doneText = getString(R.string.SendCaps);

            // Links each input to its neighbours. Example for mode "1": length to luggage to order
            // time, where Send on order time presses update. Default mode: wait to luggage, which
            // sends.
            int lastIndex = inputs.length - 1;
            for (int i = 0; i <= lastIndex; ++i) {
                final EditText editText = inputs[i];

                if (i > 0) {
                    EditText prev = inputs[i - 1];
                    int id = prev.getId();
                    editText.setNextFocusLeftId(id);
                    editText.setNextFocusUpId(id);
                }

                if (i < lastIndex) {
                    final EditText next = inputs[i + 1];
                    final int nextId = next.getId();
                    if (Build.VERSION.SDK_INT >= 11) {
                        editText.setNextFocusForwardId(nextId);
                    }
                    editText.setImeOptions(imeFlags2);
                    editText.setImeActionLabel(nextText, EditorInfo.IME_ACTION_NEXT);
                    editText.setNextFocusRightId(nextId);
                    editText.setNextFocusDownId(nextId);
                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // A hardware Enter moves to the next field on key down; returning true
                            // for every Enter event keeps the key from reaching the field.
                            if (keyCode == KeyEvent.KEYCODE_ENTER || (Build.VERSION.SDK_INT >= 11 && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    next.setSelection(next.length());
                                    next.requestFocus();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Next moves focus only when both fields are enabled; otherwise false
                            // leaves the action to default handling.
                            if (actionId == EditorInfo.IME_ACTION_NEXT && editText.isEnabled() && next.isEnabled()) {
                                next.setSelection(next.length());
                                next.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                }
                else {
                    editText.setImeOptions(imeFlags3);
                    editText.setImeActionLabel(doneText, EditorInfo.IME_ACTION_SEND);
                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER || (Build.VERSION.SDK_INT >= 11 && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                                // Checking updateButton alone is enough even when
                                // updateSecondButton is the visible one, because the two are
                                // toggled together and share a listener.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && updateButton != null && updateButton.isEnabled()) {
                                    updateButton.performClick();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEND && editText.isEnabled() && updateButton != null
                                    && updateButton.isEnabled()) {
                                updateButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            final EditAddPricesActivity activity = this;

            // Seeds the picker from the field's minutes and writes the chosen time back as
            // minutes. Example: 95 opens at 1:35, and picking 2:10 writes "130". Blank or
            // non-numeric text starts at 0:00.
            changeOrderTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int minutes = 0;
                    // The field is disabled while the picker is being opened and enabled again in
                    // the posted runnable after createTimePicker returns.
                    ViewUtils.setEnabled(orderTimeEdit, false);
                    try {
                        minutes = Integer.valueOf(orderTimeEdit.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    } catch (NullPointerException ignored) {
                    }
                    final int fixTime = minutes;
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            TimePickerDialogs.createTimePicker(activity, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    orderTimeEdit.setText(String.valueOf(hourOfDay * 60 + minute));
                                }
                            }, fixTime / 60, fixTime % 60);
                            ViewUtils.setEnabled(orderTimeEdit, true);
                        }
                    });
                }
            });

            // Everything stays disabled until loadPrices reports back.
            ViewUtils.setEnabled(waitEdit, false);
            ViewUtils.setEnabled(lengthEdit, false);
            ViewUtils.setEnabled(luggageEdit, false);
            ViewUtils.setEnabled(orderTimeEdit, false);
            ViewUtils.setEnabled(updateButton, false);
            ViewUtils.setEnabled(updateSecondButton, false);

            // Each field is disabled before it is read. Blank or non-numeric text, or a missing
            // view, becomes 0, so all four values are always sent, including those of hidden
            // fields.
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.setEnabled(waitEdit, false);

                    int fixTime = 0;
                    try {
                        fixTime = Integer.valueOf(waitEdit.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    } catch (NullPointerException ignored) {
                    }

                    ViewUtils.setEnabled(lengthEdit, false);

                    int distanceWithin = 0;
                    try {
                        distanceWithin = Integer.valueOf(lengthEdit.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    } catch (NullPointerException ignored) {
                    }

                    ViewUtils.setEnabled(luggageEdit, false);

                    int luggage = 0;
                    try {
                        luggage = Integer.valueOf(luggageEdit.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    } catch (NullPointerException ignored) {
                    }

                    ViewUtils.setEnabled(orderTimeEdit, false);

                    int orderTime = 0;
                    try {
                        orderTime = Integer.valueOf(orderTimeEdit.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                    } catch (NullPointerException ignored) {
                    }

                    ViewUtils.setEnabled(updateButton, false);
                    ViewUtils.setEnabled(updateSecondButton, false);
                    setProgressVisible(true);

                    // Copied into finals so the delayed runnable sends the values read at click
                    // time.
                    final int wait = fixTime;
                    final int length = distanceWithin;
                    final int lug = luggage;
                    final int time = orderTime;

                    // Sends after 500 ms; the progress shown here stays visible until the reload
                    // that follows the send completes.
                    UiThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new PricesRequest().sendAddPrices(TrackingStore.driverCode, wait, length, lug, time);
                        }
                    }, 500L);
                }
            };

            updateButton.setOnClickListener(clickListener);
            updateSecondButton.setOnClickListener(clickListener);

            FontUtils.applyRegularFontScale(true, new TextView[] {labelWait, labelLength, labelLuggage, labelOrderTime, waitEdit, lengthEdit, luggageEdit, orderTimeEdit});
            FontUtils.applyBold(new TextView[] {updateButton, updateSecondButton});

            // Covers only the wide case; otherwise the visibility given by the layout stays in
            // effect until a configuration change.
            if (isWideScreen(this) && !isHighScreen(this)) {
                ViewUtils.setVisibility(updateButton, View.GONE);
                ViewUtils.setVisibility(updateSecondButton, View.VISIBLE);
            }

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            setTitleResource(R.string.AddPrices);
            // The first load passes true, so the keyboard and focus go to the mode's first input.
            loadPrices(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears view references after destroy; pending callbacks return early on destroyed, and
        // the posted focus runnable checks each view for null.
        waitEdit = null;
        lengthEdit = null;
        luggageEdit = null;
        orderTimeEdit = null;
        orderTimeContainer = null;

        focusedEdit = null;

        updateButton = null;
        updateSecondButton = null;
    }

    /**
     * Sends the edited prices. The constructor registers it through attachHelper, just like the load
     * helper.
     */
    private class PricesRequest extends RefreshMessageHelper {

        PricesRequest() {
            super(EditAddPricesActivity.this);
            EditAddPricesActivity.this.attachHelper(this);
        }

        @Override
        protected void onResult(String answer, RequestState state) {
            // Dropped after destroy so no reload is scheduled.
            if (EditAddPricesActivity.this.destroyed)
                return;

            EditAddPricesActivity.this.detachHelper(this);

            // The base class handles the answer before the reload, which runs whatever the result
            // state.
            super.onResult(answer, state);

            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reloading without focus refreshes the values and re-enables the form;
                    // loadPrices also hides the progress that was shown when sending.
                    loadPrices(false);
                }
            }, 500L);
        }
    }

}
