/*
 * Static queries of the device through the Context's resources, system services and package
 * manager, plus the global system configuration and storage state. Several of them return a
 * fallback (false, null or "-1") when a service, permission or value is missing instead of
 * throwing, while the plain getters pass framework exceptions on.
 */
package ru.priravik.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device, telephony and configuration queries.
 */
public final class CellUtils {

    private CellUtils() {
    }

    /**
     * Throws Resources.NotFoundException for an id that is not a boolean resource.
     */
    public static boolean getBool(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * A missing resource reads as false.
     */
    public static boolean getBoolSafe(Context context, int resId) {
        try {
            return getBool(context, resId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * The device id (IMEI/MEID) when the app may read it, otherwise null.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            // Without READ_PHONE_STATE, null is returned before the telephony service is touched.
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The device's unique id (Settings.Secure.ANDROID_ID).
     */
    @SuppressLint("HardwareIds")
    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The mobile country code of the SIM/network, "-1" when unknown.
     */
    public static String getMcc() {
        int mcc = Resources.getSystem().getConfiguration().mcc;
        // A configuration mcc of 0 means no code is known: 250 gives "250", and 0 gives "-1".
        return mcc == 0 ? "-1" : String.valueOf(mcc);
    }

    /**
     * The network operator (MCC + MNC), e.g. "25001", or null when unknown.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String operator = manager.getNetworkOperator();
            // An operator string shorter than three characters cannot hold a country code, so the
            // SIM operator is tried; for example "" from the network falls back to the SIM's
            // "25001".
            if (operator == null || operator.length() < 3) {
                operator = manager.getSimOperator();
            }
            if (operator != null && operator.length() >= 3) {
                return operator;
            }
        }
        return null;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The service fills the fresh MemoryInfo in place, and that object is returned.
        manager.getMemoryInfo(info);
        return info;
    }

    public static boolean hasGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean isLandscape(Configuration configuration) {
        // A null configuration counts as not landscape.
        return configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscapeMode(Context context) {
        return isLandscape(context.getResources().getConfiguration());
    }

    /**
     * True when the device has a location feature and some provider of it is switched on.
     */
    public static boolean isLocationAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Only when the device reports none of the three location features does this return false
        // at once.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 28 the master location switch is checked first; when it is off, the providers
        // are not asked.
        if (Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) {
            return false;
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isSdCardAvailable() {
        // Only the fully mounted state counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
