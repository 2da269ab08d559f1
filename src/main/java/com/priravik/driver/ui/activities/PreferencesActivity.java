/*
 * Builds the settings screen: it inflates the preference XML, and setupPreferences then wires each
 * entry to a field of AppSettings or TrackingStore, persisting some values itself and passing
 * others to bind helpers from the base class. Many handlers end by calling
 * finishWithDefaultResult, finishWithResult or setResult so the calling screen learns that
 * something changed, and the resultSet flag guards some of those calls. Most confirmation dialogs
 * are held in the shared progressDialog field, and any dialog already there is dismissed before a
 * new one is stored. Two sub-screens are started for a result and refresh the maps summary on
 * return, and seven taps on the title rebuild the screen with hidden entries.
 */
package com.priravik.driver.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ConfirmDialogBuilder;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver.util.LocaleUtils;
import com.priravik.driver.util.ValueHolder;
import com.priravik.driver.ui.maps.ProviderUtils;
import com.priravik.driver.navigation.NavigationApps;
import com.priravik.driver.navigation.NavigationApps.NavigationApp;
import com.priravik.driver.widgets.ListPreference;
import com.priravik.driver.widgets.SeekBarPreference;
import com.priravik.driver5.R;

import java.util.List;
import java.util.Locale;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.HardwareUtils;
import ru.priravik.tools.UiThread;

public class PreferencesActivity extends BasePreferenceActivity implements ContextProvider, AppConstants {

    /**
     * Public static reference to this class; nothing in this class reads it.
     */
    public static Class activityClass = PreferencesActivity.class;

    /**
     * Always returns false, so whether the hidden entries appear depends only on unlockClicks
     * reaching 7.
     */
    private static boolean isDeveloperMode() {
        return false;
    }

    /**
     * Counts taps on the action bar title, from 0 up to 7; once it reaches 7, setupPreferences
     * keeps the hidden entries instead of removing them.
     */
    private int unlockClicks;

    /**
     * Package name used to build the market link for the store entry; the entry is removed when
     * this is empty.
     */
    protected String getAppPackageName() {
        return getPackageName();
    }

