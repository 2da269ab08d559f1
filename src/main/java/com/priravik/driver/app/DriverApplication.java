/*
 * Static members here act as one shared state for the whole process, and onCreate fills it in a
 * fixed order. First comes the context for static helpers, then settings, then the location
 * source, then fonts, and only in the main process the TrackingStore restores, theme and signal
 * listening. Location runs in two steps: connectLocationClient or initLocationManager chooses the
 * source, and requestLocationSettings or startLocationUpdates starts the stream;
 * stopLocationClient and resetState undo them. Accepted fixes update lastLocation, trip distance
 * and the TrackingStore route flags, then reach the weakly held UI listener and trackingRecorder.
 */
package com.priravik.driver.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.service.SoundManager;
import com.priravik.driver.service.WebSocketService;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.ui.utils.TouchTracker;
import com.priravik.driver.util.AnalyticsTracker;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver.util.LocationForwarder;
import com.priravik.driver.util.SizeFormatter;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.location.listeners.LocationDispatcher;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static state for the driver app. It owns the location source, either a Google API
 * client (fused) or the platform LocationManager, plus the signal-strength listener and the list
 * of services started and stopped together. Every accepted fix from either source ends in
 * onLocationChanged(Location).
 */
public class DriverApplication extends Application implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Most recent fix that passed LocationFilter.isAccurate. onLocationChanged measures trip
     * distance from it before replacing it, and the fused start path may seed it from the last
     * known location.
     */
    public static Location lastLocation;
    public static boolean isAppClosing;
    public static boolean isAppRunning;
    public static boolean isSuspended;
    public static boolean isInternalStart;
    public static boolean isSessionStarted;
    /**
     * Once set, requestLocationSettings shows the activity's own alert instead of the system
     * resolution dialog.
     */
    public static boolean resolutionShown = false;
    public static boolean useFusedLocation;
    /**
     * Set to 1 when location updates are requested and to -1 on a resolvable connection failure.
     */
    public static int locationState;
    /**
     * Integer.MAX_VALUE marks an unknown strength, which appendSignalStrength skips.
     */
    public static int signalStrength = Integer.MAX_VALUE;
    /**
     * Provider used on the platform path; startLocationUpdates requests it only if the device
     * lists it among its providers.
     */
    public static String defaultProvider = LocationManager.GPS_PROVIDER;
    public static String googleApiErrorName;
    public static LocationManager locationManager;
    /**
     * UI listener held weakly so this static does not keep a screen alive; each accepted fix is
     * posted to it on the UI thread.
     */
    public static WeakReference<LocationListener> lastLocationListener;
    /**
     * Fused callback kept so it can be removed; null while none is registered.
     */
    public static LocationForwarder fusedLocationCallback;
    public static LoginInfo loginInfo;
    public static AnalyticsTracker analyticsTracker;
    /** Application.onCreate has run; a restart of the process (saved state only) finds it false. */
    public static boolean initialized;
    /** The driver stopped work: the screen must not start the service again. */
    public static boolean stopped = false;
    /** The fine-location permission was granted. */
    public static boolean locationGranted;
    private static Context mInstance;
    /**
     * Service classes that are started and stopped as one group.
     */
    private static final List<Class> serviceClasses = new ArrayList<Class>(1);
    /**
     * A class already in the list is not added again.
     */
    public static void registerServiceClass(Class clazz) {
        if (serviceClasses.indexOf(clazz) < 0)
            serviceClasses.add(clazz);
    }

    /**
     * Receives each fix accepted by onLocationChanged.
     */
    public static LocationDispatcher trackingRecorder = new LocationDispatcher();

    public static Context getAppContext() {
        // Null until onCreate runs; static helpers such as hasLocationPermission and
        // isPlayServicesAvailable depend on it.
        return mInstance;
    }

    /**
     * With callForeground true this is a full shutdown: flags are cleared, sound is released,
     * TrackingStore is reset from preferences, services and location are stopped, the signal
     * listener is dropped, timers are cancelled, and the process is killed. With false it only
     * clears cached drawables and stops touch tracking.
     */
    public static void resetState(Context context, boolean callForeground) {
        if (callForeground) {
            DriverApplication.isAppRunning = false;
            DriverApplication.isAppClosing = false;
        }
        TrackingStore.clearMenuDrawables();
        TrackingStore.iconDrawable = null;
        if (callForeground) {
            SoundManager.getInstance().release();
            TrackingStore.resetState(context.getSharedPreferences("Preferences", Context.MODE_PRIVATE));
            stopDriverService(context);
            stopWebSocketService(context);
            stopRegisteredServices(context);
            stopLocationClient();
            releaseSignalListener(context);
            TimerUtils.cancel();
            // The condition holds on every API level from 14 on, so there the kill always runs.
            if (Build.VERSION.SDK_INT >= 14 || Process.supportsProcesses()) {
                Process.killProcess(Process.myPid());
            }
        }
        TouchTracker.stopTracking();
    }

    public static void clearPreferences(SharedPreferences prefs) {
        clearPreferences(prefs, true);
    }

    /**
     * Removes the city and zone keys; with clearOrdersOrder the saved zone and order orderings and
     * their in-memory caches go too. apply updates the in-memory preferences at once, so
     * TrackingStore.resetState reads the cleared values even though the disk write happens later.
     */
    public static void clearPreferences(SharedPreferences prefs, boolean clearOrdersOrder) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("cityid");
        editor.remove("cityname");
        editor.remove("zones");
        editor.remove("zoneshist");
        if (clearOrdersOrder) {
            editor.remove("zones_order");
            TrackingStore.zoneOrderCache = null;
            editor.remove("orders_order");
            TrackingStore.orderOrderCache = null;
        }
        editor.apply();
        TrackingStore.resetState(prefs);
    }

    /**
     * Each instance keeps the generation that was current when it was created. Bumping
     * signalListenCounter makes older instances ignore callbacks, even if unregistering them
     * failed.
     */
    private static class SignalStrengthListener extends PhoneStateListener {
        private final int generation;

        SignalStrengthListener(int generation) {
            this.generation = generation;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (generation != DriverApplication.signalListenCounter || signalStrength == null) {
                return;
            }
            // GSM values 0 to 30 are scaled with SizeFormatter.scaleIndex, and anything else, such
            // as 31 or more, is stored as the unknown sentinel. Other networks store the lower of
            // the CDMA and EVDO dBm readings; for example, -90 and -95 give -95.
            if (signalStrength.isGsm()) {
                int dbm = signalStrength.getGsmSignalStrength();
                if (dbm >= 0 && dbm < 31) {
                    DriverApplication.signalStrength = SizeFormatter.scaleIndex(dbm);
                } else {
                    DriverApplication.signalStrength = Integer.MAX_VALUE;
                }
            } else {
                DriverApplication.signalStrength = Math.min(signalStrength.getCdmaDbm(), signalStrength.getEvdoDbm());
            }
        }
    }

    /**
     * Appends a comma and the value only when a strength is known; for example, -95 appends
     * ",-95". With the sentinel the builder is left unchanged.
     */
    public static void appendSignalStrength(StringBuilder params) {
        int dbm = DriverApplication.signalStrength;
        if (dbm != Integer.MAX_VALUE) {
            params.append(',');
            params.append(dbm);
        }
    }

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private static File photoDirectory;

    /**
     * Computed once and cached; null when there is no external storage root. The directory itself
     * is not created here.
     */
    public static File getPhotoDirectory() {
        if (photoDirectory == null) {
            File rootsd = Environment.getExternalStorageDirectory();
            photoDirectory = rootsd != null ? new File(rootsd, "DriverApp/photo") : null;
        }
        return photoDirectory;
    }

    /**
     * Each start is tried on its own, so one failing class does not stop the rest; a null context
     * does nothing.
     */
    public static void startRegisteredServices(Context context) {
        if (context == null || serviceClasses == null)
            return;
        for (Class clazz : serviceClasses) {
            try {
                context.startService(new Intent(context, clazz));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets TrackingStore.isLoading when the fix is within updateIntervalMs of the first route
     * point, and isRefreshing when it is within that value of the last point. An empty route or
     * the TAXIMETER error sets both at once. Flags only change from false to true here, and with
     * updateIntervalMs at 0 or less nothing changes. Example: with updateIntervalMs 100, a first
     * point 80 m away and a last point 500 m away, only isLoading becomes true.
     */
    public static void updateLocationFlags(Location location) {
        boolean isTaximeter = "TAXIMETER".equals(TrackingStore.errorMessage);
        if (CollectionUtils.isEmpty(TrackingStore.routePoints) || isTaximeter) {
            TrackingStore.isLoading = true;
            TrackingStore.isRefreshing = true;
            return;
        }
        if (TrackingStore.updateIntervalMs > 0) {
            if (!TrackingStore.isLoading) {
                LatLng point = TrackingStore.routePoints.get(0);
                if (point != null) {
                    float distance = LocationFilter.distanceMeters(location.getLatitude(), location.getLongitude(), point.latitude, point.longitude);
                    if (distance <= TrackingStore.updateIntervalMs)
                        TrackingStore.isLoading = true;
                }
            }
            if (!TrackingStore.isRefreshing) {
                LatLng point = TrackingStore.routePoints.get(TrackingStore.routePoints.size() - 1);
                if (point != null) {
                    float distance = LocationFilter.distanceMeters(location.getLatitude(), location.getLongitude(), point.latitude, point.longitude);
                    if (distance <= TrackingStore.updateIntervalMs)
                        TrackingStore.isRefreshing = true;
                }
            }
        }
    }

    public static void stopDriverService(Context context) {
        try {
            context.stopService(new Intent(context, DriverService.serviceClass));
        } catch (Throwable ignored) {
        }
    }

    /**
     * From API 21 on, the result is true when a process with foreground importance lists this
     * package; on older levels the package of the top task is compared. Requires onCreate to have
     * set the context.
     */
    public static boolean isAppInForeground() {
        boolean inForeground = false;
        Context context = getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // null when no process runs (the API's documented answer)
            for (int i = 0; processes != null && i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo process = processes.get(i);
                if (process != null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : process.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } else {
            inForeground = am.getRunningTasks(1).get(0).topActivity.getPackageName()
                    .equals(context.getPackageName());
        }
        return inForeground;
    }

    public static void stopWebSocketService(Context context) {
        try {
            context.stopService(new Intent(context, WebSocketService.class));
        } catch (Throwable ignored) {
        }
    }

    public static boolean isKeyguardLocked() {
        return ((KeyguardManager) getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * Repeats the route-flag checks for the stored fix, but only if it still passes the accuracy
     * and freshness filter at the current server time.
     */
    public static void processLastLocation() {
        if (lastLocation != null && LocationFilter.isAccurate(lastLocation))
            updateLocationFlags(lastLocation);
    }

    /**
     * Counterpart of startRegisteredServices; each stop failure is ignored.
     */
    public static void stopRegisteredServices(Context context) {
        if (context == null || serviceClasses == null)
            return;
        for (Class clazz : serviceClasses) {
            try {
                context.stopService(new Intent(context, clazz));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs two independent steps. On the platform path, updates start at once when a manager
     * exists and permission is held. Then, if a Google API client exists, a settings check runs
     * and its callback decides. The context must be a BaseActivity for the resolution branch.
     */
    public static void requestLocationSettings(final Context context) {
        if (!useFusedLocation || AppSettings.useOnlyGps) {
            if (locationManager != null && DriverApplication.hasLocationPermission())
                startLocationUpdates();
        }
        if (googleApiClient != null) {
            // Rebuilt on each call so the interval follows the current
            // TrackingStore.getMinInterval.
            buildLocationRequest();
            LocationSettingsRequest.Builder request = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            request.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, request.build())
                    .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    final LocationSettingsStates state = locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case 0: {
                            // Status code 0 starts updates with no further check.
                            startLocationUpdates();
                            break;
                        }
                        case 6: {
                            // Even when a resolution is asked for, updates start if GPS or network
                            // location is usable; only otherwise is the user prompted.
                            if (state != null && (state.isGpsUsable()|| state.isNetworkLocationUsable()))
                                startLocationUpdates();
                            else {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // The system dialog is offered once per process, with request
                                    // code 1; later calls fall back to the activity's own location
                                    // alert.
                                    if (resolutionShown)
                                        ((BaseActivity)context).showLocationAlert();
                                    else {
                                        resolutionShown = true;
                                        // Show the dialog by calling startResolutionForResult().
                                        status.startResolutionForResult((BaseActivity)context, 1);
                                    }
                                } catch (IntentSender.SendIntentException e) {
                                    Log.e(null, "Exception while starting resolution activity", e);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    private static SignalStrengthListener signalListener;
    private static int signalListenCounter;
    /**
     * Incrementing the counter first invalidates the current listener and any pending
     * registration, even if unregistering throws or the telephony manager is missing.
     */
    private static void releaseSignalListener(Context context) {
        // cancel current listener at anyway
        signalListenCounter++;
        if (signalListener != null) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    manager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Throwable ignore) {}
            signalListener = null;
        }
    }

    /**
     * Acts only on the platform path and with the fine-location permission; otherwise
     * locationManager keeps its value. If that value is null, the platform branch of
     * startLocationUpdates does nothing.
     */
    public static void initLocationManager() {
        if (!useFusedLocation || AppSettings.useOnlyGps) {
            if (DriverApplication.hasLocationPermission())
                locationManager = (LocationManager) mInstance.getSystemService(LOCATION_SERVICE);
        }
    }

    /**
     * Updates are removed before disconnecting, because stopLocationUpdates needs a connected
     * client to remove the fused callback.
     */
    public static void stopLocationClient() {
        stopLocationUpdates();
        if (googleApiClient != null) {
            if (googleApiClient.isConnecting() || googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            // A client whose connection failed is dropped too, so that a new one is built.
            googleApiClient = null;
        }
    }

    /**
     * Because stopLocationClient clears googleApiClient, connectLocationClient can build a new
     * client when Play services are available; otherwise the platform manager is fetched.
     */
    public static void restartLocation() {
        stopLocationClient();
        if (!((DriverApplication) mInstance).connectLocationClient())
            initLocationManager();
    }

    public static boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mInstance) == 0;
    }

    /**
     * On the platform path, updates are requested from defaultProvider with getMinInterval as the
     * minimum time and getBatchSize as the minimum distance, and the listener is kept for removal.
     * On the fused path, it needs permission and a connected client, seeds lastLocation from the
     * last known fix when that fix passes the filter, and then requests updates with
     * locationRequest, which buildLocationRequest must already have built.
     */
    public static void startLocationUpdates() {
        if (!useFusedLocation || AppSettings.useOnlyGps) {
            if (locationManager != null) {
                // Set before the provider check, so it reads 1 even when defaultProvider is
                // missing and nothing is requested.
                locationState = 1;
                if (locationManager.getAllProviders().contains(defaultProvider))
                    locationManager.requestLocationUpdates(defaultProvider, TrackingStore.getMinInterval(), TrackingStore.getBatchSize(), platformLocationListener = new LocationFilter() {
                        @Override
                        public void onLocationChanged(Location location) {
                            ((DriverApplication)mInstance).onLocationChanged(location);
                        }
                    });
            }
        } else if (DriverApplication.hasLocationPermission() && googleApiClient != null &&  googleApiClient.isConnected()) {
            locationState = 1;
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null && LocationFilter.isAccurate(location))
                    lastLocation = location;
                // A SecurityException from getLastLocation only skips the seeding; updates are
                // still requested below.
                if (lastLocation != null) {
                    updateLocationFlags(lastLocation);
                }
            } catch (SecurityException e) {
            }
            // The forwarder is built around this Application and stored so stopLocationUpdates can
            // remove it.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, fusedLocationCallback = new LocationForwarder((DriverApplication)mInstance));
        }
    }

    /**
     * Removes whichever source is active and clears the stored callback, so a second call does
     * nothing.
     */
    public static void stopLocationUpdates() {
        if (useFusedLocation && googleApiClient != null && googleApiClient.isConnected()) {
            if (fusedLocationCallback != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, fusedLocationCallback);
                fusedLocationCallback = null;
            }
        } else if (locationManager != null && platformLocationListener != null && DriverApplication.hasLocationPermission()) {
            locationManager.removeUpdates(platformLocationListener);
            platformLocationListener = null;
        }
    }

    public static boolean hasLocationPermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(mInstance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the night style when AppSettings.theme equals that string resource id, and the day
     * style for any other value.
     */
    public void applyTheme() {
        setTheme(AppSettings.theme == R.string.abc_activitychooserview_choose_application ? R.style.TaximaximThemeNight : R.style.TaximaximThemeDay);
    }

    /**
     * Returns true only when a new client is built here; false when useOnlyGps is set, Play
     * services are unavailable, or a client already exists. The callbacks registered are this
     * object's onConnected, onConnectionSuspended and onConnectionFailed.
     */
    public boolean connectLocationClient() {
        boolean useGooglePlay = false;
        if (!AppSettings.useOnlyGps) {
            // Assigns the static flag on every call that is not restricted to GPS, so the other
            // methods switch source whenever Play services availability changes.
            boolean useFusedLocation = DriverApplication.useFusedLocation = isPlayServicesAvailable();
            if (useFusedLocation && googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .addApi(LocationServices.API)
                        .build();
                // connect is asynchronous and onConnected is empty, so updates begin only when
                // startLocationUpdates runs after the connection is up, for example from the
                // requestLocationSettings callback.
                googleApiClient.connect();
                useGooglePlay = true;
            }
        }
        return useGooglePlay;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context and settings come first, because connectLocationClient reads
        // AppSettings.useOnlyGps and the static helpers read mInstance.
        mInstance = this;
        AppSettings.loadSettings(this);
        if (!connectLocationClient())
            initLocationManager();
        analyticsTracker = AnalyticsTracker.getInstance(this);
        // Each typeface is loaded only when it is not already set; a failure is logged and leaves
        // the field null.
        if (FontUtils.regularTypeface == null) {
            try {
                FontUtils.regularTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular-Compact.ttf");
            } catch (Throwable t) {
                Log.e(getPackageName(), "can not create normal typeface: " + t);
            }
        }
        if (FontUtils.boldTypeface == null) {
            try {
                FontUtils.boldTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold-Compact.ttf");
            } catch (Throwable t) {
                Log.e(getPackageName(), "can not create bold typeface: " + t);
            }
        }
        // Restoring stored data, applying the theme and listening for signal strength happen only
        // in the main process, so the app's other processes skip them.
        if (isMainProcess()) {
            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            TrackingStore.loadOrderCaches(this, prefs);
            TrackingStore.restoreStack(this);
            TrackingStore.restoreTrack(this);
            TrackingStore.restoreAlarm(prefs);

            applyTheme();
            listenSignalStrength();
        }
    }

    /**
     * Returns false only when the entry for this pid has a process name different from the package
     * name, for example "a.b:worker" for package "a.b". Every other case, errors included, counts
     * as main.
     */
    private boolean isMainProcess() {
        if (!Process.supportsProcesses()) {
            return true;
        }
        try {
            final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null) {
                    final String MY_PACKAGE_NAME = getPackageName();
                    if (TextUtils.isEmpty(MY_PACKAGE_NAME))
                        return true;

                    final int MY_PID = Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo info : processes)
                        if (info != null && info.pid == MY_PID)
                            return MY_PACKAGE_NAME.equals(info.processName);
                }
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * The release bumps the counter, then this call takes the next value; for example, 3 becomes 4
     * and then 5. The posted registration runs only if no later release or listen has changed the
     * counter in the meantime.
     */
    private void listenSignalStrength() {
        releaseSignalListener(this);
        final int generation = ++DriverApplication.signalListenCounter;

        UiThread.post(new Runnable() {
            @Override
            public void run() {

                if (generation == DriverApplication.signalListenCounter) {
                    try {
                        TelephonyManager manager = (TelephonyManager) DriverApplication.this.getSystemService(Context.TELEPHONY_SERVICE);
                        // The listener is stored so releaseSignalListener can unregister it;
                        // failures such as a missing telephony service are ignored.
                        manager.listen(signalListener = new SignalStrengthListener(generation), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
	}

    private static GoogleApiClient googleApiClient;
    private static LocationRequest locationRequest;

    private static void buildLocationRequest() {
        locationRequest = new LocationRequest();
        // Both intervals take the same value from TrackingStore.getMinInterval.
        locationRequest.setInterval(TrackingStore.getMinInterval());
        locationRequest.setFastestInterval(TrackingStore.getMinInterval());
        // high accuracy priority
        locationRequest.setPriority(100);
    }

    /**
     * Rejected fixes change nothing. For an accepted fix, the distance from the previous fix is
     * added to tripDistance before lastLocation is replaced; the first fix adds 0, since
     * distanceBetween returns 0 for null. The UI listener is reached through a post, so
     * trackingRecorder may see the fix first.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (location != null && LocationFilter.isAccurate(location)) {
            float distance = LocationFilter.distanceBetween(lastLocation, location);
            TrackingStore.tripDistance += distance;
            lastLocation = location;
            updateLocationFlags(location);
            // notify location to UI
            final WeakReference<LocationListener> listenerRef = DriverApplication.lastLocationListener;
            if (listenerRef != null) {
                final LocationListener listener = listenerRef.get();
                if (listener != null) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocationChanged(location);
                        }
                    });
                }
            }
            trackingRecorder.updateLocation(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(null, "GoogleApiClient connection failed: " + connectionResult.toString());

        // When hasResolution() is false, only getErrorCode() is broadcast as "error_code"; otherwise the
        // whole result goes as "connection_result", locationState becomes -1 and
        // googleApiErrorName is set. Both use the action "<package>.google_api".
        if (!connectionResult.hasResolution()) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".google_api");
            intent.putExtra("error_code", connectionResult.getErrorCode());
            this.sendBroadcast(intent);
        } else {
            Intent intent;
            // Pass the resolvable result on to receivers
            intent = new Intent();
            intent.setAction(getPackageName() + ".google_api");
            intent.putExtra("connection_result", connectionResult);
            this.sendBroadcast(intent);
            locationState = -1;
            // Codes without a case, such as 0 or 12, leave googleApiErrorName at its previous
            // value.
            switch (connectionResult.getErrorCode()) {
                case 1:
                    googleApiErrorName = "SERVICE_MISSING";
                    break;
                case 2:
                    googleApiErrorName = "SERVICE_VERSION_UPDATE_REQUIRED";
                    break;
                case 3:
                    googleApiErrorName = "SERVICE_DISABLED";
                    break;
                case 4:
                    googleApiErrorName = "SIGN_IN_REQUIRED";
                    break;
                case 5:
                    googleApiErrorName = "INVALID_ACCOUNT";
                    break;
                case 6:
                    googleApiErrorName = "RESOLUTION_REQUIRED";
                    break;
                case 7:
                    googleApiErrorName = "NETWORK_ERROR";
                    break;
                case 8:
                    googleApiErrorName = "INTERNAL_ERROR";
                    break;
                case 9:
                    googleApiErrorName = "SERVICE_INVALID";
                    break;
                case 10:
                    googleApiErrorName = "DEVELOPER_ERROR";
                    break;
                case 11:
                    googleApiErrorName = "LICENSE_CHECK_FAILED";
                    break;
                case 13:
                    googleApiErrorName = "CANCELED";
                    break;
                case 14:
                    googleApiErrorName = "TIMEOUT";
                    break;
                case 15:
                    googleApiErrorName = "INTERRUPTED";
                    break;
                case 16:
                    googleApiErrorName = "API_UNAVAILABLE";
                    break;
                case 17:
                    googleApiErrorName = "SIGN_IN_FAILED";
                    break;
                case 18:
                    googleApiErrorName = "SERVICE_UPDATING";
                    break;
                case 19:
                    googleApiErrorName = "SERVICE_MISSING_PERMISSION";
                    break;
                case 20:
                    googleApiErrorName = "RESTRICTED_PROFILE";
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can load once onCreate starts.
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * Listener registered on the platform path; stopLocationUpdates removes it and sets it to
     * null.
     */
    public static LocationListener platformLocationListener;
}
