/*
 * Robolectric tests for the settings screens opened from the main screen's menu. Each test logs
 * in, opens PreferencesActivity with the intent the menu item started, and taps rows and dialog
 * buttons as a user would. It then checks what was stored by reloading AppSettings, or which
 * result code the screen returned and how the main screen reacts to it. click finds a row by its
 * preference key, and pressPositive presses the positive button of whichever AlertDialog type is
 * showing. Both idle the main looper afterwards, so the work a tap queues has run before the next
 * step.
 */
package com.priravik.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.PreferencesActivity;
import com.priravik.driver.ui.activities.SoundPreferencesActivity;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openPreferences; the result-code tests deliver the settings screen's result back to
     * this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Session.start();
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /**
     * Runs only the main-looper work that is already due; it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferencesActivity openPreferences() {
        main = Session.logIn("101", "1111");
        // The menu tap must ask for PreferencesActivity, and that same intent builds it, so any
        // extras the main screen adds reach the screen under test.
        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        return prefs;
    }

    /** Taps the preference's row as the list view would. */
    private static void click(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The root adapter lists the rows in display order; the matching row's index is passed as
        // both position and id to the screen's own item-click handler.
        ListAdapter root = screen.getRootAdapter();
        for (int i = 0; i < root.getCount(); i++) {
            Object item = root.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                screen.onItemClick(activity.getListView(), null, i, i);
                idle();
                return;
            }
        }
        // Names the missing key, so a renamed or hidden preference shows up in the failure
        // message.
        throw new AssertionError("no row " + key);
    }

    private static void pressPositive() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The app shows both support-library and platform AlertDialogs, and each type has its own
        // getButton, so the cast follows the runtime type.
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @Test
    public void settingsChangedOnTheScreenAreReadBackAndReportedToTheMainScreen() {
        PreferencesActivity prefs = openPreferences();
        // Each tap flips the stored vibrate value; the reload below expects it to end false.
        click(prefs, "vibrate");
        click(prefs, "audio_volume");
        // The volume dialog's SeekBar is moved to 3 and the change is then dropped with the
        // negative button.
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.seekbar);
        int saved = bar.getProgress();
        bar.setProgress(3);
        ((AlertDialog) volume).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        click(prefs, "audio_volume"); // a cancelled drag is forgotten
        volume = ShadowDialog.getLatestDialog();
        // Reopened, the bar must show the value stored before the cancelled change.
        assertEquals(saved, ((SeekBar) volume.findViewById(R.id.seekbar)).getProgress());
        ((SeekBar) volume.findViewById(R.id.seekbar)).setProgress(5);
        // Progress 5 is confirmed; the reload below reads it as 0.5 and the summary shows 50%, a
        // tenth per step.
        pressPositive();

        // Both fields are first set away from the expected values, so the assertions can only pass
        // if loadSettings reads them back from storage.
        AppSettings.vibrate = true;
        AppSettings.audioVolume = 1f;
        AppSettings.loadSettings(prefs);
        assertFalse(AppSettings.vibrate);
        assertEquals(0.5f, AppSettings.audioVolume, 0.001f);
        // The summary on the open screen is updated as well, not only the stored value.
        assertEquals("50%", String.valueOf(prefs.findPreference("audio_volume").getSummary()));
    }

    @Test
    public void soundPickedForAnEventIsSavedAndPreviewed() {
        PreferencesActivity prefs = openPreferences();
        // The events row first shows a warning about own sounds; confirming it starts the sound
        // screen.
        click(prefs, "events");
        pressPositive(); // the warning about own sounds
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        // Built from the intent the settings screen started, as the system would build it.
        SoundPreferencesActivity sounds = Robolectric.buildActivity(SoundPreferencesActivity.class, intent).setup().get();
        idle();
        click(sounds, "sound_message");
        // A sound row starts the ringtone picker for a result; the test answers as the picker
        // would, with a resource URI of one of the app's raw sounds.
        Intent picker = shadowOf(sounds).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("android.resource://" + sounds.getPackageName() + "/" + R.raw.tadaa_c);
        shadowOf(sounds).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        idle();

        // Cleared first, so the value must come from storage; the confirmed warning is also
        // expected to stay off from now on.
        AppSettings.soundMessage = null;
        AppSettings.loadSettings(sounds);
        assertEquals(picked.toString(), AppSettings.soundMessage);
        assertFalse(AppSettings.showSoundEventsWarning);
    }

    /** A new language logs in again; result 103 makes the main screen stop its service. */
    @Test
    public void languageChangeLogsInAgainAndStopsTheMainScreen() {
        PreferencesActivity prefs = openPreferences();
        click(prefs, "language");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // "OK" sits on the negative or positive button by the compatDialogsButtons setting
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Button ok = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
        (("OK".contentEquals(ok.getText())) ? ok : confirm.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        // The new log-in has to complete before the settings screen finishes.
        Session.await(prefs::isFinishing);
        assertEquals(103, shadowOf(prefs).getResultCode());
        // The newest Login request the server recorded carries the chosen language.
        java.util.List<dispatchserver.State.Request> logins = Session.server.state.requestsOf("Login");
        assertEquals("ru", logins.get(logins.size() - 1).params.get("lang"));
        try {
            // The result is delivered to the main screen by hand, as the system would when the
            // settings screen closes.
            shadowOf(main).receiveResult(prefs.getIntent(), 103, null);
            idle();
            org.junit.Assert.assertTrue(main.isFinishing() && com.priravik.driver.app.DriverApplication.stopped);
        } finally {
            // DriverApplication.stopped is a static, so without this reset it would stay set for
            // later tests in the same JVM.
            com.priravik.driver.app.DriverApplication.stopped = false;
        }
    }

    /** A display setting (the theme) gives result 102: the main screen relaunches itself. */
    @Test
    public void themeChangeRelaunchesTheMainScreen() {
        PreferencesActivity prefs = openPreferences();
        click(prefs, "theme");
        // The theme row sets result 102 on the tap itself, without any dialog.
        assertEquals(102, shadowOf(prefs).getResultCode());
        shadowOf(main).receiveResult(prefs.getIntent(), 102, null);
        idle();
        org.junit.Assert.assertTrue(main.isFinishing());
        // With 102, the main screen finishes and starts a new MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
