/*
 * Renders profile entries as title/value rows, each showing a navigate button only when the item's
 * tag or URL gives it an action. getView chooses that action by tag: a photo review screen, a
 * rating lookup, a phone edit dialog, an email edit dialog or a car change screen, with a web page
 * as the fallback for any other item that has a URL. The email from the last bound "Driver_Email"
 * row is kept in savedEmail and pre-fills showEmailDialog, which is public and can also be opened
 * from outside the adapter. Email and phone saves go through MessageHelper subclasses, and each
 * result calls EmailSavedListener.onEmailSaved.
 */
package com.priravik.driver.ui.adapters;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.activities.AutoReviewsActivity;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.ui.activities.ChangeAutoActivity;
import com.priravik.driver.ui.activities.WebViewActivity;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;
import ru.priravik.tools.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * T must be an Activity that is also a PrefsProvider, and the constructor also casts it to
 * BaseActivity, so the activity passed in must satisfy all three.
 */
public class ProfileAdapter<T extends Activity & PrefsProvider> extends BaseItemAdapter<T> {

    public interface EmailSavedListener {
        void onEmailSaved();
    }

    /**
     * Same object as the inherited activity, typed as BaseActivity for finishWithError, progress
     * display, showItem and as the context of every dialog.
     */
    private BaseActivity activity2;
    private EmailSavedListener listener;
    /**
     * Overwritten each time a "Driver_Email" row is bound; it holds an empty string when that
     * row's value is not a valid address.
     */
    private String savedEmail;

    public ProfileAdapter(T activity, EmailSavedListener listener) {
        super(activity);
        // Throws ClassCastException if the activity is not a BaseActivity.
        activity2 = (BaseActivity) activity;
        this.listener = listener;
    }

