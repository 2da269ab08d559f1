package ru.priravik.tools;

import android.text.TextUtils;

import java.util.Collection;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Joins the non-empty parts with the separator: join(", ", "Main St", null, "5") gives "Main St, 5".
     */
    public static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    builder.append(part);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Joins the items' texts (toString) with the separator; null items are skipped.
     */
    public static String joinItems(String separator, Collection<?> items) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (Object item : items) {
                if (item == null) {
                    continue;
                }
                if (!first) {
                    builder.append(separator);
                }
                builder.append(item);
                first = false;
            }
        }
        return builder.toString();
    }

    /**
     * Picks the Russian plural form for n from {one, few, many}: 1, 21 → one; 2-4, 22-24 → few;
     * 0, 5-20, 25 → many. A shorter array falls back to its last form.
     */
    public static String getPluralForm(int n, String[] forms) {
        if (forms == null || forms.length == 0) {
            return "";
        }
        int abs = Math.abs(n);
        int mod10 = abs % 10;
        int mod100 = abs % 100;
        int index;
        if (mod10 == 1 && mod100 != 11) {
            index = 0;
        } else if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            index = 1;
        } else {
            index = 2;
        }
        return forms[Math.min(index, forms.length - 1)];
    }
}
