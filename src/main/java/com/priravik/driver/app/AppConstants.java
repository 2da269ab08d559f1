/*
 * Fixed lookup data shared across the app as interface constants: option lists, package-name
 * lists, a UTC time zone, translucent colors, two pools of server base URLs and a two-row
 * transliteration table. Every field of an interface is implicitly public, static and final, so
 * each reference reads the same array or value.
 */
package com.priravik.driver.app;

import android.graphics.Color;

import java.util.TimeZone;

public interface AppConstants {
    final static String[] utcOffsets = new String[]{"-3", "-4", "-7"};
    final static String[] marketPackages = new String[]{"com.android.vending", "com.google.market", "com.google.vending", "com.yandex.store"};
    final static String[] launcherPackages = new String[]{"com.anddoes.launcher", "com.fede.launcher"};
    final static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Alpha 64 of 255 is about 25% opacity; the three colors below use alpha 128, about 50%.
     */
    final static int colorTransparentBlue = Color.argb(64, 42, 171, 228);
    final static int colorBlueTranslucent = Color.argb(128, 0, 0, 255);
    final static int colorBlueLight = Color.argb(128, 0, 127, 255);
    final static int colorBlueDeep = Color.argb(128, 0, 95, 255);
    /**
     * Six production base URLs, each ending in the same service path with a trailing slash.
     */
    final static String[] serverUrls = new String[]{
            "http://wds.drivers-one.example/Services/Driver.svc/",
            "http://wds.drivers-two.example/Services/Driver.svc/",
            "http://wds.drivers-three.example/Services/Driver.svc/",
            "http://wds2.drivers-one.example/Services/Driver.svc/",
            "http://wds2.drivers-two.example/Services/Driver.svc/",
            "http://wds2.drivers-three.example/Services/Driver.svc/"
    };
    /**
     * Six beta base URLs in the same form; four of them share one private-network host and differ
     * only in the path segment before the service path.
     */
    final static String[] betaServerUrls = new String[]{
            "http://wds-beta.drivers-two.example/Services/Driver.svc/",
            "http://wds5.drivers-two.example/Services/Driver.svc/",
            "http://10.145.15.80/wds5/Services/Driver.svc/",
            "http://10.145.15.80/wds10/Services/Driver.svc/",
            "http://10.145.15.80/wds15/Services/Driver.svc/",
            "http://10.145.15.80/wds20/Services/Driver.svc/"
    };
    String[] zoneHeightOptions = {"5", "10", "15"};
    /**
     * Each inner array is a pair of character bounds, low value first and high value second.
     */
    char[][] georgianCharRanges = {
            {'\u10a0', '\u10c0'},
            {'\u10d0', '\u10f0'}
    };
    /**
     * Row 0 holds 33 uppercase Latin spellings and row 1 holds the same 33 in lowercase, so one
     * position picks the same letter in either case.
     */
    String[][] transliterationTable = new String[][]{
            new String[]{
                    "A", "B", "G", "D", "E", "V", "Z", "T",
                    "I", "K'", "L", "M", "N", "O", "P'", "ZH",
                    "R", "S", "T'", "U", "P", "K", "GH", "Q",
                    "SH", "CH", "TS", "DZ", "TS'", "CH'", "KH", "J",
                    "H"},
            new String[]{
                    "a", "b", "g", "d", "e", "v", "z", "t",
                    "i", "k'", "l", "m", "n", "o", "p'", "zh",
                    "r", "s", "t'", "u", "p", "k", "gh", "q",
                    "sh", "ch", "ts", "dz", "ts'", "ch'", "kh", "j",
                    "h"}
    };
}
