/*
 * Picks the app locale. A language saved in AppSettings wins, with its country when one is set,
 * and is returned without calling setLocale. Otherwise the network code from CellUtils is looked
 * up in the mcc resource array, whose entries pair by index with language_codes; failing that, the
 * device language is used if some language_codes entry starts with it, and en_US is the last
 * fallback. The derived locale is then saved through AppSettings.setLocale, and language_codes
 * entries are "language,country" strings read by parseLocale.
 */
package com.priravik.driver.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver5.R;

import java.util.Locale;

import ru.priravik.tools.CellUtils;

public abstract class LocaleUtils {
    private static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    public static Locale resolveLocale(Context context) {
        Locale locale = null;
        boolean foundLanguage = !TextUtils.isEmpty(AppSettings.language);

        String mcc;
        if (foundLanguage) {
            if (TextUtils.isEmpty(AppSettings.country)) {
                locale = new Locale(AppSettings.language);
            } else {
                locale = new Locale(AppSettings.language, AppSettings.country);
            }
        } else {
            mcc = CellUtils.getMccMnc(context);

            // Language listed for the network's country code
            mccLookup:
            {
                if (!TextUtils.isEmpty(mcc)) {
                    Resources resources = context.getResources();
                    String[] mccs = resources.getStringArray(R.array.mcc);

                    if (mccs.length > 0) {
                        int i = 0;

                        while (i < mccs.length) {
                            if (!mcc.equals(mccs[i])) {
                                ++i;
                                continue;
                            }

                            String[] languageCodes = resources.getStringArray(R.array.language_codes);

                            // The two arrays are paired by index, so a match past the end of
                            // language_codes is treated as no match.
                            if (languageCodes.length > i) {
                                String languageCode = languageCodes[i];

                                if (!TextUtils.isEmpty(languageCode)) {
                                    locale = parseLocale(languageCode);
                                    break mccLookup;
                                }
                            }
                            // Only the first mcc entry equal to the code is tried; an empty
                            // language code there ends the search.
                            break;
                        }
                    }
                }

                // Reached on every exit from the block except the successful break, so a failed
                // lookup always leaves locale null.
                locale = null;
            }

            if (locale != null && !TextUtils.isEmpty(locale.getLanguage())) {
                foundLanguage = true;
            } else {
                foundLanguage = false;
            }

            if (!foundLanguage) {
                Resources resources = context.getResources();
                Locale defaultLocale = Locale.getDefault();
                String language;

                if ((defaultLocale != null) && (language = defaultLocale.getLanguage()) != null) {
                    String[] languageCodes = resources.getStringArray(R.array.language_codes);

                    int length = languageCodes.length;

                    for (int index = 0; index < length; ++index) {
                        String str = languageCodes[index];

                        // A prefix match keeps only the language: device language "pt" matching an
                        // entry "pt,BR" yields Locale("pt") without a country.
                        if (!TextUtils.isEmpty(str) && str.startsWith(language)) {
                            locale = parseLocale(language);
                            break;
                        }
                    }
                }
            }

            if (locale == null || TextUtils.isEmpty(locale.getLanguage())) {
                locale = DEFAULT_LOCALE;
            }

            AppSettings.setLocale(context, locale);
        }

        return locale;
    }

    public static Locale parseLocale(String locale) {
        if (!TextUtils.isEmpty(locale)) {
            String[] parts = locale.split(",", 0);
            if (!CollectionUtils.isEmpty(parts)) {
                Locale result = null;
                // Example: "es,,MX" splits into ["es", "", "MX"], the empty part is skipped and
                // the result is es_MX; "fr" has no second part and falls to Locale("fr").
                for (int i = 1; i < parts.length; i++) {
                    if (!TextUtils.isEmpty(parts[i])) {
                        result = new Locale(parts[0], parts[i]);
                        break;
                    }
                }

                if (result == null || TextUtils.isEmpty(result.getISO3Language())) {
                    result = new Locale(parts[0]);
                }

                return result;
            }
        }

        return DEFAULT_LOCALE;
    }
}
