/*
 * Shows the driver's profile as loaded from the server. Four recognised keys fill fixed header
 * views, and every other item, plus an app-version row built locally, goes into the list adapter.
 * A successful return from the add-funds screen, or from request 215, reloads the profile and
 * refreshes the controller; request 215 first drops the stored zones and orders preferences. For
 * short callsigns or debuggable builds, seven quick taps on the photo toggle a developer flag in
 * preferences, with a dialog to pick a beta server when it is switched on.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.ProfileAdapter;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver5.R;

import java.util.TimerTask;

public class ProfileActivity extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {
    private ListView listView;
    private ProfileAdapter<BaseActivity> adapter;
    private ImageView faceView;
    /**
     * Taps counted toward the seven-tap gesture; tapResetTask sets this back to 0 500 ms after the
     * last counted tap.
     */
    private int tapCount = 0;
    private TimerTask tapResetTask;
    private TextView csKeyView;
    private TextView csValueView;
    private TextView accountKeyView;
    private TextView accountValueView;
    private TextView balanceKeyView;
    private TextView balanceValueView;
    private FloatingActionButton addFundsButton;
    /**
     * Set while parsing when a driver_balance_dop item fills its views, then read and cleared to
     * decide the container's visibility.
     */
    private boolean hasDopBalance = false;
    private TextView dopBalanceKeyView;
    private TextView dopBalanceValueView;
    private LinearLayout dopBalanceContainer;


    private void loadProfile() {
        new DriverHelper<ChatItem[]>(this, ChatItem[].class) {
            {
                // Attached in the instance initializer, before requestProfile runs, and detached
                // again in onResult.
                attachHelper(this);
            }

            @Override
            protected void onResult(ChatItem[] result, RequestState state) {
                // Results that arrive after destroy, or after onDestroy has cleared the adapter,
                // are dropped.
                if (!destroyed && adapter != null) {
                    detachHelper(this);
                    setProgressVisible(false);
                    // Only responses with more than two items are shown; a loaded response with
                    // two or fewer items also goes to showError.
                    if (state.isLoaded && (result != null) && (result.length > 2)) {
                        // Old rows are cleared so a reload replaces the list rather than appending
                        // to it.
                        if (adapter.getCount() > 0)
                            adapter.items.clear();
                        for (ChatItem item : result) {
                            // Keys are compared lowercased, so DRIVER_CALLSIGN matches too; an
                            // item with an empty key falls to the last branch and becomes a list
                            // row.
                            if (!TextUtils.isEmpty(item.key) && "driver_callsign".equals(item.key.toLowerCase())) {
                                if ((csKeyView != null) && (csValueView != null)) {
                                    csKeyView.setText(item.title);
                                    csValueView.setText(item.value);
                                }
                            } else if (!TextUtils.isEmpty(item.key) && "driver_account".equals(item.key.toLowerCase())) {
                                if ((accountKeyView != null) && (accountValueView != null)) {
                                    accountKeyView.setText(item.title);
                                    accountValueView.setText(item.value);
                                    // The add-funds button is only ever made visible here, when
                                    // the flag is "1"; a later load without that flag does not
                                    // hide it again.
                                    if ("1".equals(item.flag)) {
                                        addFundsButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (!TextUtils.isEmpty(item.key) && "driver_balance".equals(item.key.toLowerCase())) {
                                if ((balanceKeyView != null) && (balanceValueView != null)) {
                                    balanceKeyView.setText(item.title);
                                    balanceValueView.setText(item.value);
                                }
                            } else if (!TextUtils.isEmpty(item.key) && "driver_balance_dop".equals(item.key.toLowerCase())) {
                                // hasDopBalance is set only when both views exist, so a missing
                                // view leaves the container hidden.
                                if ((dopBalanceKeyView != null) && (dopBalanceValueView != null)) {
                                    hasDopBalance = true;
                                    dopBalanceKeyView.setText(item.title);
                                    dopBalanceValueView.setText(item.value);
                                }
                            } else {
                                adapter.items.add(item);
                            }
                        }

                        if(hasDopBalance) {
                            // Reset at once so the next load starts without it.
                            hasDopBalance = false;
                            dopBalanceContainer.setVisibility(View.VISIBLE);
                        } else {
                            dopBalanceContainer.setVisibility(View.GONE);
                        }

                        // The version row is always appended last, after the server items.
                        ChatItem versionItem = new ChatItem();
                        versionItem.key = "app_version";
                        versionItem.title = getString(R.string.ApplicationVersion);
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // Formats as versionName followed by versionCode in parentheses, for
                            // example 2.1 (45); any failure leaves the value empty, and the check
                            // below replaces an empty value with an error text.
                            versionItem.value = pInfo.versionName + " (" + pInfo.versionCode + ")";
                        } catch (Throwable t) {
                        }
                        if (TextUtils.isEmpty(versionItem.value))
                            versionItem.value = getString(R.string.ErrorExcl);
                        adapter.items.add(versionItem);
                        adapter.notifyDataSetChanged();
                    } else {
                        showError(state);
                    }
                }
            }
        }.requestProfile();
    }

    /**
     * isDeveloper is the current flag and the stored value is its opposite, so every call toggles
     * the mode. The selected beta-server index is stored only when switching on and is left as it
     * was when switching off.
     */
    private void setDeveloperMode(boolean isDeveloper, int selection) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putBoolean("is_developer", !isDeveloper);
        if (!isDeveloper) {
            prefs.putInt("current_developer_service", selection);
        }
        prefs.apply();
        ToastUtils.showToast(this, isDeveloper ? "You are not now a developer :(" : "You are now a developer :D", false);
    }

    private void reload() {
        loadProfile();
        if (getController() != null)
            getController().refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 209 is the add-funds request code; a successful top-up reloads the balance.
            case 209:
                if (resultCode == RESULT_OK) {
                    reload();
                }
                break;
            case 215:
                if (resultCode == RESULT_OK) {
                    // Removes the zones and orders preference entries before reloading.
                    SharedPreferences.Editor prefs = getPreferences().edit();
                    prefs.remove("zones");
                    prefs.remove("orders");
                    prefs.apply();
                    reload();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.profile);
    }

    @Override
    protected void onDestroy() {
        // Fields are nulled after the base teardown; loadProfile's result callback returns early
        // once the adapter is null, so a late result touches none of these views.
        super.onDestroy();
        listView = null;
        adapter = null;
        csKeyView = null;
        csValueView = null;
        accountKeyView = null;
        accountValueView = null;
        balanceKeyView = null;
        balanceValueView = null;
        addFundsButton = null;
        dopBalanceKeyView = null;
        dopBalanceValueView = null;
        dopBalanceContainer = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (contentReady) {
            setRawTitleResource(R.string.DriverInfo);
            listView = (ListView) findViewById(R.id.listview);
            // Saving an email in the adapter triggers a fresh profile load.
            adapter = new ProfileAdapter<>(this, new ProfileAdapter.EmailSavedListener() {
                @Override
                public void onEmailSaved() {
                    loadProfile();
                }
            });
            listView.setAdapter(adapter);
            listView.setScrollbarFadingEnabled(false);
            listView.setItemsCanFocus(false);
            // Progress stays visible until the first profile result arrives.
            setProgressVisible(true);
            // The tap gesture is wired only when the cached callsign is non-empty and at most
            // three characters long, or when the build is debuggable.
            if ((!TextUtils.isEmpty(TrackingStore.callsignCache) && (TrackingStore.callsignCache.length() <= 3)) || TrackingStore.isDebuggable(this)) {
                faceView = (ImageView) findViewById(R.id.face);
                // Seven quick taps on the photo toggle developer mode
                faceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: taps at 0, 300 and 600 ms count 1, 2 and 3, since each one
                        // reschedules the 500 ms reset; a pause of 500 ms or more sets the count
                        // back to 0. Taps past the seventh do nothing.
                        tapCount++;
                        if (tapCount <= 7) {
                            if (tapCount == 7) {
                                // When not yet a developer, the dialog lists the beta server URLs
                                // and passes the chosen index on to setDeveloperMode. The return
                                // skips rescheduling, so the reset left by the sixth tap still
                                // clears the count.
                                if (!getPreferences().getBoolean("is_developer", false)) {
                                    try {
                                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getDialogContext());
                                        dialogBuilder.setItems(AppConstants.betaServerUrls, new DeveloperToggleListener());
                                        dialogBuilder.setOnCancelListener(new RetryCancelListener());
                                        dialogBuilder.setCancelable(false);
                                        android.support.v7.app.AlertDialog dialog = dialogBuilder.show();
                                        setCurrentDialog(dialog);
                                        DialogHelper.applyDefaults(ProfileActivity.this, dialog);
                                        DialogHelper.styleButtons(dialog);
                                        DialogHelper.setDividerVisible(dialog, false);
                                        DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
                                        return;
                                    } catch (WindowManager.BadTokenException ignored) {
                                        return;
                                    } catch (Throwable ignored) {
                                        showNextDialog();
                                        return;
                                    }
                                } else {
                                    // Already a developer: the seventh tap switches the mode off
                                    // without a dialog.
                                    setDeveloperMode(true, 0);
                                }
                            }
                            if (tapResetTask != null) {
                                tapResetTask.cancel();
                                tapResetTask = null;
                                TimerUtils.purge();
                            }
                            // Scheduled with a 500 ms delay and an hour's period, but the task
                            // cancels itself on its first run, so it fires once.
                            TimerUtils.schedule(tapResetTask = new TimerTask() {
                                @Override
                                public void run() {
                                    tapCount = 0;
                                    cancel();
                                    TimerUtils.purge();
                                }
                            }, 500, DateUtils.HOUR_IN_MILLIS);
                        }
                    }
                });
            }
            csKeyView = (TextView) findViewById(R.id.csKey);
            csValueView = (TextView) findViewById(R.id.csValue);
            accountKeyView = (TextView) findViewById(R.id.accountKey);
            accountValueView = (TextView) findViewById(R.id.accountValue);
            balanceKeyView = (TextView) findViewById(R.id.balanceKey);
            balanceValueView = (TextView) findViewById(R.id.balanceValue);
            dopBalanceKeyView = (TextView) findViewById(R.id.dopBalanceKey);
            dopBalanceValueView = (TextView) findViewById(R.id.dopBalanceValue);
            dopBalanceContainer = (LinearLayout) findViewById(R.id.dopBalanceString);
            addFundsButton = (FloatingActionButton) findViewById(R.id.fab_addfunds);
            addFundsButton.setOnClickListener(new AddFundsClickListener());
            // Only the six callsign, account and balance views get the regular font.
            FontUtils.applyRegularDefault(new TextView[]{
                    csKeyView,
                    csValueView,
                    accountKeyView,
                    accountValueView,
                    balanceKeyView,
                    balanceValueView
            });
            loadProfile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The email dialog is shown again whatever the permission outcome, since grantResults is
        // not checked.
        if (adapter != null) {
            adapter.showEmailDialog();
        }
    }

    private class AddFundsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // Request code 209 makes a successful return reload the profile in
                // onActivityResult.
                startActivityForResult(new Intent(ProfileActivity.this, AddFundsActivity.class), 209);
            } catch (java.lang.OutOfMemoryError ignored) {
                ToastUtils.showToast(ProfileActivity.this, R.string.NotEnoughMemory, false);
            } catch (Throwable t) {
                ToastUtils.showToast(ProfileActivity.this, R.string.ErrorTryAgain, false);
            }
        }
    }

    private class DeveloperToggleListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int selection) {
            // Reads the current flag at click time so that setDeveloperMode flips it and stores
            // the picked server index.
            final boolean isDeveloper = getPreferences().getBoolean("is_developer", false);
            setDeveloperMode(isDeveloper, selection);
        }
    }
}
