/*
 * Keeps the user's settings as process-wide static fields, loaded from and written to one private
 * SharedPreferences file named "Preferences". loadSettings and readSettings fill most fields from
 * stored keys, using each key's default when it is absent. Each setter updates its field and
 * writes the matching key with apply(), which saves asynchronously. Until readSettings runs, the
 * fields hold their declared initial values. serialize flattens a subset of the fields into one
 * comma-separated line, and getAudioStreamType turns the stored stream name into an AudioManager
 * constant.
 */
package com.priravik.driver.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.priravik.driver5.R;

import java.text.NumberFormat;
import java.util.Locale;

public abstract class AppSettings {

    public static String soundMessage;
    public static String soundOrderNew;
    public static String soundOrderOffered;
    public static String soundOrderAssigned;
    public static String soundOrderNotAccepted;
    public static String soundDriverLate;
    public static String soundClientLate;
    public static String soundAlarm;
    public static boolean soundNewOrdersInZones;
    public static boolean copyChatText;
    public static String addressInChat;
    public static boolean hardwareAccelerated;
    public static boolean compatDialogsButtons;
    public static String language;
    public static String country;
    public static boolean useOnlineMapsSource;
    public static boolean mapViewVisible;
    public static String defaultNavigator;
    public static String onlineMapsSource;
    public static String offlineMapsSource;
    public static String offlineMapsSourceName;
    public static String offlineMapsSourceNight;
    public static String offlineMapsSourceNameNight;
    public static boolean keepScreenOn;
    public static boolean analyticsEnabled;
    public static String chatBanConfirmed;
    private static NumberFormat numberFormat;
    public static boolean alarmButton;
    public static boolean menuEverywhere;
    public static boolean tabsAlbumRight;
    public static boolean zoomControls;
    public static int changeStatusButtons;
    public static boolean toastWhenMinimizedSet;
    public static boolean showToastWhenMinimized = true;
    public static int zonesTwoColumnsOrder;
    public static boolean cardsTwoColumns;
    public static boolean showZeros;
    public static int zoneHeight = 3;
    public static float fontScale = 1.0f;
    public static boolean fontScaleDialogs;
    public static String audioStreamType;
    public static String soundStatusChanged;
    public static String soundStatusChangeZone;
    public static boolean useOnlyGps;
    public static boolean showSoundEventsWarning = true;
    public static boolean swapActionButtons;
    /**
     * Text size (sp) of the order dialogs' message; 0 keeps the theme's size.
     */
    public static float dialogTextSize;
    /**
     * The chosen language is written right to left (Arabic, Hebrew, Persian, Urdu...).
     */
    public static boolean isRtl;

    /**
     * Maps the stored name to a stream: "system", "voice-call", "multimedia", "alarm" and
     * "notification" each map to their own stream, and null, empty or any other text falls back to
     * STREAM_RING; for example "multimedia" gives STREAM_MUSIC.
     */
    public static int getAudioStreamType() {
        if (TextUtils.isEmpty(audioStreamType)) {
            return AudioManager.STREAM_RING;
        }

        if ("system".equals(audioStreamType))
            return AudioManager.STREAM_SYSTEM;

        if ("voice-call".equals(audioStreamType))
            return AudioManager.STREAM_VOICE_CALL;

        if ("multimedia".equals(audioStreamType))
            return AudioManager.STREAM_MUSIC;

        if ("alarm".equals(audioStreamType))
            return AudioManager.STREAM_ALARM;

        if ("notification".equals(audioStreamType))
            return AudioManager.STREAM_NOTIFICATION;

        return AudioManager.STREAM_RING;
    }

    public static boolean vibrate = true;
    public static boolean confirmOrderDriving = true;
    /**
     * Holds one of two string resource ids used only as markers and compared by value: this
     * default id is written as "day" by serialize, and the other id is written as "night".
     */
    public static int theme = R.string.abc_capital_off;
    /**
     * -1 is also readSettings' default when no choice was stored.
     */
    public static int dayNightButton = -1;
    public static boolean doNotDetectLaunchers = true;
    public static boolean detectInternalExternalStorage = true;
    public static float audioVolume = 1.0f;