    /**
     * Handles the two sub-screens started from setupPreferences; only RESULT_OK with request code
     * 203 (city selection) or 206 (maps) is consumed here, and everything else, including a
     * cancelled city selection, goes to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // City changed: the returned intent is passed on with result 102, and the screen
                // closes at once.
                case 203: {
                    setResult(102, data);
                    updateMapsSummary(findPreference("cities_maps"));
                    finish();
                    return;
                }
                // Maps changed: the summary is rebuilt from the updated AppSettings values before
                // the screen finishes with result 102.
                case 206: {
                    updateMapsSummary(findPreference("cities_maps"));
                    finishWithResult(102);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflation is skipped when the base class has set errorShown, and onPostCreate checks the
     * same flag, so no entries are looked up on an empty screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!errorShown)
            addPreferencesSafely(R.xml.preferences);
    }

    /**
     * Entries are wired in onPostCreate rather than onCreate, after the base class has had its
     * chance to create actionBar, which this method needs for the title and the unlock listener.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!errorShown) {
            final SharedPreferences preferences = getPreferences();
            final PreferenceScreen screen = getPreferenceScreen();

            if (actionBar != null) {
                actionBar.setTitleRaw(R.string.Preferences);
                if (!isDeveloperMode()) {
                    // seven taps on the title reveal the hidden preferences
                    actionBar.setOnTitleClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The check caps the counter at 7, so taps after the seventh do
                            // nothing and the screen is rebuilt only once.
                            if (unlockClicks < 7) {
                                ++unlockClicks;
                                if (unlockClicks == 7) {
                                    // setupPreferences removes entries that do not apply, so the
                                    // screen must be cleared and the XML inflated again before it
                                    // runs a second time; with unlockClicks now at 7 the hidden
                                    // entries stay.
                                    screen.removeAll();
                                    addPreferencesSafely(R.xml.preferences);
                                    setupPreferences(preferences, screen);
                                }
                            }
                        }
                    });
                }
            }

            setupPreferences(preferences, screen);
        }
    }

    /**
     * Wires every entry on the screen by key, in a fixed order: account, city, language, maps,
     * navigator, links, display, notifications, chat and compatibility. It assumes each key it
     * looks up exists in the inflated XML, and it can run twice on one activity, so each listener
     * here is set again rather than added.
     */
    private void setupPreferences(SharedPreferences preferences, PreferenceScreen screen) {
        // callsign
        Preference p = findPreference((CharSequence) "callsign");
        // The summary shows the cached callsign, or an empty string when none is cached.
        p.setSummary(TrackingStore.callsignCache != null? TrackingStore.callsignCache: "");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is posted to the UI thread instead of being shown inside the click
                // callback.
                UiThread.post(new Runnable() {
                    public void run() {
                        try {
                            if (progressDialog != null) {
                                DialogHelper.dismiss(progressDialog);
                                progressDialog = null;
                            }
                            // Confirming the dialog logs the driver out locally; if the builder
                            // throws DialogException, nothing is shown and the click is only
                            // consumed.
                            progressDialog = new ConfirmDialogBuilder(PreferencesActivity.this, R.string.Preferences, R.string.ForgetCallsignText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!resultSet)
                                        resultSet = true;
                                    // Callsign and password are removed together, so the next
                                    // start has no stored credentials.
                                    SharedPreferences.Editor editor = getPreferences().edit();
                                    editor.remove("callsign");
                                    editor.remove("password");
                                    editor.apply();

                                    TrackingStore.callsignCache = null;
                                    TrackingStore.setDestination(null, null, null);

                                    // The local preferences are captured from setupPreferences;
                                    // the false argument is passed through to DriverApplication
                                    // unchanged.
                                    DriverApplication.clearPreferences(preferences, false);
                                    // The activity itself is the service connection; an unbind
                                    // error, such as the service not being bound, is swallowed so
                                    // that logout still finishes.
                                    try {
                                        getApplicationContext().unbindService(PreferencesActivity.this);
                                    } catch (final Throwable e) {
                                    }
                                    // Result code 101 tells the caller that the account was
                                    // forgotten.
                                    setResult(101);
                                    finish();
                                }
                            }).tryToShow();
                        } catch (ConfirmDialogBuilder.DialogException e) {
                        }
                    }
                });
                return true;
            }
        });
        // city
        p = findPreference((CharSequence) "city");
        // With no stored city name, the summary falls back to the default label.
        String cityName = preferences.getString("cityname", null);
        p.setSummary(cityName != null? cityName: getString(R.string._default));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 203 is handled in onActivityResult.
                startActivityForResult(new Intent(PreferencesActivity.this, CitySelectActivity.class), 203);
                return true;
            }
        });
        // language
        String val = AppSettings.language;
        if (AppSettings.language != null) {
            for (String locale: getResources().getStringArray(R.array.language_codes)) {
                if (locale != null && locale.startsWith(AppSettings.language)) {
                    val = locale;
                    break;
                }
            }
        }
        // Holders let the anonymous callbacks read the value and summary that are captured only
        // after the preference has been bound.
        final ValueHolder<String> oldValue = new ValueHolder<>();
        final ValueHolder<CharSequence> oldSummary = new ValueHolder<>();
        final ListPreference languagePreference = bindListPreference(val, "language", null, null, new ListValueCallback() {
            @Override
            public void onValueChanged(final android.preference.ListPreference preference, final String newValue) {
                // Selecting the language already in use does nothing; any other choice asks for
                // confirmation first.
                if (newValue != null && !newValue.equals(oldValue.value)) {
                    if (progressDialog != null) {
                        DialogHelper.dismiss(progressDialog);
                        progressDialog = null;
                    }

                    try {
                        final AlertDialog.Builder b = new AlertDialog.Builder(PreferencesActivity.this)
                                .setMessage(R.string.ApplySelectedLanguageQst)
                                .setCancelable(false);
                        DialogButtons.setPositiveButton(b, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // While the request runs, the list is disabled and progress is
                                // shown, so no further changes can be made until onResult restores
                                // them.
                                final ListView listView = getListView();
                                if (listView != null)
                                    listView.setEnabled(false);
                                if (actionBar != null)
                                    actionBar.setProgressVisibility(true);

                                // An unparseable code shows a toast, but the list stays disabled
                                // and progress stays visible because that reset happens only in
                                // onResult.
                                final Locale locale = LocaleUtils.parseLocale(newValue);
                                if (locale == null) {
                                    ToastUtils.showToast(PreferencesActivity.this, R.string.ErrorTryAgain, false);
                                } else {
                                    // The new language is sent to the server through DriverHelper,
                                    // and the screen switches only when the reply arrives.
                                    new DriverHelper<LoginInfo>(PreferencesActivity.this, LoginInfo.class) {
                                        @Override
                                        protected void onResult(LoginInfo loginInfo, RequestState rs) {
                                            // Once the activity is destroyed, the reply is ignored
                                            // so that no UI is touched.
                                            if (!destroyed) {
                                                if (rs.isLoaded && loginInfo != null) {
                                                    // A positive status means the server accepted the
                                                    // language: tracking data is reloaded, the login
                                                    // info is saved, the cached zones and orders are
                                                    // dropped, and the new locale is applied.
                                                    if (loginInfo.status > 0) {
                                                        final SharedPreferences preferences = getDriverPreferences();
                                                        TrackingStore.reload(preferences);
                                                        saveLoginInfo(preferences, loginInfo, null, null);

                                                        final SharedPreferences.Editor editor = preferences.edit();
                                                        editor.remove("zones");
                                                        editor.remove("orders");
                                                        editor.apply();

                                                        AppSettings.setLocale(PreferencesActivity.this, locale);
                                                        DriverApplication.loginInfo = loginInfo;

                                                        // Result 103 is returned to the caller; the extra
                                                        // finish call matches the other exits of this
                                                        // screen.
                                                        finishWithResult(103);
                                                        finish();
                                                        return;
                                                    } else if (!TextUtils.isEmpty(loginInfo.message)) {
                                                        try {
                                                            if (progressDialog != null) {
                                                                DialogHelper.dismiss(progressDialog);
                                                                progressDialog = null;
                                                            }
                                                            final AlertDialog.Builder b = new AlertDialog.Builder(PreferencesActivity.this);
                                                            b.setTitle(R.string.ErrorExcl);
                                                            b.setMessage(loginInfo.message);
                                                            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(final DialogInterface dialog, final int which) {
                                                                    progressDialog = null;
                                                                }
                                                            });
                                                            progressDialog = b.show();
                                                            DialogHelper.close(progressDialog);
                                                            DialogHelper.setupMessage(progressDialog);
                                                            DialogHelper.applyHardwareAcceleration(progressDialog, AppSettings.hardwareAccelerated);
                                                        } catch (final Throwable e) {
                                                        }
                                                    } else {
                                                        showError(rs);
                                                    }
                                                } else {
                                                    showError(rs);
                                                }
                                                // Every path that does not finish reverts the list
                                                // preference to the value and summary captured at
                                                // bind time.
                                                preference.setValue(oldValue.value);
                                                preference.setSummary(oldSummary.value);
                                                if (listView != null)
                                                    listView.setEnabled(true);
                                                if (actionBar != null)
                                                    actionBar.setProgressVisibility(false);
                                            }
                                        }
                                    }.execute(-1, locale.getLanguage(), null);
                                }
                            }
                        });
                        // Cancelling the confirmation reverts the displayed value, because the
                        // list preference has already changed before the callback ran.
                        DialogButtons.setNegativeButton(b, R.string.CancelCaps, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                preference.setValue(oldValue.value);
                                preference.setSummary(oldSummary.value);
                            }
                        });
                        progressDialog = b.show();
                        DialogHelper.setDecorEnabled(false, progressDialog);
                        DialogHelper.setupButtons(progressDialog);
                        DialogHelper.applyHardwareAcceleration(progressDialog, AppSettings.hardwareAccelerated);
                    } catch (final Throwable e) {
                        ToastUtils.showToast(PreferencesActivity.this, R.string.ErrorTryAgain, false);
                    }
                }
            }
        });
        // The holders are filled only after the preference is bound, so they hold the value and
        // summary actually shown.
        oldValue.value = languagePreference.getValue();
        oldSummary.value = languagePreference.getSummary();
        try {
            final TypedValue res = new TypedValue();
            // On Honeycomb and later the theme icon is set on the preference; older versions use a
            // theme background instead. A theme without the attribute leaves resourceId at 0, and
            // nothing is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getTheme().resolveAttribute(R.attr.taximaximIconLanguage, res, true);
                if (res.resourceId != 0)
                    languagePreference.setIcon(res.resourceId);
            } else {
                getTheme().resolveAttribute(R.attr.taximaximIconLanguagePref, res, true);
                if (res.resourceId != 0)
                    languagePreference.setBackgroundRes(res.resourceId);
            }
        } catch (Throwable e) {
            // ignore
        }
        // maps
        final Preference mapsPreference = findPreference("cities_maps");
        mapsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Request code 206 is handled in onActivityResult.
                    startActivityForResult(new Intent(PreferencesActivity.this, CitiesMapsActivity.class), 206);
                } catch (Throwable t) {
                    ToastUtils.showToast(PreferencesActivity.this, R.string.ErrorTryAgain, false);
                }
                return true;
            }
        });
        updateMapsSummary(mapsPreference);
        // navigators
        final android.preference.ListPreference navigatorsPreference = (android.preference.ListPreference) findPreference("navigators");
        final String defaultLabel = getString(R.string.NotSelected);
        final NavigationApp[] availableApps = NavigationApp.values();
        final String[] entries = new String[availableApps.length + 1];
        entries[0] = defaultLabel;
        final String[] cProviderIDs = new String[availableApps.length + 1];
        String cProviderID = "";
        cProviderIDs[0] = cProviderID;
        final PackageManager packageManager = getAppContext().getPackageManager();
        for (int i = 1; i < availableApps.length + 1; ++i) {
            NavigationApp app = availableApps[i - 1];
            String name = "";
            if (NavigationApps.isPackageInstalled(packageManager, app.getPackageName())) {
                name = app.getAppName();
                cProviderID = app.getPackageName();
            } else {
                name = getString(R.string.NavigatorNotInstalled, app.getAppName());
                cProviderID = app.getPackageName();
            }
            entries[i] = name;
            cProviderIDs[i] = cProviderID;
        }
        navigatorsPreference.setEntries(entries);
        navigatorsPreference.setEntryValues(cProviderIDs);
        // A saved navigator that no known app matches is reset to empty, which shows the "not
        // selected" label.
        NavigationApp defaultApp = NavigationApps.findAppByPackage(getAppContext(), AppSettings.defaultNavigator);
        if (defaultApp == null) {
            AppSettings.setDefaultNavigator(getAppContext(), "");
        }
        navigatorsPreference.setValue(AppSettings.defaultNavigator);
        navigatorsPreference.setSummary(TextUtils.isEmpty(AppSettings.defaultNavigator) ? defaultLabel : defaultApp.getAppName());
        // Only an installed package or an empty value is accepted, and the new value is saved
        // through AppSettings and set by hand; returning false stops the framework from persisting
        // the raw value, so an uninstalled choice leaves the old selection shown.
        navigatorsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String navigator = (String) newValue;
                if (NavigationApps.isPackageInstalled(getAppContext().getPackageManager(), navigator) || TextUtils.isEmpty(navigator)) {
                    AppSettings.setDefaultNavigator(getAppContext(), navigator);
                    navigatorsPreference.setValue(AppSettings.defaultNavigator);
                    NavigationApp app = NavigationApps.findAppByPackage(getAppContext(), AppSettings.defaultNavigator);
                    navigatorsPreference.setSummary(TextUtils.isEmpty(AppSettings.defaultNavigator) ? getString(R.string.NotSelected) : app.getAppName());
                }
                return false;
            }
        });
        // cabinet
        bindExternalLinkPreference("cabinet", screen, "https://cabinet.example/");

        // store: shown only when a known market can open the app page
        Intent intent = null;
        // The store entry is kept only when a market link can be opened by an activity whose
        // lowercased package is listed in marketPackages; on Honeycomb and later that activity
        // must also be enabled.
        final String packageName = getAppPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 1);
                boolean found = false;
                if (activities != null) {
                    for (final ResolveInfo info: activities) {
                        if (info != null && info.activityInfo != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || info.activityInfo.isEnabled()) && info.activityInfo.packageName != null &&
                                CollectionUtils.indexOfItem(marketPackages, info.activityInfo.packageName.toLowerCase()) >= 0) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    try {
                        // The intent gets FLAG_ACTIVITY_NEW_TASK so the market opens in its own
                        // task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Throwable e) {
                    }
                } else {
                    // Without a matching market, and after any error, the intent is cleared so the
                    // entry is removed below.
                    intent = null;
                }
            } catch (Throwable e) {
                intent = null;
            }
        }

        final Preference preference = findPreference((CharSequence) "store");
        if (intent == null) {
            screen.removePreference(preference);
        } else {
            final Intent finalIntent = intent;
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // The intent is copied into a field because the local variable is reassigned and
                // cannot be captured directly.
                private final Intent intent = finalIntent;
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(intent);
                    } catch (Throwable t) {
                        ToastUtils.showToast(PreferencesActivity.this, R.string.CanNotStartApplicationTryAgain, false);
                    }
                    return true;
                }
            });
        }
        // forum
        bindExternalLinkPreference("forum", screen, "http://forum.example/");
        // keep screen on
        bindCheckBoxListener(AppSettings.keepScreenOn, "keepscreenon", "keepscreenon", false, new BooleanCallback() {
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.keepScreenOn = newValue;
                applyKeepScreenOn();
            }
        });
        // vibrate
        bindCheckBoxListener(AppSettings.vibrate, "vibrate", "vibrate", true, new BooleanCallback() {
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.vibrate = newValue;
                applyKeepScreenOn();
            }
        });
        // confirm order driving
        bindCheckBoxListener(AppSettings.confirmOrderDriving, "confirm_order_driving", "confirm_order_driving", true, new BooleanCallback() {
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.confirmOrderDriving = newValue;
            }
        });
        // alarm button
        setupAlarmButton();
        // map
        bindCheckBoxListener(AppSettings.mapViewVisible, "visible_map_view", "map_view_visible", true, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.setMapViewVisible(PreferencesActivity.this, newValue);
                if (mapsPreference != null)
                    updateMapsSummary(mapsPreference);
                // Changing map visibility also changes whether the maps entry is enabled, so its
                // summary is rebuilt before the result is set.
                finishWithDefaultResult();
            }
        });
        // theme
        bindCheckBoxListener(AppSettings.theme == R.string.abc_activitychooserview_choose_application, "theme", null, false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.setTheme(PreferencesActivity.this, newValue? R.string.abc_activitychooserview_choose_application: R.string.abc_capital_off);
                finishWithDefaultResult();
            }
        });
        // day and night button
        final Resources resources = getResources();
        bindCheckBoxListener(AppSettings.dayNightButton > 0, "day_night_button", null, false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                finishWithDefaultResult();
                // Stored as an int, 1 for on and 0 for off, because AppSettings.dayNightButton is
                // compared with 0 when the box is bound.
                AppSettings.dayNightButton = newValue ? 1 : 0;
                getPreferences().edit().putInt("day_night_button", AppSettings.dayNightButton).apply();
            }
        });
        // menu everywhere
        if (BaseActivity.shouldShowOverflowMenu(PreferencesActivity.this)) {
            bindCheckBoxListener(AppSettings.menuEverywhere, "menu_everywhere", "menu_everywhere", false, new BooleanCallback() {
                public void onBooleanChanged(final boolean newValue) {
                    AppSettings.menuEverywhere = newValue;
                    // The default result is set only when no other change has already set one.
                    if (!resultSet)
                        finishWithDefaultResult();
                }
            });
        } else {
            setupDisabledCheckBox("menu_everywhere", false, true, (PreferenceCategory) findPreference("display"));
        }
        // album tabs to the right
        bindCheckBoxListener(AppSettings.tabsAlbumRight, "tabs_album_right", "tabs_album_right", false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.tabsAlbumRight = newValue;
                finishWithDefaultResult();
            }
        });
        // zoom controls
        PackageManager packageManager2 = getPackageManager();
        if (packageManager2 == null || packageManager2.hasSystemFeature("android.hardware.touchscreen.multitouch")) {
            bindCheckBoxListener(AppSettings.zoomControls, "zoom_controls", "zoom_controls", false, new BooleanCallback() {
                @Override
                public void onBooleanChanged(final boolean newValue) {
                    AppSettings.zoomControls = newValue;
                    finishWithDefaultResult();
                }
            });
        } else {
            setupDisabledCheckBox("zoom_controls", false, true, (PreferenceCategory) findPreference("display"));
        }
        // cards two columns
        if (resources.getBoolean(R.bool.zones_orders_grid_land)) {
            bindCheckBoxListener(AppSettings.cardsTwoColumns, "cards_two_columns", "cards_two_columns", false, new BooleanCallback() {
                @Override
                public void onBooleanChanged(final boolean newValue) {
                    AppSettings.cardsTwoColumns = newValue;
                }
            });
        } else {
            ((PreferenceCategory) findPreference("display")).removePreference(findPreference("cards_two_columns"));
        }
        // change status buttons
        bindIntListPreference(AppSettings.changeStatusButtons, "more_tab_info_buttons", "change_status_buttons2", -1, -1, new IntValueCallback() {
            @Override
            public void onIntValueChanged(final int newValue) {
                AppSettings.changeStatusButtons = newValue;
                finishWithDefaultResult();
            }
        });
        // zones two columns order
        if ((isDeveloperMode() || unlockClicks >= 7) && resources.getBoolean(R.bool.zones_orders_grid_land)) {
            bindIntListPreferenceFull(AppSettings.zonesTwoColumnsOrder, "zones_two_columns_order", "zones_two_columns_order", 0, 0, new IntValueCallback() {
                @Override
                public void onIntValueChanged(final int newValue) {
                    AppSettings.zonesTwoColumnsOrder = newValue;
                }
            }, true, true);
        } else {
            ((PreferenceCategory) findPreference("display")).removePreference(findPreference("zones_two_columns_order"));
        }
        // zeros
        if (isDeveloperMode() || unlockClicks >= 7) {
            bindCheckBoxListener(AppSettings.showZeros, "zeros", "zeros", false, new BooleanCallback() {
                @Override
                public void onBooleanChanged(final boolean newValue) {
                    AppSettings.showZeros = newValue;
                    finishWithDefaultResult();
                }
            });
        } else {
            ((PreferenceCategory) findPreference("display")).removePreference(findPreference("zeros"));
        }
        // zone size
        bindIntListPreferenceFull(AppSettings.zoneHeight, "zones_item_size", "zone_height", 3, 0, new IntValueCallback() {
            @Override
            public void onIntValueChanged(final int newValue) {
                AppSettings.zoneHeight = newValue;
            }
        }, true, true);
        // font scale
        final android.preference.ListPreference fontScalePreference = (android.preference.ListPreference)findPreference("font_scale");
        final CharSequence[] fontScalePreferenceEntryValues = fontScalePreference.getEntryValues();
        if (fontScalePreferenceEntryValues != null && fontScalePreferenceEntryValues.length > 0) {
            float[] scales = new float[fontScalePreferenceEntryValues.length];
            int scaleIndex = -1;
            int perfectIndex = -1;
            int biggerIndex = -1;
            float fontScaleValue = AppSettings.fontScale;
            for (int i = 0; i < fontScalePreferenceEntryValues.length; ++i) {
                try {
                    // An entry that fails to parse gets Float.MIN_VALUE, so it does not match the
                    // settings value by mistake.
                    scales[i] = Float.valueOf(fontScalePreferenceEntryValues[i].toString()).floatValue();
                    // After an exact match is found, later entries are still parsed but no longer
                    // compared.
                    if (perfectIndex == -1) {
                        if (fontScaleValue == scales[i]) {
                            perfectIndex = i;
                        } else if (biggerIndex == -1 && fontScaleValue < scales[i]) {
                            biggerIndex = i;
                        }
                    }
                } catch (Throwable t) {
                    scales[i] = Float.MIN_VALUE;
                }
            }
            if (perfectIndex == -1) {
                if (biggerIndex == -1) {
                    biggerIndex = scales.length - 1;
                }
                scaleIndex = biggerIndex;
            } else {
                scaleIndex = perfectIndex;
            }
            fontScalePreference.setValueIndex(scaleIndex);
            fontScalePreference.setSummary(fontScalePreference.getEntries()[scaleIndex]);
            // The new scale is saved under font_scale_3 and result 102 is set once; returning
            // false keeps the framework from storing the value, because the selection is set by
            // hand below.
            fontScalePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        float value = Float.valueOf(newValue.toString()).floatValue();
                        AppSettings.fontScale = value;
                        getPreferences().edit().putFloat("font_scale_3", value).apply();
                        if (!resultSet) {
                            setResult(102);
                            resultSet = true;
                        }
                        // An exact match stops the loop; otherwise scaleIndex ends on the last
                        // entry larger than the value, and 0 when none is larger.
                        int scaleIndex = -1;
                        for (int i = 0; i < scales.length; ++i) {
                            if (value == scales[i]) {
                                scaleIndex = i;
                                break;
                            } else if (value < scales[i]) {
                                scaleIndex = i;
                            }
                        }
                        if (scaleIndex == -1) scaleIndex = 0;
                        fontScalePreference.setValueIndex(scaleIndex);
                        fontScalePreference.setSummary(fontScalePreference.getEntries()[scaleIndex]);
                        // The title views are reconfigured so the action bar picks up the new
                        // scale without reopening the screen.
                        actionBar.configureTitleViews();
                    } catch (Throwable t) {
                    }
                    return false;
                }
            });
        }
        // apply font scale to dialogs
        bindCheckBoxListener(AppSettings.fontScaleDialogs, "font_scale_dialogs", "font_scale_dialogs_3", false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.fontScaleDialogs = newValue;
            }
        });
        // notifications
        // audio stream type
        bindStringListPreference(AppSettings.audioStreamType, "audio_stream_type", "audio_stream_type", null, new StringValueCallback() {
            @Override
            public void onStringValueChanged(final String newValue) {
                AppSettings.audioStreamType = newValue;
                // Any status-change sound that is playing is stopped when the stream type changes,
                // and only when the service is connected.
                if (driverService != null)
                    driverService.stopSound(SoundEvent.EVENT_STATUS_CHANGED);
            }
        });
        // audio volume
        final SeekBarPreference.ValueFormatter volumeFormatter = new SeekBarPreference.ValueFormatter() {
            @Override
            public String format(final int value, final boolean dragging) {
                return value <= 0 && !dragging? getString(R.string.NoSound): (value * 10) + "%";
            }
        };
        // The slider runs from 0 to 10, and the stored volume from 0.0 to 1.0 is rounded to the
        // nearest step; for example, 0.74 gives 7.9, which truncates to 7, and 0.75 gives 8.
        bindSeekBarPreference(0, 10, (int)((AppSettings.audioVolume * 10) + 0.5f), 10, "audio_volume", null, new SeekBarValueCallback() {
            @Override
            public void onSeekBarValueChanged(final SeekBarPreference preference, final int value) {
                final float volume = value * 0.1f;
                final Runnable setVolume = new Runnable() {
                    @Override
                    public void run() {
                        if (preference != null)
                            preference.setSummary(volumeFormatter.format(value, false));
                        AppSettings.audioVolume = volume;
                        final SharedPreferences.Editor editor = getPreferences().edit();
                        // Full volume is saved by removing the key rather than writing 1.0.
                        if (volume == 1.0f) {
                            editor.remove("audio_volume");
                        } else {
                            editor.putFloat("audio_volume", volume);
                        }
                        editor.apply();
                        if (driverService != null)
                            driverService.startSound(SoundEvent.EVENT_STATUS_CHANGED, false);
                    }
                };
                // Moving the slider to 0 needs confirmation; any other position is applied at
                // once.
                if (value < 1) {
                    try {
                        if (progressDialog != null) {
                            DialogHelper.dismiss(progressDialog);
                            progressDialog = null;
                        }
                        final AlertDialog.Builder b = new AlertDialog.Builder(PreferencesActivity.this).setMessage(R.string.ConfirmLowAudioVolume).setCancelable(false);
                        DialogButtons.setPositiveButton(b, R.string.Save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setVolume.run();
                            }
                        });
                        DialogButtons.setNegativeButton(b, R.string.CancelCaps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling moves the slider back to the current stored volume,
                                // using the same rounding as the initial position.
                                preference.setCurrentValue((int) ((AppSettings.audioVolume * 10) + 0.5f));
                                DialogHelper.close(dialog);
                            }
                        });
                        progressDialog = b.show();
                        DialogHelper.setDecorEnabled(false, progressDialog);
                        DialogHelper.setupButtons(progressDialog);
                    } catch (Throwable e) {
                    }
                } else {
                    setVolume.run();
                }
            }
        }, volumeFormatter);
        // ringtones
        findPreference("events").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Runnable startSoundPreferencesActivity = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startActivity(new Intent(PreferencesActivity.this, SoundPreferencesActivity.class));
                        } catch (Throwable t) {
                            ToastUtils.showToast(PreferencesActivity.this, R.string.ErrorTryAgain, false);
                        }
                    }
                };
                // When the warning flag is set, a confirmation is shown before the ringtone screen
                // opens; DialogException means nothing was shown and the screen does not open.
                if (AppSettings.showSoundEventsWarning) {
                    try {
                        if (progressDialog != null) {
                            DialogHelper.dismiss(progressDialog);
                            progressDialog = null;
                        }
                        progressDialog = new ConfirmDialogBuilder(PreferencesActivity.this, 0, R.string.RingtonesWarning, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startSoundPreferencesActivity.run();
                            }
                        }).tryToShow();
                        DialogHelper.setupButtons(progressDialog);
                    } catch (ConfirmDialogBuilder.DialogException e) {
                    } catch (final Throwable t) {
                        ToastUtils.showToast(PreferencesActivity.this, R.string.ErrorTryAgain, false);
                    }
                } else {
                    startSoundPreferencesActivity.run();
                }
                return true;
            }
        });
        // copy chat text
        bindCheckBoxListener(AppSettings.copyChatText, "copy_chat_text", "copy_chat_text", false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(boolean newValue) {
                AppSettings.copyChatText = newValue;
                finishWithDefaultResult();
            }
        });
        // show addresses in chat
        bindStringListPreference(AppSettings.addressInChat, "address_in_chat", "address_in_chat", null, new StringValueCallback() {
            @Override
            public void onStringValueChanged(String newValue) {
                AppSettings.addressInChat = newValue;
                finishWithDefaultResult();
            }
        });
        // compatibility
        // use only gps
        if (DriverApplication.isPlayServicesAvailable()) {
            bindCheckBoxListener(AppSettings.useOnlyGps, "use_only_gps", "use_only_gps", false, new BooleanCallback() {
                @Override
                public void onBooleanChanged(final boolean newValue) {
                    AppSettings.useOnlyGps = newValue;
                    // Location is restarted so the new provider choice takes effect immediately.
                    DriverApplication.restartLocation();
                    finishWithDefaultResult();
                }
            });
        } else {
            setupDisabledCheckBox("use_only_gps", false, true, (PreferenceCategory) findPreference("compatibility"));
        }
        // hardware acceleration
        if (HardwareUtils.isAccelerationSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bindCheckBoxPreference(AppSettings.hardwareAccelerated, "compat_hardware_acceleration", null, false, new CheckBoxCallback() {
                // Saves the flag and sets result 102 once, so the caller can react to the change.
                private void applyHardwareAcceleration(final boolean newValue) {
                    AppSettings.setHardwareAccelerated(PreferencesActivity.this, newValue);
                    if (!resultSet) {
                        setResult(102);
                        resultSet = true;
                    }
                }
                @Override
                public void onCheckChanged(final CheckBoxPreference preference, final boolean newValue) {
                    // Turning acceleration on requires confirmation, and cancelling the dialog
                    // unchecks the box; turning it off applies immediately.
                    if (newValue) {
                        final ConfirmDialogBuilder b = new ConfirmDialogBuilder(PreferencesActivity.this, R.string.WarningExcl, R.string.HardwareAccelerationWarning, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                applyHardwareAcceleration(true);
                            }
                        });
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                preference.setChecked(false);
                            }
                        });
                        try {
                            b.tryToShow();
                        } catch (final Throwable e) {
                        }
                    } else {
                        applyHardwareAcceleration(newValue);
                    }
                }
            }).setSummary(R.string.HardwareAccelerationSummary);
        } else {
            setupDisabledCheckBoxWithSummary("compat_hardware_acceleration", false, false, null, getString(HardwareUtils.isAccelerationSupported()? R.string.UnmanageableOnThisDevice: R.string.UnavailableOnThisDevice));
        }
        // notify when minimized
        bindCheckBoxListener(AppSettings.showToastWhenMinimized, "compat_notify_when_minimized", "show_toast_when_minimized", true, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                // The minimized-notification flag is written together with toastWhenMinimizedSet
                // and doNotDetectLaunchers; the do_not_detect_launchers key is removed when
                // checked and written as false when unchecked.
                AppSettings.showToastWhenMinimized = newValue;
                AppSettings.toastWhenMinimizedSet = true;
                AppSettings.doNotDetectLaunchers = newValue;
                final SharedPreferences.Editor editor = getPreferences().edit();
                if (newValue) {
                    editor.remove("do_not_detect_launchers");
                } else {
                    editor.putBoolean("do_not_detect_launchers", false);
                }
                editor.apply();
            }
        });
        // compatibility animation
        bindCheckBoxListener(AppSettings.compatAnimation, "compat_animation", "compat_animation", true, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.compatAnimation = newValue;
            }
        });
        // compatibility dialog buttons
        bindCheckBoxListener(AppSettings.compatDialogsButtons, "compat_dialogs_buttons", "compat_dialogs_buttons", false, new BooleanCallback() {
            @Override
            public void onBooleanChanged(final boolean newValue) {
                AppSettings.compatDialogsButtons = newValue;
            }
        });
        // drag'n'drop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Drag and drop needs Honeycomb or later, and the value passed with it is true only
            // from Ice Cream Sandwich.
            bindCheckBoxListener(AppSettings.dragNDrop, "compat_drag_n_drop", "drag_n_drop", Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH, new BooleanCallback() {
                @Override
                public void onBooleanChanged(boolean newValue) {
                    AppSettings.dragNDrop = newValue;
                }
            });
        } else {
            setupDisabledCheckBox("compat_drag_n_drop", false, true, (PreferenceCategory) findPreference("compatibility"));
        }
    }

    /**
     * Rebuilds the maps summary from AppSettings; the entry is enabled only when an SD card is
     * present and the map view is visible. With a night source, the day text is prefixed and a
     * second line is added, so it reads like "day: offline: A", then "night: offline: B".
     * Otherwise the entry is disabled and the summary says why, with the SD card check first.
     */
    private void updateMapsSummary(final Preference preference) {
        if (preference != null) {
            final StringBuilder builder = new StringBuilder();
            if (CellUtils.isSdCardAvailable() && AppSettings.mapViewVisible) {
                preference.setEnabled(true);
                if (AppSettings.useOnlineMapsSource) {
                    // For an online source the summary shows the name found for the configured
                    // source, or only the label when none is found.
                    final String name = ProviderUtils.findEndpointByName(AppSettings.onlineMapsSource);
                    builder.append(getString(R.string.OnlineMapSource));
                    if (name != null) {
                        builder.append(": ");
                        builder.append(name);
                    }
                } else {
                    final String name = AppSettings.offlineMapsSourceName;
                    builder.append(getString(R.string.OfflineMapSource));
                    if (name != null) {
                        builder.append(": ");
                        builder.append(name);
                    }
                }
                if (AppSettings.offlineMapsSourceNight != null) {
                    builder.insert(0, ": ");
                    builder.insert(0, getString(R.string.AtDay));
                    builder.append('\n');
                    builder.append(getString(R.string.AtNight));
                    builder.append(": ");
                    builder.append(getString(R.string.OfflineMapSource));
                    final String name = AppSettings.offlineMapsSourceNameNight;
                    if (name != null) {
                        builder.append(": ");
                        builder.append(name);
                    }
                }
                preference.setSummary(builder);
            } else {
                builder.append(getString(!CellUtils.isSdCardAvailable()? R.string.SDCardIsUnavailable: R.string.EnableMaps));
                preference.setSummary(builder);
                preference.setEnabled(false);
            }
        }
    }

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public AppController getController() {
        return null;
    }

    private void applyKeepScreenOn() {
        BaseActivity.setKeepScreenOn(this);
    }

    /**
     * Sets up the alarm option in three cases: hidden in the display category when retryCount is
     * 0, disabled with a no-GPS summary when the device has no GPS, and otherwise bound to
     * AppSettings.alarmButton.
     */
    private void setupAlarmButton() {
        final boolean isDriverMode = TrackingStore.retryCount > 0;
        final boolean hasGPS = CellUtils.hasGps(this);
        if (!isDriverMode) {
            setupDisabledCheckBox("alarm_button", false, false, (PreferenceCategory) findPreference("display"));
        } else if (!hasGPS) {
            setupDisabledCheckBox("alarm_button", false, false, null).setSummary(R.string.NoGPSSummary);
        } else {
            final CheckBoxPreference checkBox = bindCheckBoxPreference(AppSettings.alarmButton, "alarm_button", null, false, new CheckBoxCallback() {
                @Override
                public void onCheckChanged(final CheckBoxPreference preference, final boolean newValue) {
                    // Enabling the alarm asks for confirmation; cancelling, or failing to show the
                    // dialog, unchecks the box. Disabling applies immediately.
                    if (newValue) {
                        if (progressDialog != null) {
                            DialogHelper.dismiss(progressDialog);
                            progressDialog = null;
                        }
                        try {
                            final AlertDialog.Builder b = new AlertDialog.Builder(PreferencesActivity.this);
                            b.setTitle(R.string.WarningExcl);
                            b.setMessage(R.string.AlarmButtonWarningMsg);
                            DialogButtons.setPositiveButton(b, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    AppSettings.setAlarmButton(PreferencesActivity.this, true);
                                    finishWithDefaultResult();
                                }
                            });
                            DialogButtons.setNegativeButton(b, R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    preference.setChecked(false);
                                }
                            });
                            b.setCancelable(false);
                            progressDialog = b.show();
                            DialogHelper.setDecorEnabled(AppSettings.fontScaleDialogs, progressDialog);
                            DialogHelper.applyHardwareAcceleration(progressDialog, AppSettings.hardwareAccelerated);
                        } catch (final Throwable e) {
                            preference.setChecked(false);
                        }
                    } else {
                        AppSettings.setAlarmButton(PreferencesActivity.this, false);
                        finishWithDefaultResult();
                    }
                }
            });
            // The bound box is explicitly enabled, made selectable and given no summary, so it
            // shows as a normal option.
            checkBox.setEnabled(true);
            checkBox.setSelectable(true);
            checkBox.setSummary(null);
            // In driver mode the box is disabled again and keeps its current value, with a summary
            // explaining why it cannot be turned off.
            if (TrackingStore.isDriverMode()) {
                setupDisabledCheckBox("alarm_button", AppSettings.alarmButton, false, null).setSummary(R.string.AlarmNoDisableInAlarm);
            }
        }
    }

}
