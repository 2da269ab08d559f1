package com.priravik.driver.util;

import java.util.regex.Pattern;

/**
 * Patterns that find phone numbers in chat text (for links, and to strip them from copied text).
 */
public final class PhoneUtils {

    /** A phone number: optional +, then 7 to 15 digits that may be split by spaces, dashes, dots or brackets. */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d(?:[\\s\\-.()]*\\d){6,14}");

    /** What is left of a number once the phones are gone: runs of 5 or more digits. */
    private static final Pattern PHONE_DIGITS = Pattern.compile("\\d{5,}");

    private PhoneUtils() {
    }

    public static Pattern phonePattern() {
        return PHONE;
    }

    public static Pattern phoneDigitsPattern() {
        return PHONE_DIGITS;
    }
}
