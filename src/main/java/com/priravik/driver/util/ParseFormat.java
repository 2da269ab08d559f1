/*
 * Parsing helpers that return 0 or a default instead of throwing, for plain strings and positions
 * of a string array, plus fixed formats for floats, timestamps, joins and repetition.
 */
package com.priravik.driver.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public abstract class ParseFormat {
    /**
     * Null, empty, non-numeric and out-of-range input such as "12a" or "99999999999" all return
     * defaultValue.
     */
    public static int parseIntOrDefault(String src, int defaultValue) {
        if (!TextUtils.isEmpty(src)) {
            try {
                return Integer.parseInt(src);
            } catch (NumberFormatException ignored) {
            }
        }

        return defaultValue;
    }

    /**
     * A missing position, a null element and a bad number all give 0, so a stored zero looks the
     * same as a failure.
     */
    public static long parseLongAt(String[] array, int id) {
        final String string = getOrEmpty(array, id);

        if (!TextUtils.isEmpty(string)) {
            try {
                return Long.valueOf(string);
            } catch (Throwable ignored) {
            }
        }

        return 0l;
    }

    public static int parseIntAt(String[] array, int id) {
        final String string = getOrEmpty(array, id);

        if (!TextUtils.isEmpty(string)) {
            try {
                return Integer.valueOf(string);
            } catch (Throwable ignored) {
            }
        }

        return 0;
    }

    public static float parseFloatAt(String[] array, int id) {
        final String string = getOrEmpty(array, id);

        if (!TextUtils.isEmpty(string)) {
            try {
                return Float.valueOf(string);
            } catch (Throwable ignored) {
            }
        }

        return .0f;
    }

    /**
     * Prepare float number for output. It's always format #.##
     *
     * @param tax input
     * @return string output
     */
    public static String formatFloat(float tax) {
        final DecimalFormatSymbols settings = new DecimalFormatSymbols();
        settings.setDecimalSeparator('.');
        // "#.##" keeps at most two decimals with half-even rounding and drops trailing zeros: 3.0f
        // gives "3", 0.125f gives "0.12".
        return new DecimalFormat("#.##", settings).format(tax);
    }

    public static String formatTimestamp(long time) {
        // Fields are read in the device's default time zone; the locale only fixes the calendar
        // rules.
        final Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(time);

        final StringBuilder builder = new StringBuilder(17); // e.g. 23:59, 31.12.2016
        int value;

        // time
        value = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours are not padded while minutes are, e.g. 7:03.
        builder.append(value);
        builder.append(':');
        value = calendar.get(Calendar.MINUTE);
        if (value < 10) {
            builder.append('0');
        }
        builder.append(value);

        // delimeter
        builder.append(',');
        builder.append(' ');

        // day
        value = calendar.get(Calendar.DAY_OF_MONTH);
        builder.append(value);
        builder.append('.');

        // month
        value = calendar.get(Calendar.MONTH);
        // MONTH is zero-based, so padding is decided before adding one: 8 becomes "09", 9 becomes
        // "10"; the day stays unpadded, giving "7:03, 5.03.2016".
        if (value < 9) {
            builder.append('0');
        }
        builder.append(value + 1);
        builder.append('.');

        // year
        value = calendar.get(Calendar.YEAR);
        // Years below 1000 are padded to four digits, e.g. 45 becomes "0045".
        if (value < 1000) {
            builder.append('0');

            if (value < 100) {
                builder.append('0');

                if (value < 10) {
                    builder.append('0');
                }
            }
        }
        builder.append(value);

        return builder.toString();
    }

    public static String getOrEmpty(String[] array, int id) {
        // Never returns null; id must not be negative, since only the upper bound is checked.
        if (null == array ||
                array.length <= id ||
                null == array[id]) {
            return "";
        }

        return array[id];
    }

    public static <T, U> String joinArrays(U delimiter, T[]... arrays) {
        final StringBuilder sb = new StringBuilder();
        boolean mark = true;

        // The delimiter goes between every pair of items across all arrays; null arrays are
        // skipped, but null items are printed as "null". Example: ",", ["a","b"], null, ["c"] give
        // "a,b,c".
        for (T[] array : arrays) {
            if (null != array) {
                for (T item : array) {
                    if (mark) {
                        mark = false;
                    } else {
                        sb.append(delimiter);
                    }

                    sb.append(item);
                }
            }
        }

        return sb.toString();
    }

    public static String repeatString(String str, int length) {
        // Builds length NUL characters and replaces each with str, so ("ab", 3) gives "ababab"; a
        // negative length throws.
        return str == null ? "" : new String(new char[length]).replace("\0", str);
    }
}
