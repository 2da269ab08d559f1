/*
 * Base screen with a text field and a send button. On a screen that is wide but not high, a second
 * send button replaces the first, and the field's right and forward focus moves to whichever
 * button is shown. onPostCreate looks up the views and routes the keyboard Send action and both
 * Enter keys to clickSend. clickSend clicks the first enabled button, so subclasses only need the
 * buttons' click handlers. onConfigurationChanged repeats the button choice when the screen
 * changes without the activity being recreated.
 */
package com.priravik.driver.ui.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver5.R;

public abstract class TextInputActivity extends BaseActivity {

    protected EditText input;
    protected Button sendButton;
    protected Button altSendButton;

    /**
     * Enables or disables the field and both send buttons together, skipping any that are null.
     */
    protected void setControlsEnabled(boolean enabled) {
        EditText edit = input;
        if (edit != null) {
            edit.setEnabled(enabled);
        }
        Button button = sendButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
        button = altSendButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Button sendButton = this.sendButton;
        final Button altSendButton = this.altSendButton;
        final EditText editInput = this.input;

        // Repeats the layout test from onPostCreate, because a configuration change the activity
        // handles itself does not rebuild the views. The else branch also brings the primary
        // button back, which onPostCreate never needs to do.
        if (isWideScreen(this) && !isHighScreen(this)) {
            if (sendButton != null) {
                sendButton.setVisibility(View.GONE);
            }
            if (altSendButton != null) {
                altSendButton.setVisibility(View.VISIBLE);
            }
            if (editInput != null) {
                editInput.setNextFocusRightId(R.id.send2);
                // Forward focus ids exist only from Honeycomb on, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    editInput.setNextFocusForwardId(R.id.send2);
                }
            }
        } else {
            if (sendButton != null) {
                sendButton.setVisibility(View.VISIBLE);
            }
            if (altSendButton != null) {
                altSendButton.setVisibility(View.GONE);
            }
            if (editInput != null) {
                editInput.setNextFocusRightId(R.id.send);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    editInput.setNextFocusForwardId(R.id.send);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        input = null;
        sendButton = null;
        altSendButton = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            final EditText editInput = (EditText) findViewById(R.id.data);
            final Button sendButton = (Button) findViewById(R.id.send);
            final Button altSendButton = (Button) findViewById(R.id.send2);

            this.input = editInput;
            this.sendButton = sendButton;
            this.altSendButton = altSendButton;

            FontUtils.applyRegularFontScale(true, editInput);
            FontUtils.applyBold(sendButton, altSendButton);

            // The keyboard's Send action submits through clickSend and consumes the event. Any
            // other action falls through to default handling.
            editInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        clickSend();
                        return true;
                    }
                    return false;
                }

            });

            editInput.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Both Enter keys are consumed so that no newline reaches the field, but only
                    // the key-down event sends. One press therefore sends once rather than on both
                    // down and up.
                    if (keyCode == KeyEvent.KEYCODE_ENTER || 
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            clickSend();
                        }
                        return true;
                    }
                    return false;
                }

            });

            // Only the wide-but-not-high case is changed here; otherwise the buttons keep the
            // visibility and focus order they get from the layout.
            if (isWideScreen(this) && !isHighScreen(this)) {
                sendButton.setVisibility(View.GONE);
                altSendButton.setVisibility(View.VISIBLE);
                editInput.setNextFocusRightId(R.id.send2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    editInput.setNextFocusForwardId(R.id.send2);
                }
            }
        }
    }

    /**
     * Clicking a button, instead of sending directly, runs that button's own click handler, so the
     * keyboard and a touch share one path. sendButton is tried first, then altSendButton. If
     * neither is enabled, nothing happens.
     */
    protected void clickSend() {
        final Button sendButton = this.sendButton;
        if (sendButton != null && sendButton.isEnabled()) {
            sendButton.performClick();
        } else {
            final Button altSendButton = this.altSendButton;
            if (altSendButton != null && altSendButton.isEnabled()) {
                altSendButton.performClick();
            }
        }
    }

}
