/*
 * Builds a context whose configuration, and so its resources, use the given locale.
 */
package ru.priravik.tools;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources use the given locale (for attachBaseContext).
 */
public final class LocaleWrapper {

    private LocaleWrapper() {
    }

    public static Context wrap(Context base, Locale locale) {
        if (base == null || locale == null) {
            return base;
        }
        // This changes the process-wide default locale too.
        Locale.setDefault(locale);
        // The base configuration is copied, so the base context keeps its own.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }
}
