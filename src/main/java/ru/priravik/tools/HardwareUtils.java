package ru.priravik.tools;

import android.os.Build;

public final class HardwareUtils {

    private HardwareUtils() {
    }

    /**
     * Hardware-accelerated drawing exists from API 11 (Honeycomb).
     */
    public static boolean isAccelerationSupported() {
        return Build.VERSION.SDK_INT >= 11;
    }
}