    /**
     * Builds one line of 44 comma-separated values in a fixed order with no keys. Booleans are
     * written as 1 or 0, each sound as 1 only when one is set, the theme as "day" or "night", and
     * floats through getNumberFormat, so a fontScale of 1.0 gives "1" and 1.333 gives "1.33". When
     * toUrl is true, language and onlineMapsSource are percent-encoded with Uri.encode. A null in
     * either of those becomes an empty field, while a null audioStreamType or addressInChat is
     * appended by StringBuilder as the text "null".
     */
    public static String serialize(boolean toUrl) {
        NumberFormat format = getNumberFormat();
        // Values are identified only by position, so inserting or reordering an append shifts the
        // meaning of every later field.
        return (new StringBuilder()).
                append(keepScreenOn ? '1' : '0').append(',').
                append(vibrate ? '1' : '0').append(',').
                append(alarmButton ? '1' : '0').append(',').
                append(confirmOrderDriving ? '1' : '0').append(',').
                append(alarmButton ? '1' : '0').append(',').
                append(theme == R.string.abc_activitychooserview_choose_application ? "night" : "day").append(',').
                append(dayNightButton).append(',').
                append(menuEverywhere ? '1' : '0').append(',').
                append(tabsAlbumRight ? '1' : '0').append(',').
                append(zoomControls ? '1' : '0').append(',').
                append(changeStatusButtons).append(',').
                append(showToastWhenMinimized ? '1' : '0').append(',').
                append(zonesTwoColumnsOrder).append(',').
                append(showZeros ? '1' : '0').append(',').
                append(zoneHeight).append(',').
                append(format.format(fontScale)).append(',').
                append(fontScaleDialogs ? '1' : '0').append(',').
                append(TextUtils.isEmpty(soundStatusChanged) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundStatusChangeZone) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundMessage) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundOrderNew) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundOrderOffered) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundOrderAssigned) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundOrderNotAccepted) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundDriverLate) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundClientLate) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(soundAlarm) ? '0' : '1').append(',').
                append(audioStreamType).append(',').
                append(format.format(audioVolume)).append(',').
                append(soundAutoMove ? '1' : '0').append(',').
                append(soundNewOrdersInZones ? '1' : '0').append(',').
                append(copyChatText ? '1' : '0').append(',').
                append(addressInChat).append(',').
                append(hardwareAccelerated ? '1' : '0').append(',').
                append(compatAnimation ? '1' : '0').append(',').
                append(compatDialogsButtons ? '1' : '0').append(',').
                append(dragNDrop ? '1' : '0').append(',').
                append(language == null ? "" : toUrl ? Uri.encode(language) : language).append(',').
                append(mapViewVisible? '1' : '0').append(',').
                append(useOnlineMapsSource? '1' : '0').append(',').
                append(onlineMapsSource == null ? "" : toUrl ? Uri.encode(onlineMapsSource) : onlineMapsSource).append(',').
                append(TextUtils.isEmpty(offlineMapsSource) ? '0' : '1').append(',').
                append(TextUtils.isEmpty(offlineMapsSourceNight) ? '0' : '1').append(",").
                append(useOnlyGps ? "1" : "0").
                toString();
    }

    public static boolean soundAutoMove = true;

    /**
     * Switches to the night id only when the default id is current; any other value, including the
     * night id, switches back to the default.
     */
    public static void toggleTheme(Activity activity) {
        setTheme(activity, theme == R.string.abc_capital_off
                ? R.string.abc_activitychooserview_choose_application
                : R.string.abc_capital_off);
    }

    public static void setTheme(Activity activity, int newTheme) {
        // The field and the preference are updated before the theme is applied, so the new choice
        // is kept even if applying it fails.
        theme = newTheme;

        SharedPreferences prefs = getPreferences(activity);
        prefs.edit().putInt("Theme", theme).apply();

        // A failure of the cast or of applyTheme is swallowed, leaving the saved value in place.
        try {
            ((DriverApplication) activity.getApplication()).applyTheme();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reads the shared "Preferences" file; readSettings can also be called directly with any
     * SharedPreferences instance.
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = getPreferences(context);
        readSettings(prefs);
    }

    public static boolean compatAnimation = true;

    public static void setAddressInChat(Context context, String value) {
        addressInChat = value;
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // Removing the key on null makes the next readSettings return null for it, not an empty
        // string.
        if (value == null) {
            edit.remove("address_in_chat");
        } else {
            edit.putString("address_in_chat", value);
        }
        edit.apply();
    }

    /**
     * The online flag is saved as false in one apply, then saveOfflineMapsSource saves the file
     * and its name in a second apply.
     */
    public static void setOfflineMapsSource(Context context, String fileName, String isoCode) {
        useOnlineMapsSource = false;
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("use_online_maps_source", false).apply();
        saveOfflineMapsSource(prefs, fileName, isoCode);
    }

    /**
     * An empty country removes its key instead of storing "". isRtl is recomputed here and in
     * readSettings; for example, a Locale for "ar" gives language "ar", no country and isRtl true.
     */
    public static void setLocale(Context context, Locale locale) {
        language = locale.getLanguage();
        country = locale.getCountry();
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("language", language);
        if (TextUtils.isEmpty(country)) {
            editor.remove("country");
        } else {
            editor.putString("country", country);
        }
        editor.apply();
        isRtl = isRtlLanguage(language);
    }

    /**
     * A null or empty language counts as left to right; otherwise the layout direction of a Locale
     * built from the language code alone decides.
     */
    private static boolean isRtlLanguage(String language) {
        return !TextUtils.isEmpty(language) && TextUtils.getLayoutDirectionFromLocale(new Locale(language)) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the offline map file by itself (its name is the file name); null clears it, so the
     * map falls back to the online source.
     */
    public static void setOfflineMap(Context context, String fileName) {
        // Uses the file name as both the source and its display name and leaves
        // use_online_maps_source untouched, unlike setOfflineMapsSource.
        saveOfflineMapsSource(getPreferences(context), fileName, fileName);
    }

    public static void setAlarmButton(Context context, boolean newAlarmButton) {
        alarmButton = newAlarmButton;
        getPreferences(context).edit().putBoolean("alarm_button", alarmButton).apply();
    }

    /**
     * Overwrites the fields from prefs and writes nothing back, except during the one-time
     * change_status_buttons conversion below.
     */
    public static void readSettings(SharedPreferences prefs) {
        keepScreenOn = prefs.getBoolean("keepscreenon", false);
        vibrate = prefs.getBoolean("vibrate", true);
        confirmOrderDriving = prefs.getBoolean("confirm_order_driving", true);
        alarmButton = prefs.getBoolean("alarm_button", false);
        theme = prefs.getInt("Theme", R.string.abc_capital_off);
        dayNightButton = prefs.getInt("day_night_button", -1);
        menuEverywhere = prefs.getBoolean("menu_everywhere", false);
        tabsAlbumRight = prefs.getBoolean("tabs_album_right", false);
        zoomControls = prefs.getBoolean("zoom_controls", false);
        cardsTwoColumns = prefs.getBoolean("cards_two_columns", false);
        // -1 means the newer int key is missing. If only the old boolean key exists, it is
        // converted once (true to 1, false to 0), the old key is removed and the int key is
        // written, so later loads skip this branch. With neither key present, the value stays -1.
        changeStatusButtons = prefs.getInt("change_status_buttons2", -1);
        if (changeStatusButtons == -1 && prefs.contains("change_status_buttons")) {
            changeStatusButtons = prefs.getBoolean("change_status_buttons", false) ? 1 : 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("change_status_buttons");
            editor.putInt("change_status_buttons2", changeStatusButtons);
            editor.apply();
        }
        doNotDetectLaunchers = prefs.getBoolean("do_not_detect_launchers", true);
        detectInternalExternalStorage = prefs.getBoolean("detect_internal_external_storage", true);
        // toastWhenMinimizedSet records whether any choice was ever stored; when none was,
        // showToastWhenMinimized is true.
        toastWhenMinimizedSet = prefs.contains("show_toast_when_minimized");
        showToastWhenMinimized = !toastWhenMinimizedSet || prefs.getBoolean("show_toast_when_minimized", true);
        zonesTwoColumnsOrder = prefs.getInt("zones_two_columns_order", 0);
        showZeros = prefs.getBoolean("zeros", false);
        zoneHeight = prefs.getInt("zone_height", 3);
        fontScale = prefs.getFloat("font_scale_3", 1.f);
        fontScaleDialogs = prefs.getBoolean("font_scale_dialogs_3", false);
        audioStreamType = prefs.getString("audio_stream_type", null);
        audioVolume = prefs.getFloat("audio_volume", 1.f);
        useOnlyGps = prefs.getBoolean("use_only_gps", false);

        // Sounds
        soundStatusChanged = prefs.getString("sound_status_changed", null);
        soundStatusChangeZone = prefs.getString("sound_status_change_zone", null);
        showSoundEventsWarning = prefs.getBoolean("show_sound_events_warning", true);
        soundMessage = prefs.getString("sound_message", null);
        soundOrderAssigned = prefs.getString("sound_order_assigned", null);
        soundOrderOffered = prefs.getString("sound_order_offered", null);
        soundOrderNew = prefs.getString("sound_order_new", null);
        soundDriverLate = prefs.getString("sound_driver_late", null);
        soundClientLate = prefs.getString("sound_client_late", null);
        soundAlarm = prefs.getString("sound_alarm", null);
        soundOrderNotAccepted = prefs.getString("sound_order_not_accepted", null);
        soundAutoMove = prefs.getBoolean("sound_auto_move", true);
        soundNewOrdersInZones = prefs.getBoolean("sound_new_orders_in_zones", false);

        // Chat
        copyChatText = prefs.getBoolean("copy_chat_text", false);
        chatBanConfirmed = prefs.getString("chat_ban_confirmed", null);
        addressInChat = prefs.getString("address_in_chat", null);
        // The stored value "nickname-city" is read as "nickname". The stored text is not
        // rewritten, so this mapping repeats on every load.
        if ("nickname-city".equals(addressInChat))
            addressInChat = "nickname";

        hardwareAccelerated = prefs.getBoolean("hardware_accelerated", false);
        compatAnimation = prefs.getBoolean("compat_animation", true);
        compatDialogsButtons = prefs.getBoolean("compat_dialogs_buttons", false);
        // This default matches the dragNDrop field initializer: on from API level 14, which is
        // ICE_CREAM_SANDWICH.
        dragNDrop = prefs.getBoolean("drag_n_drop", Build.VERSION.SDK_INT >= 14);
        language = prefs.getString("language", null);
        country = prefs.getString("country", null);
        useOnlineMapsSource = prefs.getBoolean("use_online_maps_source", true);
        onlineMapsSource = prefs.getString("online_maps_source", null);
        offlineMapsSource = prefs.getString("offline_maps_source", null);
        // These defaults rely on offlineMapsSource and offlineMapsSourceNight being read first:
        // when no separate name was saved, the file name serves as the name.
        offlineMapsSourceName = prefs.getString("offline_maps_source_name", offlineMapsSource);
        offlineMapsSourceNight = prefs.getString("offline_maps_source_night", null);
        offlineMapsSourceNameNight = prefs.getString("offline_maps_source_name_night", offlineMapsSourceNight);
        mapViewVisible = prefs.getBoolean("map_view_visible", true);
        analyticsEnabled = prefs.getBoolean("enabled_analytics", false);
        defaultNavigator = prefs.getString("default_navigator", null);
        swapActionButtons = prefs.getBoolean("swap_action_buttons", false);
        dialogTextSize = prefs.getFloat("dialog_text_size", 0f);
        // Recomputed here because language has just been replaced.
        isRtl = isRtlLanguage(language);
        try {
            // cityid is stored as text; a missing key gives "0", and any text Integer.parseInt
            // rejects, such as "" or "12a", leaves cityId at 0.
            TrackingStore.cityId = Integer.parseInt(prefs.getString("cityid", "0"));
        } catch (RuntimeException e) {
            TrackingStore.cityId = 0;
        }
    }

    /**
     * The field changes in memory at once, and both keys go to disk in a single apply; a null
     * value removes its key through the Editor contract.
     */
    public static void saveOfflineMapsSource(SharedPreferences prefs, String fileName, String isoCode) {
        offlineMapsSource = fileName;
        offlineMapsSourceName = isoCode;
        prefs.edit()
                .putString("offline_maps_source", fileName)
                .putString("offline_maps_source_name", isoCode)
                .apply();
    }

    /**
     * Recording an explicit choice also turns off doNotDetectLaunchers, both in memory and on disk
     * in the same apply.
     */
    public static void setShowToastWhenMinimized(SharedPreferences prefs, boolean show) {
        showToastWhenMinimized = show;
        toastWhenMinimizedSet = true;
        doNotDetectLaunchers = false;
        prefs.edit()
                .putBoolean("show_toast_when_minimized", show)
                .putBoolean("do_not_detect_launchers", false)
                .apply();
    }

    /**
     * Every accessor in this class uses this one private file, so all keys share one namespace.
     */
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    public static boolean dragNDrop = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? false : true;

    /**
     * Created on the first call and cached. Locale.US fixes a dot as the decimal separator
     * whatever the device locale, with at most two and at least zero fraction digits, so 0.5 gives
     * "0.5" and 2.0 gives "2".
     */
    public static NumberFormat getNumberFormat() {
        NumberFormat result = numberFormat;
        if (result == null) {
            result = NumberFormat.getInstance(Locale.US);
            result.setMaximumFractionDigits(2);
            result.setMinimumFractionDigits(0);
            numberFormat = result;
        }
        return result;
    }

    public static void setChatBanConfirmed(Context context, String value) {
        chatBanConfirmed = value;
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // A null value removes the key, so null and absent read back the same.
        if (value == null) {
            edit.remove("chat_ban_confirmed");
        } else {
            edit.putString("chat_ban_confirmed", value);
        }
        edit.apply();
    }

    /**
     * Mirrors setOfflineMapsSource for the night map file and its name.
     */
    public static void setNightMapsSource(Context context, String fileName, String isoCode) {
        useOnlineMapsSource = false;
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("use_online_maps_source", useOnlineMapsSource).apply();
        saveNightMapsSource(prefs, fileName, isoCode);
    }

    public static void setDetectStorage(Context context, boolean value) {
        detectInternalExternalStorage = value;
        getPreferences(context).edit().putBoolean("detect_internal_external_storage", detectInternalExternalStorage).apply();
    }

    public static void saveNightMapsSource(SharedPreferences prefs, String fileName, String isoCode) {
        offlineMapsSourceNight = fileName;
        offlineMapsSourceNameNight = isoCode;
        prefs.edit()
                .putString("offline_maps_source_night", fileName)
                .putString("offline_maps_source_name_night", isoCode)
                .apply();
    }

    /**
     * Each of the two clearing calls writes use_online_maps_source as false and nulls the day or
     * night offline file. The flag is set to true only after them, so the later write wins and it
     * ends up true.
     */
    public static void setOnlineMapsSource(Context context, String variant_id) {
        setOfflineMapsSource(context, null, null);
        setNightMapsSource(context, null, null);
        useOnlineMapsSource = true;
        onlineMapsSource = variant_id;
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean("use_online_maps_source", useOnlineMapsSource);
        edit.putString("online_maps_source", onlineMapsSource);
        edit.apply();
    }

    public static void setDragNDrop(Context context, boolean dragNDrop) {
        AppSettings.dragNDrop = dragNDrop;
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // False is written explicitly instead of removing the key, because an absent key defaults
        // to true from API level 14, so removing it would turn the setting back on.
        if (dragNDrop) {
            edit.putBoolean("drag_n_drop", true);
        } else {
            edit.putBoolean("drag_n_drop", false);
        }
        edit.apply();
    }

    public static void setDefaultNavigator(Context context, String packageName) {
        defaultNavigator = packageName;
        getPreferences(context).edit().putString("default_navigator", defaultNavigator).apply();
    }

    public static void setHardwareAccelerated(Context context, boolean hardwareAccelerated) {
        AppSettings.hardwareAccelerated = hardwareAccelerated;
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // Removing the key is enough for false, because readSettings defaults this key to false.
        if (hardwareAccelerated) {
            edit.putBoolean("hardware_accelerated", true);
        } else {
            edit.remove("hardware_accelerated");
        }
        edit.apply();
    }

    public static void setMapViewVisible(Context context, boolean mapViewVisible) {
        AppSettings.mapViewVisible = mapViewVisible;
        getPreferences(context).edit().putBoolean("map_view_visible", mapViewVisible).apply();
    }

    public static void setAnalyticsEnabled(Context context, boolean value) {
        AppSettings.analyticsEnabled = value;
        getPreferences(context).edit().putBoolean("enabled_analytics", value).apply();
    }

    public static void setShowSoundEventsWarning(Context context, boolean value) {
        // The XOR makes the call do nothing when the value is unchanged; true removes the key
        // because an absent key already reads as true.
        if (showSoundEventsWarning ^ value) {
            showSoundEventsWarning = value;
            SharedPreferences.Editor editor = getPreferences(context).edit();
            if (value) {
                editor.remove("show_sound_events_warning");
            } else {
                editor.putBoolean("show_sound_events_warning", false);
            }
            editor.apply();
        }
    }
}