    /**
     * Rows never react to taps themselves; only the navigate button inside a row carries an
     * action.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only if it carries a ViewHolder under the holder tag; any
        // other view is inflated again.
        if (convertView == null || convertView.getTag(R.attr.holderTag) == null) {
            try {
                convertView = inflater.inflate(R.layout.simple_list_item_2, parent, false);
            } catch (Throwable e) {
                activity2.finishWithError();
                return new View(activity2);
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(R.attr.holderTag, holder);

        } else {
            holder = (ViewHolder) convertView.getTag(R.attr.holderTag);
        }
        final ChatItem item = itemAt(position);
        // When the title is null, both texts are cleared, even if the value is set.
        if (item != null && item.title != null) {
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.value);
        } else {
            holder.titleView.setText("");
            holder.subtitleView.setText("");
        }
        // Records whether any action was attached; it decides the button's visibility and blocks
        // the generic URL fallback.
        boolean exists = false;

        if (item != null) {

            if ("photo_review".equals(item.tag)) {
                // Without a camera, no action is attached here, so a photo review item that has a
                // URL falls through to the web page fallback.
                if (DriverApplication.hasCamera(activity)) {
                    holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent autoReviewsIntent = new Intent(activity, AutoReviewsActivity.class);
                            autoReviewsIntent.putExtra("photo_review_code", item.code);
                            activity.startActivity(autoReviewsIntent);
                        }
                    });
                    exists = true;
                }
            }

            if ("Driver_rating".equals(item.tag)) {
                holder.navigateButton.setOnClickListener(new RatingClickListener());
                exists = true;
            }

            if ("Driver_PhoneNumber".equals(item.tag)) {
                // A new listener is built on every bind; item.extra is passed as the
                // "prefix|maxLength" spec.
                holder.navigateButton.setOnClickListener(new PhoneClickListener(item.title, item.value, item.extra));
                exists = true;
            }

            if ("Driver_Email".equals(item.tag)) {
                savedEmail = (!TextUtils.isEmpty(item.value) && android.util.Patterns.EMAIL_ADDRESS.matcher(item.value).matches()) ?
                        item.value : "";
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On the first tap without GET_ACCOUNTS, only a permission request with
                        // code 0 is made and no dialog opens; the activity receives the result.
                        if (ContextCompat.checkSelfPermission(activity2, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity2,
                                    new String[]{Manifest.permission.GET_ACCOUNTS},
                                    0);
                        } else {
                            showEmailDialog();
                        }
                    }
                });
                exists = true;
            }

            // The car action needs a non-empty url even though the url itself is not used; the
            // result comes back to the activity with request code 215.
            if ("Driver_Car".equals(item.tag) && !TextUtils.isEmpty(item.url)) {
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent changeAutoIntent = new Intent(activity, ChangeAutoActivity.class);
                        activity.startActivityForResult(changeAutoIntent, 215);
                    }
                });
                exists = true;
            }

            // Applies only when nothing above matched; for example, a "Driver_Car" item with a url
            // already set exists, so it gets no web page action.
            if (!TextUtils.isEmpty(item.url) && !exists) {
                holder.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("web_url", item.url);
                        intent.putExtra("web_tittle", item.title);
                        activity.startActivity(intent);
                    }
                });
                exists = true;
            }
        }

        if (exists) {
            ViewUtils.setVisibility(holder.separatorView, View.VISIBLE);
            ViewUtils.setVisibility(holder.navigateButton, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(holder.separatorView, View.GONE);
            ViewUtils.setVisibility(holder.navigateButton, View.GONE);
            // Clears the listener so a recycled row cannot keep the previous row's action.
            holder.navigateButton.setOnClickListener(null);
        }
        return convertView;
    }

    public void showEmailDialog() {
        // Before Honeycomb the layout is inflated through a dialog theme wrapper; on newer
        // versions the activity's own theme is used.
        @SuppressLint("InflateParams") View dialogView = View.inflate(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? activity2 : new ContextThemeWrapper(activity2, R.style.TaximaximDialog),
                R.layout.edit_text, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Starts from savedEmail with the whole text selected, so typing replaces it.
        editText.setText(savedEmail);
        editText.selectAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity2)
                .setCancelable(true)
                .setTitle(R.string.EnterEmail)
                .setView(dialogView)
                .setPositiveButton(R.string.Save, new AlertDialog.OnClickListener() {
                    // Left empty: the positive button must be declared here to exist, and its
                    // click handling is replaced in onShow below.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.CancelCaps, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AccountManager accountManager = AccountManager.get(activity2);
        // Device accounts offer existing addresses to pick from; only names matching the email
        // pattern are used.
        Account[] accounts = accountManager.getAccounts();
        if (accounts.length > 0) {
            List<String> emails = new ArrayList<>();
            for (Account account : accounts) {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches() &&
                        !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
            // The neutral Select button is added only when at least one usable address was found.
            if (!emails.isEmpty()) {
                builder.setNeutralButton(R.string.SelectCaps, new EmailChoiceListener(emails));
            }
        }
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The positive button goes through the editor action so that invalid input keeps the dialog open
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the button click through the editor action listener below, so the
                        // button and the keyboard's Done key share one validation path.
                        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                });
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean consumed = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String email = v.getText().toString();
                            if (!TextUtils.isEmpty(email) &&
                                    android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                // The request is sent inside the constructor; the dialog is
                                // dismissed when the result arrives.
                                new SaveEmailTask(activity2, email, dialog);
                            } else {
                                // On invalid input only a toast is shown and the dialog stays
                                // open, because the Done action is consumed.
                                ToastUtils.showToast(activity2, R.string.IncorrectEmail, false);
                            }
                            // Every Done action is consumed, valid or not, so the keyboard never
                            // handles it further.
                            consumed = true;
                        }
                        return consumed;
                    }
                });
            }
        });
        alertDialog.show();
        DialogHelper.applyDefaults(alertDialog);
        DialogHelper.applyHardwareAcceleration(alertDialog, AppSettings.hardwareAccelerated);
        // Asks for the soft keyboard to be shown as soon as the dialog appears.
        DialogHelper.setSoftInputMode(alertDialog, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sends the email save from its constructor, so creating it is the only call needed. On any
     * result, whatever the RequestState, it closes the given dialog and notifies the listener.
     */
    private class SaveEmailTask extends MessageHelper {

        private final DialogInterface dialog;

        <U extends Activity &
                ContextProvider> SaveEmailTask(U activity, String email,
                                           DialogInterface dialog) {
            super(activity);
            this.dialog = dialog;
            saveEmail(email);
        }

        @Override
        protected void onResult(String result, RequestState requestState) {
            super.onResult(result, requestState);
            // A null dialog is tolerated; the email is still saved and the listener still called.
            if (dialog != null) {
                dialog.dismiss();
            }
            if (listener != null){
                listener.onEmailSaved();
            }
        }
    }

    /**
     * Neutral button handler of the email dialog. The button closes that dialog as AlertDialog
     * buttons do by default, then a second dialog lists the collected addresses, built once into
     * the adapter at construction.
     */
    private class EmailChoiceListener implements AlertDialog.OnClickListener {

        private final ArrayAdapter<String> adapter;

