/*
 * Finds which of a fixed set of navigation apps are installed and opens one with a route to a
 * destination. An app counts as installed when PackageManager returns its application info; any
 * exception means not installed. Callers pick an enum constant, call setDestination on it, then
 * pass it to launchNavigation, which starts a VIEW intent limited to that package. The destination
 * is stored on the enum constant itself, so every holder of that constant shares it.
 */
package com.priravik.driver.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NavigationApps {

    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        }
        catch (Exception exc) {
            return false;
        }
    }

    public static List<NavigationApp> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return Collections.emptyList();
        }

        List<NavigationApp> result = new ArrayList<>();
        // The result follows the enum's declaration order.
        for (NavigationApp app : NavigationApp.values()) {
            if (isPackageInstalled(pm, app.getPackageName())) {
                result.add(app);
            }
        }
        return result;
    }

    public static NavigationApp findAppByPackage(Context context, String packageName) {
        // A null or empty name returns null before any package lookup.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        for (NavigationApp app : getInstalledApps(context)) {
            if (packageName.equals(app.getPackageName())) {
                return app;
            }
        }
        return null;
    }

    public static void launchNavigation(Context context, NavigationApp app) {
        PackageManager pm = context.getPackageManager();

        // проверяем, установлено ли требуемое приложение
        try {
            // Throws if the package is missing; that exception, like a failed startActivity, is
            // only printed, so nothing is launched.
            pm.getApplicationInfo(app.getPackageName(), 0);

            context.startActivity(app.createIntent());
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public enum NavigationApp {
        GOOGLEMAPS("Google Maps", "com.google.android.apps.maps", "google.navigation:q=%1$f,%2$f"),
        /**
         * This template puts longitude first: lat 55.75, lng 37.62 gives
         * ".../to/37.620000,55.750000", since %f prints six decimals.
         */
        DUBLGIS("2GIS", "ru.dublgis.dgismobile", "https://2gis.ru/routeSearch/rsType/car/to/%2$f,%1$f"),
        NAVITEL("Navitel", "com.navitel", "google.navigation:ll=%1$f,%2$f"),
        WAZE("Waze", "com.waze", "https://waze.com/ul?ll=%1$f,%2$f");

        private String appName;
        private String packageName;
        private String uriTemplate;

        private float destLatitude;
        private float destLongitude;

        NavigationApp(String appName, String packageName, String uriTemplate) {
            this.appName = appName;
            this.packageName = packageName;
            this.uriTemplate = uriTemplate;
        }

        private Uri buildUri() {
            // Locale.ENGLISH keeps a dot as the decimal separator, which the URI schemes need.
            return Uri.parse(String.format(Locale.ENGLISH, uriTemplate,
                    destLatitude, destLongitude));
        }

        public NavigationApp setDestination(double lat, double lng) {
            destLatitude = (float) lat;
            destLongitude = (float) lng;
            return this;
        }

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(buildUri());
            intent.setPackage(getPackageName());
            return intent;
        }
    }
}
