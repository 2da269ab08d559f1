/*
 * Base class for the app's settings screens. It builds the screen on top of PreferenceActivity: it
 * applies a locale-wrapped context and the theme, moves the framework list view into a custom
 * layout with an action bar, and guards creation, inflation and input dispatch so that failures
 * finish the screen with a toast. Its bind helpers attach a listener to a preference found by key,
 * and that listener writes each change to the private "Preferences" store under a separate pref
 * key. The stored key is removed whenever the new value equals the given default, and an optional
 * callback is then notified. While the screen is resumed it binds to DriverService through the
 * application context and keeps the returned controller until the service disconnects or the
 * screen is destroyed.
 */
package com.priravik.driver.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.ListAdapterWrapper;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.LocaleUtils;
import com.priravik.driver.widgets.ListPreference;
import com.priravik.driver.widgets.SeekBarPreference;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.util.List;

import ru.priravik.tools.LocaleWrapper;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public abstract class BasePreferenceActivity extends PreferenceActivity implements ServiceConnection, PrefsProvider, AppConstants {

    /**
     * Dismissed and cleared in both onPause and onDestroy, so a dialog never outlives the visible
     * screen.
     */
    protected android.support.v7.app.AlertDialog progressDialog;
    /**
     * Assigned at the end of onPostCreate. onResume and onPause switch its title marquee on and
     * off, and onDestroy drops it.
     */
    protected PriravikActionBar actionBar;
    /**
     * Reset to false in onCreate and set to true as the first step of onDestroy.
     */
    protected boolean destroyed;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy.
     * onResume binds the service again only while this is null.
     */
    protected AppController driverService;
    /**
     * One-shot flag set by every path that finishes the screen with an error toast. Once it is
     * true, finishWithError does nothing, so the user sees one error message at most.
     */
    protected boolean errorShown;
    /**
     * Makes the first result code win. finishWithResult and the int list listener both check it
     * before calling setResult.
     */
    protected boolean resultSet;

    /**
     * Clears the background of every descendant of rootView, depth first, but leaves rootView's
     * own background alone. onPostCreate runs this on the decor view before it gives the list view
     * its themed background, so that background is not cleared.
     */
    protected static void detachViewCallbacks(View rootView) {
        if (rootView == null) {
            return;
        }

        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup vg = (ViewGroup)rootView;
        final int ln = vg.getChildCount();
        // The loop starts at getChildCount(), one past the last index. getChildAt returns null for
        // that index, and the null check skips it.
        for(int i = ln; i >= 0; --i) {
            View v = vg.getChildAt(i);
            if (v != null) {
                ViewUtils.setBackground(v, null);
                detachViewCallbacks(v);
            }
        }
    }

    @Override
    public SharedPreferences getPreferences() {
        // Every listener in this class reads and writes through this one private file, so the keys
        // stored here and the keys read elsewhere through PrefsProvider refer to the same store.
        return getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    protected CheckBoxPreference setupDisabledCheckBox(String key, boolean checked, boolean hide, PreferenceCategory category) {
        return setupDisabledCheckBoxWithSummary(key, checked, hide, category, null);
    }

    /**
     * Shows a fixed checked state that cannot be toggled. A null summary becomes "", which
     * replaces any summary defined in XML. When hide is true the preference is removed from
     * category, but it is still returned.
     */
    protected CheckBoxPreference setupDisabledCheckBoxWithSummary(String key, boolean checked, boolean hide, PreferenceCategory category, String summary) {
        CheckBoxPreference preference = (CheckBoxPreference)findPreference(key);
        preference.setChecked(checked);
        preference.setShouldDisableView(true);
        preference.setEnabled(false);
        preference.setSelectable(false);
        preference.setSummary(summary == null ? "" : summary);
        if (hide) {
            category.removePreference(preference);
        }
        return preference;
    }

    /**
     * Adapts a BooleanCallback to a CheckBoxCallback. When callback is null, null is passed
     * through and no wrapper is created.
     */
    protected CheckBoxPreference bindCheckBoxListener(boolean value, String key, final String prefKey, final boolean defValue, final BooleanCallback callback) {
        return bindCheckBoxPreference(value, key, prefKey, defValue, callback == null ? null : new CheckBoxCallback() {
            @Override
            public void onCheckChanged(CheckBoxPreference preference, boolean checked) {
                callback.onBooleanChanged(checked);
            }
        });
    }

    /**
     * value sets only the displayed state. defValue must match the default that readers of prefKey
     * use, because a value equal to it is stored as an absent key.
     */
    protected CheckBoxPreference bindCheckBoxPreference(boolean value, String key, final String prefKey, final boolean defValue, final CheckBoxCallback callback) {
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(key);
        // Clears any listener left from an earlier bind before the new checked state is set.
        checkBoxPreference.setOnPreferenceChangeListener(null);
        checkBoxPreference.setChecked(value);

        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any non-Boolean newValue counts as unchecked.
                boolean checked = (newValue instanceof Boolean) && ((Boolean)newValue).booleanValue();
                // With a null or empty prefKey nothing is stored and only the callback runs.
                if (!TextUtils.isEmpty(prefKey)) {
                    final SharedPreferences.Editor editor = getPreferences().edit();
                    // Example: with defValue true, unchecking stores prefKey=false, and checking
                    // again removes prefKey so readers fall back to true.
                    if (checked == defValue) {
                        editor.remove(prefKey);
                    } else {
                        editor.putBoolean(prefKey, checked);
                    }
                    editor.apply();
                }

                if (callback != null) {
                    callback.onCheckChanged(checkBoxPreference, checked);
                }

                // Returning true lets the checkbox apply the new checked state itself.
                return true;
            }
        });

        return checkBoxPreference;
    }

    /**
     * Selects the entry whose value equals value. A null or empty value matches the first empty
     * entry value, and when nothing matches index 0 is used. Example: with entry values {"", "a",
     * "b"}, both value "c" and value null select index 0, and value "b" selects index 2. The
     * summary shows the entry label at the chosen index, so the entries and entry values arrays
     * must be the same length.
     */
    protected ListPreference bindListPreference(final String value, String key, final String prefKey, final String defValue, final ListValueCallback callback) {
        final ListPreference listPreference = (ListPreference)findPreference(key);
        listPreference.setOnPreferenceChangeListener(null);
        CharSequence entries[] = listPreference.getEntryValues();
        // With no entry values, no change listener is installed and only the click listener below
        // is attached.
        if (entries.length > 0) {
            final String values[] = new String[entries.length];

            boolean isEmpty = TextUtils.isEmpty(value);
            int selectedIndex = -1;
            for (int i = 0; i < entries.length; i++) {
                try {
                    values[i] = (entries[i] == null ? null : entries[i].toString());
                    // Only the first matching entry is kept. Duplicate values after it are
                    // ignored.
                    if (selectedIndex == -1) {
                        if ((isEmpty && TextUtils.isEmpty(values[i])) ||
                                (!isEmpty && value.equals(values[i]))) {
                            selectedIndex = i;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            listPreference.setValueIndex(selectedIndex);
            listPreference.setSummary(listPreference.getEntries()[selectedIndex]);

            // The listener stores the value first, then moves the selection and the summary to the
            // matching entry itself. A value that matches no entry is still stored and still
            // reported to the callback, but the selection and summary stay as they were.
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        String newStrValue = (newValue == null ? null : newValue.toString());

                        boolean isEmpty = TextUtils.isEmpty(newStrValue);
                        if (!TextUtils.isEmpty(prefKey)) {
                            final SharedPreferences.Editor editor = getPreferences().edit();
                            // Empty and null count as equal here. Example: with defValue "" and a
                            // chosen value of null or "", prefKey is removed.
                            if ((isEmpty && TextUtils.isEmpty(defValue)) ||
                                    (!isEmpty && newStrValue.equals(defValue))) {
                                editor.remove(prefKey);
                            } else {
                                editor.putString(prefKey, newStrValue);
                            }

                            editor.apply();
                        }

                        int selectedIndex = -1;
                        for(int i=0; i < values.length; i++) {
                            if ((isEmpty && TextUtils.isEmpty(values[i])) ||
                                    (!isEmpty && newStrValue.equals(values[i]))) {
                                selectedIndex = i;
                                break;
                            }
                        }

                        if (selectedIndex != -1) {
                            listPreference.setValueIndex(selectedIndex);
                            listPreference.setSummary(listPreference.getEntries()[selectedIndex]);
                        }

                        if (callback != null) {
                            callback.onValueChanged(listPreference, newStrValue);
                        }
                    } catch (Throwable ignored) {}

                    // Returns false to report the change as rejected to the preference. The
                    // selection and summary were already set above through setValueIndex.
                    return false;
                }
            });
        }

        // Attached even when there are no entries, so the dialog list is still wrapped whenever it
        // opens.
        listPreference.setOnPreferenceClickListener(new DialogPreferenceClickListener());
        return listPreference;
    }

    /**
     * Sets the result code only once and does not finish the activity. Later calls, and the int
     * list listener's setResult, have no effect after the first one.
     */
    protected void finishWithResult(int resultCode) {
        if (!resultSet) {
            setResult(resultCode);
            resultSet = true;
        }
    }

    /**
     * Sets up the range, the current value and the summary. The summary uses
     * formatter.format(value, false) when a formatter is given, otherwise the plain number. The
     * change listener stores the new int under prefKey and then passes it to the callback.
     */
    protected void bindSeekBarPreference(final int minValue, final int maxValue, int value, final int defValue, String key, final String prefKey, final SeekBarValueCallback callback, final SeekBarPreference.ValueFormatter formatter) {
        final SeekBarPreference seekBarPreference = (SeekBarPreference)findPreference(key);
        // Replaces the dialog's negative button text with the app's cancel string.
        seekBarPreference.setNegativeButtonText(R.string.CancelCaps);

        seekBarPreference.setOnPreferenceChangeListener(null);
        seekBarPreference.setFormatter(formatter);
        seekBarPreference.setMinValue(minValue);
        seekBarPreference.setMaxValue(maxValue);
        seekBarPreference.setCurrentValue(value);
        seekBarPreference.setSummary(formatter == null ? String.valueOf(value) : formatter.format(value, false));
        seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // A null newValue becomes minValue. A non-numeric string throws inside the
                    // try, so nothing is stored and the callback is skipped.
                    int value = (newValue == null ? minValue : Integer.valueOf(newValue.toString()));

                    if (!TextUtils.isEmpty(prefKey)) {
                        SharedPreferences.Editor editor = getPreferences().edit();
                        // Example: with defValue 50, choosing 50 removes prefKey and choosing 60
                        // stores 60.
                        if (value == defValue) {
                            editor.remove(prefKey);
                        } else {
                            editor.putInt(prefKey, value);
                        }

                        editor.apply();
                    }

                    if (callback != null) {
                        callback.onSeekBarValueChanged(seekBarPreference, value);
                    }
                } catch (Throwable ignored) {}

                // Returns false to report the change as rejected to the preference. Storing
                // happens only under prefKey above.
                return false;
            }
        });
    }

    /**
     * Shortcut that always updates the summary and never sets a result code.
     */
    protected void bindIntListPreference(int currentValue, String key, String prefKey, int defValue, int minValue, IntValueCallback callback) {
        bindIntListPreferenceFull(currentValue, key, prefKey, defValue, minValue, callback, true, false);
    }

    /**
     * Shows the entry equal to max(minValue, currentValue). If no entry is equal, it shows the
     * first entry that is larger, and if there is none, the last entry. Example: with values {5,
     * 10, 30} and minValue 0, currentValue 12 selects 30 at index 2, currentValue 40 selects index
     * 2, and currentValue 3 selects index 0. With minValue 10, currentValue 3 becomes 10 and
     * selects index 1.
     */
    protected void bindIntListPreferenceFull(int currentValue, String key, final String prefKey, final int defValue, int minValue, final IntValueCallback callback, final boolean modifySummary, final boolean setResultCode) {
        final android.preference.ListPreference listPreference = (android.preference.ListPreference)findPreference(key);
        listPreference.setOnPreferenceChangeListener(null);
        CharSequence entries[] = listPreference.getEntryValues();
        if (entries.length > 0) {
            final int values[] = new int[entries.length];

            int foundIndex = -1;
            int selectedIndex = -1;
            int value = Math.max(minValue, currentValue);
            for (int i = 0; i < entries.length; i++) {
                try {
                    // An entry value that is not numeric becomes Integer.MIN_VALUE. No int is
                    // smaller than that, so such an entry can be chosen only by an exact match
                    // with MIN_VALUE.
                    values[i] = Integer.valueOf(entries[i].toString());
                    if (foundIndex == -1) {
                        if (value == values[i]) {
                            foundIndex = i;
                        } else if (selectedIndex == -1) {
                            if (value < values[i]) {
                                selectedIndex = i;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    values[i] = Integer.MIN_VALUE;
                }
            }

            if (foundIndex == -1) {
                if (selectedIndex == -1) {
                    selectedIndex = values.length - 1;
                }
            } else {
                selectedIndex = foundIndex;
            }

            // This is the standard framework ListPreference, so its dialog sets the value only
            // when the listener returns true. The listener below returns false and sets the index
            // itself.
            listPreference.setValueIndex(selectedIndex);

            if (modifySummary) {
                listPreference.setSummary(listPreference.getEntries()[selectedIndex]);
            }

            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // A null newValue or a non-numeric one throws inside the try, so the whole
                        // change is dropped.
                        int intValue = Integer.valueOf(newValue.toString());

                        if (!TextUtils.isEmpty(prefKey)) {
                            SharedPreferences.Editor editor = getPreferences().edit();
                            if (intValue == defValue) {
                                editor.remove(prefKey);
                            } else {
                                editor.putInt(prefKey, intValue);
                            }

                            editor.apply();
                        }

                        // The first change on a list bound with setResultCode records result 102.
                        // The shared resultSet flag makes it a no-op if a result was already set.
                        if (setResultCode && !resultSet) {
                            setResult(102);
                            resultSet = true;
                        }

                        // Chooses the exact match, or else the first larger entry. Example: with
                        // values {5, 10, 30}, 7 selects index 1 (10), and 40 matches nothing and
                        // falls back to index 0 below.
                        int foundIndex = -1;
                        int selectedIndex = -1;
                        for(int i=0; i < values.length; i++) {
                            if (intValue == values[i]) {
                                foundIndex = i;
                                break;
                            } else if (selectedIndex == -1) {
                                if (intValue < values[i]) {
                                    selectedIndex = i;
                                }
                            }
                        }

                        if (foundIndex == -1) {
                            foundIndex = (selectedIndex == -1 ? 0 : selectedIndex);
                        }

                        listPreference.setValueIndex(foundIndex);
                        if (modifySummary) {
                            listPreference.setSummary(listPreference.getEntries()[foundIndex]);
                        }

                        if (callback != null) {
                            callback.onIntValueChanged(intValue);
                        }
                    } catch (Throwable ignored) {}

                    return false;
                }
            });
        }

    }

    /**
     * A null or empty str shows defTitle. A string that cannot be parsed, or that the
     * RingtoneManager cannot resolve, shows the NotFoundFmt text containing the raw string.
     * Otherwise the ringtone's own title is shown.
     */
    protected void updateRingtoneSummary(RingtonePreference ringtonePreference, String str, String defTitle) {
        if (TextUtils.isEmpty(str)) {
            ringtonePreference.setSummary(defTitle);
        } else {
            Ringtone ringtone = null;

            try {
                Uri uri = Uri.parse(str);
                ringtone = RingtoneManager.getRingtone(this, uri);
            } catch (Throwable ignored) {}

            if (ringtone == null) {
                ringtonePreference.setSummary(getString(R.string.NotFoundFmt, str));
            } else {
                ringtonePreference.setSummary(ringtone.getTitle(this));
            }
        }
    }

    // Removes the preference when no enabled activity can open the link.
    protected void bindExternalLinkPreference(String key, PreferenceGroup preferenceCategory, String packageName) {
        Intent correctIntent = null;
        try {
            // packageName is parsed as a URI and viewed with ACTION_VIEW, so it is matched against
            // whatever activities handle that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            if (list != null) {
                for (ResolveInfo info : list) {
                    if (info != null) {
                        ActivityInfo activityInfo = info.activityInfo;
                        // The isEnabled check on the matching activity is applied only on SDK 11
                        // and later. On earlier versions any non-null activityInfo is accepted.
                        if (activityInfo != null && (Build.VERSION.SDK_INT < 11 || activityInfo.isEnabled())) {
                            correctIntent = intent;
                            break;
                        }
                    }
                }
            }
            if (correctIntent != null) {
                // NEW_TASK starts the target in its own task instead of on top of this settings
                // screen.
                correctIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } catch (Throwable ignored) {}

        final Intent clickIntent = correctIntent;
        // The preference must be a member of preferenceCategory. When it is shown, its summary is
        // the raw link string.
        Preference preference = preferenceCategory.findPreference(key);
        if (clickIntent == null) {
            preferenceCategory.removePreference(preference);
        } else {
            preference.setSummary(packageName);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(clickIntent);
                    } catch (Throwable ignored) {
                        // If starting the activity fails, for example because the target was
                        // removed after binding, the user gets a toast instead of a crash.
                        ToastUtils.showToast(BasePreferenceActivity.this, R.string.CanNotStartApplicationTryAgain, false);
                    }
                    return false;
                }
            });
        }
    }

    protected void bindStringListPreference(String currentValue, String key, String prefKey, String defValue, final StringValueCallback callback) {
        bindListPreference(currentValue, key, prefKey, defValue, callback == null ? null : new ListValueCallback() {
            @Override
            public void onValueChanged(android.preference.ListPreference preference, String value) {
                callback.onStringValueChanged(value);
            }
        });
    }

    /**
     * Shows the current ringtone's title or the fallback title, then stores each new pick under
     * prefKey. Unlike the list binding, null and "" are different here. Example: with defValue
     * null, picking "" stores "" rather than removing the key.
     */
    protected void bindRingtonePreference(String currentValue, final String defValue, final String defTitle, String key, final String prefKey, final RingtoneCallback callback) {
        final RingtonePreference ringtonePreference = (RingtonePreference)findPreference(key);
        ringtonePreference.setOnPreferenceChangeListener(null);
        updateRingtoneSummary(ringtonePreference, currentValue, defTitle);
        ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    String newStrValue = (newValue == null ? null : newValue.toString());

                    if (!TextUtils.isEmpty(prefKey)) {
                        SharedPreferences.Editor editor = getPreferences().edit();
                        if ((defValue == null && newStrValue == null) || (defValue != null && defValue.equals(newStrValue))) {
                            editor.remove(prefKey);
                        } else {
                            editor.putString(prefKey, newStrValue);
                        }

                        editor.apply();
                    }

                    updateRingtoneSummary(ringtonePreference, newStrValue, defTitle);
                    if (callback != null) {
                        callback.onRingtoneChanged(newStrValue);
                    }
                } catch (Throwable ignored) {}

                // Returns false to report the change as rejected to the preference. The stored
                // value and the summary were already handled above.
                return false;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale that LocaleUtils resolves, so every resource looked
        // up by this activity, including the preference XML, uses that locale.
        super.attachBaseContext(LocaleWrapper.wrap(newBase, LocaleUtils.resolveLocale(newBase)));
    }

    @Override
    public void showDragError() {}

    /**
     * Inflates preference XML. Out of memory finishes the screen with the memory toast, and any
     * other failure finishes it with the generic error toast. Both paths set errorShown first.
     */
    protected void addPreferencesSafely(int id) {
        try {
            addPreferencesFromResource(id);
        } catch (OutOfMemoryError ignored) {
            // errorShown keeps finishWithError from showing a second toast after this one.
            errorShown = true;
            finish();
            showOutOfMemoryError();
        } catch (Throwable ignored) {
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }
    }

    @Override
    public void finishWithError() {
        // Only the first error finishes the screen and shows a toast. Later calls, and calls after
        // any guarded failure, return without doing anything.
        if (!errorShown) {
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }
    }

    /**
     * Like the other dispatch overrides below, it catches anything thrown while handling input and
     * returns true, so the event counts as consumed and does not crash the activity. Out of memory
     * shows a toast each time it happens.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        try {
            return super.dispatchGenericMotionEvent(ev);
        } catch (OutOfMemoryError ignored) {
            showOutOfMemoryError();
        } catch (Throwable ignored) {}
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            return super.dispatchKeyEvent(event);
        } catch (OutOfMemoryError ignored) {
            showOutOfMemoryError();
        } catch (Throwable ignored) {}
        return true;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        try {
            return super.dispatchKeyShortcutEvent(event);
        } catch (OutOfMemoryError ignored) {
            showOutOfMemoryError();
        } catch (Throwable ignored) {}
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (OutOfMemoryError ignored) {
            showOutOfMemoryError();
        } catch (Throwable ignored) {}
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        try {
            return super.dispatchTrackballEvent(ev);
        } catch (OutOfMemoryError ignored) {
            showOutOfMemoryError();
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Uses the short toast duration, like the error toasts above.
     */
    protected void showOutOfMemoryError() {
        ToastUtils.showToast(this, R.string.NotEnoughMemory, false);
    }

    /**
     * Records the same result code, 102, that int lists bound with setResultCode record.
     */
    protected void finishWithDefaultResult() {
        finishWithResult(102);
    }

    @Override
    public void onRefresh() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity returning -2 closes this screen as well. Every other result goes to the
        // framework.
        if (resultCode == -2) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are reset here, before super.onCreate, so state from a reused instance does
        // not carry over.
        destroyed = false;
        resultSet = false;
        // The theme is applied before super.onCreate so the window is created with it.
        BaseActivity.applyTheme(this);
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable ignored) {
            // errorShown suppresses the second error toast that finishWithError would otherwise show.
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so code that checks destroyed sees true during teardown.
        destroyed = true;
        try {
            super.onDestroy();
        } catch (Throwable ignored) {}

        try {
            // Unbinds through the application context because onResume bound through it. The catch
            // covers the case where the service was never bound, where unbindService throws.
            getApplicationContext().unbindService(this);
        } catch (Throwable ignored) {}

        driverService = null;

        if (progressDialog != null) {
            DialogHelper.dismiss(progressDialog);
            progressDialog = null;
        }

        actionBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Turns the marquee off only when the screen is paused without finishing.
        if (actionBar != null && !isFinishing()) {
            actionBar.setTitleMarquee(false);
        }

        if (progressDialog != null) {
            DialogHelper.dismiss(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        View rootView;
        try {
            // Runs the framework post-create first, then clears backgrounds in the decor tree.
            // Failures here finish the screen and set errorShown.
            super.onPostCreate(savedInstanceState);

            rootView = getWindow().getDecorView();
            detachViewCallbacks(rootView);
        } catch (OutOfMemoryError ignored) {
            errorShown = true;
            finish();
            showOutOfMemoryError();
            return;
        } catch (Throwable ignored) {
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
            return;
        }

        // rootView is set here because the try block above completed.
        ViewGroup contentView = (ViewGroup)rootView.findViewById(android.R.id.content);
        ListView listView = getListView();
        listView.setDivider(getResources().getDrawable(R.drawable.divider_flat));
        listView.setDividerHeight(1);

        // The list view is detached from content and from its actual parent, because addView
        // further down throws if the list view still has a parent.
        try {
            contentView.removeView(listView);
            ViewGroup vp = (ViewGroup)listView.getParent();
            if (vp != null) {
                vp.removeView(listView);
            }
        } catch (Throwable ignored) {}

        listView.setPadding(0, 0, 0, 0);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout baseView;
        try {
            // attachToRoot is false because the layout is added to contentView only after the list
            // view has been placed inside it.
            baseView = (LinearLayout)inflater.inflate(R.layout.preferences, contentView, false);
        } catch (OutOfMemoryError ignored) {
            finish();
            showOutOfMemoryError();
            return;
        } catch (Throwable ignored) {
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
            return;
        }
        try {
            TypedValue typedValue = new TypedValue();
            // When the theme attribute resolves to a plain color, resourceId is 0 and the color is
            // in data. Otherwise it names a drawable. If resolving fails, the catch falls back to
            // a fixed color.
            getTheme().resolveAttribute(R.attr.taximaximBackground, typedValue, true);
            int drawableRes = typedValue.resourceId;
            if (drawableRes == 0) {
                listView.setBackgroundColor(typedValue.data);
            } else {
                listView.setBackgroundResource(drawableRes);
            }
        } catch (Throwable ignored) {
            listView.setBackgroundColor(0xFF808080);
        }

        baseView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        contentView.addView(baseView);

        // The inflated preferences layout must contain the action bar with id actionbar. Storing
        // it here lets onResume and onPause control its marquee.
        PriravikActionBar actionBar = (PriravikActionBar)findViewById(R.id.actionbar);
        actionBar.showBackButton();
        this.actionBar = actionBar;

        // Posted so it runs after the framework has set its adapter. The instanceof check means
        // the adapter is wrapped at most once, and the custom selector is set only at that time.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                ListView listView = getListView();
                if (listView != null) {
                    ListAdapter listAdapter = listView.getAdapter();
                    if (listAdapter != null) {
                        if (!(listAdapter instanceof ListAdapterWrapper)) {
                            listView.setAdapter(new ListAdapterWrapper(BasePreferenceActivity.this, listAdapter));
                            listView.setSelector(R.drawable.list_selector);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the keep-screen-on setting each time the screen resumes.
        BaseActivity.setKeepScreenOn(this);

        if (actionBar != null) {
            actionBar.setTitleMarquee(true);
        }

        if (driverService == null) {
            try {
                // BIND_AUTO_CREATE creates the service if it is not running. If the bind call
                // throws, the screen is closed.
                getApplicationContext().bindService(new Intent(this, DriverService.serviceClass), this, Context.BIND_AUTO_CREATE);
            } catch (Throwable ignored) {
                finish();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must implement ControllerProvider. Any other binder throws a
        // ClassCastException here.
        driverService = ((AppController.ControllerProvider)service).getController();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        driverService = null;
    }

    /**
     * For dialog preferences, wraps the adapter of the list in the dialog. It returns false so the
     * default click handling still opens the dialog, and the posted runnable runs after that, when
     * getDialog returns the dialog that is showing.
     */
    private class DialogPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference instanceof DialogPreference) {
                final DialogPreference dialogPreference = (DialogPreference)preference;
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.wrapListAdapter(false, BasePreferenceActivity.this, dialogPreference.getDialog());
                    }
                });
            }
            return false;
        }
    }

    /**
     * Passed to bindCheckBoxListener, which adapts it to a CheckBoxCallback.
     */
    protected interface BooleanCallback {
        void onBooleanChanged(boolean checked);
    }

    interface CheckBoxCallback {
        void onCheckChanged(CheckBoxPreference preference, boolean checked);
    }

    interface IntValueCallback {
        void onIntValueChanged(int value);
    }

    interface RingtoneCallback {
        void onRingtoneChanged(String path);
    }

    interface SeekBarValueCallback {
        void onSeekBarValueChanged(SeekBarPreference preference, int value);
    }

    interface StringValueCallback {
        void onStringValueChanged(String value);
    }

    /**
     * Receives the raw new string from bindListPreference, including values that match no entry.
     */
    interface ListValueCallback {
        void onValueChanged(android.preference.ListPreference preference, String value);
    }

}