        EmailChoiceListener(List<String> emails) {
            this.adapter = new ArrayAdapter<>(activity2, R.layout.select_dialog_item, emails);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity2)
                    .setCancelable(true)
                    .setTitle(R.string.SelectExistingEmail)
                    .setAdapter(adapter, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A picked address is saved without further checks, since the list
                            // already holds only pattern-matching names; the list dialog is closed
                            // on the result.
                            new SaveEmailTask(activity2, adapter.getItem(which),
                                    dialog);
                        }
                    })
                    .setNegativeButton(R.string.CancelCaps, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            DialogHelper.applyDefaults(alertDialog);
            DialogHelper.applyHardwareAcceleration(alertDialog, AppSettings.hardwareAccelerated);
        }
    }

    /**
     * Shows progress, requests the rating and hides progress when the result arrives. A non-empty
     * rating is displayed through showItem as the dialog's negativeText; an empty one shows
     * nothing.
     */
    private class RatingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity2.setProgressVisible(true);
            DriverHelper<String> driverHelper = new DriverHelper<String>(activity2, String.class) {
                @Override
                protected void onResult(String rating, RequestState requestState) {
                    activity2.setProgressVisible(false);
                    if (!TextUtils.isEmpty(rating)) {
                        DialogParams params = new DialogParams();
                        params.negativeText = rating;
                        activity2.showItem(params);
                    }
                }
            };
            driverHelper.requestRating();
        }
    }

    /**
     * Edits a phone number split into a fixed prefix label and an editable rest, using a spec of
     * the form "prefix|maxLength".
     */
    private class PhoneClickListener implements View.OnClickListener {

        private String title;
        private String phone;
        private String spec;
        private String prefix = "";
        /**
         * Null when the spec does not have exactly two parts or the number fails to parse, 0 when
         * the spec is empty, otherwise both the input cap and the required minimum length.
         */
        private Integer maxLength;

        PhoneClickListener(String title, String phone, String spec) {
            this.title = title;
            this.phone = phone;
            this.spec = spec;
            // spec has the form "prefix|maxLength"
            if (!TextUtils.isEmpty(spec)) {
                // For example, "+7|10" gives prefix "+7" and maxLength 10; "+7" alone gives one
                // part, so the prefix stays "" and maxLength stays null.
                String[] values = spec.split("\\|", 0);
                if (values.length == 2) {
                    prefix = values[0];
                    try {
                        maxLength = Integer.decode(values[1]);
                    } catch (NumberFormatException e) {
                        maxLength = null;
                    }
                }
            } else {
                prefix = "";
                maxLength = 0;
            }
        }

        @Override
        public void onClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
            builder.setTitle(title);

            @SuppressLint("InflateParams") View dialogView = View.inflate(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? activity2 : new ContextThemeWrapper(activity2, R.style.TaximaximDialog),
                    R.layout.edit_text, null);

            final EditText label = (EditText) dialogView.findViewById(R.id.label);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            // The prefix label is made visible only when a prefix exists.
            if (!TextUtils.isEmpty(prefix)) {
                label.setText(prefix);
                label.setVisibility(View.VISIBLE);
            }

            editText.requestFocus();

            // Neither null nor 0 installs a cap; 10 limits the editable part to ten characters.
            if (maxLength != null && maxLength != 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            // Drops as many leading characters as the prefix has, without checking that they
            // match; phone "+71234567890" with prefix "+7" shows "1234567890".
            editText.setText(phone.substring(prefix.length(), phone.length()));
            builder.setView(dialogView);
            // Not cancelable, so only the two buttons close this dialog.
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.Save, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // maxLength also acts as the minimum: with 10, entering "12345" shows the
                    // incorrect-number toast and nothing is sent.
                    if (maxLength != null && editText.getText().toString().length() < maxLength) {
                        ToastUtils.showToast(activity2, R.string.IncorrectPhoneNumber, true);
                        return;
                    }
                    // The number is rebuilt from the label text and the input, for example "+7"
                    // plus "1234567890".
                    String newPhone = label.getText().toString() + editText.getText().toString();
                    // An unchanged number sends no request.
                    if (!phone.equals(newPhone)) {

                        MessageHelper saveNumberHelper = new MessageHelper(activity2) {
                            @Override
                            protected void onResult(String result, RequestState requestState) {
                                super.onResult(result, requestState);
                                // Phone saves report through the same onEmailSaved callback as
                                // email saves.
                                if (listener != null) {
                                    listener.onEmailSaved();
                                }
                            }
                        };
                        saveNumberHelper.savePhone(editText == null || label == null ? "" :newPhone);
                    }
                }
            }).setNegativeButton(R.string.CancelCaps, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.show();
            DialogHelper.applyDefaults(alertDialog);
            DialogHelper.applyHardwareAcceleration(alertDialog, AppSettings.hardwareAccelerated);
        }
    }

    /**
     * Finds the two standard android text views plus the separator and navigate button, and
     * applies font scaling once, when the holder is created.
     */
    private static class ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final View separatorView;
        private final ImageButton navigateButton;

        private ViewHolder(View view) {
            titleView = (TextView) view.findViewById(android.R.id.text1);
            subtitleView = (TextView) view.findViewById(android.R.id.text2);
            separatorView = view.findViewById(R.id.separator);
            navigateButton = (ImageButton) view.findViewById(R.id.navigate);
            FontUtils.applyRegularFontScale(true, new TextView[]{titleView, subtitleView});
        }
    }
}
